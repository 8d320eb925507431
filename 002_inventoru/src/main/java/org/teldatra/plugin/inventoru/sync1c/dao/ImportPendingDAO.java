/*
 * Stores proposals imported from 1С in inventoru_sync1c_import_pending and moves each one from
 * 'pending' to 'applied' or 'rejected'. A proposal is either a quantity proposal (serial and
 * action both '') or a serialized one identified by action and serial, and both kinds are written
 * through upsert, which puts an existing row back to 'pending'. Reads go through SELECT_WITH_JOIN
 * and fromRs, which attach item, store and engineer-warehouse data plus the current balance and
 * reserve of the same store and item. apply turns a quantity proposal into a balance write and an
 * adjustment movement, while claimApplied and reject only change the status. All three change a
 * row only while it is 'pending', so repeating a call on the same row writes nothing. None of
 * these methods commits.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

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

import org.teldatra.plugin.inventoru.sync1c.model.ImportPending;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class ImportPendingDAO extends CommonDAO {

    /**
     * Callers append their own WHERE and ORDER BY. The inner joins drop any proposal whose
     * engineer-warehouse, item or store row is missing. The left join with COALESCE reports 0
     * quantity and 0 reserve when the store has no balance row for the item.
     */
    private static final String SELECT_WITH_JOIN =
            "SELECT p.*, i.title AS item_title, i.unit AS item_unit, s.title AS store_title, ew.user_id AS ew_user_id, " +
            "COALESCE(b.quantity, 0) AS current_quantity, COALESCE(b.reserved, 0) AS current_reserved " +
            "FROM inventoru_sync1c_import_pending p " +
            "JOIN inventoru_sync1c_engineer_warehouse ew ON ew.id = p.ew_id " +
            "JOIN inventoru_item i ON i.id = p.item_id " +
            "JOIN inventoru_store s ON s.id = p.store_id " +
            "LEFT JOIN inventoru_balance b ON b.store_id = p.store_id AND b.item_id = p.item_id";

    public ImportPendingDAO(Connection con) {
        super(con);
    }

    // Количественное предложение из 1С (serial='' и action=''); повторное предложение перезаписывает
    // предыдущее (статус снова 'pending', applied_by сброшен).
    public void upsert(int instanceId, int ewId, int storeId, int itemId, BigDecimal quantity) throws SQLException {
        // The two empty strings are the marker that apply and deleteIfPending use to recognise a
        // quantity proposal.
        upsert(instanceId, ewId, storeId, itemId, "", "", quantity);
    }

    /**
     * Upsert proposal for serialized item (action and serial set) or quantity item
     * (serial='', action=''). On a duplicate key the row is overwritten and set back to 'pending'.
     */
    public void upsert(int instanceId, int ewId, int storeId, int itemId, String serial, String action, BigDecimal quantity) throws SQLException {
        // The update list leaves ew_id, item_id and serial as they are, and takes the new
        // instance, store, action and quantity. A row that was already applied or rejected becomes
        // 'pending' again, and its applied_at and applied_by are cleared.
        String query =
                "INSERT INTO inventoru_sync1c_import_pending(instance_id, ew_id, store_id, item_id, serial, action, quantity, status, imported_at, applied_at, applied_by) " +
                "VALUES(?,?,?,?,?,?,?,'pending',NOW(),NULL,0) " +
                "ON DUPLICATE KEY UPDATE instance_id=VALUES(instance_id), store_id=VALUES(store_id), action=VALUES(action), quantity=VALUES(quantity), status='pending', imported_at=NOW(), applied_at=NULL, applied_by=0";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            // The binding order must match the seven placeholders in the column list; status,
            // imported_at, applied_at and applied_by are fixed in the SQL.
            pq.addInt(instanceId).addInt(ewId).addInt(storeId).addInt(itemId).addString(serial).addString(action).addBigDecimal(quantity);
            pq.executeUpdate();
        }
    }

    /**
     * Deletes the pending serialized proposals (action not '') of one engineer warehouse and item
     * whose "action|serial" key is not in keep; quantity proposals are left alone. Example:
     * pending rows (a, s1) and (a, s2) with keep = {"a|s1"} delete only the s2 row. An empty keep
     * deletes every pending serialized row of the pair.
     */
    public void deleteSerialPendingExcept(int ewId, int itemId, Set<String> keep) throws SQLException {
        // Ids are collected first, and the deletes run only after the select's result set has been
        // fully read and closed.
        List<Integer> ids = new ArrayList<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT id, action, serial FROM inventoru_sync1c_import_pending " +
                "WHERE ew_id=? AND item_id=? AND status='pending' AND action<>''")) {
            ResultSet rs = pq.addInt(ewId).addInt(itemId).executeQuery();
            while (rs.next()) {
                if (!keep.contains(rs.getString("action") + "|" + rs.getString("serial"))) {
                    ids.add(rs.getInt("id"));
                }
            }
        }
        for (int id : ids) {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "DELETE FROM inventoru_sync1c_import_pending WHERE id=?")) {
                pq.addInt(id).executeUpdate();
            }
        }
    }

    /**
     * Only changes the status; balance and movements are not touched. Because of the
     * status='pending' condition, only one caller gets true for a given row, and any later call
     * returns false.
     */
    public boolean claimApplied(int id, int userId) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_sync1c_import_pending SET status='applied', applied_at=NOW(), applied_by=? "
                + "WHERE id=? AND status='pending'")) {
            return pq.addInt(userId).addInt(id).executeUpdate() > 0;
        }
    }

    /**
     * Returns null both for an unknown id and for a proposal dropped by the inner joins. It does
     * not filter by status, so applied and rejected rows are returned too.
     */
    public ImportPending get(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con, SELECT_WITH_JOIN + " WHERE p.id=?")) {
            pq.addInt(id);
            ResultSet rs = pq.executeQuery();
            if (!rs.next()) return null;
            return fromRs(rs);
        }
    }

    // Количество ожидающих предложений для конкретного назначения
    public int countByEw(int ewId) throws SQLException {
        // Counts pending rows of both kinds, quantity and serialized; returns 0 when there are
        // none.
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT COUNT(*) FROM inventoru_sync1c_import_pending WHERE ew_id=? AND status='pending'")) {
            ResultSet rs = pq.addInt(ewId).executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public List<ImportPending> getListForStores(Set<Integer> storeIds) throws SQLException {
        List<ImportPending> result = new ArrayList<>();
        // An empty set returns at once, because "IN ()" would not be valid SQL.
        if (storeIds.isEmpty()) return result;
        // The ids are Integers written straight into the SQL text, so they are not bound. Example:
        // {3, 7} gives "p.store_id IN (3,7)".
        String inClause = storeIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        String query = SELECT_WITH_JOIN + " WHERE p.store_id IN (" + inClause + ") AND p.status='pending' " +
                "ORDER BY s.title, i.title, p.action, p.serial";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    /**
     * Same row shape and ordering as getListForStores, filtered by the importing instance instead
     * of by store.
     */
    public List<ImportPending> getListForInstance(int instanceId) throws SQLException {
        List<ImportPending> result = new ArrayList<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                SELECT_WITH_JOIN + " WHERE p.instance_id=? AND p.status='pending' ORDER BY s.title, i.title, p.action, p.serial")) {
            pq.addInt(instanceId);
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    // Проводит количественное предложение: помечает его 'applied', записывает количество из 1С
    // в balance и создаёт движение adjustment на разницу.
    //
    // Бросает IllegalStateException, если это не количественное предложение или количество из 1С
    // меньше текущего резерва.
    public void apply(int id, int userId) throws SQLException {
        ImportPending pending = get(id);
        // An unknown id, or one hidden by the joins, is ignored without an error.
        if (pending == null) return;
        // Only quantity proposals (empty action) are applied here.
        if (!"".equals(pending.getAction())) {
            throw new IllegalStateException("Not a quantity proposal: " + pending.getAction());
        }
        // This check runs before anything is written. Example: 1С says 3.000 and 5 are reserved,
        // so 3 < 5 and the call throws with "3" and "5", because stripTrailingZeros and
        // toPlainString drop the zeros.
        if (pending.getQuantity().compareTo(pending.getCurrentReserved()) < 0) {
            throw new IllegalStateException("В 1С по позиции «" + pending.getItemTitle() + "» на складе «"
                    + pending.getStoreTitle() + "» " + pending.getQuantity().stripTrailingZeros().toPlainString()
                    + ", а в резерве " + pending.getCurrentReserved().stripTrailingZeros().toPlainString()
                    + ": снимите резервы, прежде чем проводить");
        }
        // This is the same claim as claimApplied. If it matches 0 rows, the proposal stopped being
        // 'pending' after get read it, so the method returns without touching balance.
        int claimed;
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_sync1c_import_pending SET status='applied', applied_at=NOW(), applied_by=? WHERE id=? AND status='pending'")) {
            pq.addInt(userId).addInt(id);
            claimed = pq.executeUpdate();
        }
        if (claimed == 0) return;

        // balance = 1С; quantity проверен ≥ reserved выше, поэтому reserved остаётся ≤ quantity.
        String balQuery =
                "INSERT INTO inventoru_balance(store_id, item_id, quantity, reserved) " +
                "SELECT store_id, item_id, quantity, 0 FROM inventoru_sync1c_import_pending WHERE id=? " +
                "ON DUPLICATE KEY UPDATE quantity=VALUES(quantity)";
        try (PreparedQuery pq = new PreparedQuery(con, balQuery)) {
            pq.addInt(id); pq.executeUpdate();
        }

        // Движение adjustment на разницу 1С - текущее
        BigDecimal diff = pending.getQuantity().subtract(pending.getCurrentQuantity());
        if (diff.compareTo(BigDecimal.ZERO) != 0) {
            String comment = "Синхронизация с 1С: было " + pending.getCurrentQuantity() + ", стало " + pending.getQuantity();
            String query = "INSERT INTO inventoru_movement(type, item_id, store_id, quantity, process_id, user_id, dt, serial_number, comment, ext_ref, ref_movement_id) "
                    + "VALUES (?,?,?,?,?,?,NOW(),?,?,?,?)";
            try (PreparedQuery pq = new PreparedQuery(con, query)) {
                // The binds are process_id 0, empty serial_number and ext_ref, and a NULL
                // ref_movement_id passed through addObjects. The comment prints both quantities
                // with BigDecimal.toString, so trailing zeros stay.
                pq.addString("adjustment").addInt(pending.getItemId()).addInt(pending.getStoreId())
                  .addBigDecimal(diff).addInt(0).addInt(userId)
                  .addString("").addString(comment).addString("")
                  .addObjects(new Object[]{null});
                pq.executeUpdate();
            }
        }
    }

    /**
     * Set of item_ids already represented in this EW scope: any positive balance on the store,
     * OR any pending proposal of the EW.
     */
    public Set<Integer> getKnownItemIds(int ewId, int storeId) throws SQLException {
        // UNION removes duplicates, so an item with both a positive balance and a pending proposal
        // appears once. Items with zero or negative balance count only through a pending proposal.
        // The balance filter uses storeId and the pending filter uses ewId, and nothing in the
        // query ties the two together. They are bound in placeholder order, storeId first, which
        // is the reverse of the parameter order.
        Set<Integer> result = new HashSet<>();
        String query =
                "SELECT item_id FROM inventoru_balance WHERE store_id=? AND quantity>0 " +
                "UNION SELECT item_id FROM inventoru_sync1c_import_pending WHERE ew_id=? AND status='pending'";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(storeId).addInt(ewId).executeQuery();
            while (rs.next()) result.add(rs.getInt("item_id"));
        }
        return result;
    }

    // Per-EW per-item delete of the pending quantity proposal. Does NOT touch balance.
    public void deleteIfPending(int ewId, int itemId) throws SQLException {
        // Serialized proposals of the same item stay; deleteSerialPendingExcept is the method that
        // removes those.
        try (PreparedQuery pq = new PreparedQuery(con,
                "DELETE FROM inventoru_sync1c_import_pending WHERE ew_id=? AND item_id=? AND status='pending' AND serial='' AND action=''")) {
            pq.addInt(ewId).addInt(itemId).executeUpdate();
        }
    }

    /**
     * Unlike getKnownItemIds, this returns every balance row of the store, including zero and
     * negative quantities, keyed by item_id.
     */
    public Map<Integer, BigDecimal> getBalanceMap(int storeId) throws SQLException {
        Map<Integer, BigDecimal> result = new HashMap<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT item_id, quantity FROM inventoru_balance WHERE store_id=?")) {
            ResultSet rs = pq.addInt(storeId).executeQuery();
            while (rs.next()) result.put(rs.getInt("item_id"), rs.getBigDecimal("quantity"));
        }
        return result;
    }

    // Не проводит, не трогает balance. Помечает предложение 'rejected'.
    public boolean reject(int id) throws SQLException {
        // Returns false when the row is missing or is no longer 'pending'.
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_sync1c_import_pending SET status='rejected' WHERE id=? AND status='pending'")) {
            pq.addInt(id);
            return pq.executeUpdate() > 0;
        }
    }

    /**
     * Needs the aliased columns of SELECT_WITH_JOIN (item_title, current_quantity and the others),
     * so it only works on rows from that query. rs.getInt gives 0 for a NULL column.
     */
    private ImportPending fromRs(ResultSet rs) throws SQLException {
        ImportPending p = new ImportPending();
        p.setId(rs.getInt("id"));
        p.setInstanceId(rs.getInt("instance_id"));
        p.setEwId(rs.getInt("ew_id"));
        p.setStoreId(rs.getInt("store_id"));
        p.setItemId(rs.getInt("item_id"));
        p.setQuantity(rs.getBigDecimal("quantity"));
        p.setStatus(rs.getString("status"));
        p.setImportedAt(rs.getTimestamp("imported_at"));
        p.setAppliedAt(rs.getTimestamp("applied_at"));
        p.setAppliedBy(rs.getInt("applied_by"));
        p.setSerial(rs.getString("serial"));
        p.setAction(rs.getString("action"));
        p.setItemTitle(rs.getString("item_title"));
        p.setItemUnit(rs.getString("item_unit"));
        p.setStoreTitle(rs.getString("store_title"));
        p.setEwUserId(rs.getInt("ew_user_id"));
        p.setCurrentQuantity(rs.getBigDecimal("current_quantity"));
        p.setCurrentReserved(rs.getBigDecimal("current_reserved"));
        return p;
    }
}
