/*
 * Settings of a manufacturer type: a parameter ID list is read from the param.ids key of a data
 * string, and serializeToData writes it back under the same key. A raw config string is also kept
 * and parsed into a ConfigMap only on demand.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;

import ru.bgcrm.model.LastModify;
import ru.bgcrm.util.Utils;

public class ManufacturerTypeProperties {

    private List<Integer> parameterIds = new ArrayList<>();

    private String config = "";

    // parsed data

    private ConfigMap configMap;

    // last modify

    private LastModify lastModify = new LastModify();

    public ManufacturerTypeProperties() {
    }

    /**
     * Only param.ids is read from data; if that key is missing the list is empty, the same as
     * after the no-argument constructor.
     */
    public ManufacturerTypeProperties(String data, String config, LastModify lastModify) {
        this.lastModify = lastModify;
        this.config = config;

        ConfigMap setup = new Preferences(data);

        parameterIds = Utils.toIntegerList(setup.get("param.ids", ""));
    }

    public String serializeToData() {
        StringBuilder data = new StringBuilder();

        Utils.addSetupPair(data, "", "param.ids", Utils.toString(parameterIds));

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

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Разобранный конфигурационный файл.
     */
    public ConfigMap getConfigMap() {
        // Lazy cache: the first call parses config, and later calls return that same object even
        // if setConfig has changed the text since.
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
