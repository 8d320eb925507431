/*
 * Equipment type properties: a list of parameter ids kept in a key-value data string under
 * param.ids, plus free config text exposed as a parsed ConfigMap. The data constructor and
 * serializeToData read and write the same key, so a saved string loads back into the same id list.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;

import ru.bgcrm.model.LastModify;
import ru.bgcrm.util.Utils;

public class EquipTypeProperties {

    private List<Integer> parameterIds = new ArrayList<>();
    private String config = "";

    private ConfigMap configMap;

    private LastModify lastModify = new LastModify();

    public EquipTypeProperties() {}

    /**
     * Only param.ids is read from data; any other keys in it are ignored.
     */
    public EquipTypeProperties(String data, String config, LastModify lastModify) {
        this.lastModify = lastModify;
        this.config = config;

        Preferences prefs = new Preferences(data);
        this.parameterIds = Utils.toIntegerList(prefs.get("param.ids", ""));
    }

    public String serializeToData() {
        StringBuilder result = new StringBuilder();
        Utils.addSetupPair(result, "", "param.ids", Utils.toString(parameterIds));
        return result.toString();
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

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public ConfigMap getConfigMap() {
        // Parsed from config on the first call and kept in configMap for later calls.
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
