/*
 * Holds one stock item row as mutable fields, with soft deletion expressed by the deletedAt and
 * deletedBy pair rather than by removing the row. isDeleted reads only deletedAt, so an item
 * counts as live whenever that date is null, whatever deletedBy holds.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.Date;
import ru.bgcrm.util.Utils;

/**
 * Stock item (table inventoru_item); soft-deleted.
 */
public class Item {
    private int id;
    private String title;
    private String characteristic;
    private String unit;
    /**
     * Primitive, so an item with no type set reads as type 0.
     */
    private int itemTypeId;
    private Date createdAt;
    private Date updatedAt;
    private int createdBy;
    private Date deletedAt;
    /**
     * Boxed so it can be null on a live item, unlike createdBy, which reads 0 when unset.
     */
    private Integer deletedBy;

    public boolean isDeleted() {
        return deletedAt != null;
    }

    /**
     * Title with the characteristic in brackets when there is one, for select lists.
     */
    public String getTitleWithCharacteristic() {
        // Example: title "Cable" with characteristic "5 m" gives "Cable (5 m)". A characteristic
        // that Utils.notBlankString rejects leaves the title alone, so a null title then comes
        // back as null.
        return Utils.notBlankString(characteristic) ? title + " (" + characteristic + ")" : title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(String characteristic) {
        this.characteristic = characteristic;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(int itemTypeId) {
        this.itemTypeId = itemTypeId;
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

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Integer getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(Integer deletedBy) {
        this.deletedBy = deletedBy;
    }
}
