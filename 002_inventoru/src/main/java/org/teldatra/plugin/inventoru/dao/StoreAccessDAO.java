/*
 * Manages dated access grants from users or groups to stores in inventoru_store_access. Each
 * record has a start date and an optional end date. add creates a record, closePeriod sets its
 * end, and delete drops it. getActiveStoreIds answers which stores a user reaches on a given day,
 * either directly or through its groups.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.teldatra.plugin.inventoru.model.StoreAccess;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.util.TimeUtils;

public class StoreAccessDAO extends CommonDAO {

	public StoreAccessDAO(Connection con) {
		super(con);
	}

	public List<StoreAccess> getList(int storeId) throws SQLException {
		var result = new ArrayList<StoreAccess>();
		try (var pq = new PreparedQuery(con,
				"SELECT * FROM inventoru_store_access WHERE store_id=? ORDER BY date_from DESC")) {
			pq.addInt(storeId);
			var rs = pq.executeQuery();
			while (rs.next()) {
				var a = new StoreAccess();
				a.setId(rs.getInt("id"));
				a.setStoreId(rs.getInt("store_id"));
				a.setUserId(rs.getInt("user_id"));
				a.setGroupId(rs.getInt("group_id"));
				a.setDateFrom(rs.getDate("date_from"));
				a.setDateTo(rs.getDate("date_to"));
				result.add(a);
			}
		}
		return result;
	}

	/** Store IDs with access records active on the given date (date_from not later, date_to null or not earlier) */
	public Set<Integer> getActiveStoreIds(int userId, Set<Integer> groupIds, Date date)
			throws SQLException {
		// A set collapses stores granted by several records into one entry.
		var result = new HashSet<Integer>();
		// Group ids are written into the SQL as numbers rather than bound, so {3, 7} gives
		// (user_id=? OR group_id IN (3,7)). A null or empty set leaves only the user match. The
		// three bindings follow the placeholder order: the user, then the date twice.
		var grantee = groupIds != null && !groupIds.isEmpty()
				? "(user_id=? OR group_id IN (" + groupIds.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")) + "))"
				: "user_id=?";
		try (var pq = new PreparedQuery(con,
				"SELECT store_id FROM inventoru_store_access WHERE " + grantee
				+ " AND date_from<=? AND (date_to IS NULL OR date_to>=?)")) {
			pq.addInt(userId);
			pq.addDate(date);
			pq.addDate(date);
			var rs = pq.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt("store_id"));
			}
		}
		return result;
	}

	public void add(int storeId, int userId, int groupId, Date dateFrom, Date dateTo) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"INSERT INTO inventoru_store_access(store_id,user_id,group_id,date_from,date_to) VALUES (?,?,?,?,?)")) {
			// A null dateTo leaves the grant open-ended, which the active check treats as never
			// expiring.
			pq.addInt(storeId).addInt(userId).addInt(groupId).addDate(dateFrom)
				.addObjects(dateTo != null ? TimeUtils.convertDateToSqlDate(dateTo) : null);
			pq.executeUpdate();
		}
	}

	public void delete(int id) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"DELETE FROM inventoru_store_access WHERE id=?")) {
			pq.addInt(id).executeUpdate();
		}
	}

	public void closePeriod(int id, Date closeTo) throws SQLException {
		try (var pq = new PreparedQuery(con,
				"UPDATE inventoru_store_access SET date_to=? WHERE id=?")) {
			// Both ends are inclusive in getActiveStoreIds, so a grant closed to a given day still
			// counts on that day.
			pq.addObjects(TimeUtils.convertDateToSqlDate(closeTo)).addInt(id);
			pq.executeUpdate();
		}
	}
}
