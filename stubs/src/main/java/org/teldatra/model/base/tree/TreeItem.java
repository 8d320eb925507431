// Stand-in for the host: a tree node with its children.
package org.teldatra.model.base.tree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class TreeItem<I, T extends TreeItem<I, T>> {
    protected I id;
    protected I parentId;
    protected String title;
    protected List<T> children = new ArrayList<>();

    public I getId() {
        return id;
    }

    public void setId(I id) {
        this.id = id;
    }

    public I getParentId() {
        return parentId;
    }

    public void setParentId(I parentId) {
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addChild(T child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    /** Ids of all descendants. */
    public Set<I> getAllChildIds() {
        Set<I> result = new LinkedHashSet<>();
        for (T child : children) {
            result.add(child.getId());
            result.addAll(child.getAllChildIds());
        }
        return result;
    }

    protected abstract boolean isRootNode();

    /** A node without a positive parent is at the root. */
    protected static boolean isRootNodeWithIntegerId(Integer id, Integer parentId) {
        return parentId == null || parentId <= 0;
    }
}
