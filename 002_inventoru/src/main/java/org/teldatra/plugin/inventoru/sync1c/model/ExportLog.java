/*
 * Records one export run against a 1C connector instance: which process and queue entry it served,
 * when it started and finished, how many items went out, and its status and error text. Each field
 * is a plain mutable value with a getter and a setter, and none is checked here.
 */
package org.teldatra.plugin.inventoru.sync1c.model;

import java.util.Date;

/**
 * One run of the export to 1C (table inventoru_sync1c_export_log).
 */
public class ExportLog {
    /**
     * A long id, while the instance, process and queue ids are ints that read 0 when unset.
     */
    private long id;
    private int instanceId;
    private String instanceTitle;
    private int processId;
    private int queueId;
    private Date startedAt;
    /**
     * finishedAt stays null until set, and so does errorText.
     */
    private Date finishedAt;
    private int itemsCount;
    /**
     * status is a free string; this class defines no set of values for it.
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

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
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

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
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
