/*
 * Checks how a process's reserves are written off to the ERP. Each test builds a process holding a
 * reserve of 2 out of 5 units. With the HTTP connector, enqueue leaves a pending entry. Sending it
 * lowers the ERP stock, posting takes the local quantity from 5 to 3 and clears the reserve, and
 * reversing brings the quantity back to 5. With the OData connector, enqueue writes off locally at
 * once. The last test shows refusals before anything is sent: an item without an ERP code, and a
 * store whose code parameter is blank.
 */
package org.teldatra.plugin.inventoru.sync1c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.sync1c.dao.ExportQueueDAO;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.model.ExportQueue;
import org.teldatra.plugin.inventoru.sync1c.service.Api1cClient;
import org.teldatra.plugin.inventoru.sync1c.service.ExportService;

/**
 * The write-off of a process's reserves to 1C: queue, send, post, reverse and preview.
 */
public class ExportTest extends Sync1cTestBase {

    /** A process holding a reserve of two units of the item on the store. */
    private static int reserved(int itemId, int storeId) throws Exception {
        // After a receipt of 5 and a reserve of 2, the store holds quantity 5 with 2 reserved; a
        // posted write-off later leaves 3.
        int processId = sql("INSERT INTO process (title) VALUES ('Connection')");
        move("receipt", itemId, storeId, "5", 0, "");
        move("reserve", itemId, storeId, "2", processId, "");
        return processId;
    }

    private static ExportQueue entry(Connection con, int processId) throws Exception {
        // Each test enqueues a process once, so the first entry of the list is the one under test.
        return new ExportQueueDAO(con).getListByProcessId(processId).get(0);
    }

    private static BigDecimal patchInField(Api1cClient client) throws Exception {
        return client.getStocks("Field team", "").stream().filter(r -> PATCH.equals(r.getProductId())).map(Api1cStock::getStocks)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    public void enqueueSendPostAndReverse() throws Exception {
        var instance = hs();
        int itemId = codedItem("Patch cord SC", itemType(false), PATCH);
        int storeId = codedStore("Van " + System.nanoTime(), FIELD);
        int processId = reserved(itemId, storeId);
        var client = new Api1cClient(instance);
        // The ERP stock is read before sending so the drop of exactly 2 can be checked after it.
        BigDecimal inOneC = patchInField(client);
        try (Connection con = db()) {
            var service = new ExportService(con);
            // For this connector the entry waits as pending for a decision, and its warehouse id
            // is taken from the store's code, FIELD.
            service.enqueue(processId);
            ExportQueue q = entry(con, processId);
            assertEquals("pending", q.getStatus());
            assertEquals(FIELD, q.getWarehouseId());
            assertTrue(q.needsDecision());

            var sent = service.sendExportQueue(q);
            assertTrue(sent.isSuccess(), sent.error());
            assertEquals(0, inOneC.subtract(new BigDecimal("2")).compareTo(patchInField(client)));
            // postAccepted books the write-off locally: quantity 5 − 2 = 3 and reserved 2 → 0, and
            // the queue then reports a write-off in the ERP for the process.
            assertEquals(ExportService.PostResult.Outcome.POSTED, service.postAccepted(q).outcome());
            assertEquals("3", balance("quantity", storeId, itemId));
            assertEquals("0", balance("reserved", storeId, itemId));
            assertTrue(new ExportQueueDAO(con).hasWriteoffInErp(processId));

            // Reversing restores quantity 5 and marks the entry "reversed"; the commit makes these
            // writes visible to the balance query.
            service.reverseWriteoffMovements(processId);
            con.commit();
            assertEquals("5", balance("quantity", storeId, itemId));
            assertEquals("reversed", entry(con, processId).getStatus());
        }
    }

    @Test
    public void odataWritesOffLocally() throws Exception {
        int guidParam = sql("INSERT INTO param_pref (object, type, title) VALUES ('store', 'text', 'OData warehouse')");
        // The connector setting points at the store parameter that holds the warehouse key, and
        // the store gets FIELD through that parameter rather than through codedStore.
        connector("odata", HS_URL + "/odata", "erp-pass", "store.guidParamId=" + guidParam);
        int itemId = codedItem("Patch cord SC", itemType(false), PATCH);
        int storeId = store("OData van", 0, 0);
        sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, ?)", storeId, guidParam, FIELD);
        int processId = reserved(itemId, storeId);
        try (Connection con = db()) {
            new ExportService(con).enqueue(processId);
            con.commit();
            // No send step runs, yet the entry is already "success" and the quantity is 3, so the
            // OData path writes off during enqueue.
            assertEquals("success", entry(con, processId).getStatus());
        }
        assertEquals("3", balance("quantity", storeId, itemId));
    }

    @Test
    public void refusedBeforeTheExchange() throws Exception {
        var instance = hs();
        int codeless = codedItem("Homemade bracket", itemType(false), null);
        int storeId = codedStore("Van " + System.nanoTime(), FIELD);
        int processId = reserved(codeless, storeId);
        try (Connection con = db()) {
            var service = new ExportService(con);
            // An item made with a null code is unmapped. Its row is still built with an empty
            // product id, but it is dropped from the write-off items, and sending the entry is
            // refused.
            assertEquals("Homemade bracket", service.unmappedPositions(processId, instance, storeId));
            assertEquals("", service.buildWriteoffRows(processId, instance, storeId).get(0).getProductId());
            assertTrue(service.buildWriteoffItems(processId, instance, storeId).isEmpty());
            service.enqueue(processId);
            assertTrue(service.sendExportQueue(entry(con, processId)).error().startsWith("без кода 1С"));

            // a store whose warehouse parameter is blank
            int blankStore = store("No code", 0, 0);
            // A value of a single space counts as a missing code, so sending fails on the blank
            // parameter.
            sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, ' ')", blankStore, storeParam);
            int other = reserved(codedItem("Patch cord SC", itemType(false), PATCH), blankStore);
            con.commit();
            // The entry is added directly with an empty warehouse id. unmappedPositions gives null
            // here because the item itself has a code.
            new ExportQueueDAO(con).add(other, instance.getId(), "", blankStore);
            String error = service.sendExportQueue(entry(con, other)).error();
            assertTrue(error.contains("не заполнен параметр внешнего кода"), error);
            assertNull(service.unmappedPositions(other, instance, blankStore));
        }
    }
}
