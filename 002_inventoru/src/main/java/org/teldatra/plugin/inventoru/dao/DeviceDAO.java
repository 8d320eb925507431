/*
 * Reads and writes network device rows, using soft delete through deleted_at and deleted_by. Every
 * full read uses SELECT_DEVICE, which joins the device type and manufacturer, the parent device
 * and the store, and fromRs turns each row into a Device. update inserts or updates depending on
 * the id. It can then store JSON snapshots of the row before and after the write through
 * ChangeLogDAO. List queries hide deleted rows unless asked, while get and restore work on deleted
 * rows too.
 */
package org.teldatra.plugin.inventoru.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class DeviceDAO extends CommonDAO {

	private static final Log log = Log.getLog();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * device_type_title is manufacturer and model joined by a space and trimmed: ("Acme", null)
	 * gives "Acme", (null, "X1") gives "X1", both null give an empty string. The pd alias is a
	 * self-join for the parent's name.
	 */
	private static final String SELECT_DEVICE = "SELECT d.*, TRIM(CONCAT(IFNULL(m.title,''), ' ', IFNULL(dt.model,''))) AS device_type_title, pd.name AS parent_device_name, s.title AS store_title FROM inventoru_device d LEFT JOIN inventoru_device_type dt ON dt.id=d.device_type_id LEFT JOIN inventoru_manufacturer m ON m.id=dt.manufacturer_id LEFT JOIN inventoru_device pd ON pd.id=d.parent_device_id LEFT JOIN inventoru_store s ON s.id=d.store_id";

	public DeviceDAO(Connection con) {
		super(con);
	}

	public List<Device> getList(boolean includeDeleted) throws SQLException {
		return getList(includeDeleted, 0);
	}

	/**
	 * equipTypeId 0 or below means no type filter. With includeDeleted false and equipTypeId 3 the
	 * query ends "WHERE d.deleted_at IS NULL AND d.equip_type_id=? ORDER BY d.name". With true and
	 * 0 it has no WHERE. The one placeholder is bound under the same condition that added it.
	 */
	public List<Device> getList(boolean includeDeleted, int equipTypeId) throws SQLException {
		var result = new ArrayList<Device>();
		var where = new StringBuilder();
		if (!includeDeleted) where.append("d.deleted_at IS NULL");
		if (equipTypeId > 0) {
			where.append(where.isEmpty() ? "" : " AND ").append("d.equip_type_id=?");
		}
		var query = SELECT_DEVICE + (where.isEmpty() ? "" : " WHERE " + where) + " ORDER BY d.name";
		try (var pq = new PreparedQuery(con, query)) {
			if (equipTypeId > 0) pq.addInt(equipTypeId);
			var rs = pq.executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	public List<Device> getListByStatus(String status) throws SQLException {
		var result = new ArrayList<Device>();
		var query = SELECT_DEVICE + " WHERE d.status=? AND d.deleted_at IS NULL ORDER BY d.name";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addString(status).executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	public List<Device> getListByParent(int parentDeviceId) throws SQLException {
		var result = new ArrayList<Device>();
		var query = SELECT_DEVICE + " WHERE d.parent_device_id=? AND d.deleted_at IS NULL ORDER BY d.name";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(parentDeviceId).executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	/**
	 * Unlike the list methods this does not filter deleted rows; null when the id does not exist.
	 */
	public Device get(int id) throws SQLException {
		var query = SELECT_DEVICE + " WHERE d.id=?";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(id).executeQuery();
			if (!rs.next()) return null;
			return fromRs(rs);
		}
	}

	public List<Device> getListByStore(int storeId) throws SQLException {
		var result = new ArrayList<Device>();
		var query = SELECT_DEVICE +
			" WHERE d.store_id=? AND d.deleted_at IS NULL ORDER BY d.name, d.serial_number";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(storeId).executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	/** Returns map itemId -> list of serial numbers (non-deleted, item_id linked) for a store. */
	public Map<Integer, List<String>> getSerialsByStore(int storeId) throws SQLException {
		var result = new LinkedHashMap<Integer, List<String>>();
		var query = "SELECT item_id, serial_number FROM inventoru_device " +
			"WHERE store_id=? AND item_id>0 AND deleted_at IS NULL " +
			"ORDER BY item_id, serial_number";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(storeId).executeQuery();
			while (rs.next()) {
				// LinkedHashMap keeps item ids in ascending order from the ORDER BY, and each list
				// holds serials sorted ascending; rows with item_id 0 or below are excluded.
				result.computeIfAbsent(rs.getInt("item_id"), k -> new ArrayList<>())
					.add(rs.getString("serial_number"));
			}
		}
		return result;
	}

	public Device getBySerial(String serialNumber) throws SQLException {
		var query = SELECT_DEVICE +
			" WHERE d.serial_number=? AND d.deleted_at IS NULL LIMIT 1";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addString(serialNumber).executeQuery();
			if (!rs.next()) return null;
			return fromRs(rs);
		}
	}

	/**
	 * Pessimistic-lock variant of {@link #getBySerial}. The found row stays
	 * locked with {@code FOR UPDATE} until the current transaction ends.
	 */
	public Device getBySerialLocked(String serialNumber) throws SQLException {
		var query = "SELECT id FROM inventoru_device " +
			"WHERE serial_number=? AND deleted_at IS NULL LIMIT 1 FOR UPDATE";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addString(serialNumber).executeQuery();
			// Only the id is selected under the lock; the full joined row is then loaded by get on
			// the same connection.
			return rs.next() ? get(rs.getInt(1)) : null;
		}
	}

	public void update(Device d, int userId) throws SQLException {
		update(d, userId, true);
	}

	public void update(Device d, int userId, boolean logChange) throws SQLException {
		boolean isUpdate = d.getId() > 0;
		// The old row is read before writing so the log can hold both states; a new device has id
		// 0 or below, so before is null and the action becomes "create".
		Device before = isUpdate ? get(d.getId()) : null;

		String query;
		if (d.getId() > 0) {
			query = """
					UPDATE inventoru_device SET
					equip_type_id=?, item_id=?, store_id=?, device_type_id=?, name=?,
					serial_number=?, mac_address=?, asset_tag=?, sw_version=?, ip=?,
					login=?, password=?, snmp_community=?,
					parent_device_id=?, slot_position=?, uplink_port=?,
					replaces_device_id=?, decommission_reason=?,
					vendor_attrs=?, zabbix_host_id=?,
					status=?, updated_at=NOW(), updated_by=?
					WHERE id=?""";
		} else {
			query = """
					INSERT INTO inventoru_device(equip_type_id, item_id, store_id, device_type_id, name, serial_number,
					mac_address, asset_tag, sw_version, ip, login, password, snmp_community,
					parent_device_id, slot_position, uplink_port, replaces_device_id, decommission_reason,
					vendor_attrs, zabbix_host_id, status, created_at, created_by, updated_by)
					VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),?,?)""";
		}

		try (var pq = new PreparedQuery(con, query)) {
			// Bind order must match the SQL: 21 column values, then userId. For UPDATE, that
			// userId fills updated_by and the id closes WHERE. For INSERT, it fills created_by and
			// a second userId fills updated_by, giving 23 placeholders in both cases.
			pq.addInt(d.getEquipTypeId())
					.addInt(d.getItemId())
					.addInt(d.getStoreId())
					.addInt(d.getDeviceTypeId())
					.addString(d.getName())
					.addString(d.getSerialNumber())
					.addString(d.getMacAddress())
					.addString(d.getAssetTag())
					.addString(d.getSwVersion())
					.addString(d.getIp())
					.addString(d.getLogin())
					.addString(d.getPassword())
					.addString(d.getSnmpCommunity())
					.addObjects(d.getParentDeviceId())
					.addString(d.getSlotPosition())
					.addString(d.getUplinkPort())
					.addObjects(d.getReplacesDeviceId())
					.addString(d.getDecommissionReason())
					.addString(d.getVendorAttrs())
					.addString(d.getZabbixHostId())
					.addString(d.getStatus())
					.addInt(userId);
			if (isUpdate) {
				pq.addInt(d.getId());
				pq.executeUpdate();
			} else {
				pq.addInt(userId);
				// The value returned by executeInsert becomes the device id, so the log entry
				// below carries it.
				d.setId(pq.executeInsert());
			}
		}

		// Passing logChange false lets a caller write the entry later through the public logChange
		// with its own before snapshot.
		if (logChange) logChange(d, before, isUpdate, userId);
	}

	public void logChange(Device after, Device before, int userId) {
		// The action is derived from before: non-null gives "update", null gives "create".
		logChange(after, before, before != null, userId);
	}

	private void logChange(Device d, Device before, boolean isUpdate, int userId) {
		try {
			String preChange = before != null ? MAPPER.writeValueAsString(snapshot(before)) : null;
			String postChange = MAPPER.writeValueAsString(snapshot(d));
			new ChangeLogDAO(con).log("device", d.getId(), isUpdate ? "update" : "create",
					preChange, postChange, userId);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * LinkedHashMap fixes the JSON key order. The snapshot leaves out itemId, password and
	 * snmpCommunity, so an edit touching only those yields equal pre and post texts.
	 */
	private static Map<String, Object> snapshot(Device d) {
		var m = new LinkedHashMap<String, Object>();
		m.put("equipTypeId", d.getEquipTypeId());
		m.put("storeId", d.getStoreId());
		m.put("deviceTypeId", d.getDeviceTypeId());
		m.put("name", d.getName());
		m.put("serialNumber", d.getSerialNumber());
		m.put("macAddress", d.getMacAddress());
		m.put("assetTag", d.getAssetTag());
		m.put("swVersion", d.getSwVersion());
		m.put("ip", d.getIp());
		m.put("login", d.getLogin());
		m.put("parentDeviceId", d.getParentDeviceId());
		m.put("slotPosition", d.getSlotPosition());
		m.put("uplinkPort", d.getUplinkPort());
		m.put("replacesDeviceId", d.getReplacesDeviceId());
		m.put("decommissionReason", d.getDecommissionReason());
		m.put("vendorAttrs", d.getVendorAttrs());
		m.put("zabbixHostId", d.getZabbixHostId());
		m.put("status", d.getStatus());
		return m;
	}

	/**
	 * The row is kept: get still returns it, and lists hide it only when includeDeleted is false.
	 */
	public void delete(int id, int userId) throws SQLException {
		var query = "UPDATE inventoru_device SET deleted_at=NOW(), deleted_by=? WHERE id=?";
		try (var pq = new PreparedQuery(con, query)) {
			pq.addInt(userId).addInt(id).executeUpdate();
		}
	}

	public void restore(int id) throws SQLException {
		var query = "UPDATE inventoru_device SET deleted_at=NULL, deleted_by=NULL WHERE id=?";
		try (var pq = new PreparedQuery(con, query)) {
			pq.addInt(id).executeUpdate();
		}
	}

	/**
	 * Expects the columns and aliases produced by SELECT_DEVICE (store_title, device_type_title,
	 * parent_device_name); under JDBC, a missing column label raises SQLException.
	 */
	public static Device fromRs(ResultSet rs) throws SQLException {
		var d = new Device();
		d.setId(rs.getInt("id"));
		d.setEquipTypeId(rs.getInt("equip_type_id"));
		d.setItemId(rs.getInt("item_id"));
		d.setStoreId(rs.getInt("store_id"));
		// A device without a matching store gets an empty title instead of null.
		d.setStoreTitle(rs.getString("store_title") != null ? rs.getString("store_title") : "");
		d.setDeviceTypeId(rs.getInt("device_type_id"));
		d.setDeviceTypeTitle(rs.getString("device_type_title"));
		d.setName(rs.getString("name"));
		d.setSerialNumber(rs.getString("serial_number"));
		d.setMacAddress(rs.getString("mac_address"));
		d.setAssetTag(rs.getString("asset_tag"));
		d.setSwVersion(rs.getString("sw_version"));
		d.setIp(rs.getString("ip"));
		d.setLogin(rs.getString("login"));
		d.setPassword(rs.getString("password"));
		d.setSnmpCommunity(rs.getString("snmp_community"));

		// getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell "no
		// parent" (null) from id 0.
		int parentId = rs.getInt("parent_device_id");
		d.setParentDeviceId(rs.wasNull() ? null : parentId);
		d.setParentDeviceName(rs.getString("parent_device_name"));
		d.setSlotPosition(rs.getString("slot_position"));
		d.setUplinkPort(rs.getString("uplink_port"));
		int replacesId = rs.getInt("replaces_device_id");
		d.setReplacesDeviceId(rs.wasNull() ? null : replacesId);
		d.setDecommissionReason(rs.getString("decommission_reason"));
		d.setVendorAttrs(rs.getString("vendor_attrs"));
		d.setZabbixHostId(rs.getString("zabbix_host_id"));
		d.setStatus(rs.getString("status"));
		d.setCreatedAt(rs.getTimestamp("created_at"));
		d.setUpdatedAt(rs.getTimestamp("updated_at"));
		d.setCreatedBy(rs.getInt("created_by"));
		d.setUpdatedBy(rs.getInt("updated_by"));
		d.setDeletedAt(rs.getTimestamp("deleted_at"));
		int deletedBy = rs.getInt("deleted_by");
		d.setDeletedBy(rs.wasNull() ? null : deletedBy);
		return d;
	}
}
