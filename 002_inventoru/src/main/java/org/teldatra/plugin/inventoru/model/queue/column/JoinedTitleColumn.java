/*
 * Shows a related record's title instead of its raw key. addQuery adds a LEFT JOIN of the given
 * table, matching its id to the foreign key expression, then selects the title column under the
 * alias col followed by the column id.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

/**
 * Выводит заголовок связанного значения.
 */
public class JoinedTitleColumn extends QueueColumn {
    private final String foreignKey;
    private final String table;
    private final String titleColumn;

    public JoinedTitleColumn(int id, String value, String title, String foreignKey, String table, String titleColumn) {
        super(id, value, title);
        this.foreignKey = foreignKey;
        this.table = table;
        this.titleColumn = titleColumn;
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        // The alias is unique per column id, so id 3 gives sq_join_3, and the same column does not
        // add its join twice.
        String join = "sq_join_" + getId();
        
        // the table is joined only if not yet present in joinPart
        if (!joinPart.toString().contains(join)) {
            joinPart.append(" LEFT JOIN ").append(table).append(" AS ").append(join).append(" ON ").append(join).append(".id=").append(foreignKey);
        }

        selectPart.append(join).append(".").append(titleColumn).append(" AS col").append(getId()).append(", ");
    }
}
