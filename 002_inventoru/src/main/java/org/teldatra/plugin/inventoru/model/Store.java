/*
 * Holds one warehouse row as mutable fields, soft-deleted through deletedAt and deletedBy instead
 * of being removed. isDeleted looks only at deletedAt, so a store is live while that date is null.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.Date;

/**
 * Warehouse (table inventoru_store); soft-deleted.
 */
public class Store {
    private int id;
    private String title;
    /**
     * Primitive ids, so an unset owner, type, status or edit group reads as 0, never null.
     */
    private int userId;
    private int storeTypeId;
    private int statusId;
    /**
     * Stored as given; this class does no permission check with it.
     */
    private int editGroupId;
    /**
     * createdAt is a mutable java.util.Date held by reference, so changing the Date passed in also
     * changes this store's value.
     */
    private Date createdAt;
    private int createdBy;
    private Date deletedAt;
    /**
     * Boxed so it stays null on a live store, unlike createdBy.
     */
    private Integer deletedBy;

    public boolean isDeleted() {
        return deletedAt != null;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getStoreTypeId() {
        return storeTypeId;
    }

    public void setStoreTypeId(int storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getEditGroupId() {
        return editGroupId;
    }

    public void setEditGroupId(int editGroupId) {
        this.editGroupId = editGroupId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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
