/*
 * Stores and looks up the link from a barcode string to an item id in inventoru_item_barcode.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.SQLException;

import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class BarcodeDAO extends CommonDAO {

    public BarcodeDAO(Connection con) {
        super(con);
    }

    public void upsert(String barcode, int itemId) throws SQLException {
        // When the insert hits an existing unique key, the row's item_id is overwritten with the
        // new value instead of raising an error.
        var query = """
                INSERT INTO inventoru_item_barcode(barcode, item_id) VALUES (?,?)
                ON DUPLICATE KEY UPDATE item_id=VALUES(item_id)""";
        try (var pq = new PreparedQuery(con, query)) {
            pq.addString(barcode).addInt(itemId).executeUpdate();
        }
    }

    public int getItemIdByBarcode(String barcode) throws SQLException {
        var query = "SELECT item_id FROM inventoru_item_barcode WHERE barcode=?";
        try (var pq = new PreparedQuery(con, query)) {
            var rs = pq.addString(barcode).executeQuery();
            if (rs.next()) return rs.getInt(1);
        }
        // 0 means no row matched; if several matched, only the first is read.
        return 0;
    }
}
