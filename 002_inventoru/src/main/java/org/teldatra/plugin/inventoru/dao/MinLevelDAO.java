/*
 * Keeps one minimum quantity per store and item in inventoru_min_level: getMapByStore reads a
 * store's levels as an item-to-quantity map, and set writes or clears a single level.
 */
package org.teldatra.plugin.inventoru.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * DAO for min quantity levels per item per store.
 */
public class MinLevelDAO extends CommonDAO {

	public MinLevelDAO(Connection con) {
		super(con);
	}

	public Map<Integer, BigDecimal> getMapByStore(int storeId) throws SQLException {
		var result = new HashMap<Integer, BigDecimal>();
		var query = "SELECT item_id, min_quantity FROM inventoru_min_level WHERE store_id=?";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(storeId).executeQuery();
			while (rs.next()) result.put(rs.getInt("item_id"), rs.getBigDecimal("min_quantity"));
		}
		return result;
	}

	public void set(int storeId, int itemId, BigDecimal minQuantity) throws SQLException {
		// A null quantity removes the level, while zero is stored as a real minimum of 0.
		if (minQuantity == null) {
			var query = "DELETE FROM inventoru_min_level WHERE store_id=? AND item_id=?";
			try (var pq = new PreparedQuery(con, query)) {
				pq.addInt(storeId).addInt(itemId).executeUpdate();
			}
			return;
		}
		// The upsert relies on a key covering store and item, so repeating set for the same pair
		// overwrites min_quantity; the quantity is bound twice, once for each placeholder.
		var query = "INSERT INTO inventoru_min_level(store_id, item_id, min_quantity) VALUES (?,?,?) " +
			"ON DUPLICATE KEY UPDATE min_quantity=?";
		try (var pq = new PreparedQuery(con, query)) {
			pq.addInt(storeId).addInt(itemId).addBigDecimal(minQuantity).addBigDecimal(minQuantity).executeUpdate();
		}
	}
}
