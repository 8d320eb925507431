/*
 * Drives the store web action over its HTTP path and checks the pages it renders, the rows it
 * writes and the messages it refuses with. The first test runs one store through its life cycle in
 * order: create, show, list, edit, update, delete and restore. Each step uses the id found after
 * the create. The second test checks the refusals for a missing store type, for a store that holds
 * stock and for a user with no rights. Each test builds its own store type, stores and items, so
 * neither depends on rows left by the other.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;

import com.fasterxml.jackson.databind.JsonNode;

public class StoreActionTest extends InventoruTestBase {
    private static final String PATH = "/user/plugin/inventoru/store";

    /**
     * The cache flush comes after the insert so that the next request reads the new type from the
     * table, not from a list cached before the row existed. The returned value is the id the
     * insert produced.
     */
    private static int storeType() throws Exception {
        int id = sql("INSERT INTO inventoru_store_type (title, data, config) VALUES ('Van', '', '')");
        StoreTypeCache.flush(null);
        return id;
    }

    @Test
    public void createShowEditDeleteRestore() throws Exception {
        String typeId = String.valueOf(storeType());
        assertTrue(page(PATH).contains("action=create"));
        assertTrue(page(PATH, "action", "create").contains("General warehouse"));
        // The nanoTime suffix makes the title unique, so the lookup by title below finds only this
        // store even if the table holds rows from earlier runs.
        String title = "Van " + System.nanoTime();
        // Id 0 makes update create a new store rather than change one; the create form offers
        // "General warehouse" before any store exists.
        ok(PATH, "action", "update", "id", "0", "title", title, "userId", "1", "storeTypeId", typeId);
        String id = value("SELECT id FROM inventoru_store WHERE title=?", title);

        assertTrue(page(PATH, "action", "show", "id", id).contains(title));
        assertTrue(page(PATH, "action", "my").contains(title));
        assertTrue(page(PATH, "action", "edit", "id", id).contains("value=\"" + title + "\""));
        ok(PATH, "action", "update", "id", id, "title", title + " 2", "userId", "1", "storeTypeId", typeId);
        assertEquals(title + " 2", value("SELECT title FROM inventoru_store WHERE id=?", id));

        // Delete is soft: the row stays and deleted_at is set, and restore clears it back to null.
        ok(PATH, "action", "delete", "id", id);
        assertTrue(value("SELECT deleted_at FROM inventoru_store WHERE id=?", id) != null);
        ok(PATH, "action", "restore", "id", id);
        assertNull(value("SELECT deleted_at FROM inventoru_store WHERE id=?", id));
    }

    @Test
    public void storeRules() throws Exception {
        // With no storeTypeId the update is refused before anything is saved.
        assertEquals("Не указан тип склада", refused(PATH, "action", "update", "id", "0", "title", "No type"));

        int storeId = store("Stocked", 0, 0);
        // A receipt of 1 puts stock on the store, and a store holding stock cannot be deleted.
        move("receipt", item("Bolt", itemType(false)), storeId, "1", 0, "");
        assertTrue(refused(PATH, "action", "delete", "id", String.valueOf(storeId)).startsWith("Нельзя удалить склад"));

        // a user with no rights creates and edits nothing
        String login = value("SELECT login FROM user WHERE id=?", user("visitor"));
        // Creating with id 0 as a user without rights is refused with one message, editing an
        // existing store with another, and showing it answers a 302 redirect instead of the page.
        JsonNode denied = MAPPER.readTree(callAs(login + ":x", PATH, "action", "update", "id", "0", "title", "X", "storeTypeId",
                String.valueOf(storeType())).body());
        assertEquals("Access to warehouses is managed by the warehouse administrator", denied.get("message").asText());
        denied = MAPPER.readTree(callAs(login + ":x", PATH, "action", "update", "id", String.valueOf(storeId), "title", "X").body());
        assertEquals("No right to manage this store", denied.get("message").asText());
        assertEquals(302, callAs(login + ":x", PATH, "action", "show", "id", String.valueOf(storeId)).statusCode());
    }
}
