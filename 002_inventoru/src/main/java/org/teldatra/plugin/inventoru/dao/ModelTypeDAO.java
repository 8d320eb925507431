/*
 * Manages the inventoru_model_type tree, where parent_id links each model type to its parent and
 * data/config hold its serialized properties. fromRs builds every ModelType. The loaders return
 * one level with child counts, one type with its direct children, or the whole table with children
 * linked to their parents. update covers only the title, parent and inherit flag; properties and
 * the last-modify stamp change through updateProperties, which needs the id that update assigns to
 * a new type.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teldatra.plugin.inventoru.model.ModelType;
import org.teldatra.plugin.inventoru.model.ModelTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.LastModifyDAO;

/**
 * DAO for inventoru_model_type table with property storage support.
 */
public class ModelTypeDAO extends CommonDAO {

	public ModelTypeDAO(Connection con) {
		super(con);
	}

	public List<ModelType> getList(int parentId) throws SQLException {
		var result = new ArrayList<ModelType>();
		// child_count comes from a per-row subquery over direct children; since a missing parent
		// is saved as 0, passing 0 returns the root types.
		try (var pq = new PreparedQuery(con,
				"SELECT t.*, (SELECT COUNT(*) FROM inventoru_model_type c WHERE c.parent_id=t.id) AS child_count FROM inventoru_model_type t WHERE t.parent_id=? ORDER BY t.title")) {
			var rs = pq.addInt(parentId).executeQuery();
			while (rs.next()) {
				var type = fromRs(rs);
				type.setChildCount(rs.getInt("child_count"));
				result.add(type);
			}
		}
		return result;
	}

	public ModelType get(int id) throws SQLException {
		ModelType result = null;
		try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_model_type WHERE id=?")) {
			var rs = pq.addInt(id).executeQuery();
			if (rs.next()) result = fromRs(rs);
		}
		// Children are fetched only once the type is found, and only one level deep.
		if (result != null) {
			try (var pq = new PreparedQuery(con,
					"SELECT * FROM inventoru_model_type WHERE parent_id=? ORDER BY title")) {
				var rs = pq.addInt(id).executeQuery();
				while (rs.next()) result.addChild(fromRs(rs));
			}
		}
		return result;
	}

	public List<ModelType> getFullList() throws SQLException {
		var result = new ArrayList<ModelType>();
		var typeMap = new HashMap<Integer, ModelType>();
		try (var pq = new PreparedQuery(con, "SELECT * FROM inventoru_model_type ORDER BY title")) {
			var rs = pq.executeQuery();
			while (rs.next()) {
				var type = fromRs(rs);
				typeMap.put(type.getId(), type);
				result.add(type);
			}
		}
		// Linking waits until the map is complete, so a child sorted by title before its parent
		// still finds it. Unmatched parent ids are skipped, and roots are not separated from
		// children in the result.
		for (var type : result) {
			int parentId = type.getParentId() != null ? type.getParentId() : 0;
			if (parentId > 0) {
				var parent = typeMap.get(parentId);
				if (parent != null) parent.addChild(type);
			}
		}
		return result;
	}

	public void update(ModelType type, int userId) throws SQLException {
		// A null or non-positive id means a new row; otherwise the existing row is updated by id,
		// and its data, config and last-modify columns are kept as they are.
		if (type.getId() != null && type.getId() > 0) {
			try (var pq = new PreparedQuery(con,
					"UPDATE inventoru_model_type SET title=?, parent_id=?, use_parent_props=? WHERE id=?")) {
				pq.addString(type.getTitle())
					.addInt(type.getParentId() != null ? type.getParentId() : 0)
					.addInt(type.isUseParentProperties() ? 1 : 0)
					.addInt(type.getId());
				pq.executeUpdate();
			}
		} else {
			// Inserted rows get empty data and config, plus the given user and the current time as
			// last modify.
			try (var pq = new PreparedQuery(con,
					"INSERT INTO inventoru_model_type(title, parent_id, use_parent_props, data, config, last_modify_user_id, last_modify_dt) VALUES (?, ?, ?, '', '', ?, NOW())")) {
				pq.addString(type.getTitle())
					.addInt(type.getParentId() != null ? type.getParentId() : 0)
					.addInt(type.isUseParentProperties() ? 1 : 0)
					.addInt(userId);
				type.setId(pq.executeInsert());
			}
		}
	}

	public void updateProperties(ModelType type, int userId) throws SQLException {
		var props = type.getProperties();
		try (var pq = new PreparedQuery(con,
				"UPDATE inventoru_model_type SET data=?, config=?, last_modify_user_id=?, last_modify_dt=NOW() WHERE id=?")) {
			pq.addString(props.serializeToData())
				.addString(props.getConfig())
				.addInt(userId)
				.addInt(type.getId());
			pq.executeUpdate();
		}
	}

	/**
	 * Only this row is removed; rows whose parent_id refers to it are not touched here.
	 */
	public void delete(int id) throws SQLException {
		try (var pq = new PreparedQuery(con, "DELETE FROM inventoru_model_type WHERE id=?")) {
			pq.addInt(id).executeUpdate();
		}
	}

	public int getChildCount(int id) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"SELECT COUNT(*) FROM inventoru_model_type WHERE parent_id=?")) {
			var rs = pq.addInt(id).executeQuery();
			if (rs.next()) return rs.getInt(1);
		}
		return 0;
	}

	public static ModelType fromRs(ResultSet rs) throws SQLException {
		var t = new ModelType();
		t.setId(rs.getInt("id"));
		t.setTitle(rs.getString("title"));
		t.setParentId(rs.getInt("parent_id"));
		// use_parent_props maps to true only when it holds 1.
		t.setUseParentProperties(rs.getInt("use_parent_props") == 1);
		t.setProperties(new ModelTypeProperties(rs.getString("data"), rs.getString("config"), LastModifyDAO.getLastModify(rs)));
		return t;
	}
}
