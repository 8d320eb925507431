/*
 * Shows the title of the user referenced by t.user_id through a LEFT JOIN on the user table, which
 * is skipped if that alias is already present.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

public class UserIdColumn extends QueueColumn {
    public UserIdColumn(int id, String title) {
        super(id, "user_id", title);
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        String join = "sq_user_" + getId();
        if (!joinPart.toString().contains(join)) {
            joinPart.append(" LEFT JOIN user AS ").append(join).append(" ON ").append(join).append(".id=t.user_id");
        }
        selectPart.append(join).append(".title AS col").append(getId()).append(", ");
    }
}
