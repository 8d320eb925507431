/*
 * Maintains the store status lookup table inventoru_store_status, whose rows hold a title and a
 * color. Lists are sorted by title, and update inserts or updates depending on whether the id is
 * positive. delete removes the row outright rather than marking it.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.model.StoreStatus;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * Справочник статусов складов inventoru_store_status.
 */
public class StoreStatusDAO extends CommonDAO {

    public StoreStatusDAO(Connection con) {
        super(con);
    }

    public List<StoreStatus> getList() throws SQLException {
        List<StoreStatus> result = new ArrayList<>();
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT * FROM inventoru_store_status ORDER BY title")) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) result.add(fromRs(rs));
        }
        return result;
    }

    /**
     * Returns null when the id is not found.
     */
    public StoreStatus get(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT * FROM inventoru_store_status WHERE id=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            if (!rs.next()) return null;
            return fromRs(rs);
        }
    }

    /**
     * A positive id updates title and color in place. Otherwise a new row is inserted and its
     * generated id is stored back into the object.
     */
    public void update(StoreStatus status) throws SQLException {
        if (status.getId() > 0) {
            try (PreparedQuery pq = new PreparedQuery(con, "UPDATE inventoru_store_status SET title=?, color=? WHERE id=?")) {
                pq.addString(status.getTitle()).addString(status.getColor()).addInt(status.getId());
                pq.executeUpdate();
            }
        } else {
            try (PreparedQuery pq = new PreparedQuery(con, "INSERT INTO inventoru_store_status(title, color) VALUES (?, ?)")) {
                pq.addString(status.getTitle()).addString(status.getColor());
                status.setId(pq.executeInsert());
            }
        }
    }

    /**
     * Removes the row physically; stores whose status_id points to it are not touched by this
     * statement.
     */
    public void delete(int id) throws SQLException {
        try (PreparedQuery pq = new PreparedQuery(con, "DELETE FROM inventoru_store_status WHERE id=?")) {
            pq.addInt(id).executeUpdate();
        }
    }

    /**
     * Reads id, title and color by name; the SELECT * queries above supply them.
     */
    public static StoreStatus fromRs(ResultSet rs) throws SQLException {
        StoreStatus s = new StoreStatus();
        s.setId(rs.getInt("id"));
        s.setTitle(rs.getString("title"));
        s.setColor(rs.getString("color"));
        return s;
    }
}
