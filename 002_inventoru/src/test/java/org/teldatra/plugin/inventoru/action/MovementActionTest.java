/*
 * Tests the user movement endpoint: resolving scanned codes, reserving and releasing stock for a
 * process, transfers, returns, receipts and adjustments, and the stock report. Stock is checked
 * through balance by store and item, with quantity and reserved as separate columns, so each test
 * can trace a number from the request to the stored result. Several tests depend on order: stock
 * must be received before it can be reserved, moved or reported.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;

import com.fasterxml.jackson.databind.JsonNode;

public class MovementActionTest extends InventoruTestBase {
    private static final String PATH = "/user/plugin/inventoru/movement";

    @Test
    public void resolveScannedCode() throws Exception {
        int itemId = item("Router", itemType(false));
        // nanoTime keeps the barcode unique so that only this item matches it.
        String barcode = "46" + System.nanoTime();
        sql("INSERT INTO inventoru_item_barcode (barcode, item_id) VALUES (?, ?)", barcode, itemId);
        // The code is sent with spaces around it and still resolves, so surrounding blanks do not
        // break the lookup.
        JsonNode found = ok(PATH, "action", "resolveCode", "code", " " + barcode + " ");
        assertEquals("item", found.get("type").asText());
        assertEquals(itemId, found.get("itemId").asInt());
        // A code that matches nothing answers with type none, not with an error.
        assertEquals("none", ok(PATH, "action", "resolveCode", "code", "nothing-" + barcode).get("type").asText());
    }

    @Test
    public void reserveAndReleaseForAProcess() throws Exception {
        int itemId = item("Connector", itemType(false));
        String storeId = String.valueOf(store("Van 7", 0, 0));
        move("receipt", itemId, Integer.parseInt(storeId), "10", 0, "");
        String processId = process();

        // The process tab lists the stores and items that can be taken for the process.
        String tab = page(PATH, "action", "processTab", "processId", processId, "storeId", storeId);
        assertTrue(tab.contains("Van 7") && tab.contains("Connector"), tab);

        // The itemId/itemCount form of the parameters reserves 4 of the 10 units.
        ok(PATH, "action", "recordMultiple", "processId", processId, "storeId", storeId, "itemId", String.valueOf(itemId), "itemCount", "4",
                "itemSerial", "");
        assertEquals("4", balance("reserved", Integer.parseInt(storeId), itemId));
        // With 4 of 10 reserved, only 6 are free, so asking for 7 more is refused with a
        // short-stock message.
        String over = ok(PATH, "action", "recordMultiple", "processId", processId, "storeId", storeId, "newItemId", String.valueOf(itemId),
                "newItemCount", "7").get("error").asText();
        assertTrue(over.startsWith("Недостаточно остатка"), over);

        // Releasing works on the reserve movement's id, found here by process and type.
        String reserveId = value("SELECT id FROM inventoru_movement WHERE process_id=? AND type='reserve'", processId);
        ok(PATH, "action", "unreserve", "movementId", reserveId);
        assertEquals("0", balance("reserved", Integer.parseInt(storeId), itemId));
        // A second release of the same reserve is refused.
        assertEquals("Reserve is already cancelled or written off", refused(PATH, "action", "unreserve", "movementId", reserveId));
    }

    @Test
    public void aReservedUnitIsNotReservedTwice() throws Exception {
        int itemId = item("ONT", itemType(true));
        String storeId = String.valueOf(store("Van 8", 0, 0));
        String serial = "SN" + System.nanoTime();
        // Two units with different serials are received through record.
        for (String sn : new String[] { serial, serial + "-2" }) {
            ok(PATH, "action", "record", "type", "receipt", "itemId", String.valueOf(itemId), "storeId", storeId, "quantity", "1",
                    "serialNumber", sn);
        }
        // Index 11 is the value slot after processId; it is filled with a fresh process before
        // each call.
        String[] reserve = { "action", "recordMultiple", "storeId", storeId, "newItemId", String.valueOf(itemId), "newItemCount", "1",
                "newItemSerial", serial, "processId", "" };
        reserve[11] = process();
        ok(PATH, reserve);
        reserve[11] = process();
        // The same serial cannot be reserved for a second process, so the reserved count stays at
        // 1.
        assertFalse(ok(PATH, reserve).get("error").asText().isEmpty());
        assertEquals("1", balance("reserved", Integer.parseInt(storeId), itemId));
    }

    @Test
    public void processOutsideItsReserveStatusesIsReadOnly() throws Exception {
        int itemId = item("Clamp", itemType(false));
        String storeId = String.valueOf(store("Van 9", 0, 0));
        move("receipt", itemId, Integer.parseInt(storeId), "5", 0, "");
        // setup.properties: processes of type 2 change materials only in status 1
        String processId = String.valueOf(sql("INSERT INTO process (title, type_id, status_id) VALUES ('Closed', 2, 2)"));
        String[] reserve = { "action", "recordMultiple", "processId", processId, "storeId", storeId, "newItemId", String.valueOf(itemId),
                "newItemCount", "1" };
        // In status 2 the tab is marked read-only, and a reserve request comes back with an error
        // field.
        assertTrue(page(PATH, "action", "processTab", "processId", processId, "storeId", storeId).contains("Read only: status"));
        assertEquals("The status of the process does not allow changing materials", ok(PATH, reserve).get("error").asText());
        assertEquals("0", balance("reserved", Integer.parseInt(storeId), itemId));

        // Moving the process to status 1 lets the same request pass.
        sql("UPDATE process SET status_id=1 WHERE id=?", processId);
        ok(PATH, reserve);
        assertEquals("1", balance("reserved", Integer.parseInt(storeId), itemId));
    }

    @Test
    public void transferBetweenStores() throws Exception {
        int itemId = item("Patch panel", itemType(false));
        int from = store("Depot A", 0, 0);
        int to = store("Depot B", 0, 0);
        move("receipt", itemId, from, "5", 0, "");
        // Moving 3 of 5 leaves 2 at the source and puts 3 at the target.
        ok(PATH, "action", "transfer", "fromStoreId", String.valueOf(from), "toStoreId", String.valueOf(to), "itemId", String.valueOf(itemId),
                "quantity", "3");
        assertEquals("2", balance("quantity", from, itemId));
        assertEquals("3", balance("quantity", to, itemId));

        // A second transfer of 3 finds only 2 at the source and is refused.
        String error = ok(PATH, "action", "transfer", "fromStoreId", String.valueOf(from), "toStoreId", String.valueOf(to), "itemId",
                String.valueOf(itemId), "quantity", "3").get("error").asText();
        assertTrue(error.startsWith("Недостаточно остатка"), error);
        // A transfer whose source and target are the same store is refused.
        assertEquals("Склад-источник и склад-назначение совпадают", ok(PATH, "action", "transfer", "fromStoreId", String.valueOf(from),
                "toStoreId", String.valueOf(from), "itemId", String.valueOf(itemId), "quantity", "1").get("error").asText());
    }

    @Test
    public void returnIsLimitedToWhatWasIssued() throws Exception {
        int itemId = item("Tool", itemType(false));
        String storeId = String.valueOf(store("Depot C", 0, 0));
        String[] params = { "action", "returnStock", "storeId", storeId, "itemId", String.valueOf(itemId), "quantity", "2" };
        // Without an earlier issue to this user, the return is refused by the issued-only limit.
        assertTrue(refused(PATH, params).startsWith("Вернуть можно только выданное вам ранее"));

        int userId = user("returner");
        // The grant gives all stores and returnLimit=none, so the same request passes for this
        // user and adds 2 units to the store.
        grant(userId, "/user/plugin/inventoru/movement:returnStock", "stores=ALL\nreturnLimit=none");
        String login = value("SELECT login FROM user WHERE id=?", userId);
        assertEquals("ok", MAPPER.readTree(callAs(login + ":x", PATH, params).body()).get("status").asText());
        assertEquals("2", balance("quantity", Integer.parseInt(storeId), itemId));
    }

    @Test
    public void recordReceiptAndAdjustment() throws Exception {
        int itemId = item("Fiber", itemType(false));
        String storeId = String.valueOf(store("Depot D", 0, 0));
        // record with type receipt adds 8 to an empty store.
        ok(PATH, "action", "record", "type", "receipt", "itemId", String.valueOf(itemId), "storeId", storeId, "quantity", "8");
        assertEquals("8", balance("quantity", Integer.parseInt(storeId), itemId));
        // An adjustment without a comment is refused.
        assertEquals("Укажите причину корректировки", refused(PATH, "action", "record", "type", "adjustment", "itemId",
                String.valueOf(itemId), "storeId", storeId, "quantity", "2"));
        // Through record an adjustment adds to the stock, so 8 plus 2 gives 10; the admin adjust
        // action sets the counted total instead.
        ok(PATH, "action", "record", "type", "adjustment", "itemId", String.valueOf(itemId), "storeId", storeId, "quantity", "2",
                "comment", "found on the shelf");
        assertEquals("10", balance("quantity", Integer.parseInt(storeId), itemId));
        // record refuses the transfer type, which has its own transfer action tested above.
        assertTrue(refused(PATH, "action", "record", "type", "transfer", "itemId", String.valueOf(itemId), "storeId", storeId,
                "quantity", "1").contains("своим действием"));
    }

    @Test
    public void stockReport() throws Exception {
        // nanoTime keeps the title unique, so the report row matched below belongs to this run.
        int itemId = item("Report item " + System.nanoTime(), itemType(false));
        move("receipt", itemId, store("R1", 0, 0), "4", 0, "");
        move("receipt", itemId, store("R2", 0, 0), "6", 0, "");
        String report = page("/user/plugin/report/plugin/inventoru/stock");
        // (?s) lets .* span line breaks; the row must show 10, the sum of 4 and 6, then 0, then
        // 10, then 2, matching the two stores, and each quantity may print with or without three
        // decimals.
        assertTrue(report.matches("(?s).*Report item \\d+</td><td>Type</td><td>10(\\.000)?</td><td>0(\\.000)?</td><td>10(\\.000)?</td><td>2</td>.*"),
                report);
    }
}
