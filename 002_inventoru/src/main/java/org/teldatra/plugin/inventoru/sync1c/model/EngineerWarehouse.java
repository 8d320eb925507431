/*
 * Holds one mapping row that ties a 1C warehouse id under a connector instance to a user and a
 * store, with names kept for display; the fields are plain mutable values without checks.
 */
package org.teldatra.plugin.inventoru.sync1c.model;

/**
 * Mapping of a 1C warehouse and location of a connector to a user and a store (table inventoru_sync1c_engineer_warehouse).
 */
public class EngineerWarehouse {
    private int id;
    /**
     * Primitive ids, so an unset instance, user or store reads as 0.
     */
    private int instanceId;
    private int userId;
    /**
     * Has a setter only, so this class gives no way to read the value back.
     */
    private String userTitle;
    /**
     * The 1C side is identified by string ids, unlike the int ids used on this side.
     */
    private String warehouseId;
    private String warehouseName;
    private String locationName;
    private int storeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }
}
