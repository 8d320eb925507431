/*
 * Selects the single value of one parameter for each row by LEFT JOINing its value table on the
 * row id and the parameter id, so rows without a value still appear, with null.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

import java.util.Map;

/**
 * Column with a single-valued parameter.
 */
public class ParamColumn extends QueueColumn {
    /**
     * Maps a parameter type to the table that holds its one value; QueueColumn.of gives no column
     * to parameter types that are absent here.
     */
    static final Map<String, String> VALUE_TABLES = Map.of("text", "param_text", "date", "param_date", "datetime", "param_datetime", "money", "param_money");

    private final int paramId;
    private final String table;

    public ParamColumn(int id, String title, int paramId, String table) {
        super(id, "param:" + paramId, title);
        this.paramId = paramId;
        this.table = table;
    }

    public int getParamId() {
        return paramId;
    }

    @Override
    public void addQuery(StringBuilder selectPart, StringBuilder joinPart) {
        String join = "sq_param_c" + getId();
        joinPart.append(" LEFT JOIN ").append(table).append(" AS ").append(join).append(" ON t.id=").append(join).append(".id AND ").append(join).append(".param_id=").append(paramId);
        selectPart.append(join).append(".value AS col").append(getId()).append(", ");
    }
}
