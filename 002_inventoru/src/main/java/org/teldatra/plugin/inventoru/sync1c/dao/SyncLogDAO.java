/*
 * Records each 1С import run in inventoru_sync1c_import_log and reads that history back. A run
 * starts with insertImportLog, which writes a 'running' row, stores its id in the ImportLog and
 * commits. finishImportLog later writes the end time, synced count, status and error text to the
 * same id. countRecentConsecutiveImportErrors looks only at finished runs, while getImportLog
 * lists runs with their connector title and warehouse and location names, newest first.
 */
package org.teldatra.plugin.inventoru.sync1c.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.Setup;
import org.teldatra.plugin.inventoru.sync1c.model.ImportLog;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

public class SyncLogDAO extends CommonDAO {

    public SyncLogDAO(Connection con) {
        super(con);
    }

    // --- ImportLog ---

    public void insertImportLog(ImportLog log) throws SQLException {
        // The start time comes from the database, and the error text starts empty.
        String query = "INSERT INTO inventoru_sync1c_import_log(instance_id, ew_id, started_at, status, error_text) VALUES (?,?,NOW(),'running','')";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            pq.addInt(log.getInstanceId()).addInt(log.getEwId());
            // The id stored here is the key finishImportLog updates by, so this call must come
            // first.
            log.setId(pq.executeInsert());
        }
        // Commits the caller's connection at once, so the 'running' row is visible before the
        // import ends. Anything else left uncommitted on that connection is committed along with
        // it.
        con.commit();
    }

    public void finishImportLog(ImportLog log) throws SQLException {
        String query = "UPDATE inventoru_sync1c_import_log SET finished_at=NOW(), items_synced=?, status=?, error_text=? WHERE id=?";
        // Written and committed on a connection of its own, so the final status is kept regardless
        // of what the caller's transaction does afterwards, and that transaction is not committed here.
        try (Connection own = Setup.getSetup().getDBConnectionFromPool(); PreparedQuery pq = new PreparedQuery(own, query)) {
            // The id is bound as a long, matching ImportLog's id type.
            pq.addInt(log.getItemsSynced())
              .addString(log.getStatus())
              .addString(log.getErrorText())
              .addLong(log.getId());
            pq.executeUpdate();
            own.commit();
        }
    }

    /**
     * Count consecutive 'error' rows in the most recent {@code limit} finished imports
     * for the given instance, walking backwards through history. Stops at the first non-error
     * status. The intermediate 'running' rows are excluded.
     */
    public int countRecentConsecutiveImportErrors(int instanceId, int limit) throws SQLException {
        // Ties on started_at are broken by id so the order is fixed. Example: newest-first
        // statuses error, error, ok, error give 2. With limit 3 and five errors in a row, the
        // result is 3, so limit caps the count.
        String query =
                "SELECT status FROM inventoru_sync1c_import_log "
                + "WHERE instance_id=? AND status<>'running' "
                + "ORDER BY started_at DESC, id DESC "
                + "LIMIT ?";
        int count = 0;
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            ResultSet rs = pq.addInt(instanceId).addInt(limit).executeQuery();
            while (rs.next()) {
                if ("error".equals(rs.getString("status"))) {
                    count++;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * An instanceId of 0 or less lists runs of all instances, and the instance placeholder is
     * bound only when it is present in the SQL. The left joins keep log rows whose connector or
     * warehouse row no longer exists, leaving those titles and names null.
     */
    public List<ImportLog> getImportLog(int instanceId, int limit) throws SQLException {
        List<ImportLog> result = new ArrayList<>();
        String query = "SELECT il.*, i.title AS instance_title, ew.warehouse_name, ew.location_name FROM inventoru_sync1c_import_log il"
                + " LEFT JOIN inventoru_sync1c_connector i ON i.id=il.instance_id"
                + " LEFT JOIN inventoru_sync1c_engineer_warehouse ew ON ew.id=il.ew_id"
                + (instanceId > 0 ? " WHERE il.instance_id=?" : "")
                + " ORDER BY il.started_at DESC LIMIT ?";
        try (PreparedQuery pq = new PreparedQuery(con, query)) {
            if (instanceId > 0) pq.addInt(instanceId);
            pq.addInt(limit);
            ResultSet rs = pq.executeQuery();
            while (rs.next()) {
                result.add(importLogFromRs(rs));
            }
        }
        return result;
    }

    /**
     * Expects the instance_title, warehouse_name and location_name aliases produced by
     * getImportLog's query.
     */
    private static ImportLog importLogFromRs(ResultSet rs) throws SQLException {
        ImportLog log = new ImportLog();
        log.setId(rs.getLong("id"));
        log.setInstanceId(rs.getInt("instance_id"));
        log.setInstanceTitle(rs.getString("instance_title"));
        log.setEwId(rs.getInt("ew_id"));
        log.setWarehouseName(rs.getString("warehouse_name"));
        log.setLocationName(rs.getString("location_name"));
        log.setStartedAt(rs.getTimestamp("started_at"));
        log.setFinishedAt(rs.getTimestamp("finished_at"));
        log.setItemsSynced(rs.getInt("items_synced"));
        log.setStatus(rs.getString("status"));
        log.setErrorText(rs.getString("error_text"));
        return log;
    }
}
