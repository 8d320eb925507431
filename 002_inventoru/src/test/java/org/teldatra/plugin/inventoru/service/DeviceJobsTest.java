/*
 * Calls the device, equipment type, barcode and external-id code directly on one connection and
 * checks results in the database. The device test saves a tracked unit as a receipt and reads the
 * stock back. It then checks the guards on deletion, a duplicate serial and a blank serial, and
 * that a history entry exists. The other tests create an equipment type and count its devices.
 * They also store a barcode and look up items and stores by the value of a text parameter.
 */
package org.teldatra.plugin.inventoru.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.plugin.inventoru.InventoruTestBase;
import org.teldatra.plugin.inventoru.dao.BarcodeDAO;
import org.teldatra.plugin.inventoru.dao.ChangeLogDAO;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.EquipTypeDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.EquipType;

/**
 * Device accounting, equipment types, barcodes and external ids: the calls other parts
 * of the program make.
 */
public class DeviceJobsTest extends InventoruTestBase {

    /**
     * The id is left unset, so save treats the device as new and assigns one; status "active" and
     * name "ONT" are fixed, and only item, store and serial vary.
     */
    private static Device device(int itemId, int storeId, String serial) {
        Device d = new Device();
        d.setItemId(itemId);
        d.setStoreId(storeId);
        d.setName("ONT");
        d.setSerialNumber(serial);
        d.setStatus("active");
        return d;
    }

    @Test
    public void deviceSaveReceivesAndGuardsTheUnit() throws Exception {
        int itemId = item("ONT", itemType(true));
        int storeId = store("Main", 0, 0);
        String serial = "SN" + System.nanoTime();
        try (Connection con = db()) {
            var service = new DeviceAccountingService(con);
            Device unit = device(itemId, storeId, serial);
            // A null first argument and a new unit of a tracked item (itemType(true)) make save
            // book a receipt, so the store's quantity goes from 0 to 1.
            assertEquals(DeviceAccountingService.Kind.RECEIPT, service.save(null, unit, 1, DeviceAccountingService.Source.USER, "new").getKind());
            // The commit lets the balance query below see the receipt.
            con.commit();

            assertEquals("1", balance("quantity", storeId, itemId));
            Device saved = new DeviceDAO(con).get(unit.getId());
            // The reloaded unit is on stock, so it can be written off but not deleted until it is.
            assertTrue(service.canWriteoffUnit(saved));
            // a unit on stock is written off before it is deleted
            assertThrows(BGMessageException.class, () -> service.checkDelete(saved));
            // the serial belongs to one live unit
            assertThrows(BGMessageException.class,
                    () -> service.save(null, device(itemId, storeId, serial), 1, DeviceAccountingService.Source.USER, ""));
            // a tracked item needs a serial
            assertThrows(BGMessageException.class,
                    () -> service.save(null, device(itemId, storeId, ""), 1, DeviceAccountingService.Source.USER, ""));
            // The save logs at least one history entry under the "device" object and the unit's
            // id.
            assertTrue(new ChangeLogDAO(con).getHistory("device", unit.getId()).size() >= 1);
        }
    }

    @Test
    public void equipmentTypeCountsItsDevices() throws Exception {
        try (Connection con = db()) {
            EquipType type = new EquipType();
            type.setTitle("Optical");
            type.setParentId(0);
            // Update with no id set creates the type and fills in its id, which the device insert
            // then refers to; the usage count of devices for it is then 1.
            new EquipTypeDAO(con).update(type, 1);
            con.commit();
            sql("INSERT INTO inventoru_device (equip_type_id, name) VALUES (?, 'x')", type.getId());
            assertEquals(1, new UsageDAO(con).count(UsageDAO.Ref.DEVICE_BY_EQUIP_TYPE, type.getId()));
        }
    }

    @Test
    public void barcodesAndExternalIds() throws Exception {
        int itemId = item("Patch cord", itemType(false));
        int storeId = store("Remote", 0, 0);
        // One text parameter carries the external id for both the item and the store; the ids it
        // is saved under tell which object each value belongs to.
        int paramId = sql("INSERT INTO param_pref (object, type, title) VALUES ('item', 'text', '1C id')");
        sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, 'ext-1')", itemId, paramId);
        sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, 'wh-1')", storeId, paramId);
        try (Connection con = db()) {
            String barcode = "460" + System.nanoTime();
            new BarcodeDAO(con).upsert(barcode, itemId);
            assertEquals(itemId, new BarcodeDAO(con).getItemIdByBarcode(barcode));

            // The lookup trims the search value, so " ext-1 " matches "ext-1" and an all-blank
            // value matches nothing and gives an empty list.
            assertEquals(List.of(itemId), new ItemDAO(con).getIdsByExtIdParam(paramId, " ext-1 "));
            assertEquals(List.of(), new ItemDAO(con).getIdsByExtIdParam(paramId, " "));
            assertEquals(storeId, new StoreDAO(con).getIdByExtIdParam(paramId, "wh-1"));
            // getByParamNotEmpty maps store id to parameter value for stores where the value is
            // set.
            assertEquals("wh-1", new StoreDAO(con).getByParamNotEmpty(paramId).get(storeId));
        }
    }
}
