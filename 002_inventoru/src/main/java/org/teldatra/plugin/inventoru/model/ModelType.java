/*
 * Tree node for a model type that holds ModelTypeProperties and a flag for using the parent's
 * properties instead. Its child count can come from a stored value, and root detection is based on
 * the integer id and parentId.
 */
package org.teldatra.plugin.inventoru.model;

import org.teldatra.model.base.tree.TreeItem;

public class ModelType extends TreeItem<Integer, ModelType> implements InheritingType<ModelTypeProperties> {

    private boolean useParentProperties;
    private ModelTypeProperties properties = new ModelTypeProperties();

    /**
     * -1 marks no stored count, so getChildCount falls back to TreeItem; setChildCount(0) makes it
     * report 0 without that fallback.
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

    public ModelTypeProperties getProperties() {
        return properties;
    }

    public void setProperties(ModelTypeProperties properties) {
        this.properties = properties;
    }

    @Override
    protected boolean isRootNode() {
        return isRootNodeWithIntegerId(id, parentId);
    }
}
