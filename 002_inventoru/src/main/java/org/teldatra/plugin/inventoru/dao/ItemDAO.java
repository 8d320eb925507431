/*
 * Manages inventory items in inventoru_item with soft deletion: delete and restore set or clear
 * deleted_at and deleted_by instead of removing the row, and getList hides marked rows unless
 * asked to include them. getContents reports, as readable strings, what still refers to an item
 * (store balances, reserves and devices). The two lookups find item ids by the value of a text
 * parameter in param_text. Every item row is turned into an Item by fromRs.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class ItemDAO extends CommonDAO {
    public ItemDAO(Connection con) {
        super(con);
    }

    public List<Item> getList(boolean includeDeleted) throws SQLException {
        ArrayList<Item> result = new ArrayList<>();
        // When includeDeleted is false, the WHERE clause goes in before ORDER BY, so soft-deleted
        // items drop out. The flag adds only fixed text to the query.
        String query = "SELECT id, title, characteristic, unit, item_type_id, created_at, updated_at, created_by, deleted_at, deleted_by "
                + "FROM inventoru_item"
                + (includeDeleted ? "" : " WHERE deleted_at IS NULL")
                + " ORDER BY title";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    public Item get(int id) throws SQLException {
        String query = "SELECT id, title, characteristic, unit, item_type_id, created_at, updated_at, created_by, deleted_at, deleted_by "
                + "FROM inventoru_item WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(id).executeQuery();
            // Returns the item whether or not it is marked deleted, and null only when no row has
            // this id.
            if (rs.next()) {
                return fromRs(rs);
            }
        }
        return null;
    }

    public void update(Item item, int userId) throws SQLException {
        // The placeholders differ after the first four: UPDATE takes the id last, and INSERT takes
        // the creating user for created_by, so the branch below binds one or the other. updated_at
        // is set to NOW() in both cases, while created_at and created_by are set only on insert.
        String query = item.getId() > 0
                ? "UPDATE inventoru_item SET title=?, characteristic=?, unit=?, item_type_id=?, updated_at=NOW() WHERE id=?"
                : "INSERT INTO inventoru_item(title, characteristic, unit, item_type_id, created_at, created_by, updated_at) VALUES (?,?,?,?,NOW(),?,NOW())";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addString(item.getTitle())
              .addString(item.getCharacteristic())
              .addString(item.getUnit())
              .addInt(item.getItemTypeId());
            if (item.getId() > 0) {
                pq.addInt(item.getId());
                pq.executeUpdate();
            } else {
                pq.addInt(userId);
                item.setId(pq.executeInsert());
            }
        }
    }

    // что числится за позицией: остатки, резервы, оборудование. Пустой список - ничего.
    public List<String> getContents(int id) throws SQLException {
        ArrayList<String> result = new ArrayList<>();
        // Each subquery takes the same id, so the id is bound three times in order. The counts are
        // rows, not quantities: an item holding 5 in one store and 3 in another gives stock 2 and
        // the line "остаток на складах: 2". The stock count skips balances in deleted stores, but
        // the reserve count includes them.
        String query = "SELECT "
                + "(SELECT COUNT(*) FROM inventoru_balance b INNER JOIN inventoru_store s ON s.id=b.store_id "
                + "  WHERE b.item_id=? AND b.quantity<>0 AND s.deleted_at IS NULL) AS stock, "
                + "(SELECT COUNT(*) FROM inventoru_balance WHERE item_id=? AND reserved<>0) AS reserved, "
                + "(SELECT COUNT(*) FROM inventoru_device WHERE item_id=? AND deleted_at IS NULL) AS devices";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(id).addInt(id).addInt(id);
            ResultSet rs = pq.executeQuery();
            if (rs.next()) {
                if (rs.getInt("stock") > 0) {
                    result.add("остаток на складах: " + rs.getInt("stock"));
                }
                if (rs.getInt("reserved") > 0) {
                    result.add("резерв на складах: " + rs.getInt("reserved"));
                }
                if (rs.getInt("devices") > 0) {
                    result.add("оборудование, " + rs.getInt("devices") + " ед.");
                }
            }
        }
        return result;
    }

    // soft-delete: позиция помечается удалённой
    public void delete(int id, int userId) throws SQLException {
        // The row and its id remain, so getContents can still count balances and devices for the
        // item and restore can bring it back.
        String query = "UPDATE inventoru_item SET deleted_at=NOW(), deleted_by=? WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(userId).addInt(id).executeUpdate();
        }
    }

    // снятие пометки удаления
    public void restore(int id) throws SQLException {
        // Clearing both columns makes the item appear again in getList(false) and
        // getIdsByExtIdParam.
        String query = "UPDATE inventoru_item SET deleted_at=NULL, deleted_by=NULL WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(userId(id)).executeUpdate();
        }
    }

    private static int userId(int id) {
        return id;
    }

    // поиск сущности, чей текстовый параметр содержит заданное значение
    public int getIdByExtIdParam(int extIdParamId, String extId) throws SQLException {
        // A non-positive parameter id, or a null or empty value, returns 0, which is also the
        // result when nothing matches. Unlike getIdsByExtIdParam, this method does not trim the
        // value and does not join inventoru_item, so deleted items are not excluded. With several
        // matches, LIMIT 1 without ORDER BY returns one of them in no defined order.
        if (extIdParamId <= 0 || extId == null || extId.isEmpty()) {
            return 0;
        }
        String query = "SELECT id FROM param_text WHERE param_id=? AND value=? LIMIT 1";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(extIdParamId).addString(extId).executeQuery();
            if (rs.next()) {
                return rs.getInt("id");
            }
        }
        return 0;
    }

    // поиск всех неудалённых позиций, чей текстовый параметр содержит заданное значение
    public List<Integer> getIdsByExtIdParam(int extIdParamId, String extId) throws SQLException {
        ArrayList<Integer> result = new ArrayList<>();
        // Because of isBlank, a value made only of spaces returns an empty list. The value is
        // trimmed before binding, so " A1 " matches a stored "A1".
        if (extIdParamId <= 0 || extId == null || extId.isBlank()) {
            return result;
        }
        // The inner join keeps only ids that belong to items not marked deleted.
        String query = "SELECT pt.id FROM param_text pt "
                + "INNER JOIN inventoru_item i ON i.id=pt.id "
                + "WHERE pt.param_id=? AND pt.value=? AND i.deleted_at IS NULL";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(extIdParamId).addString(extId.trim()).executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }

    public static Item fromRs(ResultSet rs) throws SQLException {
        Item item = new Item();
        item.setId(rs.getInt("id"));
        item.setTitle(rs.getString("title"));
        item.setCharacteristic(rs.getString("characteristic"));
        item.setUnit(rs.getString("unit"));
        item.setItemTypeId(rs.getInt("item_type_id"));
        item.setCreatedAt(rs.getTimestamp("created_at"));
        item.setUpdatedAt(rs.getTimestamp("updated_at"));
        item.setCreatedBy(rs.getInt("created_by"));
        item.setDeletedAt(rs.getTimestamp("deleted_at"));
        int deletedBy = rs.getInt("deleted_by");
        // wasNull tells a NULL deleted_by apart from user 0, so an item that is not deleted gets
        // null here. created_by and item_type_id read NULL as 0, and the timestamps come back null
        // when their column is NULL.
        item.setDeletedBy(rs.wasNull() ? null : deletedBy);
        return item;
    }
}
