/*
 * Stores queue definitions in inventoru_queue with their user and group links, and runs a queue's
 * configured search against the table of the entity it targets. Loading and saving build the Queue
 * from its row through fromRs, then fill or write its user and group id sets through the inherited
 * id helpers. Search assembles one SQL statement from the queue's columns, filters and sort set,
 * binds the collected parameters and fills a Pageable with one Object[] per row.
 */
package org.teldatra.plugin.inventoru.dao.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.teldatra.model.Pageable;
import org.teldatra.plugin.inventoru.model.queue.Queue;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.model.queue.QueueProperties;
import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;
import org.teldatra.plugin.inventoru.model.queue.column.QueueColumn;
import org.teldatra.plugin.inventoru.model.queue.filter.DeletedFilter;
import org.teldatra.plugin.inventoru.model.queue.filter.QueueFilter;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

public class QueueDAO extends CommonDAO {

    private static final Log log = Log.getLog();

    private static final String TABLE_QUEUE_USER = " inventoru_queue_user ";
    private static final String TABLE_QUEUE_GROUP = " inventoru_queue_group ";

    public QueueDAO(Connection con) {
        super(con);
    }

    public List<Queue> getAll() throws SQLException {
        var result = new ArrayList<Queue>();

        try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_queue ORDER BY title")) {
            var rs = pq.executeQuery();

            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }

        // Link ids are fetched once per table for all queues and then matched by queue id, rather
        // than one query per queue.
        Map<Integer, Set<Integer>> userIds = getGroupedIds(TABLE_QUEUE_USER, "queue_id", "user_id");
        Map<Integer, Set<Integer>> groupIds = getGroupedIds(TABLE_QUEUE_GROUP, "queue_id", "group_id");

        for (var q : result) {
            // If a grouped map has no entry for a queue, Map.get yields null and that null is what
            // the setter receives.
            q.setUserIds(userIds.get(q.getId()));
            q.setGroupIds(groupIds.get(q.getId()));
        }

        return result;
    }

    public Queue get(int queueId) throws SQLException {
        Queue result = null;

        try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_queue WHERE id=?")) {
            var rs = pq.addInt(queueId).executeQuery();

            if (rs.next()) {
                result = fromRs(rs);
            }
        }

        // Link sets are loaded only when the row exists; an unknown id returns null.
        if (result != null) {
            result.setUserIds(getIds(TABLE_QUEUE_USER, "queue_id", "user_id", queueId));
            result.setGroupIds(getIds(TABLE_QUEUE_GROUP, "queue_id", "group_id", queueId));
        }

        return result;
    }

    public void update(Queue q, int userId) throws SQLException {
        // An id above zero updates the existing row; zero or a negative id inserts a new one.
        if (q.getId() > 0) {
            try (var pq = new PreparedQuery(con,
                    "UPDATE inventoru_queue SET entity=?, title=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {

                pq.addString(q.getEntity().getId())
                        .addString(q.getTitle())
                        .addString(q.getConfig())
                        .addInt(userId)
                        .addInt(q.getId());

                pq.executeUpdate();
            }
        } else {
            try (var pq = new PreparedQuery(con,
                    "INSERT INTO inventoru_queue"
                            + "(entity, title, config, last_modify_user_id, last_modify_dt) VALUES (?,?,?,?,NOW())")) {

                pq.addString(q.getEntity().getId())
                        .addString(q.getTitle())
                        .addString(q.getConfig())
                        .addInt(userId);

                // The insert's returned id is stored on the queue before the link tables are
                // written below, so those writes use the new id.
                q.setId(pq.executeInsert());
            }
        }

        // Links are written on both paths, after the main row, from the queue's current id sets.
        updateIds(TABLE_QUEUE_USER, "queue_id", "user_id", q.getId(), q.getUserIds());
        updateIds(TABLE_QUEUE_GROUP, "queue_id", "group_id", q.getId(), q.getGroupIds());
    }

    public void delete(int queueId) throws SQLException {
        try (var pq = new PreparedQuery(con, "DELETE FROM inventoru_queue WHERE id=?")) {
            pq.addInt(queueId)
                    .executeUpdate();
        }

        // After the row is gone, each link table is given an empty id set for this queue id.
        updateIds(TABLE_QUEUE_USER, "queue_id", "user_id", queueId, Set.of());
        updateIds(TABLE_QUEUE_GROUP, "queue_id", "group_id", queueId, Set.of());
    }

    /**
     * Appends matching rows to result; restrictedStoreIds of null means no store restriction,
     * while an empty set matches nothing.
     */
    public void search(
            Pageable<Object[]> result, Queue queue, DynActionForm form,
            Set<Integer> restrictedStoreIds) throws SQLException {

        QueueProperties props = queue.getProperties();
        QueueEntity entity = queue.getEntity();
        List<QueueColumn> columns = props.getColumns();
        List<QueueFilter> filters = props.getFilters();

        QueueSelectParams params = new QueueSelectParams();
        params.queue = queue;

        // Soft-deleted rows are hidden by default; a DeletedFilter in the queue takes over that
        // condition instead.
        boolean hasDeletedFilter = filters.stream()
                .anyMatch(f -> f instanceof DeletedFilter);

        if (!hasDeletedFilter && entity.isSoftDelete()) {
            params.wherePart.append(" AND t.deleted_at IS NULL");
        }

        String accessColumn = entity.getAccessColumn();

        // Applies only when the entity declares an access column. Example: stores {3, 7} append "
        // AND <accessColumn> IN (3,7)"; an empty set appends " AND 1=0", so no row matches.
        if (restrictedStoreIds != null && accessColumn != null) {
            if (restrictedStoreIds.isEmpty()) {
                params.wherePart.append(" AND 1=0");
            } else {
                params.wherePart.append(" AND ").append(accessColumn)
                        .append(" IN (")
                        .append(restrictedStoreIds.stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining(",")))
                        .append(")");
            }
        }

        // The id is always selected first under the alias _id, which the row reader puts in
        // element 0.
        StringBuilder selectPart = new StringBuilder("t.id AS _id, ");

        for (QueueColumn col : columns) {
            col.addQuery(selectPart, params.joinPart);
        }

        // Cuts the trailing separator; with no columns, "t.id AS _id, " becomes "t.id AS _id".
        if (selectPart.toString().endsWith(", ")) {
            selectPart.setLength(selectPart.length() - 2);
        }

        // Filters run after the columns and may extend both the where text and the parameter lists
        // held in params.
        for (QueueFilter filter : filters) {
            filter.apply(form, params);
        }

        String orders = props.getSortSet().getOrders(form);
        String titleField = entity.getFieldExpression("title");

        // Ordering falls back from the sort set's orders for this form, to the entity's title
        // expression, to t.id.
        String orderBy = Utils.notBlankString(orders)
                ? orders
                : (titleField != null ? titleField : "t.id");

        // GROUP BY t.id keeps one row per entity when joins add matches; SQL_CALC_FOUND_ROWS is
        // the MySQL option for reading the total behind a limited query.
        String sql = "SELECT SQL_CALC_FOUND_ROWS " + selectPart
                + " FROM " + entity.getTable() + " AS t" + params.joinPart
                + " WHERE 1=1"
                + params.wherePart
                + " GROUP BY t.id"
                + " ORDER BY " + orderBy
                + result.getPage().getLimitSql();

        log.debug("Store queue search SQL: {}", sql);

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int idx = 1;

            // Join parameters are bound before where parameters because the join text comes before
            // WHERE in the statement.
            for (Object p : params.joinParams) {
                ps.setObject(idx++, p);
            }

            for (Object p : params.whereParams) {
                ps.setObject(idx++, p);
            }

            var rs = ps.executeQuery();

            while (rs.next()) {
                // Element 0 holds the id and column i is read as a string from alias col<id> into
                // element i+1, so three columns give four-element rows.
                Object[] row = new Object[columns.size() + 1];
                row[0] = rs.getInt("_id");
                for (int i = 0; i < columns.size(); i++) {
                    row[i + 1] = rs.getString("col" + columns.get(i).getId());
                }
                result.getList().add(row);
            }

            result.getPage().setRecordCount(ps);
        }
    }

    /**
     * If QueueEntity.of returns null for the stored entity value, the queue falls back to STORE.
     */
    private static Queue fromRs(ResultSet rs) throws SQLException {
        Queue q = new Queue();
        q.setId(rs.getInt("id"));
        QueueEntity entity = QueueEntity.of(rs.getString("entity"));
        q.setEntity(entity != null ? entity : QueueEntity.STORE);
        q.setTitle(rs.getString("title"));
        q.setConfig(rs.getString("config"));
        q.setLastModify(LastModifyDAO.getLastModify(rs));
        return q;
    }
}
