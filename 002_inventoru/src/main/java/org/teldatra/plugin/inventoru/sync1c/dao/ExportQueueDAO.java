/*
 * Manages inventoru_sync1c_export_queue, where each row tracks the export of one process to one
 * connector instance and store through a status column. add and addSuccess rely on a unique key in
 * the table to detect rows that already exist. Status changes are guarded in the WHERE clause, so
 * each change takes effect only from the expected states. Callers learn from the affected-row
 * count whether their change applied. Readers select pending rows per instance, or per enabled
 * connector protocol below an attempt limit; no method here commits.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.sync1c.model.ExportQueue;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class ExportQueueDAO extends CommonDAO {

	public ExportQueueDAO(Connection con) {
		super(con);
	}

	/**
	 * MySQL applies ON DUPLICATE KEY UPDATE assignments left to right and later ones see new
	 * values, so status is assigned last; this way the IF tests for attempts and last_error still
	 * see the old status. Example: a failed row with attempts 3 becomes pending with attempts 0
	 * and last_error NULL.
	 */
	public void add(int processId, int instanceId, String warehouseId, int storeId) throws SQLException {
		// Строки в статусах 'success'/'unposted'/'local' не сбрасываются;
		// любые другие возвращаются в 'pending' с обнулением попыток и ошибки.
		String query = "INSERT INTO inventoru_sync1c_export_queue" +
				"(process_id, instance_id, warehouse_id, store_id, status, attempts, created_at)" +
				" VALUES(?,?,?,?,'pending',0,NOW())" +
				" ON DUPLICATE KEY UPDATE" +
				"  attempts=IF(status IN ('success', 'unposted', 'local'), attempts, 0)," +
				"  last_error=IF(status IN ('success', 'unposted', 'local'), last_error, NULL)," +
				"  status=IF(status IN ('success', 'unposted', 'local'), status, 'pending')," +
				"  updated_at=NOW()";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(processId).addInt(instanceId).addString(warehouseId).addInt(storeId);
			pq.executeUpdate();
		}
	}

	/**
	 * Идемпотентная запись 'success': строка добавляется при отсутствии,
	 * уже-'success'/'local' строка не меняется, с любого другого статуса
	 * переводится в 'success'. true — статус изменен этим вызовом.
	 */
	public boolean addSuccess(int processId, int instanceId, String warehouseId, int storeId) throws SQLException {
		// Step one creates a pending row if none exists. INSERT IGNORE leaves an existing row
		// untouched instead of failing on the duplicate.
		String insert = "INSERT IGNORE INTO inventoru_sync1c_export_queue" +
				"(process_id, instance_id, warehouse_id, store_id, status, attempts, created_at)" +
				" VALUES(?,?,?,?,'pending',0,NOW())";
		try (PreparedQuery pq = new PreparedQuery(con, insert)) {
			pq.addInt(processId).addInt(instanceId).addString(warehouseId).addInt(storeId);
			pq.executeUpdate();
		}
		// Step two matches on process, instance and store only, not warehouse_id, and moves any
		// status other than success or local to success.
		String claim = "UPDATE inventoru_sync1c_export_queue"
				+ " SET status='success', attempts=0, last_error=NULL, updated_at=NOW()"
				+ " WHERE process_id=? AND instance_id=? AND store_id=? AND status NOT IN ('success','local')";
		try (PreparedQuery pq = new PreparedQuery(con, claim)) {
			pq.addInt(processId).addInt(instanceId).addInt(storeId);
			// Example: a row already in local updates 0 rows and returns false, while a failed row
			// returns true.
			return pq.executeUpdate() > 0;
		}
	}

	/** Обновление склада ERP строки очереди. */
	public void updateWarehouseId(int id, String warehouseId) throws SQLException {
		// updated_at is refreshed along with the warehouse.
		try (PreparedQuery pq = new PreparedQuery(con,
				"UPDATE inventoru_sync1c_export_queue SET warehouse_id=?, updated_at=NOW() WHERE id=?")) {
			pq.addString(warehouseId).addInt(id);
			pq.executeUpdate();
		}
	}

	public ExportQueue get(int id) throws SQLException {
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE id=?";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(id).executeQuery();
			if (!rs.next())
				return null;
			return fromRs(rs);
		}
	}

	public List<ExportQueue> getPendingByInstance(int instanceId) throws SQLException {
		List<ExportQueue> result = new ArrayList<>();
		// Oldest rows come first.
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE instance_id=? AND status='pending' ORDER BY created_at";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(instanceId).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	/**
	 * Only rows whose connector is enabled and uses the given protocol are returned, with attempts
	 * strictly below maxAttempts. With maxAttempts 3, rows with 0, 1 or 2 attempts qualify.
	 */
	public List<ExportQueue> getPendingByProtocol(int maxAttempts, String protocol) throws SQLException {
		List<ExportQueue> result = new ArrayList<>();
		String query = "SELECT q.* FROM inventoru_sync1c_export_queue q" +
				" JOIN inventoru_sync1c_connector i ON i.id=q.instance_id" +
				" WHERE q.status='pending' AND q.attempts<? AND i.protocol=? AND i.enabled=1";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(maxAttempts).addString(protocol).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	public void updateStatus(int id, String status, int attempts, String error) throws SQLException {
		String query = "UPDATE inventoru_sync1c_export_queue SET status=?, attempts=?, last_error=?, updated_at=NOW() WHERE id=?";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addString(status).addInt(attempts).addObjects(error).addInt(id);
			pq.executeUpdate();
		}
	}

	/** true, если запись все еще в статусе pending. */
	public boolean isPending(int id) throws SQLException {
		// Only the existence of a matching row matters; its columns are not read.
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE id=? AND status='pending'";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			return pq.addInt(id).executeQuery().next();
		}
	}

	/**
	 * <p>Установка итогового статуса выгрузки, если строка все еще в состоянии
	 * 'pending'. false = строку уже перевел другой поток — обновление не
	 * применено.</p>
	 */
	public boolean finalizePendingStatus(int id, String status, int attempts, String error) throws SQLException {
		// userId 0 stores 0 in confirmed_by and leaves confirmed_at NULL.
		return finalizePendingStatus(id, status, attempts, error, 0);
	}

	/**
	 * <p>То же, но фиксирует подтвердившего пользователя; момент подтверждения
	 * ставится только при {@code userId > 0}.</p>
	 */
	public boolean finalizePendingStatus(int id, String status, int attempts, String error, int userId) throws SQLException {
		return claimOpen(id, status, attempts, error, userId, "status='pending'");
	}

	/**
	 * <p>Установка итогового статуса с фиксацией пользователя, если строка
	 * в состоянии 'pending' или 'failed'.</p>
	 */
	public boolean finalizeOpenStatus(int id, String status, int attempts, String error, int userId) throws SQLException {
		return claimOpen(id, status, attempts, error, userId, "status IN ('pending','failed')");
	}

	/**
	 * openCondition is spliced into the SQL text rather than bound; the two callers in this class
	 * pass fixed literals.
	 */
	private boolean claimOpen(int id, String status, int attempts, String error, int userId, String openCondition) throws SQLException {
		String query = "UPDATE inventoru_sync1c_export_queue"
				+ " SET status=?, attempts=?, last_error=?, updated_at=NOW(), confirmed_by=?, confirmed_at="
				+ (userId > 0 ? "NOW()" : "NULL")
				+ " WHERE id=? AND " + openCondition;
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addString(status).addInt(attempts).addObjects(error)
					.addInt(userId).addInt(id);
			// False when the id does not exist or its status is outside the open set, for example
			// already success.
			return pq.executeUpdate() > 0;
		}
	}

	/**
	 * <p>Атомарный переход статуса: true только если строка была в {@code from}.</p>
	 */
	public boolean claimStatus(int id, String from, String to) throws SQLException {
		String query = "UPDATE inventoru_sync1c_export_queue SET status=?, updated_at=NOW() WHERE id=? AND status=?";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			// Works as a compare-and-set: if two callers both move the same pending row, only the
			// one whose update matches the row returns true.
			return pq.addString(to).addInt(id).addString(from).executeUpdate() > 0;
		}
	}

	/** Последние 100 записей очереди инстанса. */
	public List<ExportQueue> getListByInstance(int instanceId) throws SQLException {
		List<ExportQueue> result = new ArrayList<>();
		// Newest rows come first, capped at 100.
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE instance_id=? ORDER BY created_at DESC LIMIT 100";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(instanceId).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	/**
	 * Все записи очереди процесса, новые первыми.
	 */
	public List<ExportQueue> getListByProcessId(int processId) throws SQLException {
		List<ExportQueue> result = new ArrayList<>();
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE process_id=? ORDER BY created_at DESC";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			ResultSet rs = pq.addInt(processId).executeQuery();
			while (rs.next()) {
				result.add(fromRs(rs));
			}
		}
		return result;
	}

	/**
	 * <p>Есть ли по процессу строка в статусе 'success', 'unposted' или 'local'.</p>
	 */
	public boolean hasWriteoffInErp(int processId) throws SQLException {
		// Any one row in these states is enough for true.
		String query = "SELECT * FROM inventoru_sync1c_export_queue WHERE process_id=? AND status IN ('success','unposted','local') LIMIT 1";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			return pq.addInt(processId).executeQuery().next();
		}
	}

	/**
	 * <p>Перевод строк процесса в статусах 'success', 'unposted' и 'local'
	 * в 'reversed'.</p>
	 */
	public void markReversed(int processId) throws SQLException {
		// Rows in other statuses, such as pending or failed, keep their status.
		String query = "UPDATE inventoru_sync1c_export_queue SET status='reversed', updated_at=NOW() WHERE process_id=? AND status IN ('success','unposted','local')";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(processId).executeUpdate();
		}
	}

	/**
	 * <p>Отмена строк процесса в статусах 'pending' и 'failed'; возвращает
	 * число отмененных строк.</p>
	 */
	public int cancelPendingByProcessId(int processId) throws SQLException {
		// Example: a process with one pending, one failed and one success row returns 2 and leaves
		// the success row alone.
		String query = "UPDATE inventoru_sync1c_export_queue SET status='cancelled', updated_at=NOW()"
				+ " WHERE process_id=? AND status IN ('pending', 'failed')";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			return pq.addInt(processId).executeUpdate();
		}
	}

	public void delete(int id) throws SQLException {
		String query = "DELETE FROM inventoru_sync1c_export_queue WHERE id=?";
		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(id).executeUpdate();
		}
	}

	/**
	 * By JDBC rules, getInt yields 0 for a NULL confirmed_by, while NULL timestamps come back as
	 * null.
	 */
	public static ExportQueue fromRs(ResultSet rs) throws SQLException {
		ExportQueue q = new ExportQueue();
		q.setId(rs.getInt("id"));
		q.setProcessId(rs.getInt("process_id"));
		q.setInstanceId(rs.getInt("instance_id"));
		q.setStoreId(rs.getInt("store_id"));
		q.setWarehouseId(rs.getString("warehouse_id"));
		q.setStatus(rs.getString("status"));
		q.setAttempts(rs.getInt("attempts"));
		q.setLastError(rs.getString("last_error"));
		q.setCreatedAt(rs.getTimestamp("created_at"));
		q.setUpdatedAt(rs.getTimestamp("updated_at"));
		q.setConfirmedBy(rs.getInt("confirmed_by"));
		q.setConfirmedAt(rs.getTimestamp("confirmed_at"));
		return q;
	}
}
