/*
 * Reads and writes rows of inventoru_sync1c_engineer_warehouse. Each row links a user and a
 * connector instance to an ERP warehouse and, once set, a local store. Every read starts from
 * SELECT_EW, which left-joins the user table so each row carries user_title, and fromRs turns
 * those columns into an EngineerWarehouse. The store-based checks join the connector table so that
 * only enabled connectors count, and getExportMapping prefers HS connectors. Each method runs on
 * the shared connection and does not commit.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.sync1c.model.EngineerWarehouse;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class EngineerWarehouseDAO extends CommonDAO {

	/**
	 * The LEFT JOIN keeps mappings whose user_id has no matching user row; user_title is then
	 * null.
	 */
	private static final String SELECT_EW =
		"SELECT ew.*, u.title AS user_title" +
		" FROM inventoru_sync1c_engineer_warehouse ew" +
		" LEFT JOIN  user  u ON u.id=ew.user_id";

	public EngineerWarehouseDAO(Connection con) {
		super(con);
	}

	/** Маппинги инстанса с подставленными названиями пользователей. */
	public List<EngineerWarehouse> getListByInstance(int instanceId) throws SQLException {
		List<EngineerWarehouse> result = new ArrayList<>();

		// Rows are sorted by user title, then by location name within each user.
		String query = SELECT_EW + " WHERE ew.instance_id=? ORDER BY u.title, ew.location_name";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(instanceId).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	/** Маппинги пользователя с подставленным названием. */
	public List<EngineerWarehouse> getListByUser(int userId) throws SQLException {
		List<EngineerWarehouse> result = new ArrayList<>();

		String query = SELECT_EW + " WHERE ew.user_id=? ORDER BY ew.location_name";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(userId).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	/**
	 * <p>true, если кладовая состоит в маппинге активного коннектора
	 * с протоколом hs.</p>
	 */
	public boolean isSerialMasterStore(int storeId) throws SQLException {
		// Ids of 0 or below return false without touching the database.
		if (storeId <= 0)
			return false;

		String query =
			"SELECT 1 FROM inventoru_sync1c_engineer_warehouse ew" +
			" INNER JOIN inventoru_sync1c_connector c ON c.id=ew.instance_id" +
			" WHERE ew.store_id=? AND c.enabled=1 AND c.protocol='hs' LIMIT 1";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			// The result is true as soon as one enabled hs connector maps this store; LIMIT 1
			// needs no more than that.
			return pq.addInt(storeId).executeQuery().next();
		}
	}

	/**
	 * <p>Маппинг кладовой: активный коннектор обязателен, при совпадении —
	 * приоритет за HS-коннектором.</p>
	 */
	public EngineerWarehouse getExportMapping(int storeId) throws SQLException {
		// c.protocol='hs' evaluates to 1 or 0, so DESC puts HS rows first and ew.id breaks ties.
		// Example: store 7 mapped under an enabled connector of another protocol as ew.id 3 and
		// under an enabled hs connector as ew.id 9 returns row 9.
		String query = SELECT_EW +
			" INNER JOIN inventoru_sync1c_connector c ON c.id=ew.instance_id" +
			" WHERE ew.store_id=? AND c.enabled=1" +
			" ORDER BY c.protocol='hs' DESC, ew.id LIMIT 1";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(storeId).executeQuery();
			// Null means no enabled connector maps this store.
			if (!rs.next())
				return null;
			return fromRs(rs);
		}
	}

	/**
	 * <p>Маппинг конкретного инстанса и кладовой.</p>
	 */
	public EngineerWarehouse getByStoreId(int instanceId, int storeId) throws SQLException {
		// LIMIT 1 returns at most one row, even if the same instance and store pair occurs more
		// than once.
		String query = SELECT_EW + " WHERE ew.instance_id=? AND ew.store_id=? LIMIT 1";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(instanceId).addInt(storeId).executeQuery();
			if (!rs.next())
				return null;
			return fromRs(rs);
		}
	}

	/**
	 * <p>Обновление идентификатора и названия склада ERP и названия локации
	 * маппинга.</p>
	 */
	public void updateIdentity(int ewId, String warehouseId, String warehouseName, String locationName) throws SQLException {
		// Only the three text columns change; instance, user and store_id keep their values.
		try (PreparedQuery pq = new PreparedQuery(con,
				"UPDATE inventoru_sync1c_engineer_warehouse SET warehouse_id=?, warehouse_name=?, location_name=?"
				+ " WHERE id=?")) {
			pq.addString(warehouseId)
					.addString(warehouseName)
					.addString(locationName)
					.addInt(ewId);
			pq.executeUpdate();
		}
	}

	/** Маппинг по id. */
	public EngineerWarehouse get(int id) throws SQLException {
		String query = SELECT_EW + " WHERE ew.id=?";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(id).executeQuery();
			if (!rs.next())
				return null;

			return fromRs(rs);
		}
	}

	/**
	 * Inserts instance, user, warehouse and location; store_id is not among the inserted columns
	 * and is written through updateStoreId. The generated key is copied back into ew.
	 */
	public void create(EngineerWarehouse ew) throws SQLException {
		String query = "INSERT INTO inventoru_sync1c_engineer_warehouse" +
				"(instance_id, user_id, warehouse_id, warehouse_name, location_name) VALUES (?,?,?,?,?)";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(ew.getInstanceId())
			.addInt(ew.getUserId())
			.addString(ew.getWarehouseId())
			.addString(ew.getWarehouseName())
			.addString(ew.getLocationName());
			ew.setId(pq.executeInsert());
		}
	}

	/**
	 * If no row has this id, nothing is updated and no error is raised.
	 */
	public void updateStoreId(int ewId, int storeId) throws SQLException {
		String query = "UPDATE inventoru_sync1c_engineer_warehouse SET store_id=? WHERE id=?";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(storeId).addInt(ewId).executeUpdate();
		}
	}

	public void delete(int id) throws SQLException {
		String query = "DELETE FROM inventoru_sync1c_engineer_warehouse WHERE id=?";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(id).executeUpdate();
		}
	}

	/**
	 * The result set must include user_title, which SELECT_EW supplies. By JDBC rules, getInt
	 * yields 0 for a NULL store_id or user_id.
	 */
	public static EngineerWarehouse fromRs(ResultSet rs) throws SQLException {
		EngineerWarehouse ew = new EngineerWarehouse();
		ew.setId(rs.getInt("id"));
		ew.setInstanceId(rs.getInt("instance_id"));
		ew.setUserId(rs.getInt("user_id"));
		ew.setUserTitle(rs.getString("user_title"));
		ew.setWarehouseId(rs.getString("warehouse_id"));
		ew.setWarehouseName(rs.getString("warehouse_name"));
		ew.setLocationName(rs.getString("location_name"));
		ew.setStoreId(rs.getInt("store_id"));
		return ew;
	}
}
