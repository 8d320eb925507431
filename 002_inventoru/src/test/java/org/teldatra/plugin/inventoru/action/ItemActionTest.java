/*
 * Exercises the item card endpoint: create, show, edit, soft delete and restore, plus the refusals
 * that keep an item with stock from being deleted and an item with reserves from switching to a
 * serial-tracked type. Delete sets deleted_at and keeps the row, and restore clears it again.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;

public class ItemActionTest extends InventoruTestBase {
    private static final String PATH = "/user/plugin/inventoru/item";

    @Test
    public void createShowEditDeleteRestore() throws Exception {
        int typeId = itemType(false);
        assertTrue(page(PATH, "action", "create").contains("name=\"itemTypeId\""));
        String title = "Drop cable " + typeId;
        ok(PATH, "action", "update", "title", title, "characteristic", "1 km", "unit", "м", "itemTypeId", String.valueOf(typeId));
        // The title carries the type id, so this lookup finds this run's item only.
        String id = value("SELECT id FROM inventoru_item WHERE title=?", title);

        // The show page prints the characteristic in brackets after the title.
        assertTrue(page(PATH, "action", "show", "id", id).contains(title + " (1 km)"));
        assertTrue(page(PATH, "action", "edit", "id", id).contains("value=\"1 km\""));

        ok(PATH, "action", "delete", "id", id);
        // A non-null deleted_at shows the row was kept and only marked.
        assertTrue(value("SELECT deleted_at FROM inventoru_item WHERE id=?", id) != null);
        ok(PATH, "action", "restore", "id", id);
        assertNull(value("SELECT deleted_at FROM inventoru_item WHERE id=?", id));
    }

    @Test
    public void itemInUseStays() throws Exception {
        int itemId = item("Clamp", itemType(false));
        // Five units in stock make the item count as in use.
        move("receipt", itemId, store("Shelf", 0, 0), "5", 0, "");
        assertTrue(refused(PATH, "action", "delete", "id", String.valueOf(itemId)).startsWith("Нельзя удалить позицию"));
        // The refused delete leaves deleted_at null.
        assertNull(value("SELECT deleted_at FROM inventoru_item WHERE id=?", itemId));
        // an unknown card leads back to the queue
        assertEquals(302, call(PATH, "action", "show", "id", "999999").statusCode());
    }

    @Test
    public void serialTrackingRefusedWithReservesWithoutSerial() throws Exception {
        int itemId = item("Modem", itemType(false));
        int storeId = store("Shelf", 0, 0);
        move("receipt", itemId, storeId, "2", 0, "");
        // One of the two units is reserved for a process.
        move("reserve", itemId, storeId, "1", sql("INSERT INTO process (title) VALUES ('Install')"), "");
        // Changing itemTypeId to a serial-tracked type while that reserve exists is refused.
        String message = refused(PATH, "action", "update", "id", String.valueOf(itemId), "title", "Modem", "unit", "шт",
                "itemTypeId", String.valueOf(itemType(true)));
        assertTrue(message.startsWith("Поштучный учёт нельзя включить"), message);
    }
}
