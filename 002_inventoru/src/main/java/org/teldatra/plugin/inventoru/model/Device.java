package org.teldatra.plugin.inventoru.model;

import java.util.Date;

/**
 * Serial unit of equipment (table inventoru_device); soft-deleted.
 */
public class Device {
    private int id;
    private int equipTypeId;
    private int itemId;
    private int storeId;
    private String storeTitle;
    private int deviceTypeId;
    private String deviceTypeTitle;
    private String name;
    private String serialNumber;
    private String macAddress;
    private String assetTag;
    private String swVersion;
    private String ip;
    private String login;
    private String password;
    private String snmpCommunity;
    private Integer parentDeviceId;
    private String parentDeviceName;
    private String slotPosition;
    private String uplinkPort;
    private Integer replacesDeviceId;
    private String decommissionReason;
    private String vendorAttrs;
    private String zabbixHostId;
    private String status;
    private Date createdAt;
    private Date updatedAt;
    private int createdBy;
    private int updatedBy;
    private Date deletedAt;
    private Integer deletedBy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEquipTypeId() {
        return equipTypeId;
    }

    public void setEquipTypeId(int equipTypeId) {
        this.equipTypeId = equipTypeId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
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

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public void setDeviceTypeTitle(String deviceTypeTitle) {
        this.deviceTypeTitle = deviceTypeTitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSnmpCommunity() {
        return snmpCommunity;
    }

    public void setSnmpCommunity(String snmpCommunity) {
        this.snmpCommunity = snmpCommunity;
    }

    public Integer getParentDeviceId() {
        return parentDeviceId;
    }

    public void setParentDeviceId(Integer parentDeviceId) {
        this.parentDeviceId = parentDeviceId;
    }

    public void setParentDeviceName(String parentDeviceName) {
        this.parentDeviceName = parentDeviceName;
    }

    public String getSlotPosition() {
        return slotPosition;
    }

    public void setSlotPosition(String slotPosition) {
        this.slotPosition = slotPosition;
    }

    public String getUplinkPort() {
        return uplinkPort;
    }

    public void setUplinkPort(String uplinkPort) {
        this.uplinkPort = uplinkPort;
    }

    public Integer getReplacesDeviceId() {
        return replacesDeviceId;
    }

    public void setReplacesDeviceId(Integer replacesDeviceId) {
        this.replacesDeviceId = replacesDeviceId;
    }

    public String getDecommissionReason() {
        return decommissionReason;
    }

    public void setDecommissionReason(String decommissionReason) {
        this.decommissionReason = decommissionReason;
    }

    public String getVendorAttrs() {
        return vendorAttrs;
    }

    public void setVendorAttrs(String vendorAttrs) {
        this.vendorAttrs = vendorAttrs;
    }

    public String getZabbixHostId() {
        return zabbixHostId;
    }

    public void setZabbixHostId(String zabbixHostId) {
        this.zabbixHostId = zabbixHostId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public void setUpdatedBy(int updatedBy) {
        this.updatedBy = updatedBy;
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
