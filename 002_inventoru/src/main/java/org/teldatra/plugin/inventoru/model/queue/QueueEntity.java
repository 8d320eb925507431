/*
 * Lists the tables a queue or report can select from. Each constant binds a string id looked up by
 * of, a table name, an optional object type, a soft-delete flag and a map from logical field names
 * to SQL expressions on the alias t. Entities tied to a store also supply the allowed store IDs
 * and the column to compare them with, through two switches that have to agree.
 */
package org.teldatra.plugin.inventoru.model.queue;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.teldatra.plugin.inventoru.service.StoreAccessService;

import ru.bgcrm.struts.form.DynActionForm;

/**
 * Сущность очереди/отчёта — таблица, по которой строится выборка.
 */
public enum QueueEntity {
    /** Склады. */
    STORE("store", "inventoru_store", "store", true, Map.of("id", "t.id", "title", "t.title")),
    /** Номенклатура. */
    ITEM("item", "inventoru_item", "item", true,
            Map.of("id", "t.id", "title", "t.title", "item_type_id", "t.item_type_id", "characteristic", "t.characteristic", "unit", "t.unit")),
    /** Оборудование. */
    DEVICE("device", "inventoru_device", "device", true,
            Map.<String, String>ofEntries(Map.entry("id", "t.id"), Map.entry("title", "t.name"),
                Map.entry("store_id", "t.store_id"), Map.entry("device_type_id", "t.device_type_id"),
                Map.entry("equip_type_id", "t.equip_type_id"), Map.entry("serial_number", "t.serial_number"),
                Map.entry("mac_address", "t.mac_address"), Map.entry("asset_tag", "t.asset_tag"),
                Map.entry("ip", "t.ip"), Map.entry("status", "t.status"), Map.entry("sw_version", "t.sw_version"))),
    /** Производители. */
    MANUFACTURER("manufacturer", "inventoru_manufacturer", "manufacturer", false,
            Map.of("id", "t.id", "title", "t.title", "slug", "t.slug", "country", "t.country", "manufacturer_type_id", "t.manufacturer_type_id")),
    /** Модели оборудования. */
    MODEL("model", "inventoru_device_type", "device_type", false,
            Map.of("id", "t.id", "title", "t.model", "manufacturer_id", "t.manufacturer_id",
                "device_class", "t.device_class", "part_number", "t.part_number", "unit_height", "t.u_height",
                "model_type_id", "t.model_type_id")),
    /** Движения. */
    MOVEMENT("movement", "inventoru_movement", null, false,
            Map.<String, String>ofEntries(Map.entry("id", "t.id"), Map.entry("title", "t.comment"),
                Map.entry("store_id", "t.store_id"), Map.entry("related_store_id", "t.related_store_id"),
                Map.entry("item_id", "t.item_id"), Map.entry("type", "t.type"), Map.entry("quantity", "t.quantity"),
                Map.entry("dt", "t.dt"), Map.entry("user_id", "t.user_id"),
                Map.entry("process_id", "t.process_id"), Map.entry("serial_number", "t.serial_number")));

    /**
     * of returns the first constant whose id matches, so ids need to differ between constants.
     */
    private final String id;
    private final String table;
    /**
     * Null for MOVEMENT.
     */
    private final String objectType;
    private final boolean softDelete;
    /**
     * Logical name to SQL expression on alias t. The logical title maps to a different column per
     * entity: t.name for DEVICE, t.model for MODEL and t.comment for MOVEMENT. DEVICE and MOVEMENT
     * use Map.ofEntries because each has 11 entries, more than the 10 pairs Map.of accepts, and a
     * duplicate key in either form fails when the enum is initialised.
     */
    private final Map<String, String> fields;

    QueueEntity(String id, String table, String objectType, boolean softDelete, Map<String, String> fields) {
        this.id = id;
        this.table = table;
        this.objectType = objectType;
        this.softDelete = softDelete;
        this.fields = fields;
    }

    /**
     * Linear scan over values(); an unknown id, or null, returns null instead of throwing.
     */
    public static QueueEntity of(String id) {
        for (var entity : values()) {
            if (entity.id.equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    /** Ключ локализованного названия сущности. */
    public String getTitleKey() {
        // A switch expression over the enum must cover every constant, so a new constant does not
        // compile until it has a case here and in both access switches below.
        return switch (this) {
            case STORE -> "Warehouses";
            case ITEM -> "Items";
            case DEVICE -> "Equipment";
            case MANUFACTURER -> "Manufacturers";
            case MODEL -> "Equipment Models";
            case MOVEMENT -> "Stock Movements";
        };
    }

    public String getTable() {
        return table;
    }

    /** Тип объекта сущности, либо {@code null}, если не задан. */
    public String getObjectType() {
        return objectType;
    }

    /** Признак мягко удаляемой сущности. */
    public boolean isSoftDelete() {
        return softDelete;
    }

    /** SQL-выражение поля сущности по имени, либо {@code null}, если поля нет у сущности. */
    public String getFieldExpression(String name) {
        return fields.get(name);
    }

    /** Имена полей сущности. */
    public Set<String> getFieldNames() {
        // Returns a new sorted copy of the keys, so names come out alphabetically and changes to
        // the returned set do not reach the map.
        return new TreeSet<>(fields.keySet());
    }

    /**
     * Ограничение доступа: идентификаторы разрешённых складов, либо {@code null} — все.
     * Сущности, не привязанные к складу, ограничения не имеют.
     */
    public Set<Integer> accessRestriction(Connection con, DynActionForm form) throws Exception {
        // STORE, DEVICE and MOVEMENT get their set from StoreAccessService, and getAccessColumn
        // gives the matching column; the other three return null and are not restricted.
        return switch (this) {
            case STORE, DEVICE, MOVEMENT -> StoreAccessService.accessibleStoreIds(con, form);
            case ITEM, MANUFACTURER, MODEL -> null;
        };
    }

    /** Колонка таблицы, по которой применяется ограничение доступа, либо {@code null}. */
    public String getAccessColumn() {
        // Each constant that gets a set from accessRestriction needs a column here: STORE compares
        // its own t.id, while DEVICE and MOVEMENT compare t.store_id.
        return switch (this) {
            case STORE -> "t.id";
            case DEVICE, MOVEMENT -> "t.store_id";
            case ITEM, MANUFACTURER, MODEL -> null;
        };
    }
}
