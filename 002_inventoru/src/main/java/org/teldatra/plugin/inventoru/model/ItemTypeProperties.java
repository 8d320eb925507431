/*
 * Holds the settings of an item type: parameter IDs, accounting kind and serial tracking are read
 * from a key-value data string in the constructor, and serializeToData writes them back under the
 * same keys, so the two methods must change together. A separate config string is kept raw and
 * parsed only when getConfigMap is first called. The field defaults (no parameters, consumable,
 * not serial-tracked) apply both to the no-argument constructor and to keys missing from data.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;

import ru.bgcrm.model.LastModify;
import ru.bgcrm.util.Utils;

/**
 * Item type inheritable properties.
 */
public class ItemTypeProperties {

    /** Items of this type are consumables ("consumable"). */
    public static final String ACCOUNTING_KIND_CONSUMABLE = "consumable";

    /** Items of this type are assets ("asset"). */
    public static final String ACCOUNTING_KIND_ASSET = "asset";

    /**
     * Read from the param.ids key and written back with Utils.toString, the same text form
     * getParameterIdsStr returns.
     */
    private List<Integer> parameterIds = new ArrayList<>();

    /** How stock of this type is accounted: {@link #ACCOUNTING_KIND_CONSUMABLE} or {@link #ACCOUNTING_KIND_ASSET}. */
    private String accountingKind = ACCOUNTING_KIND_CONSUMABLE;

    /** Whether items of this type are serial-tracked. */
    private boolean serialTracked;

    /**
     * Raw config text, kept unparsed until getConfigMap turns it into configMap.
     */
    private String config = "";

    // parsed values

    private ConfigMap configMap;

    // last modify

    private LastModify lastModify = new LastModify();

    public ItemTypeProperties() {
    }

    /**
     * Keys absent from data fall back to the same defaults as the field initializers, so an empty
     * data string gives a consumable, non-serial type with no parameters.
     */
    public ItemTypeProperties(String data, String config, LastModify lastModify) {
        this.lastModify = lastModify;
        this.config = config;

        ConfigMap setup = new Preferences(data);

        parameterIds = Utils.toIntegerList(setup.get("param.ids", ""));
        accountingKind = setup.get("accounting.kind", ACCOUNTING_KIND_CONSUMABLE);
        serialTracked = setup.getBoolean("serial.tracked", false);
    }

    public String serializeToData() {
        StringBuilder data = new StringBuilder();

        Utils.addSetupPair(data, "", "param.ids", Utils.toString(parameterIds));
        Utils.addSetupPair(data, "", "accounting.kind", accountingKind);
        // Written as 1 or 0, and read back by the constructor through getBoolean under the same
        // key.
        Utils.addSetupPair(data, "", "serial.tracked", serialTracked ? "1" : "0");

        return data.toString();
    }

    public List<Integer> getParameterIds() {
        return parameterIds;
    }

    public void setParameterIds(List<Integer> parameterIds) {
        this.parameterIds = parameterIds;
    }

    public String getParameterIdsStr() {
        return Utils.toString(parameterIds);
    }

    public String getAccountingKind() {
        return accountingKind;
    }

    public void setAccountingKind(String accountingKind) {
        this.accountingKind = accountingKind;
    }

    /** @return true when the accounting kind is {@link #ACCOUNTING_KIND_ASSET}. */
    public boolean isAsset() {
        // Any other value, including null or an unrecognised string, counts as not an asset.
        return ACCOUNTING_KIND_ASSET.equals(accountingKind);
    }

    public boolean isSerialTracked() {
        return serialTracked;
    }

    public void setSerialTracked(boolean serialTracked) {
        this.serialTracked = serialTracked;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public ConfigMap getConfigMap() {
        // Parsed on the first call and then reused; a setConfig made after that call does not
        // rebuild the cached map.
        if (configMap == null) {
            configMap = new Preferences(config);
        }
        return configMap;
    }

    public LastModify getLastModify() {
        return lastModify;
    }

    public void setLastModify(LastModify lastModify) {
        this.lastModify = lastModify;
    }
}
