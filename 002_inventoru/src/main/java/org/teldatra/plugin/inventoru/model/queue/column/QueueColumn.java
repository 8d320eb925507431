/*
 * Base for a queue's output columns, and the factory that builds them from config. Each column
 * writes its part of a select into two buffers shared by all columns: an expression aliased col
 * plus its id goes to selectPart, and any join goes to joinPart. The static of method checks a
 * config value against the queue entity and picks the subclass: a parameter column, one of the
 * fixed joined-title or custom columns, the deleted flag, or a plain field expression. Any
 * rejected value is logged and yields null.
 */
package org.teldatra.plugin.inventoru.model.queue.column;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.cache.ParameterCache;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.util.Log;

import ru.bgcrm.util.Utils;

public abstract class QueueColumn {
    private static final Log log = Log.getLog();

    private final int id;
    private final String type;
    private final String title;

    protected QueueColumn(int id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every item appended to selectPart ends with a comma and a space, leaving a trailing
     * separator after the last column, and any join alias embeds the column id.
     */
    public abstract void addQuery(StringBuilder selectPart, StringBuilder joinPart);

    /**
     * Creates a column with an {@code id} for the {@code value} of a config.<br>
     * Returns {@code null} if the cfg value is incorrect, for example:<br>
     * - no such parameter<br>
     * - entity {@link QueueEntity#getObjectType()} has no parameters<br>
     * - the parameter of particular {@link Parameter#getObjectType()} is not of the entity {@link QueueEntity#getObjectType()}<br>
     * - a parameter of type which has no single value column, see {@link ParamColumn#VALUE_TABLES}<br>
     */
    public static QueueColumn of(int id, ConfigMap cfg, QueueEntity entity) {
        // Absent keys become empty strings rather than null, so the string checks below never see
        // null.
        var value = cfg.get("value", "");
        var title = cfg.get("title", "");

        // For example, param:12 parses to 12. It must be positive, exist in the cache, belong to
        // the entity's object type and have a type listed in VALUE_TABLES.
        if (value.startsWith("param:")) {
            if (entity.getObjectType() == null) {
                log.error("Entity '{}' has no parameters, column '{}' skipped", entity.getId(), value);
                return null;
            }

            var paramId = Utils.parseInt(value.substring("param:".length()));
            if (paramId <= 0) {
                log.error("Invalid param column: {}", value);
                return null;
            }

            var parameter = ParameterCache.getParameter(paramId);
            if (parameter == null) {
                log.error("Parameter {} of column '{}' does not exist", paramId, value);
                return null;
            }

            if (!entity.getObjectType().equals(parameter.getObjectType())) {
                log.error("Parameter {} belongs to '{}', not to '{}' the queue lists",
                        paramId, parameter.getObjectType(), entity.getObjectType());
                return null;
            }

            var table = ParamColumn.VALUE_TABLES.get(parameter.getType());
            if (table == null) {
                log.error("A column of parameter {} of type '{}' has no single value to print, expected one of {}",
                        paramId, parameter.getType(), ParamColumn.VALUE_TABLES.keySet());
                return null;
            }

            return new ParamColumn(id, title, paramId, table);
        }
        // custom columns
        else if ("item_id".equals(value) && entity.getFieldExpression("item_id") != null) {
            return new JoinedTitleColumn(id, value, title,
                    entity.getFieldExpression("item_id"),
                    "inventoru_item", "title");
        }
        else if (("store_id".equals(value) || "related_store_id".equals(value)) && entity.getFieldExpression(value) != null) {
            return new JoinedTitleColumn(id, value, title,
                    entity.getFieldExpression(value),
                    "inventoru_store", "title");
        }
        else if ("manufacturer_id".equals(value) && entity == QueueEntity.MODEL) {
            return new JoinedTitleColumn(id, value, title,
                    "t.manufacturer_id",
                    "inventoru_manufacturer", "title");
        }
        else if ("user_id".equals(value) && entity == QueueEntity.MOVEMENT) {
            return new JoinedTitleColumn(id, value, title,
                    entity.getFieldExpression("user_id"),
                    "user", "title");
        }
        else if ("process_title".equals(value) && entity == QueueEntity.MOVEMENT) {
            return new JoinedTitleColumn(id, value, title,
                    entity.getFieldExpression("process_id"),
                    "process", "title");
        }
        else if ("status_id".equals(value) && entity == QueueEntity.STORE) {
            return new StatusIdColumn(id, title);
        }
        else if ("user_id".equals(value) && entity == QueueEntity.STORE) {
            return new UserIdColumn(id, title);
        }
        else if ("deleted".equals(value)) {
            if (entity.isSoftDelete()) {
                return new DeletedColumn(id, title);
            }
            log.error("Entity '{}' has no deleted_at, column '{}' skipped", entity.getId(), value);
            return null;
        }
        // end custom columns

        var expr = entity.getFieldExpression(value);
        if (expr != null) {
            return new SimpleFieldColumn(id, value, title, expr);
        }

        log.error("Unknown column value '{}' for entity '{}', available: {}", value, entity.getId(), entity.getFieldNames());
        return null;
    }
}
