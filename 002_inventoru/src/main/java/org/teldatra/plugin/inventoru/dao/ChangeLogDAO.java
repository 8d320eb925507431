/*
 * Writes audit rows for changed objects into inventoru_change_log and reads an object's history
 * back. A row is keyed by an object type string plus an id, and holds before and after texts and
 * the acting user. fromRs maps each result row to a ChangeLogEntry.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.model.ChangeLogEntry;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class ChangeLogDAO extends CommonDAO {

	public ChangeLogDAO(Connection con) {
		super(con);
	}

	public void log(String objectType, int objectId, String action,
			String preChange, String postChange, int userId) throws SQLException {
		try (var pq = new PreparedQuery(con, """
				INSERT INTO inventoru_change_log(object_type, object_id, action, pre_change, post_change, changed_by)
				VALUES (?,?,?,?,?,?)""")) {
			// Bind order follows the column list: type, id, action, pre, post, user; changed_at
			// and change_reason are not set here.
			pq.addString(objectType).addInt(objectId).addString(action)
					.addObjects(preChange).addObjects(postChange).addInt(userId);
			pq.executeUpdate();
		}
	}

	/**
	 * Returns newest entries first by changed_at, or an empty list when the object has no history.
	 */
	public List<ChangeLogEntry> getHistory(String objectType, int objectId) throws SQLException {
		var result = new ArrayList<ChangeLogEntry>();
		try (var pq = new PreparedQuery(con, """
				SELECT * FROM inventoru_change_log
				WHERE object_type=? AND object_id=?
				ORDER BY changed_at DESC""")) {
			var rs = pq.addString(objectType).addInt(objectId).executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	private static ChangeLogEntry fromRs(ResultSet rs) throws SQLException {
		var e = new ChangeLogEntry();
		e.setId(rs.getInt("id"));
		e.setObjectType(rs.getString("object_type"));
		e.setObjectId(rs.getInt("object_id"));
		e.setAction(rs.getString("action"));
		e.setPreChange(rs.getString("pre_change"));
		e.setPostChange(rs.getString("post_change"));
		e.setChangedBy(rs.getInt("changed_by"));
		e.setChangedAt(rs.getTimestamp("changed_at"));
		// log never writes this column, so entries created through log carry whatever the table
		// yields for it.
		e.setChangeReason(rs.getString("change_reason"));
		return e;
	}
}
