/*
 * Keeps item types as a tree in inventoru_item_type, linked through parent_id, with update storing
 * 0 when no parent is set. Reads come in three shapes: getList gives one level with child counts,
 * get gives a single type plus its direct children, and getFullList gives the whole table linked
 * in memory. A new type gets its id from update, which inserts it with empty data and config.
 * updateProperties then writes the serialized properties, the config and the last-modify stamp to
 * that id.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.inventoru.model.ItemTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;

public class ItemTypeDAO extends CommonDAO {
    public ItemTypeDAO(Connection con) {
        super(con);
    }

    public List<ItemType> getList(int parentId) throws SQLException {
        ArrayList<ItemType> result = new ArrayList<>();
        // A correlated subquery computes child_count for each row, so no extra query per type is
        // needed to know whether it has children.
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT t.*, (SELECT COUNT(*) FROM inventoru_item_type c WHERE c.parent_id=t.id) AS child_count "
              + "FROM inventoru_item_type t WHERE t.parent_id=? ORDER BY t.title")) {
            // Passing 0 returns the types that were saved without a parent.
            ResultSet rs = pq.addInt(parentId).executeQuery();
            while (rs.next()) {
                ItemType type = fromRs(rs);
                type.setChildCount(rs.getInt("child_count"));
                result.add(type);
            }
        }
        return result;
    }

    public ItemType get(int id) throws SQLException {
        ItemType result = null;
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT * FROM inventoru_item_type WHERE id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) result = fromRs(rs);
        }
        // Children are loaded only when the type exists, and only one level deep; for an unknown
        // id, get returns null.
        if (result != null) {
            // загружаем дочерние типы
            try (PreparedQuery pq = new PreparedQuery(con,
                    "SELECT * FROM inventoru_item_type WHERE parent_id=? ORDER BY title")) {
                ResultSet rs = pq.addInt(id).executeQuery();
                while (rs.next()) {
                    result.addChild(fromRs(rs));
                }
            }
        }
        return result;
    }

    public List<ItemType> getFullList() throws SQLException {
        ArrayList<ItemType> result = new ArrayList<>();
        HashMap<Integer, ItemType> typeMap = new HashMap<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT * FROM inventoru_item_type ORDER BY title")) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                ItemType type = fromRs(rs);
                // Every object goes into the map before linking starts, so a child sorted ahead of
                // its parent still finds that parent.
                typeMap.put(type.getId(), type);
                result.add(type);
            }
        }
        // строим дерево - добавляем дочерние к родительским
        for (ItemType type : result) {
            // The rows are sorted by title, so each parent receives its children in title order.
            // Every type, children included, remains in the returned list, and a type whose parent
            // id matches no row stays unlinked.
            int parentId = type.getParentId() != null ? type.getParentId() : 0;
            if (parentId > 0) {
                ItemType parent = typeMap.get(parentId);
                if (parent != null) {
                    parent.addChild(type);
                }
            }
        }
        return result;
    }

    public void update(ItemType type, int userId) throws SQLException {
        // A new row gets its data and config as empty strings plus a last-modify stamp. The UPDATE
        // changes only the title, the parent and the inherit flag, and leaves the data, config and
        // stamp unchanged.
        if (type.getId() == null || type.getId() <= 0) {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "INSERT INTO inventoru_item_type(title, parent_id, use_parent_props, data, config, last_modify_user_id, last_modify_dt) VALUES (?, ?, ?, '', '', ?, NOW())")) {
                pq.addString(type.getTitle())
                  .addInt(type.getParentId() != null ? type.getParentId() : 0)
                  .addInt(type.isUseParentProperties() ? 1 : 0)
                  .addInt(userId);
                type.setId(pq.executeInsert());
            }
        } else {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "UPDATE inventoru_item_type SET title=?, parent_id=?, use_parent_props=? WHERE id=?")) {
                pq.addString(type.getTitle())
                  .addInt(type.getParentId() != null ? type.getParentId() : 0)
                  .addInt(type.isUseParentProperties() ? 1 : 0)
                  .addInt(type.getId());
                pq.executeUpdate();
            }
        }
    }

    public void updateProperties(ItemType type, int userId) throws SQLException {
        ItemTypeProperties props = type.getProperties();
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_item_type SET data=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {
            // The properties object must not be null, and the type must already have an id from
            // update. This is the only method that refreshes the last-modify stamp after the
            // insert.
            pq.addString(props.serializeToData())
              .addString(props.getConfig())
              .addInt(userId)
              .addInt(type.getId());
            pq.executeUpdate();
        }
    }

    public void delete(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con,
                "DELETE FROM inventoru_item_type WHERE id=?")) {
            // Child rows keep their parent_id; getChildCount returns how many there are.
            pq.addInt(id).executeUpdate();
        }
    }

    public int getChildCount(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT COUNT(*) FROM inventoru_item_type WHERE parent_id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    public static ItemType fromRs(ResultSet rs) throws SQLException {
        ItemType t = new ItemType();
        t.setId(rs.getInt("id"));
        t.setTitle(rs.getString("title"));
        t.setParentId(rs.getInt("parent_id"));
        // use_parent_props is true only for 1, and getInt turns a NULL parent_id into 0.
        // LastModifyDAO.getLastModify reads the last-modify part from the same row.
        t.setUseParentProperties(rs.getInt("use_parent_props") == 1);
        t.setProperties(new ItemTypeProperties(
                rs.getString("data"), rs.getString("config"), LastModifyDAO.getLastModify(rs)));
        return t;
    }
}
