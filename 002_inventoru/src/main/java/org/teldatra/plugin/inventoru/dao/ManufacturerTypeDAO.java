/*
 * Stores manufacturer types and their serialized properties in inventoru_manufacturer_type, where
 * the types form a tree through parent_id. Reads come in three shapes, all built through fromRs:
 * one level with child counts (getList), one node with its direct children (get), or every node
 * linked into its parent (getFullList). Writes are split: update saves the title, parent and
 * inherit flag, while updateProperties saves data, config and the last-modify stamp. A new type
 * therefore needs update first, to obtain the id that updateProperties targets.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teldatra.plugin.inventoru.model.ManufacturerType;
import org.teldatra.plugin.inventoru.model.ManufacturerTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;

/**
 * DAO for inventoru_manufacturer_type table with property storage support.
 */
public class ManufacturerTypeDAO extends CommonDAO {

	public ManufacturerTypeDAO(Connection con) {
		super(con);
	}

	public List<ManufacturerType> getList(int parentId) throws SQLException {
		var result = new ArrayList<ManufacturerType>();
		// The correlated subquery counts each row's direct children, so a caller can see which
		// nodes can be expanded without loading them; types saved without a parent carry parent_id
		// 0, so getList(0) lists the top level.
		try (var pq = new PreparedQuery(con,
				"SELECT t.*, (SELECT COUNT(*) FROM inventoru_manufacturer_type c WHERE c.parent_id=t.id) AS child_count FROM inventoru_manufacturer_type t WHERE t.parent_id=? ORDER BY t.title")) {
			var rs = pq.addInt(parentId).executeQuery();
			while (rs.next()) {
				var type = fromRs(rs);
				type.setChildCount(rs.getInt("child_count"));
				result.add(type);
			}
		}
		return result;
	}

	public ManufacturerType get(int id) throws SQLException {
		ManufacturerType result = null;
		try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_manufacturer_type WHERE id=?")) {
			var rs = pq.addInt(id).executeQuery();
			if (rs.next()) result = fromRs(rs);
		}
		if (result != null) {
			// Only direct children are attached, and they carry no child count or grandchildren.
			try (var pq = new PreparedQuery(con,
					"SELECT * FROM inventoru_manufacturer_type WHERE parent_id=? ORDER BY title")) {
				var rs = pq.addInt(id).executeQuery();
				while (rs.next()) result.addChild(fromRs(rs));
			}
		}
		return result;
	}

	public List<ManufacturerType> getFullList() throws SQLException {
		var result = new ArrayList<ManufacturerType>();
		var typeMap = new HashMap<Integer, ManufacturerType>();
		try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_manufacturer_type ORDER BY title")) {
			var rs = pq.executeQuery();
			while (rs.next()) {
				var type = fromRs(rs);
				typeMap.put(type.getId(), type);
				result.add(type);
			}
		}
		// Parents are linked only after all rows are loaded, so row order does not matter. A type
		// whose parent id is not found stays unlinked, and the returned list still holds every
		// type, children included. For example, rows A (id 1, parent 0) and B (id 2, parent 1)
		// give [A, B] with B under A.
		for (var type : result) {
			int parentId = type.getParentId() != null ? type.getParentId() : 0;
			if (parentId > 0) {
				var parent = typeMap.get(parentId);
				if (parent != null) parent.addChild(type);
			}
		}
		return result;
	}

	public void update(ManufacturerType type, int userId) throws SQLException {
		if (type.getId() != null && type.getId() > 0) {
			try (var pq = new PreparedQuery(con,
					"UPDATE inventoru_manufacturer_type SET title=?, parent_id=?, use_parent_props=? WHERE id=?")) {
				pq.addString(type.getTitle())
					.addInt(type.getParentId() != null ? type.getParentId() : 0)
					.addInt(type.isUseParentProperties() ? 1 : 0)
					.addInt(type.getId());
				pq.executeUpdate();
			}
		} else {
			// New rows start with empty data and config and record the creating user and the
			// current time; the UPDATE branch leaves those columns untouched.
			try (var pq = new PreparedQuery(con,
					"INSERT INTO inventoru_manufacturer_type(title, parent_id, use_parent_props, data, config, last_modify_user_id, last_modify_dt) VALUES (?, ?, ?, '', '', ?, NOW())")) {
				pq.addString(type.getTitle())
					.addInt(type.getParentId() != null ? type.getParentId() : 0)
					.addInt(type.isUseParentProperties() ? 1 : 0)
					.addInt(userId);
				type.setId(pq.executeInsert());
			}
		}
	}

	public void updateProperties(ManufacturerType type, int userId) throws SQLException {
		var props = type.getProperties();
		try (var pq = new PreparedQuery(con,
				"UPDATE inventoru_manufacturer_type SET data=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {
			pq.addString(props.serializeToData())
				.addString(props.getConfig())
				.addInt(userId)
				.addInt(type.getId());
			pq.executeUpdate();
		}
	}

	public void delete(int id) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"DELETE FROM inventoru_manufacturer_type WHERE id=?")) {
			pq.addInt(id).executeUpdate();
		}
	}

	public int getChildCount(int id) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"SELECT COUNT(*) FROM inventoru_manufacturer_type WHERE parent_id=?")) {
			var rs = pq.addInt(id).executeQuery();
			if (rs.next()) return rs.getInt(1);
		}
		return 0;
	}

	public static ManufacturerType fromRs(ResultSet rs) throws SQLException {
		var t = new ManufacturerType();
		t.setId(rs.getInt("id"));
		t.setTitle(rs.getString("title"));
		t.setParentId(rs.getInt("parent_id"));
		// Only the value 1 reads as true; 0 or any other value means the type does not use parent
		// properties.
		t.setUseParentProperties(rs.getInt("use_parent_props") == 1);
		t.setProperties(new ManufacturerTypeProperties(rs.getString("data"), rs.getString("config"), LastModifyDAO.getLastModify(rs)));
		return t;
	}
}
