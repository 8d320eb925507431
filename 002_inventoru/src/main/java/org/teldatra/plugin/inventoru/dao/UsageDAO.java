/*
 * Counts rows that refer to a given id through a fixed set of table and column pairs, using one
 * COUNT(*) query per call.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * Подсчёт записей, ссылающихся на id, единым параметризованным COUNT(*).
 * Таблица и колонка берутся из enum, не из входных данных.
 */
public class UsageDAO extends CommonDAO {

    /**
     * Each constant fixes a table and a referring column. They are compiled into the enum, and
     * only the id is bound as a parameter.
     */
    public enum Ref {
        STORE_BY_TYPE("inventoru_store", "store_type_id"),
        STORE_BY_STATUS("inventoru_store", "status_id"),
        DEVICE_BY_EQUIP_TYPE("inventoru_device", "equip_type_id"),
        MODEL_BY_MANUFACTURER("inventoru_device_type", "manufacturer_id"),
        MODEL_BY_MODEL_TYPE("inventoru_device_type", "model_type_id"),
        MANUFACTURER_BY_TYPE("inventoru_manufacturer", "manufacturer_type_id"),
        MAPPING_BY_INSTANCE("inventoru_sync1c_engineer_warehouse", "instance_id");

        private final String table;
        private final String column;

        Ref(String table, String column) {
            this.table = table;
            this.column = column;
        }
    }

    public UsageDAO(Connection con) {
        super(con);
    }

    /** Число записей в таблице/колонке {@code ref}, ссылающихся на {@code id}. */
    public int count(Ref ref, int id) throws SQLException {
        // For example, count(STORE_BY_STATUS, 5) runs SELECT COUNT(*) FROM inventoru_store WHERE
        // status_id=? with 5. There is no deleted_at filter, so soft-deleted stores are counted
        // too.
        try (PreparedQuery pq = new PreparedQuery(con, "SELECT COUNT(*) FROM " + ref.table
                + " WHERE " + ref.column + "=?")) {
            ResultSet rs = pq.addInt(id).executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

}
