/*
 * Works the sync DAOs directly on one connection. It covers connectors with their store mappings
 * and pending import rows, import and export logs, and status decisions on export queue entries.
 * The first test builds a mapping, checks every lookup and count over it, then deletes the mapping
 * and the connector in that order. The log test shows that import log rows outlive a rollback of
 * the connection's own changes. The queue test walks one entry from pending through failed to a
 * final status and deletion.
 */
package org.teldatra.plugin.inventoru.sync1c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.EngineerWarehouseDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.ExportLogDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.ExportQueueDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.ImportPendingDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.InstanceDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.SyncLogDAO;
import org.teldatra.plugin.inventoru.sync1c.model.ExportLog;
import org.teldatra.plugin.inventoru.sync1c.model.ImportLog;
import org.teldatra.plugin.inventoru.sync1c.service.StoreSync;
import org.teldatra.util.sql.PreparedQuery;

/**
 * Connectors and their mappings, the import and export logs and the decisions on export entries.
 */
public class Sync1cDaoTest extends Sync1cTestBase {

    @Test
    public void connectorsAndMappings() throws Exception {
        var instance = hs();
        int storeId = codedStore("Mapped", MAIN);
        int cableId = codedItem("Cable", itemType(false), CABLE);
        try (Connection con = db()) {
            // mapping ties the store to the connector for user 1. identity then yields the store's
            // warehouse code, MAIN, as its guid.
            var ew = new StoreSync(con).mapping(instance, storeId, 1);
            assertEquals(MAIN, new StoreSync(con).identity(instance, storeId).guid());
            var ewDao = new EngineerWarehouseDAO(con);
            assertEquals(storeId, ewDao.get(ew.getId()).getStoreId());
            assertTrue(ewDao.getListByInstance(instance.getId()).stream().anyMatch(m -> m.getId() == ew.getId()));
            assertTrue(ewDao.getListByUser(1).stream().anyMatch(m -> m.getId() == ew.getId()));
            // The connector's mapping count is 1, the mapping just made.
            assertEquals(1, new UsageDAO(con).count(UsageDAO.Ref.MAPPING_BY_INSTANCE, instance.getId()));

            var pendingDao = new ImportPendingDAO(con);
            // One pending row of quantity 4 for the cable shows up both by mapping and by
            // connector.
            pendingDao.upsert(instance.getId(), ew.getId(), storeId, cableId, new BigDecimal("4"));
            assertEquals(1, pendingDao.countByEw(ew.getId()));
            assertEquals(1, pendingDao.getListForInstance(instance.getId()).size());

            var instanceDao = new InstanceDAO(con);
            // The mapping is deleted before the connector, and the connector is then gone.
            ewDao.delete(ew.getId());
            instanceDao.delete(instance.getId());
            assertNull(instanceDao.get(instance.getId()));
            con.commit();
        }
    }

    @Test
    public void importAndExportLogs() throws Exception {
        var instance = hs();
        try (Connection con = db()) {
            var syncLog = new SyncLogDAO(con);
            // Two rounds leave two error logs in a row, which the consecutive-error count then
            // reports.
            for (int i = 0; i < 2; i++) {
                ImportLog log = new ImportLog();
                log.setInstanceId(instance.getId());
                syncLog.insertImportLog(log);
                // the error is recorded before the import's own changes are rolled back
                try (var pq = new PreparedQuery(con, "UPDATE inventoru_sync1c_connector SET title=? WHERE id=?")) {
                    // The title change stands for import work that the rollback undoes: the title
                    // reads as before afterwards, yet both error logs and their text remain. The
                    // log writes therefore are not part of this connection's transaction.
                    pq.addString("Half imported").addInt(instance.getId()).executeUpdate();
                }
                log.setStatus("error");
                log.setErrorText("1C is down");
                syncLog.finishImportLog(log);
                con.rollback();
            }
            assertEquals(instance.getTitle(), new InstanceDAO(con).get(instance.getId()).getTitle());
            assertEquals(2, syncLog.countRecentConsecutiveImportErrors(instance.getId(), 10));
            assertEquals("1C is down", syncLog.getImportLog(instance.getId(), 10).get(0).getErrorText());

            var exportLog = new ExportLogDAO(con);
            ExportLog log = new ExportLog();
            log.setInstanceId(instance.getId());
            log.setProcessId(1);
            // insertExportLog comes first and finishExportLog later with the result, so the row
            // exists before the outcome is known; 3 items are then read back.
            exportLog.insertExportLog(log);
            log.setItemsCount(3);
            log.setStatus("success");
            log.setErrorText("");
            exportLog.finishExportLog(log);
            assertEquals(3, exportLog.getExportLog(instance.getId(), 10).get(0).getItemsCount());
        }
    }

    @Test
    public void decisionsOnExportEntries() throws Exception {
        var instance = hs();
        int processId = sql("INSERT INTO process (title) VALUES ('Write-off')");
        try (Connection con = db()) {
            var dao = new ExportQueueDAO(con);
            // Queues an entry for the process with warehouse FIELD and store id 5; it starts
            // pending.
            dao.add(processId, instance.getId(), FIELD, 5);
            int id = dao.getListByInstance(instance.getId()).get(0).getId();
            assertTrue(dao.isPending(id));
            assertEquals(1, dao.getPendingByInstance(instance.getId()).size());

            dao.updateStatus(id, "failed", 1, "timeout");
            // A failed entry is still open, so finalizing it to "local" by user 1 succeeds and
            // records the confirmer. A second finalize returns false because the entry is already
            // final. A "local" entry counts as written off in the ERP.
            assertTrue(dao.finalizeOpenStatus(id, "local", 1, null, 1));
            assertEquals(1, dao.get(id).getConfirmedBy());
            assertFalse(dao.finalizeOpenStatus(id, "success", 2, null, 1));
            assertTrue(dao.hasWriteoffInErp(processId));
            // claimStatus moves an entry only from the given status, and this one is no longer
            // pending.
            assertFalse(dao.claimStatus(id, "pending", "cancelled"));

            dao.delete(id);
            assertNull(dao.get(id));
            con.commit();
        }
    }
}
