/*
 * Tree node for a manufacturer type that carries its own ManufacturerTypeProperties and a flag
 * telling whether the parent's properties apply instead. A stored value can override the child
 * count, and root detection uses the integer id and parentId.
 */
package org.teldatra.plugin.inventoru.model;

import org.teldatra.model.base.tree.TreeItem;

public class ManufacturerType extends TreeItem<Integer, ManufacturerType> implements InheritingType<ManufacturerTypeProperties> {

    private boolean useParentProperties;
    private ManufacturerTypeProperties properties = new ManufacturerTypeProperties();

    /**
     * -1 means no stored count, so getChildCount falls back to TreeItem; any value of 0 or more
     * set through setChildCount is returned as is.
     */
    private int childCount = -1;

    public int getChildCount() {
        return childCount >= 0 ? childCount : super.getChildCount();
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isUseParentProperties() {
        return useParentProperties;
    }

    public void setUseParentProperties(boolean useParentProperties) {
        this.useParentProperties = useParentProperties;
    }

    public ManufacturerTypeProperties getProperties() {
        return properties;
    }

    public void setProperties(ManufacturerTypeProperties properties) {
        this.properties = properties;
    }

    @Override
    protected boolean isRootNode() {
        return isRootNodeWithIntegerId(id, parentId);
    }
}
