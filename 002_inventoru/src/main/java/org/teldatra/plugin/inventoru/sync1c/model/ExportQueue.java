/*
 * Holds one queue entry that ties a process's write-off on a store to a 1C connector instance and
 * warehouse, along with its status, retry count, last error and confirmation. needsDecision is the
 * only derived member, and it reports whether the entry is still pending or has failed.
 */
package org.teldatra.plugin.inventoru.sync1c.model;

import java.util.Date;

/**
 * Write-off of a process on a store waiting for the export to a 1C connector (table inventoru_sync1c_export_queue).
 */
public class ExportQueue {
    private int id;
    private int processId;
    private int instanceId;
    private int storeId;
    private String warehouseId;
    private String status;
    /**
     * A primitive counter that starts at 0. This class never increments it, so callers must set
     * it.
     */
    private int attempts;
    private String lastError;
    private Date createdAt;
    private Date updatedAt;
    /**
     * confirmedBy reads 0 while no one has confirmed. confirmedAt and lastError have setters only,
     * so this class cannot read them back.
     */
    private int confirmedBy;
    private Date confirmedAt;

    /**
     * Pending and failed entries wait for the export or for a user's decision.
     */
    public boolean needsDecision() {
        // The string constants are compared first, so a null status yields false, as does any
        // string other than "pending" or "failed".
        return "pending".equals(status) || "failed".equals(status);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(int confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }
}
