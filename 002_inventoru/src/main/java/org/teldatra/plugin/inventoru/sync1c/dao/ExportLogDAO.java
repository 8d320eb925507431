/*
 * Keeps a journal of export runs in inventoru_sync1c_export_log. A run is recorded in two steps:
 * insertExportLog creates a row marked running, stamps its start time and stores the generated id
 * on the ExportLog. finishExportLog then uses that id to fill in the finish time, item count,
 * final status and error text. Both writes commit right away, so the row becomes visible to other
 * connections before the export ends. getExportLog returns the newest runs, optionally for one
 * instance, with the connector title attached.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.sync1c.model.ExportLog;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class ExportLogDAO extends CommonDAO {

	public ExportLogDAO(Connection con) {
		super(con);
	}

	/** Создать запись выгрузки со статусом running. */
	public void insertExportLog(ExportLog log) throws SQLException {
		// The query itself sets started_at, the running status and an empty error_text.
		// finished_at and items_count are not part of this insert.
		String query = "INSERT INTO inventoru_sync1c_export_log" +
				"(instance_id, process_id, queue_id, started_at, status, error_text) VALUES (?,?,?,NOW(),'running','')";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			pq.addInt(log.getInstanceId())
			.addInt(log.getProcessId())
			.addInt(log.getQueueId());
			log.setId(pq.executeInsert());
		}
		// The commit applies to all pending work on con, not only this insert.
		con.commit();
	}

	/** Финализировать запись выгрузки: завершить статус. */
	public void finishExportLog(ExportLog log) throws SQLException {
		String query = "UPDATE inventoru_sync1c_export_log" +
				" SET finished_at=NOW(), items_count=?, status=?, error_text=? WHERE id=?";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			// finishExportLog must be called on the same ExportLog that went through
			// insertExportLog, so that getId holds the generated key.
			pq.addInt(log.getItemsCount())
			.addString(log.getStatus())
			.addString(log.getErrorText())
			.addLong(log.getId());
			pq.executeUpdate();
		}
		con.commit();
	}

	/**
	 * Список последних записей журнала выгрузок. Фильтрация по инстансу
	 * происходит на уровне SQL.
	 * @param instanceId ID инстанса (<= 0 - все инстансы)
	 * @param limit максимальное число записей
	 */
	public List<ExportLog> getExportLog(int instanceId, int limit) throws SQLException {
		List<ExportLog> result = new ArrayList<>();

		String query = "SELECT el.*, i.title AS instance_title" +
				" FROM inventoru_sync1c_export_log el" +
				" LEFT JOIN inventoru_sync1c_connector i ON i.id=el.instance_id" +
				(instanceId > 0 ? " WHERE el.instance_id=?" : "") +
				" ORDER BY el.started_at DESC LIMIT ?";

		try (PreparedQuery pq = new PreparedQuery(con, query)) {
			// This condition must match the one used to build the query, or the bound values would
			// fill the wrong placeholders.
			if (instanceId > 0)
				pq.addInt(instanceId);
			pq.addInt(limit);

			ResultSet rs = pq.executeQuery();
			while (rs.next()) {
				result.add(exportLogFromRs(rs));
			}
		}
		return result;
	}

	private static ExportLog exportLogFromRs(ResultSet rs) throws SQLException {
		ExportLog log = new ExportLog();
		log.setId(rs.getLong("id"));
		log.setInstanceId(rs.getInt("instance_id"));
		// instance_title is null when the connector row no longer exists, because of the LEFT
		// JOIN.
		log.setInstanceTitle(rs.getString("instance_title"));
		log.setProcessId(rs.getInt("process_id"));
		log.setQueueId(rs.getInt("queue_id"));
		log.setStartedAt(rs.getTimestamp("started_at"));
		// finished_at stays null while a run has not been finished.
		log.setFinishedAt(rs.getTimestamp("finished_at"));
		log.setItemsCount(rs.getInt("items_count"));
		log.setStatus(rs.getString("status"));
		log.setErrorText(rs.getString("error_text"));
		return log;
	}
}
