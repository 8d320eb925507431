/*
 * Outputs an entity field expression unchanged, aliased col plus the column id, with no join.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

public class SimpleFieldColumn extends QueueColumn {
    private final String expr;

    public SimpleFieldColumn(int id, String type, String title, String expr) {
        super(id, type, title);
        this.expr = expr;
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        selectPart.append(expr).append(" AS col").append(getId()).append(", ");
    }
}
