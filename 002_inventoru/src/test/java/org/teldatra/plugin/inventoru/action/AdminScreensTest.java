/*
 * Drives the admin endpoints of the inventory plugin with name/value request parameters and checks
 * both the answers and the database rows they leave. Each test builds its own types, items, stores
 * and users, and nanoTime suffixes keep slugs and serial numbers apart between runs. Refusals are
 * compared by exact text or prefix, so a change to a server message must be matched here. Several
 * tests remove a blocking row with raw SQL and then retry the delete, which shows that the refusal
 * came from that row alone.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;

/**
 * The admin screens of inventoru: type trees, store statuses, manufacturers, store access and
 * the admin movements.
 */
public class AdminScreensTest extends InventoruTestBase {
    /**
     * Admin endpoint paths shared by the tests below; each call passes them with alternating
     * parameter names and values.
     */
    private static final String ITEM_TYPE = "/admin/plugin/inventoru/itemType";
    private static final String STORE_TYPE = "/admin/plugin/inventoru/storeType";
    private static final String MANUFACTURER_TYPE = "/admin/plugin/inventoru/manufacturerType";
    private static final String STORE_ADMIN = "/admin/plugin/inventoru/store";
    private static final String MOVEMENT_ADMIN = "/admin/plugin/inventoru/movement";

    @Test
    public void itemTypes() throws Exception {
        // typeTree gives the new type's id as a string, which suits both request parameters and
        // SQL binds below.
        String id = typeTree(ITEM_TYPE, "inventoru_item_type");
        assertTrue(page(ITEM_TYPE, "action", "properties", "id", id).contains("serialTracked"));
        // serialTracked is absent from this request, so it is saved as 0.
        ok(ITEM_TYPE, "action", "propertiesUpdate", "id", id, "accountingKind", "asset", "config", "x=1");
        // The data column holds properties text in a fixed key order, and the free-form config
        // value x=1 does not appear in it, so config is stored apart from data.
        assertEquals("param.ids=\naccounting.kind=asset\nserial.tracked=0\n", value("SELECT data FROM inventoru_item_type WHERE id=?", id));

        // The value sql returns for this insert serves as the child type's id.
        String child = String.valueOf(sql("INSERT INTO inventoru_item_type (title, parent_id, data, config) VALUES ('Child', ?, '', '')", id));
        // Putting the parent under its own child would make a loop in the tree, so the update is
        // refused.
        assertEquals("Тип не может быть вложен сам в себя", refused(ITEM_TYPE, "action", "typeUpdate", "id", id, "title", "T", "parentId", child));
        // A type with a subtype cannot be deleted; removing the child next clears that block.
        assertEquals("Нельзя удалить тип, у которого есть подтипы", refused(ITEM_TYPE, "action", "typeDelete", "id", id));
        ok(ITEM_TYPE, "action", "typeDelete", "id", child);
        item("Typed", Integer.parseInt(id));
        // Once an item uses the type, deleting it is refused again; only the prefix is checked
        // because the message carries more text after it.
        assertTrue(refused(ITEM_TYPE, "action", "typeDelete", "id", id).startsWith("Нельзя удалить тип, у которого есть позиции"));
        // An unknown id is refused as not found and creates nothing.
        assertEquals("Тип не найден", refused(ITEM_TYPE, "action", "propertiesUpdate", "id", "999999"));
    }

    @Test
    public void serialTrackingOfATypeChecksItsItems() throws Exception {
        int typeId = itemType(false);
        int itemId = item("Media converter", typeId);
        int storeId = store("Cabinet", 0, 0);
        // One unit is received through the movement helper, while the two device rows below are
        // written directly with SQL.
        move("receipt", itemId, storeId, "1", 0, "");
        sql("INSERT INTO inventoru_device (item_id, store_id, name, serial_number) VALUES (?, ?, 'a', 'A1'), (?, ?, 'b', 'B1')",
                itemId, storeId, itemId, storeId);

        // With these items in stock, turning on serial tracking for the type is refused.
        String message = refused(ITEM_TYPE, "action", "propertiesUpdate", "id", String.valueOf(typeId), "serialTracked", "1");
        // Passing message as the failure text shows the actual refusal when the prefix does not
        // match.
        assertTrue(message.startsWith("Поштучный учёт нельзя включить"), message);
        // serialCheck lists the items that block the switch, so an admin can see which one is at
        // fault.
        assertTrue(page(ITEM_TYPE, "action", "serialCheck", "id", String.valueOf(typeId)).contains("Media converter"));
    }

    @Test
    public void storeTypesAndStatuses() throws Exception {
        String id = typeTree(STORE_TYPE, "inventoru_store_type");
        // Id 0 makes the status endpoint create a new status; adding the type id to the title lets
        // the lookup below find this run's row.
        ok("/admin/plugin/inventoru/storeStatus", "action", "statusUpdate", "id", "0", "title", "Active " + id, "color", "green");
        String statusId = value("SELECT id FROM inventoru_store_status WHERE title=?", "Active " + id);
        assertTrue(page("/admin/plugin/inventoru/storeStatus").contains("Active " + id));
        assertTrue(page("/admin/plugin/inventoru/storeStatus", "action", "statusGet", "id", statusId).contains("green"));

        assertTrue(page(STORE_TYPE, "action", "properties", "id", id).contains("Active " + id));
        // The chosen status is stored under status.ids, next to an empty param.ids, and the empty
        // config adds nothing to data.
        ok(STORE_TYPE, "action", "propertiesUpdate", "id", id, "status", statusId, "config", "");
        assertEquals("param.ids=\nstatus.ids=" + statusId + "\n", value("SELECT data FROM inventoru_store_type WHERE id=?", id));

        // One store that uses both the type and the status blocks deleting either of them; the
        // count in parentheses is that number of stores.
        int storeId = sql("INSERT INTO inventoru_store (title, store_type_id, status_id) VALUES ('Typed', ?, ?)", id, statusId);
        assertEquals("Тип используется складами (1), удаление невозможно", refused(STORE_TYPE, "action", "typeDelete", "id", id));
        assertEquals("Статус используется складами (1), удаление невозможно",
                refused("/admin/plugin/inventoru/storeStatus", "action", "statusDelete", "id", statusId));
        // Once the store is removed, both deletes pass and the status row is gone.
        sql("DELETE FROM inventoru_store WHERE id=?", storeId);
        ok(STORE_TYPE, "action", "typeDelete", "id", id);
        ok("/admin/plugin/inventoru/storeStatus", "action", "statusDelete", "id", statusId);
        assertNull(value("SELECT id FROM inventoru_store_status WHERE id=?", statusId));
    }

    @Test
    public void manufacturerTypesAndManufacturers() throws Exception {
        String typeId = typeTree(MANUFACTURER_TYPE, "inventoru_manufacturer_type");
        // The properties form of a manufacturer type offers a config field.
        assertTrue(page(MANUFACTURER_TYPE, "action", "properties", "id", typeId).contains("name=\"config\""));
        ok(MANUFACTURER_TYPE, "action", "propertiesUpdate", "id", typeId, "config", "a=b");

        String path = "/admin/plugin/inventoru/manufacturer";
        // A repeated slug is refused below, so nanoTime keeps this run's slug unique.
        String slug = "m" + System.nanoTime();
        assertTrue(page(path, "action", "manufacturerGet").contains("name=\"slug\""));
        ok(path, "action", "manufacturerUpdate", "title", "Maker", "slug", slug, "country", "DE", "manufacturerTypeId", typeId);
        String id = value("SELECT id FROM inventoru_manufacturer WHERE slug=?", slug);
        assertTrue(page(path).contains(slug));
        assertTrue(page(path, "action", "manufacturerGet", "id", id).contains("value=\"DE\""));
        // A second manufacturer with the same slug is refused, and the message quotes the slug.
        assertEquals("Код '" + slug + "' уже используется другим производителем",
                refused(path, "action", "manufacturerUpdate", "title", "Other", "slug", slug));
        // A title of a single space counts as missing.
        assertEquals("Не указано наименование", refused(path, "action", "manufacturerUpdate", "title", " "));

        // The manufacturer created above uses the type, so the count is 1.
        assertEquals("Тип используется производителями (1), удаление невозможно", refused(MANUFACTURER_TYPE, "action", "typeDelete", "id", typeId));
        // A device model that points at the manufacturer blocks its deletion until the model row
        // is removed.
        sql("INSERT INTO inventoru_device_type (manufacturer_id, model) VALUES (?, 'M')", id);
        assertTrue(refused(path, "action", "manufacturerDelete", "id", id).startsWith("Производитель используется моделями"));
        sql("DELETE FROM inventoru_device_type WHERE manufacturer_id=?", id);
        ok(path, "action", "manufacturerDelete", "id", id);
        assertNull(value("SELECT id FROM inventoru_manufacturer WHERE id=?", id));
    }

    @Test
    public void storeAccessAndMinimum() throws Exception {
        String storeId = String.valueOf(store("Guarded", 0, 0));
        String itemId = String.valueOf(item("Nut", itemType(false)));
        ok(STORE_ADMIN, "action", "minLevelUpdate", "storeId", storeId, "itemId", itemId, "minQuantity", "5");
        // Minimum quantities are stored with three decimals, so 5 reads back as 5.000.
        assertEquals("5.000", value("SELECT min_quantity FROM inventoru_min_level WHERE store_id=?", storeId));
        // A non-numeric quantity comes back in the error field of a normal answer, not as a
        // refusal.
        assertEquals("Некорректное количество",
                ok(STORE_ADMIN, "action", "minLevelUpdate", "storeId", storeId, "itemId", itemId, "minQuantity", "x").get("error").asText());
        // An empty minQuantity clears the minimum, after which the query yields null.
        ok(STORE_ADMIN, "action", "minLevelUpdate", "storeId", storeId, "itemId", itemId, "minQuantity", "");
        assertNull(value("SELECT min_quantity FROM inventoru_min_level WHERE store_id=?", storeId));

        int groupId = sql("INSERT INTO user_group (title) VALUES ('Field team')");
        // The store's edit group is set from the group id and read back from inventoru_store.
        ok(STORE_ADMIN, "action", "editGroupUpdate", "storeId", storeId, "editGroupId", String.valueOf(groupId));
        assertEquals(String.valueOf(groupId), value("SELECT edit_group_id FROM inventoru_store WHERE id=?", storeId));

        int userId = user("fitter");
        ok(STORE_ADMIN, "action", "accessAdd", "storeId", storeId, "userId", String.valueOf(userId), "dateFrom", "2026-01-01");
        // Granting the same user access from the same date twice is refused as a duplicate.
        assertEquals("Such access has already been granted",
                refused(STORE_ADMIN, "action", "accessAdd", "storeId", storeId, "userId", String.valueOf(userId), "dateFrom", "2026-01-01"));
        // With neither a user nor a group given, the grant is refused.
        assertEquals("Select a user or a group", refused(STORE_ADMIN, "action", "accessAdd", "storeId", storeId));
        // The access list shows the edit group set above by its title.
        assertTrue(page(STORE_ADMIN, "action", "accessList", "storeId", storeId).contains("Field team"));

        String accessId = value("SELECT id FROM inventoru_store_access WHERE store_id=?", storeId);
        // Closing an access writes closeTo into date_to and keeps the row.
        ok(STORE_ADMIN, "action", "accessClose", "id", accessId, "closeTo", "2026-02-01");
        assertEquals("2026-02-01", value("SELECT date_to FROM inventoru_store_access WHERE id=?", accessId));

        // only the store administrator grants access
        String login = value("SELECT login FROM user WHERE id=?", userId);
        // callAs sends login:x credentials for the plain user; the delete is refused with a
        // message in the JSON body, and then ok, as the default caller, deletes the row.
        assertEquals("Access to warehouses is managed by the warehouse administrator", MAPPER.readTree(callAs(login + ":x", STORE_ADMIN,
                "action", "accessDelete", "id", accessId).body()).get("message").asText());
        ok(STORE_ADMIN, "action", "accessDelete", "id", accessId);
        assertNull(value("SELECT id FROM inventoru_store_access WHERE id=?", accessId));
    }

    @Test
    public void adminMovements() throws Exception {
        // itemType(true) gives a serial-tracked type, so each receipt below carries a serial
        // number.
        int itemId = item("Transceiver", itemType(true));
        String storeId = String.valueOf(store("Main store", 0, 0));
        String page = page(MOVEMENT_ADMIN);
        // The page is passed as the failure text so that a miss shows what the form held.
        assertTrue(page.contains("action=receipt") && page.contains("Transceiver"), page);

        String serial = "TR" + System.nanoTime();
        ok(MOVEMENT_ADMIN, "action", "receipt", "storeId", storeId, "itemId", String.valueOf(itemId), "quantity", "1", "serialNumber", serial);
        assertEquals("1", balance("quantity", Integer.parseInt(storeId), itemId));
        // A receipt with only a store comes back with an error field and records nothing.
        assertEquals("Заполните склад, номенклатуру и количество",
                ok(MOVEMENT_ADMIN, "action", "receipt", "storeId", storeId).get("error").asText());

        String deviceId = value("SELECT id FROM inventoru_device WHERE serial_number=?", serial);
        // Writing off a unit without a comment is refused.
        assertEquals("Укажите причину списания", refused(MOVEMENT_ADMIN, "action", "writeoffUnit", "deviceId", deviceId));
        // writing off a free unit keeps another unit's reserve
        ok(MOVEMENT_ADMIN, "action", "receipt", "storeId", storeId, "itemId", String.valueOf(itemId), "quantity", "1", "serialNumber", serial + "-2");
        // The second unit is reserved for a process by its serial, so stock is now 2 with 1
        // reserved, and the first unit stays free.
        ok("/user/plugin/inventoru/movement", "action", "recordMultiple", "processId", process(), "storeId", storeId, "newItemId",
                String.valueOf(itemId), "newItemCount", "1", "newItemSerial", serial + "-2");
        // Writing off the free unit lowers the quantity from 2 to 1, while the reserve of 1 stays
        // on the remaining unit.
        ok(MOVEMENT_ADMIN, "action", "writeoffUnit", "deviceId", deviceId, "comment", "broken");
        assertEquals("1", balance("quantity", Integer.parseInt(storeId), itemId));
        assertEquals("1", balance("reserved", Integer.parseInt(storeId), itemId));
        // The written-off device loses its store, and its store_id reads as 0.
        assertEquals("0", value("SELECT store_id FROM inventoru_device WHERE id=?", deviceId));

        int plainId = item("Tape", itemType(false));
        move("receipt", plainId, Integer.parseInt(storeId), "10", 0, "");
        // adjust sets the counted quantity: 10 received, actual 7, so the balance becomes 7, not
        // 10 minus 7.
        ok(MOVEMENT_ADMIN, "action", "adjust", "storeId", storeId, "itemId", String.valueOf(plainId), "actualQuantity", "7", "comment", "count");
        assertEquals("7", balance("quantity", Integer.parseInt(storeId), plainId));
        // A negative count comes back in the error field.
        assertEquals("Количество не может быть отрицательным", ok(MOVEMENT_ADMIN, "action", "adjust", "storeId", storeId, "itemId",
                String.valueOf(plainId), "actualQuantity", "-1", "comment", "count").get("error").asText());
    }
}
