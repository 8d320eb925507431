/*
 * Reads and writes device type rows in inventoru_device_type, returning each as a DeviceType built
 * by fromRs. The three read methods share one SELECT that left-joins inventoru_manufacturer to add
 * manufacturer_title; they differ only in filter and order. update chooses INSERT or UPDATE from
 * the id. Every statement runs on the connection given to the constructor, inside
 * try-with-resources, so each PreparedQuery is closed before the method returns.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.model.DeviceType;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class DeviceTypeDAO extends CommonDAO {

    public DeviceTypeDAO(Connection con) {
        super(con);
    }

    public List<DeviceType> getList() throws SQLException {
        ArrayList<DeviceType> result = new ArrayList<>();
        // The LEFT JOIN keeps a device type whose manufacturer row is missing, and its
        // manufacturer_title is then null. Rows are ordered by manufacturer title, then by model.
        String query = "SELECT dt.*, m.title AS manufacturer_title "
                + "FROM inventoru_device_type dt "
                + "LEFT JOIN inventoru_manufacturer m ON m.id=dt.manufacturer_id "
                + "ORDER BY m.title, dt.model";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    public List<DeviceType> getListByManufacturer(int manufacturerId) throws SQLException {
        ArrayList<DeviceType> result = new ArrayList<>();
        String query = "SELECT dt.*, m.title AS manufacturer_title "
                + "FROM inventoru_device_type dt "
                + "LEFT JOIN inventoru_manufacturer m ON m.id=dt.manufacturer_id "
                + "WHERE dt.manufacturer_id=? ORDER BY dt.model";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(manufacturerId).executeQuery();
            while (rs.next()) {
                result.add(fromRs(rs));
            }
        }
        return result;
    }

    public DeviceType get(int id) throws SQLException {
        String query = "SELECT dt.*, m.title AS manufacturer_title "
                + "FROM inventoru_device_type dt "
                + "LEFT JOIN inventoru_manufacturer m ON m.id=dt.manufacturer_id "
                + "WHERE dt.id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(id).executeQuery();
            // Returns null when no row has this id; the filter is on id, so the first row is the
            // one wanted.
            if (rs.next()) {
                return fromRs(rs);
            }
        }
        return null;
    }

    public void update(DeviceType dt) throws SQLException {
        // An id greater than zero selects UPDATE, and zero or a negative id means a new row. Both
        // statements list the nine shared columns in the same order, so the chain below binds them
        // for either statement, and only UPDATE takes the trailing id.
        String query = dt.getId() > 0
                ? "UPDATE inventoru_device_type SET manufacturer_id=?, model=?, device_class=?, part_number=?, u_height=?, notes=?, vendor_attrs=?, component_template=?, model_type_id=? WHERE id=?"
                : "INSERT INTO inventoru_device_type(manufacturer_id, model, device_class, part_number, u_height, notes, vendor_attrs, component_template, model_type_id) VALUES (?,?,?,?,?,?,?,?,?)";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(dt.getManufacturerId())
              .addString(dt.getModel())
              .addString(dt.getDeviceClass())
              .addString(dt.getPartNumber())
              .addInt(dt.getUnitHeight())
              .addString(dt.getNotes())
              .addString(dt.getVendorAttrs())
              .addString(dt.getComponentTemplate())
              .addInt(dt.getModelTypeId());
            if (dt.getId() > 0) {
                pq.addInt(dt.getId());
                pq.executeUpdate();
            } else {
                // The value returned by executeInsert becomes the object's id, so the same object
                // passed to update again takes the UPDATE branch.
                dt.setId(pq.executeInsert());
            }
        }
    }

    public void delete(int id) throws SQLException {
        String query = "DELETE FROM inventoru_device_type WHERE id=?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            // Removes the row outright; unlike ItemDAO.delete, no deletion mark is set.
            pq.addInt(id).executeUpdate();
        }
    }

    /**
     * Needs the manufacturer_title alias that the joined queries above supply, because JDBC
     * getString throws SQLException for a column label missing from the result set. getInt turns
     * SQL NULL into 0, so an absent manufacturer, height or model type reads as 0.
     */
    public static DeviceType fromRs(ResultSet rs) throws SQLException {
        DeviceType dt = new DeviceType();
        dt.setId(rs.getInt("id"));
        dt.setManufacturerId(rs.getInt("manufacturer_id"));
        dt.setManufacturerTitle(rs.getString("manufacturer_title"));
        dt.setModel(rs.getString("model"));
        dt.setDeviceClass(rs.getString("device_class"));
        dt.setPartNumber(rs.getString("part_number"));
        dt.setUnitHeight(rs.getInt("u_height"));
        dt.setNotes(rs.getString("notes"));
        dt.setVendorAttrs(rs.getString("vendor_attrs"));
        dt.setComponentTemplate(rs.getString("component_template"));
        dt.setModelTypeId(rs.getInt("model_type_id"));
        return dt;
    }
}
