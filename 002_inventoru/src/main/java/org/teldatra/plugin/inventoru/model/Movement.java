/*
 * Carries one stock movement: which item moved on which store, by how much, under which process
 * and user, and when. Beside each id it holds a matching title field for callers to fill in, and
 * nothing here keeps a title in step with its id. TYPES lists the accepted type strings, and
 * List.of makes that list unmodifiable and free of nulls. The type field itself is a free string
 * that this class does not check against TYPES.
 */
package org.teldatra.plugin.inventoru.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Stock movement of an item on a store (table inventoru_movement).
 */
public class Movement {
    /**
     * A long, unlike the int ids of item, store, process and user, so movement ids can go beyond
     * Integer.MAX_VALUE.
     */
    private long id;
    private String type;
    private int itemId;
    private String itemTitle;
    private int storeId;
    private String storeTitle;
    /**
     * BigDecimal keeps fractional quantities exact. No sign or scale rule is enforced here, and
     * the value is null until set.
     */
    private BigDecimal quantity;
    private int processId;
    private String processTitle;
    private int userId;
    private Date dt;
    private String serialNumber;
    private String comment;
    private String extRef;
    /**
     * Primitive long, so a movement with no referenced movement reads as 0.
     */
    private long refMovementId;
    /**
     * Boxed, so null can mean no related store, where the int storeId would read 0.
     */
    private Integer relatedStoreId;
    private String relatedStoreTitle;

    /**
     * Every movement type: the values the queue filter "type" lets through.
     */
    public static final List<String> TYPES = List.of("receipt", "reserve", "unreserve", "writeoff", "return", "transfer",
            "transfer_in", "adjustment");

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public void setStoreTitle(String storeTitle) {
        this.storeTitle = storeTitle;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public String getProcessTitle() {
        return processTitle;
    }

    public void setProcessTitle(String processTitle) {
        this.processTitle = processTitle;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getDt() {
        return dt;
    }

    public void setDt(Date dt) {
        this.dt = dt;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getExtRef() {
        return extRef;
    }

    public void setExtRef(String extRef) {
        this.extRef = extRef;
    }

    public long getRefMovementId() {
        return refMovementId;
    }

    public void setRefMovementId(long refMovementId) {
        this.refMovementId = refMovementId;
    }

    public Integer getRelatedStoreId() {
        return relatedStoreId;
    }

    public void setRelatedStoreId(Integer relatedStoreId) {
        this.relatedStoreId = relatedStoreId;
    }

    /**
     * relatedStoreTitle has a setter only, so this class offers no way to read it back.
     */
    public void setRelatedStoreTitle(String relatedStoreTitle) {
        this.relatedStoreTitle = relatedStoreTitle;
    }
}
