package org.teldatra.plugin.inventoru.sync1c.model;

import java.nio.charset.Charset;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;

import ru.bgcrm.util.Utils;

/**
 * Settings of one 1C connection. Fields keep their plain values; protocol-specific options are
 * read from the config text on demand through a parsed Preferences cached in configMap.
 */
public class Sync1cConnector {

    public static final String PROTOCOL_HS    = "hs";
    public static final String PROTOCOL_FILE  = "file";
    public static final String PROTOCOL_ODATA = "odata";

    private int id;
    private String title = "";
    private String apiUrl = "";
    private String username = "";
    private String password = "";
    private boolean enabled = true;
    private int itemExtIdParamId;
    private int storeExtIdParamId;
    private String protocol = PROTOCOL_HS;
    // Protocol-specific settings in ConfigMap format.
    private String config = "";

    /**
     * Parsed form of config, built lazily by conf() and dropped by setConfig so it never outlives
     * the text it came from.
     */
    private Preferences configMap;

    public int       getId()                        { return id; }
    public void      setId(int v)                   { this.id = v; }
    public String    getTitle()                     { return title; }
    public void      setTitle(String v)             { this.title = v; }
    public String    getApiUrl()                    { return apiUrl; }
    public void      setApiUrl(String v)            { this.apiUrl = v; }
    public String    getUsername()                  { return username; }
    public void      setUsername(String v)          { this.username = v; }
    public String    getPassword()                  { return password; }
    public void      setPassword(String v)          { this.password = v; }
    public boolean   isEnabled()                    { return enabled; }
    public void      setEnabled(boolean v)          { this.enabled = v; }
    public int       getItemExtIdParamId()          { return itemExtIdParamId; }
    public void      setItemExtIdParamId(int v)     { this.itemExtIdParamId = v; }
    public int       getStoreExtIdParamId()         { return storeExtIdParamId; }
    public void      setStoreExtIdParamId(int v)    { this.storeExtIdParamId = v; }
    public String    getProtocol()                  { return protocol; }
    public void      setProtocol(String v)          { this.protocol = v; }
    public String    getConfig()                    { return config; }

    public void setConfig(String v) {
        // A null config is stored as empty text so conf() always has something to parse.
        this.config = v == null ? "" : v;
        // Clearing the cache here is what makes the next conf() reparse the new text; without it
        // the old settings would keep being returned.
        this.configMap = null;
    }

    /**
     * Parses config once on first use and reuses the result until setConfig replaces the text.
     */
    private Preferences conf() {
        if (configMap == null) {
            configMap = new Preferences(config);
        }
        return configMap;
    }

    /**
     * The "hs" protocol counts as push; an unknown or null protocol matches none of the three
     * checks.
     */
    public boolean isPushProtocol() {
        return PROTOCOL_HS.equals(protocol);
    }

    public boolean isFileProtocol() {
        return PROTOCOL_FILE.equals(protocol);
    }

    public boolean isODataProtocol() {
        return PROTOCOL_ODATA.equals(protocol);
    }

    // OData ---------------------------------------------------------------------------------

    public String getODataBalancePath() {
        return conf().get("odata.balancePath", "AccumulationRegister_ЗапасыНаСкладах/Balance()");
    }

    public String getODataCatalogPath() {
        return conf().get("odata.catalogPath", "Catalog_Номенклатура");
    }

    public String getODataItemKeyField() {
        return conf().get("odata.itemKeyField", "Номенклатура_Key");
    }

    public String getODataQtyField() {
        return conf().get("odata.qtyField", "КоличествоBalance");
    }

    public String getODataWarehouseKeyField() {
        return conf().get("odata.warehouseKeyField", "Склад_Key");
    }

    public String getODataBarcodePath() {
        return conf().get("odata.barcodePath", "");
    }

    public String getODataBarcodeCodeField() {
        return conf().get("odata.barcodeCodeField", "Штрихкод");
    }

    public String getODataBarcodeItemKeyField() {
        return conf().get("odata.barcodeItemKeyField", "Номенклатура_Key");
    }

    // CSV -----------------------------------------------------------------------------------

    public Character getCsvDelimiter() {
        // An empty value means no delimiter is configured, signalled by null.
        String v = conf().get("csv.delimiter", "");
        if (v.isEmpty()) {
            return null;
        }
        // "tab" in any case gives a tab character; any other value uses only its first character,
        // so ";;" gives ';'.
        return "tab".equalsIgnoreCase(v) ? '\t' : v.charAt(0);
    }

    public String getCsvField(String key, String defaultName) {
        // The key is built as csv.<key>Field, so key "price" reads csv.priceField.
        return conf().get("csv." + key + "Field", defaultName);
    }

    public boolean isCsvSkipLastLine() {
        return conf().getBoolean("csv.skipLastLine", false);
    }

    // HTTP "service" protocol ---------------------------------------------------------------
    //
    // Operation paths consumed by Api1cClient.

    public String getHsStocksPath() {
        return conf().get("hs.stocksPath", "/stocks");
    }

    public String getHsWriteoffPath() {
        return conf().get("hs.writeoffPath", "/writeoff");
    }

    // Code of the 1C operation for the writeoff document; empty if not set.
    public String getHsWriteoffOperation() {
        return conf().get("hs.writeoff.operation", "");
    }

    // 1C document attribute the serial number is sent as.
    public String getHsWriteoffSerialField() {
        return conf().get("hs.writeoff.serialField", "serial");
    }

    // Kind of the contract link for the writeoff document; empty if not set.
    public String getHsWriteoffContractLinkType() {
        return conf().get("hs.writeoff.contractLinkType", "");
    }

    // Organization linking ------------------------------------------------------------------
    //
    // How the organization code of the writeoff is chosen.
    // hs.writeoff.organization is a constant code; hs.writeoff.organization.paramId
    // names a parameter whose value id is mapped to the code by hs.writeoff.organization.value.<paramValueId>.

    /** @return is any mapping configured at all. */
    public boolean isHsWriteoffOrganization() {
        // Either a parameter mapping or a constant code is enough to count as configured.
        return getHsWriteoffOrganizationParamId() > 0 || !getHsWriteoffOrganizationDefault().isEmpty();
    }

    /** @return id of the parameter evaluated for organization choice, 0 if not used. */
    public int getHsWriteoffOrganizationParamId() {
        return conf().getInt("hs.writeoff.organization.paramId", 0);
    }

    public String getHsWriteoffOrganization(int paramValueId) {
        return conf().get("hs.writeoff.organization.value." + paramValueId, "");
    }

    /** @return constant code, empty if not set. */
    public String getHsWriteoffOrganizationDefault() {
        return conf().get("hs.writeoff.organization", "");
    }

    // Whether the location is sent with the writeoff request.
    public boolean isHsWriteoffLocation() {
        return conf().getBoolean("hs.writeoff.location", false);
    }

    // Store parameters ------------------------------------------------------------------------
    //
    // Parameter ids of the store's GUID, name and location.

    public int getStoreGuidParamId() {
        // a dedicated GUID parameter of the warehouse takes priority over the shared Ext ID
        var pid = conf().getInt("store.guidParamId", 0);
        // Zero or a negative value falls back to the connector's store Ext ID parameter.
        return pid > 0 ? pid : getStoreExtIdParamId();
    }

    public int getStoreNameParamId() {
        return conf().getInt("store.nameParamId", 0);
    }

    public int getStoreLocationParamId() {
        return conf().getInt("store.locationParamId", 0);
    }

    // default item type for imported items, 0 if not set
    public int getImportItemTypeId() {
        return conf().getInt("import.itemTypeId", 0);
    }

    // item type for the given kind, matched case-insensitively; an empty
    // or unknown kind falls back to the default import.itemTypeId
    public int getImportItemTypeId(String supplyKind) {
        // A null or blank kind skips the lookup entirely and goes straight to the default.
        if (supplyKind != null && !supplyKind.isBlank()) {
            // Both sides are trimmed and lower-cased, so " Tools " in the input matches a key
            // "tools".
            var kind = supplyKind.trim().toLowerCase();
            ConfigMap sub = conf().sub("import.itemType.");
            for (var key : sub.keySet()) {
                // The first key that matches in iteration order wins when several differ only by
                // case or spaces.
                if (key.trim().toLowerCase().equals(kind)) {
                    // The mapped value is parsed as an int and returned even when it fails to
                    // parse; the default type is used only when no key matches.
                    return Utils.parseInt(sub.get(key, ""));
                }
            }
        }
        return getImportItemTypeId();
    }

    // charset of CSV files, null if not set
    public Charset getCsvCharset() {
        var value = conf().get("csv.encoding", "");
        // An unknown or malformed charset name makes Charset.forName throw rather than fall back.
        return value.isEmpty() ? null : Charset.forName(value);
    }

}
