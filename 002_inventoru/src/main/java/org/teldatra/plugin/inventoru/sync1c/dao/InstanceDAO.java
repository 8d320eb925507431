/*
 * Reads and writes the rows of inventoru_sync1c_connector, which fromRs maps to Sync1cConnector
 * objects holding the API address, credentials, the ids of the ext-id parameters, the protocol and
 * the config. update picks between UPDATE and INSERT by the object's id and, after an insert,
 * writes the new id back into the object. getList can restrict the result to enabled connectors
 * and sorts by title.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class InstanceDAO extends CommonDAO {

    public InstanceDAO(Connection con) {
        super(con);
    }

    public List<Sync1cConnector> getList(boolean onlyEnabled) throws SQLException {
        List<Sync1cConnector> result = new ArrayList<>();
        // Only a fixed filter text is appended; enabled is stored as 1 or 0.
        String query = "SELECT * FROM inventoru_sync1c_connector" + (onlyEnabled ? " WHERE enabled=1" : "") + " ORDER BY title";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    public Sync1cConnector get(int id) throws SQLException {
        String query = "SELECT * FROM inventoru_sync1c_connector WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(id).executeQuery();
            // Returns null when no connector has this id.
            if (!rs.next()) return null;
            return fromRs(rs);
        }
    }

    public void update(Sync1cConnector connector) throws SQLException {
        // A positive id updates that row. An id of 0 or less inserts a new row, so new objects
        // must arrive without an id.
        String query = connector.getId() > 0
                ? "UPDATE inventoru_sync1c_connector SET title=?, api_url=?, username=?, password=?, enabled=?, item_ext_id_param_id=?, store_ext_id_param_id=?, protocol=?, config=? WHERE id=?"
                : "INSERT INTO inventoru_sync1c_connector(title, api_url, username, password, enabled, item_ext_id_param_id, store_ext_id_param_id, protocol, config) VALUES (?,?,?,?,?,?,?,?,?)";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            // Both statements share these nine binds in the same order; the update then adds the
            // id for its WHERE.
            pq.addString(connector.getTitle())
              .addString(connector.getApiUrl())
              .addString(connector.getUsername())
              .addString(connector.getPassword())
              .addInt(connector.isEnabled() ? 1 : 0)
              .addInt(connector.getItemExtIdParamId())
              .addInt(connector.getStoreExtIdParamId())
              .addString(connector.getProtocol())
              .addString(connector.getConfig());
            if (connector.getId() > 0) {
                pq.addInt(connector.getId());
                pq.executeUpdate();
            } else {
                // Stores the id returned by executeInsert, so a later update call on the same
                // object updates this row instead of inserting again.
                connector.setId(pq.executeInsert());
            }
        }
    }

    public void delete(int id) throws SQLException {
        String query = "DELETE FROM inventoru_sync1c_connector WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(id).executeUpdate();
        }
    }

    /**
     * Public and static, so rows selected elsewhere with the same columns can be mapped. Any
     * enabled value other than 1 reads as disabled.
     */
    public static Sync1cConnector fromRs(ResultSet rs) throws SQLException {
        Sync1cConnector i = new Sync1cConnector();
        i.setId(rs.getInt("id"));
        i.setTitle(rs.getString("title"));
        i.setApiUrl(rs.getString("api_url"));
        i.setUsername(rs.getString("username"));
        i.setPassword(rs.getString("password"));
        i.setEnabled(rs.getInt("enabled") == 1);
        i.setItemExtIdParamId(rs.getInt("item_ext_id_param_id"));
        i.setStoreExtIdParamId(rs.getInt("store_ext_id_param_id"));
        i.setProtocol(rs.getString("protocol"));
        i.setConfig(rs.getString("config"));
        return i;
    }
}
