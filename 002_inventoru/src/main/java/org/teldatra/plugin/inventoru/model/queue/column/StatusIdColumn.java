/*
 * Shows a store's status title by LEFT JOINing the store status table on t.status_id. The join is
 * added once per alias, and its title is selected as col plus the id.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

public class StatusIdColumn extends QueueColumn {
    public StatusIdColumn(int id, String title) {
        super(id, "status_id", title);
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        String join = "sq_status_" + getId();
        if (!joinPart.toString().contains(join)) {
            joinPart.append(" LEFT JOIN inventoru_store_status AS ").append(join).append(" ON ").append(join).append(".id=t.status_id");
        }
        selectPart.append(join).append(".title AS col").append(getId()).append(", ");
    }
}
