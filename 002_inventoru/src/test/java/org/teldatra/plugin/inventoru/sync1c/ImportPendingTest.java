/*
 * Reconciles the stock of the main ERP warehouse into pending import rows for a fresh store, then
 * reviews them through the import web action. Each test first maps the store to the connector. It
 * reads the ERP stock grouped by product, finds the local items carrying each product code and
 * reconciles each one. The tests then apply or reject rows one at a time or all together, and
 * check the resulting stock, the row status and the refusal texts.
 */
package org.teldatra.plugin.inventoru.sync1c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.plugin.inventoru.sync1c.service.Api1cClient;
import org.teldatra.plugin.inventoru.sync1c.service.SerialStockSync;
import org.teldatra.plugin.inventoru.sync1c.service.StoreSync;

/**
 * 1C balances reconciled into pending rows, and their review on the import screen.
 */
public class ImportPendingTest extends Sync1cTestBase {
    private static final String PATH = "/user/plugin/inventoru/import_pending";

    /**
     * Set by reconcileMainWarehouse and read by the tests and by row; JUnit makes a new instance
     * per test, so each test sees its own store.
     */
    private int cableId;
    private int storeId;

    /** A store of the main 1C warehouse with the 1C balances of its items reconciled into pending rows. */
    private void reconcileMainWarehouse() throws Exception {
        Sync1cConnector instance = hs();
        cableId = codedItem("Optical cable 4F", itemType(false), CABLE);
        codedItem("ONT terminal", itemType(true), ONT);
        storeId = codedStore("Main " + System.nanoTime(), MAIN);
        try (Connection con = db()) {
            var storeSync = new StoreSync(con);
            assertTrue(storeSync.instancesOf(storeId).stream().anyMatch(i -> i.getId() == instance.getId()));
            // Creates or finds the mapping of the store to the connector for user 1; its id goes
            // into every pending row written below.
            var ew = storeSync.mapping(instance, storeId, 1);
            assertTrue(storeSync.storeIds(instance).contains(storeId));

            var byProduct = new Api1cClient(instance).getStocks("Main warehouse", "").stream()
                    .collect(Collectors.groupingBy(Api1cStock::getProductId));
            for (var e : byProduct.entrySet()) {
                // Several local items may carry the same product code, and each of them is
                // reconciled against that product's rows.
                List<Integer> itemIds = new ItemDAO(con).getIdsByExtIdParam(itemParam, e.getKey());
                for (int itemId : itemIds) {
                    new SerialStockSync(con).reconcile(instance.getId(), ew, storeId, itemId, e.getValue());
                }
            }
            con.commit();
        }
    }

    private String row(String action, int itemId) throws Exception {
        return value("SELECT id FROM inventoru_sync1c_import_pending WHERE store_id=? AND item_id=? AND action=? AND status='pending'",
                storeId, itemId, action);
    }

    @Test
    public void reviewAndApplyOne() throws Exception {
        reconcileMainWarehouse();
        // The pending quantity is stored with three decimals (120.000), while the stock balance
        // reads 120 once applied.
        assertEquals("120.000", value("SELECT quantity FROM inventoru_sync1c_import_pending WHERE store_id=? AND item_id=?", storeId, cableId));
        String page = page(PATH, "storeId", String.valueOf(storeId));
        assertTrue(page.contains("Optical cable 4F") && page.contains("ONT terminal"), page);

        // The cable has no local stock before the import, so its pending row has the action
        // "uncovered".
        String id = row("uncovered", cableId);
        ok(PATH, "action", "apply", "id", id);
        assertEquals("120", balance("quantity", storeId, cableId));
        // Applying a row twice is refused, and an id with no row is refused with the store-access
        // message because no store can be resolved for it.
        assertEquals("Строка уже проведена или отклонена", refused(PATH, "action", "apply", "id", id));
        assertEquals("No access to this store", refused(PATH, "action", "apply", "id", "999999"));
    }

    @Test
    public void applyAllOfAnItem() throws Exception {
        reconcileMainWarehouse();
        // applyAll for the store and item applies one pending row, the cable's 120.
        var answer = ok(PATH, "action", "applyAll", "storeId", String.valueOf(storeId), "itemId", String.valueOf(cableId));
        assertEquals(1, answer.get("count").asInt(), answer.toString());
        assertEquals("120", balance("quantity", storeId, cableId));
    }

    @Test
    public void rejectOneAndAll() throws Exception {
        reconcileMainWarehouse();
        String id = row("uncovered", cableId);
        ok(PATH, "action", "reject", "id", id);
        assertEquals("rejected", value("SELECT status FROM inventoru_sync1c_import_pending WHERE id=?", id));
        // Unlike apply, reject of an unknown id answers normally with an "error" field instead of
        // a refusal.
        assertEquals("No access to this store", ok(PATH, "action", "reject", "id", "999999").get("error").asText());

        // rejectAll leaves the store with no pending rows.
        var answer = ok(PATH, "action", "rejectAll", "storeId", String.valueOf(storeId));
        assertTrue(answer.get("count").asInt() >= 1, answer.toString());
        assertEquals("0", value("SELECT COUNT(*) FROM inventoru_sync1c_import_pending WHERE store_id=? AND status='pending'", storeId));
    }
}
