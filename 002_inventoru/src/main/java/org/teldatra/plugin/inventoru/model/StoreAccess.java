/*
 * Holds one access grant row: a store id, a user id, a group id and an optional date range, with a
 * getter and a setter for each.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.Date;

/**
 * Access of a user or a group to a store for a period (table inventoru_store_access).
 */
public class StoreAccess {
    private int id;
    private int storeId;
    /**
     * userId and groupId are both primitive, so an unused one reads as 0; nothing here requires
     * exactly one of them to be set.
     */
    private int userId;
    private int groupId;
    /**
     * Either bound may be null, and no check here makes dateFrom come before dateTo.
     */
    private Date dateFrom;
    private Date dateTo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }
}
