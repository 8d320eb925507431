/*
 * Holds one proposed import line: a quantity of an item for a store under a connector instance and
 * an ewId, with its status, action and optional serial number. Beside these it carries item and
 * store titles, the unit, the ewUserId, the current quantity and reservation, a note, and the
 * conflict and returnAcceptable flags. All of these are plain mutable values. isSerialRow is the
 * only derived member, and it depends on action alone.
 */
package org.teldatra.plugin.inventoru.sync1c.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Proposal of a 1C balance import waiting for an operator (table inventoru_sync1c_import_pending), with the notes of its review.
 */
public class ImportPending {
    /**
     * Ids are primitive ints, so unset ids read as 0 rather than null.
     */
    private int id;
    private int instanceId;
    private int ewId;
    private int storeId;
    private int itemId;
    /**
     * BigDecimal keeps fractional quantities exact. This value and the two current values stay
     * null until set, so readers must handle null.
     */
    private BigDecimal quantity;
    private String status;
    private Date importedAt;
    private Date appliedAt;
    /**
     * appliedAt and appliedBy have setters only, and appliedBy reads 0 until set.
     */
    private int appliedBy;
    /**
     * serial is null until set; isSerialRow looks only at action, not at this field.
     */
    private String serial;
    private String action;
    private String itemTitle;
    /**
     * itemUnit has a setter only.
     */
    private String itemUnit;
    private String storeTitle;
    /**
     * Primitive, so an unset ewUserId reads as 0.
     */
    private int ewUserId;
    private BigDecimal currentQuantity;
    private BigDecimal currentReserved;
    private String note;
    /**
     * Both flags are false unless set.
     */
    private boolean conflict;
    private boolean returnAcceptable;

    /**
     * A row of one serial unit arriving or leaving.
     */
    public boolean isSerialRow() {
        // The constants come first, so a null action yields false; only "serial_in" and
        // "serial_out" give true.
        return "serial_in".equals(action) || "serial_out".equals(action);
    }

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

    public int getEwId() {
        return ewId;
    }

    public void setEwId(int ewId) {
        this.ewId = ewId;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getImportedAt() {
        return importedAt;
    }

    public void setImportedAt(Date importedAt) {
        this.importedAt = importedAt;
    }

    public void setAppliedAt(Date appliedAt) {
        this.appliedAt = appliedAt;
    }

    public void setAppliedBy(int appliedBy) {
        this.appliedBy = appliedBy;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemUnit(String itemUnit) {
        this.itemUnit = itemUnit;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public void setStoreTitle(String storeTitle) {
        this.storeTitle = storeTitle;
    }

    public int getEwUserId() {
        return ewUserId;
    }

    public void setEwUserId(int ewUserId) {
        this.ewUserId = ewUserId;
    }

    public BigDecimal getCurrentQuantity() {
        return currentQuantity;
    }

    public void setCurrentQuantity(BigDecimal currentQuantity) {
        this.currentQuantity = currentQuantity;
    }

    public BigDecimal getCurrentReserved() {
        return currentReserved;
    }

    public void setCurrentReserved(BigDecimal currentReserved) {
        this.currentReserved = currentReserved;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isConflict() {
        return conflict;
    }

    public void setConflict(boolean conflict) {
        this.conflict = conflict;
    }

    public boolean isReturnAcceptable() {
        return returnAcceptable;
    }

    public void setReturnAcceptable(boolean returnAcceptable) {
        this.returnAcceptable = returnAcceptable;
    }
}
