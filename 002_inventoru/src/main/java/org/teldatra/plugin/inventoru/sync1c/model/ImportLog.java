/*
 * Records one import run of 1C balances for a connector instance and the ewId mapping it used. It
 * keeps the warehouse and location names, start and finish times, the number of items synced, a
 * status and any error text. Each field is a plain mutable value with a getter and a setter, and
 * none is checked.
 */
package org.teldatra.plugin.inventoru.sync1c.model;

import java.util.Date;

/**
 * One run of the import of 1C balances (table inventoru_sync1c_import_log).
 */
public class ImportLog {
    /**
     * A long id, while instanceId and ewId are ints that read 0 when unset.
     */
    private long id;
    private int instanceId;
    /**
     * instanceTitle is held beside instanceId, and nothing here keeps the two in step.
     */
    private String instanceTitle;
    private int ewId;
    private String warehouseName;
    private String locationName;
    private Date startedAt;
    private Date finishedAt;
    /**
     * Primitive, so a run that never set this value reports 0 items.
     */
    private int itemsSynced;
    /**
     * status is a free string with no fixed set of values in this class; errorText and finishedAt
     * stay null until set.
     */
    private String status;
    private String errorText;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceTitle() {
        return instanceTitle;
    }

    public void setInstanceTitle(String instanceTitle) {
        this.instanceTitle = instanceTitle;
    }

    public int getEwId() {
        return ewId;
    }

    public void setEwId(int ewId) {
        this.ewId = ewId;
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

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public int getItemsSynced() {
        return itemsSynced;
    }

    public void setItemsSynced(int itemsSynced) {
        this.itemsSynced = itemsSynced;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
