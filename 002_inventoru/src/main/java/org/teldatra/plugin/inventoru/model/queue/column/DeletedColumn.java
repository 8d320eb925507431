/*
 * Emits a select expression that flags each row of alias t as deleted or not, by whether its
 * deleted_at is set.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

public class DeletedColumn extends QueueColumn {
    public DeletedColumn(int id, String title) {
        super(id, "deleted", title);
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        // '1' for deleted records, '0' otherwise
        selectPart.append("CASE WHEN t.deleted_at IS NULL THEN '0' ELSE '1' END AS col").append(getId()).append(", ");
    }
}
