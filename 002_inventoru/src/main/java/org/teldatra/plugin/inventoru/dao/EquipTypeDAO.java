/*
 * Keeps equipment types as a tree in inventoru_equip_type, where parent_id points at another row
 * and update stores 0 when no parent is set. getList walks one level and adds child counts, get
 * returns a type with its direct children, and getFullList loads the whole table and links parents
 * to children in memory. Saving takes two steps: update writes the title, parent and inherit flag
 * and assigns the id of a new row, and updateProperties then writes the serialized properties and
 * the last-modify stamp to that id.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teldatra.plugin.inventoru.model.EquipType;
import org.teldatra.plugin.inventoru.model.EquipTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;

public class EquipTypeDAO extends CommonDAO {
    public EquipTypeDAO(Connection con) {
        super(con);
    }

    public List<EquipType> getList(int parentId) throws SQLException {
        ArrayList<EquipType> result = new ArrayList<>();
        // The correlated subquery counts each type's direct children in the same query, so the
        // caller learns which types have children without running a further query per type.
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT t.*, (SELECT COUNT(*) FROM inventoru_equip_type c WHERE c.parent_id=t.id) AS child_count "
              + "FROM inventoru_equip_type t WHERE t.parent_id=? ORDER BY t.title")) {
            // Types saved without a parent are stored with parent_id 0, so getList(0) lists the
            // top level.
            ResultSet rs = pq.addInt(parentId).executeQuery();
            while (rs.next()) {
                EquipType type = fromRs(rs);
                type.setChildCount(rs.getInt("child_count"));
                result.add(type);
            }
        }
        return result;
    }

    public EquipType get(int id) throws SQLException {
        EquipType result = null;
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT * FROM inventoru_equip_type WHERE id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) result = fromRs(rs);
        }
        // Attaches only one level of children, and those children carry neither their own children
        // nor a child count.
        if (result != null) {
            // загружаем дочерние типы
            try (PreparedQuery pq = new PreparedQuery(con,
                    "SELECT * FROM inventoru_equip_type WHERE parent_id=? ORDER BY title")) {
                ResultSet rs = pq.addInt(id).executeQuery();
                while (rs.next()) {
                    result.addChild(fromRs(rs));
                }
            }
        }
        return result;
    }

    public List<EquipType> getFullList() throws SQLException {
        ArrayList<EquipType> result = new ArrayList<>();
        HashMap<Integer, EquipType> typeMap = new HashMap<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT * FROM inventoru_equip_type ORDER BY title")) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                EquipType type = fromRs(rs);
                // The map is filled before any linking starts, so the second pass finds a parent
                // by id whatever order the rows arrived in.
                typeMap.put(type.getId(), type);
                result.add(type);
            }
        }
        // строим дерево - добавляем дочерние к родительским
        for (EquipType type : result) {
            // Each type stays in the flat result after it is attached to its parent. For example,
            // A(id 1, parent 0) and B(id 2, parent 1) give the result [A, B], with B also a child
            // of A. Rows are sorted by title, so children are added in title order.
            int parentId = type.getParentId() != null ? type.getParentId() : 0;
            if (parentId > 0) {
                EquipType parent = typeMap.get(parentId);
                // A parent id that matches no loaded row leaves the type unattached and raises no
                // error.
                if (parent != null) {
                    parent.addChild(type);
                }
            }
        }
        return result;
    }

    public void update(EquipType type, int userId) throws SQLException {
        // A null or non-positive id means a new row. The INSERT starts data and config as empty
        // strings and stamps the last-modify user and time. The UPDATE leaves data, config and the
        // stamp as they are.
        if (type.getId() == null || type.getId() <= 0) {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "INSERT INTO inventoru_equip_type(title, parent_id, use_parent_props, data, config, last_modify_user_id, last_modify_dt) VALUES (?, ?, ?, '', '', ?, NOW())")) {
                pq.addString(type.getTitle())
                  .addInt(type.getParentId() != null ? type.getParentId() : 0)
                  .addInt(type.isUseParentProperties() ? 1 : 0)
                  .addInt(userId);
                type.setId(pq.executeInsert());
            }
        } else {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "UPDATE inventoru_equip_type SET title=?, parent_id=?, use_parent_props=? WHERE id=?")) {
                pq.addString(type.getTitle())
                  .addInt(type.getParentId() != null ? type.getParentId() : 0)
                  .addInt(type.isUseParentProperties() ? 1 : 0)
                  .addInt(type.getId());
                pq.executeUpdate();
            }
        }
    }

    public void updateProperties(EquipType type, int userId) throws SQLException {
        // getProperties is dereferenced with no null check, and the row is addressed by an id that
        // must already exist.
        EquipTypeProperties props = type.getProperties();
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_equip_type SET data=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {
            pq.addString(props.serializeToData())
              .addString(props.getConfig())
              .addInt(userId)
              .addInt(type.getId());
            pq.executeUpdate();
        }
    }

    public void delete(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con,
                "DELETE FROM inventoru_equip_type WHERE id=?")) {
            // Deletes only this row. Rows that name it as parent_id are not touched here;
            // getChildCount returns how many such rows there are.
            pq.addInt(id).executeUpdate();
        }
    }

    public int getChildCount(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT COUNT(*) FROM inventoru_equip_type WHERE parent_id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    public static EquipType fromRs(ResultSet rs) throws SQLException {
        EquipType t = new EquipType();
        t.setId(rs.getInt("id"));
        t.setTitle(rs.getString("title"));
        t.setParentId(rs.getInt("parent_id"));
        // Any value other than 1 reads as false, and a NULL parent_id reads as 0.
        // LastModifyDAO.getLastModify reads the stamp columns from the same row, which the SELECT
        // * queries here supply.
        t.setUseParentProperties(rs.getInt("use_parent_props") == 1);
        t.setProperties(new EquipTypeProperties(
                rs.getString("data"), rs.getString("config"), LastModifyDAO.getLastModify(rs)));
        return t;
    }
}
