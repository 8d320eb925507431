/*
 * Item type node in a type tree, like EquipType: it carries ItemTypeProperties and a flag that
 * lets InheritingType.effective climb to the parent's properties.
 */
package org.teldatra.plugin.inventoru.model;

import org.teldatra.model.base.tree.TreeItem;

public class ItemType extends TreeItem<Integer, ItemType> implements InheritingType<ItemTypeProperties> {

    private boolean useParentProperties;

    /**
     * Defaults to a new ItemTypeProperties instance rather than null.
     */
    private ItemTypeProperties properties = new ItemTypeProperties();

    /**
     * Negative sentinel: until setChildCount gets 0 or more, getChildCount defers to TreeItem.
     */
    private int childCount = -1;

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
    public ItemTypeProperties getProperties() {
        return properties;
    }

    public void setProperties(ItemTypeProperties properties) {
        this.properties = properties;
    }

    @Override
    protected boolean isRootNode() {
        return isRootNodeWithIntegerId(id, parentId);
    }
}
