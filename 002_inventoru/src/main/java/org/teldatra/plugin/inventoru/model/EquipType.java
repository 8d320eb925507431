/*
 * Equipment type node in a tree of types, carrying EquipTypeProperties and a flag that makes
 * InheritingType.effective take an ancestor's properties instead of its own.
 */
package org.teldatra.plugin.inventoru.model;

import org.teldatra.model.base.tree.TreeItem;

public class EquipType extends TreeItem<Integer, EquipType> implements InheritingType<EquipTypeProperties> {

    private boolean useParentProperties;

    /**
     * Starts as a new properties object, so getProperties returns null only if null is set.
     */
    private EquipTypeProperties properties = new EquipTypeProperties();

    /**
     * -1 means no explicit count; any value from 0 up, including 0, replaces the tree's own child
     * count.
     */
    private int childCount = -1;

    /**
     * Explicitly set count of children.
     * Falls back to super.getChildCount() if not set.
     */
    @Override
    public int getChildCount() {
        return childCount >= 0 ? childCount : super.getChildCount();
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    @Override
    public boolean isUseParentProperties() {
        return useParentProperties;
    }

    public void setUseParentProperties(boolean useParentProperties) {
        this.useParentProperties = useParentProperties;
    }

    @Override
    public EquipTypeProperties getProperties() {
        return properties;
    }

    public void setProperties(EquipTypeProperties properties) {
        this.properties = properties;
    }

    @Override
    protected boolean isRootNode() {
        return isRootNodeWithIntegerId(id, parentId);
    }
}
