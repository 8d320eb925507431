/*
 * Holds one equipment model row as plain mutable fields, with a getter and a setter for each field
 * except manufacturerTitle, which has only a setter; nothing here validates or links the values.
 */
package org.teldatra.plugin.inventoru.model;

/**
 * Equipment model (table inventoru_device_type).
 */
public class DeviceType {
    /**
     * Ids are primitive ints, so an unset id, manufacturer or model type reads as 0, never null.
     */
    private int id;
    private int manufacturerId;
    /**
     * Set alongside manufacturerId, but nothing in this class keeps the two in step, and the class
     * has no getter to read this value back.
     */
    private String manufacturerTitle;
    private String model;
    private String deviceClass;
    private String partNumber;
    /**
     * A plain int with no range check, so 0 and negative heights are stored as given.
     */
    private int unitHeight;
    private String notes;
    /**
     * vendorAttrs and componentTemplate are kept as opaque strings that this class never parses.
     */
    private String vendorAttrs;
    private String componentTemplate;
    private int modelTypeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setManufacturerTitle(String manufacturerTitle) {
        this.manufacturerTitle = manufacturerTitle;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public int getUnitHeight() {
        return unitHeight;
    }

    public void setUnitHeight(int unitHeight) {
        this.unitHeight = unitHeight;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getVendorAttrs() {
        return vendorAttrs;
    }

    public void setVendorAttrs(String vendorAttrs) {
        this.vendorAttrs = vendorAttrs;
    }

    public String getComponentTemplate() {
        return componentTemplate;
    }

    public void setComponentTemplate(String componentTemplate) {
        this.componentTemplate = componentTemplate;
    }

    public int getModelTypeId() {
        return modelTypeId;
    }

    public void setModelTypeId(int modelTypeId) {
        this.modelTypeId = modelTypeId;
    }
}
