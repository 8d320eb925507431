/*
 * Reads and writes the store type tree in inventoru_store_type, where parent_id links a type to
 * its parent and 0 marks a root. Types load one level at a time with child counts, singly with
 * direct children, or all at once with children attached in memory. Basic fields and serialized
 * properties are saved by separate methods, so each save leaves the other group untouched.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teldatra.plugin.inventoru.model.StoreType;
import org.teldatra.plugin.inventoru.model.StoreTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;

/**
 * Чтение/запись справочника типов склада из таблицы inventoru_store_type.
 */
public class StoreTypeDAO extends CommonDAO {

    public StoreTypeDAO(Connection con) {
        super(con);
    }

    /**
     * Returns only the direct children of parentId, so 0 gives the roots. Each carries child_count
     * from a correlated subquery, which avoids loading grandchildren.
     */
    public List<StoreType> getList(int parentId) throws SQLException {
        List<StoreType> result = new ArrayList<>();
        try (PreparedQuery pq = new PreparedQuery(con,
                "SELECT t.*, (SELECT COUNT(*) FROM inventoru_store_type c WHERE c.parent_id=t.id) AS child_count "
                        + "FROM inventoru_store_type t WHERE t.parent_id=? ORDER BY t.title")) {
            ResultSet rs = pq.addInt(parentId).executeQuery();
            while (rs.next()) {
                StoreType type = fromRs(rs);
                type.setChildCount(rs.getInt("child_count"));
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Runs a second query for direct children only when the type exists. Children are attached one
     * level deep, with nothing loaded beneath them.
     */
    public StoreType get(int id) throws SQLException {
        StoreType result = null;
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT * FROM inventoru_store_type WHERE id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) result = fromRs(rs);
        }
        if (result != null) {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "SELECT * FROM inventoru_store_type WHERE parent_id=? ORDER BY title")) {
                ResultSet rs = pq.addInt(id).executeQuery();
                while (rs.next()) result.addChild(fromRs(rs));
            }
        }
        return result;
    }

    public List<StoreType> getFullList() throws SQLException {
        List<StoreType> result = new ArrayList<>();
        HashMap<Integer, StoreType> typeMap = new HashMap<>();
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT * FROM inventoru_store_type ORDER BY title")) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                StoreType type = fromRs(rs);
                typeMap.put(type.getId(), type);
                result.add(type);
            }
        }
        // The returned list stays flat and title-ordered, so each child appears both in the list
        // and under its parent. For example, A(id 1, parent 0) and B(id 2, parent 1) give [A, B]
        // with B in A's children.
        for (StoreType type : result) {
            int parentId = type.getParentId() != null ? type.getParentId() : 0;
            if (parentId > 0) {
                StoreType parent = typeMap.get(parentId);
                if (parent != null) parent.addChild(type);
            }
        }
        return result;
    }

    /**
     * A null or non-positive id inserts; otherwise title, parent_id and the flag are updated. A
     * null parent is written as 0 and the flag as 1 or 0. Only an insert records userId and starts
     * data and config empty.
     */
    public void update(StoreType type, int userId) throws SQLException {
        if (type.getId() != null && type.getId() > 0) {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "UPDATE inventoru_store_type SET title=?, parent_id=?, use_parent_props=? WHERE id=?")) {
                pq.addString(type.getTitle())
                        .addInt(type.getParentId() != null ? type.getParentId() : 0)
                        .addInt(type.isUseParentProperties() ? 1 : 0)
                        .addInt(type.getId());
                pq.executeUpdate();
            }
        } else {
            try (PreparedQuery pq = new PreparedQuery(con,
                    "INSERT INTO inventoru_store_type(title, parent_id, use_parent_props, data, config, last_modify_user_id, last_modify_dt) "
                            + "VALUES (?, ?, ?, '', '', ?, NOW())")) {
                pq.addString(type.getTitle())
                        .addInt(type.getParentId() != null ? type.getParentId() : 0)
                        .addInt(type.isUseParentProperties() ? 1 : 0)
                        .addInt(userId);
                type.setId(pq.executeInsert());
            }
        }
    }

    /**
     * Writes the serialized properties and config, and stamps the last-modify user and time. An id
     * that matches no row changes nothing.
     */
    public void updateProperties(StoreType type, int userId) throws SQLException {
        StoreTypeProperties props = type.getProperties();
        try (PreparedQuery pq = new PreparedQuery(con,
                "UPDATE inventoru_store_type SET data=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {
            pq.addString(props.serializeToData())
                    .addString(props.getConfig())
                    .addInt(userId)
                    .addInt(type.getId());
            pq.executeUpdate();
        }
    }

    /**
     * Deletes only this row; child rows keep their parent_id.
     */
    public void delete(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con, "DELETE FROM inventoru_store_type WHERE id=?")) {
            pq.addInt(id).executeUpdate();
        }
    }

    public int getChildCount(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT COUNT(*) FROM inventoru_store_type WHERE parent_id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    /**
     * Any use_parent_props other than 1 reads as false, and getInt turns a NULL parent_id into 0.
     * The query must supply data, config and the columns LastModifyDAO.getLastModify reads.
     */
    public static StoreType fromRs(ResultSet rs) throws SQLException {
        StoreType t = new StoreType();
        t.setId(rs.getInt("id"));
        t.setTitle(rs.getString("title"));
        t.setParentId(rs.getInt("parent_id"));
        t.setUseParentProperties(rs.getInt("use_parent_props") == 1);
        t.setProperties(new StoreTypeProperties(
                rs.getString("data"),
                rs.getString("config"),
                LastModifyDAO.getLastModify(rs)));
        return t;
    }
}
