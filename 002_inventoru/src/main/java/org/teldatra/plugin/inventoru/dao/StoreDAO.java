/*
 * Reads and writes store rows in inventoru_store and answers related queries: contents, owner and
 * edit-group membership, text parameters and balances. Each method opens its own PreparedQuery in
 * try-with-resources on the connection held by the CommonDAO base, so calls share only that
 * connection. Deletion is soft: delete stamps deleted_at and deleted_by, restore clears them, and
 * several lookups filter on deleted_at IS NULL.
 */
package org.teldatra.plugin.inventoru.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * Чтение/запись складов и связанные SQL-выборки.
 */
public class StoreDAO extends CommonDAO {

    public StoreDAO(Connection con) {
        super(con);
    }

    /**
     * Returns stores sorted by title. With includeDeleted false the WHERE clause drops
     * soft-deleted rows; with true it is omitted and deleted stores come back too.
     */
    public List<Store> getList(boolean includeDeleted) throws SQLException {
        List<Store> result = new ArrayList<>();
        String sql = "SELECT id, title, user_id, store_type_id, status_id, edit_group_id, "
                + "created_at, created_by, deleted_at, deleted_by "
                + "FROM inventoru_store"
                + (includeDeleted ? "" : " WHERE deleted_at IS NULL")
                + " ORDER BY title";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) result.add(fromRs(rs));
        }
        return result;
    }

    /**
     * Finds a store by id whatever its deletion state, so a soft-deleted store is still returned.
     * Returns null only when no row matches.
     */
    public Store get(int id) throws SQLException {
        String sql = "SELECT id, title, user_id, store_type_id, status_id, edit_group_id, "
                + "created_at, created_by, deleted_at, deleted_by "
                + "FROM inventoru_store WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (!rs.next()) return null;
            return fromRs(rs);
        }
    }

    /**
     * An id above zero runs UPDATE, and zero or below runs INSERT. The five shared values are
     * bound first in the same order for both column lists. The sixth value is the id for UPDATE,
     * or userId as created_by for INSERT. userId is recorded only on insert.
     */
    public void update(Store store, int userId) throws SQLException {
        String sql;
        if (store.getId() > 0) {
            sql = "UPDATE inventoru_store SET title=?, user_id=?, store_type_id=?, status_id=?, edit_group_id=? WHERE id=?";
        } else {
            sql = "INSERT INTO inventoru_store(title, user_id, store_type_id, status_id, edit_group_id, created_at, created_by) VALUES (?,?,?,?,?,NOW(),?)";
        }
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            pq.addString(store.getTitle())
                    .addInt(store.getUserId())
                    .addInt(store.getStoreTypeId())
                    .addInt(store.getStatusId())
                    .addInt(store.getEditGroupId());
            if (store.getId() > 0) {
                pq.addInt(store.getId());
                pq.executeUpdate();
            } else {
                pq.addInt(userId);
                // The generated key is written back into the passed object, so a later call with
                // the same object updates instead of inserting again.
                store.setId(pq.executeInsert());
            }
        }
    }

    public void delete(int id, int userId) throws SQLException {
        String sql = "UPDATE inventoru_store SET deleted_at=NOW(), deleted_by=? WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            pq.addInt(userId).addInt(id).executeUpdate();
        }
    }

    /** Описание содержимого склада; пустой список — склад пуст. */
    public List<String> getContents(int storeId) throws SQLException {
        List<String> result = new ArrayList<>();
        // All four counts come from scalar subqueries in one round trip. Each subquery has its own
        // placeholder, so storeId is bound four times.
        String sql = "SELECT "
                + "(SELECT COUNT(*) FROM inventoru_balance WHERE store_id=? AND quantity<>0) AS stock, "
                + "(SELECT COUNT(*) FROM inventoru_balance WHERE store_id=? AND reserved<>0) AS reserved, "
                + "(SELECT COUNT(*) FROM inventoru_device WHERE store_id=? AND deleted_at IS NULL) AS devices, "
                + "(SELECT COUNT(*) FROM inventoru_sync1c_export_queue "
                + "WHERE store_id=?   AND status IN ('pending', 'failed', 'unposted')) AS exports";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            pq.addInt(storeId).addInt(storeId).addInt(storeId).addInt(storeId);
            ResultSet rs = pq.executeQuery();
            // Each positive count adds one phrase. For example, stock=3, reserved=0, devices=1 and
            // exports=0 yield two entries, so an empty list means none of the four sources refers
            // to the store.
            if (rs.next()) {
                if (rs.getInt("stock") > 0) result.add("остаток по " + rs.getInt("stock") + " поз.");
                if (rs.getInt("reserved") > 0) result.add("резерв по " + rs.getInt("reserved") + " поз.");
                if (rs.getInt("devices") > 0) result.add("оборудование, " + rs.getInt("devices") + " ед.");
                if (rs.getInt("exports") > 0) result.add("списания, не выгруженные в 1С, " + rs.getInt("exports"));
            }
        }
        return result;
    }

    public void restore(int id) throws SQLException {
        String sql = "UPDATE inventoru_store SET deleted_at=NULL, deleted_by=NULL WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            pq.addInt(id).executeUpdate();
        }
    }

    /** Множество id активных (не удалённых) складов с владельцем userId. */
    public Set<Integer> getIdsByOwner(int userId) throws SQLException {
        Set<Integer> result = new HashSet<>();
        String sql = "SELECT id FROM inventoru_store WHERE deleted_at IS NULL AND user_id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(userId).executeQuery();
            while (rs.next()) result.add(rs.getInt("id"));
        }
        return result;
    }

    /** id активных складов, чья edit_group_id входит в набор. */
    public Set<Integer> getIdsByEditGroupIds(Set<Integer> groupIds) throws SQLException {
        Set<Integer> result = new HashSet<>();
        // A null or empty set returns early, before an empty IN () clause could be built.
        if (groupIds == null || groupIds.isEmpty()) return result;
        // Ids are inlined as decimal strings joined by commas, so {3, 7} gives IN (3,7); nothing
        // is bound.
        String sql = "SELECT id FROM inventoru_store WHERE deleted_at IS NULL AND edit_group_id IN ("
                + groupIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) result.add(rs.getInt("id"));
        }
        return result;
    }

    /** Активные склады с непустым значением доп.параметра paramId: storeId → значение. */
    public Map<Integer, String> getByParamNotEmpty(int paramId) throws SQLException {
        Map<Integer, String> result = new HashMap<>();
        if (paramId <= 0) return result;
        // param_text.id is joined to the store id, so only parameters of active stores come back;
        // empty values are excluded in SQL.
        String sql = "SELECT pt.id, pt.value FROM param_text AS pt "
                + "JOIN inventoru_store AS s ON s.id=pt.id AND s.deleted_at IS NULL "
                + "WHERE pt.param_id=? AND pt.value<>''";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(paramId).executeQuery();
            while (rs.next()) result.put(rs.getInt("id"), rs.getString("value"));
        }
        return result;
    }

    /** id склада по значению внешнего идентификатора из доп.параметра extIdParamId (0 — нет такого склада). */
    public int getIdByExtIdParam(int extIdParamId, String extId) throws SQLException {
        if (extIdParamId <= 0 || extId == null || extId.isEmpty()) return 0;
        // This query does not join inventoru_store, so deleted stores can match. LIMIT 1 returns
        // one id when several rows share the value.
        String sql = "SELECT id FROM param_text WHERE param_id=? AND value=? LIMIT 1";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(extIdParamId).addString(extId).executeQuery();
            if (!rs.next()) return 0;
            return rs.getInt("id");
        }
    }

    /** Доступное количество (quantity - reserved) по паре (ТМЦ, склад); 0, если пары нет. */
    public BigDecimal getAvailable(int storeId, int itemId) throws SQLException {
        // The subtraction is done in SQL. Arguments come as storeId, then itemId, to match the
        // placeholders. For example, quantity 10 and reserved 4 give 6; no row gives
        // BigDecimal.ZERO.
        String sql = "SELECT quantity - reserved AS available FROM inventoru_balance WHERE store_id=? AND item_id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(storeId).addInt(itemId).executeQuery();
            if (rs.next()) return rs.getBigDecimal("available");
        }
        return BigDecimal.ZERO;
    }

    /** Текущее фактическое количество остатка по паре (ТМЦ, склад); 0, если пары нет. */
    public BigDecimal getCurrentQuantity(int storeId, int itemId) throws SQLException {
        String sql = "SELECT quantity FROM inventoru_balance WHERE store_id=? AND item_id=?";
        try (PreparedQuery pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addInt(storeId).addInt(itemId).executeQuery();
            if (rs.next()) return rs.getBigDecimal("quantity");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Reads columns by name, so the query must select all ten store columns.
     */
    public static Store fromRs(ResultSet rs) throws SQLException {
        Store s = new Store();
        s.setId(rs.getInt("id"));
        s.setTitle(rs.getString("title"));
        s.setUserId(rs.getInt("user_id"));
        s.setCreatedAt(rs.getTimestamp("created_at"));
        s.setCreatedBy(rs.getInt("created_by"));
        s.setStoreTypeId(rs.getInt("store_type_id"));
        s.setStatusId(rs.getInt("status_id"));
        s.setEditGroupId(rs.getInt("edit_group_id"));
        s.setDeletedAt(rs.getTimestamp("deleted_at"));
        // getInt yields 0 for SQL NULL, so wasNull keeps deleted_by null for active stores instead
        // of 0.
        int deletedBy = rs.getInt("deleted_by");
        s.setDeletedBy(rs.wasNull() ? null : deletedBy);
        return s;
    }
}
