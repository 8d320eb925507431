package org.teldatra.plugin.inventoru.model;

import java.util.Map;
import java.util.function.Supplier;

import org.teldatra.model.base.tree.TreeItem;

/**
 * Type (tree node) whose parameters can be inherited from its parent when {@link #isUseParentProperties()} is set.
 * {@link #effective(Map, int, java.util.function.Supplier)} resolves the nearest ancestor-or-self with the checkbox off.
 *
 * @param <P> the properties type carried by the node
 */
public interface InheritingType<P> {

    boolean isUseParentProperties();

    P getProperties();

    /**
     * Resolve effective properties for a type: climb ancestors while {@link #isUseParentProperties()} is set,
     * return the nearest node with it off, or {@code whenUnknown.get()} if the chain is broken/unknown.
     */
    static <P, T extends TreeItem<Integer, T> & InheritingType<P>> P effective(Map<Integer, T> typeMap, int typeId, Supplier<P> whenUnknown) {
        // The walk stops at a node with inheritance off, at a missing parent, at a parent id of
        // null or zero and below, or after 100 steps, so a cycle in the data cannot hang it.
        T type = typeMap.get(typeId);
        int guard = 0; // защита от цикла в битых данных
        while (type != null && type.isUseParentProperties() && type.getParentId() != null
                && type.getParentId() > 0 && guard++ < 100) {
            type = typeMap.get(type.getParentId());
        }
        // When the walk stops at a root that still inherits, or on the step limit, that node's own
        // properties are returned; only a missing node yields whenUnknown.
        return type != null ? type.getProperties() : whenUnknown.get();
    }
}
