/*
 * Holds a store type's parameter ids and status ids, read from a key-value data string and written
 * back to it through Preferences and Utils. It also holds a separate config text that it only
 * stores and never parses. The no-argument constructor gives empty lists and an empty config,
 * while the parsing constructor fills both lists from data.
 */
package org.teldatra.plugin.inventoru.model;

import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;

import ru.bgcrm.model.LastModify;
import ru.bgcrm.util.Utils;

/**
 * Properties of a store type: its parameters, its allowed store statuses and its config.
 */
public class StoreTypeProperties {

    private List<Integer> parameterIds = new ArrayList<>();

    private List<Integer> statusIds = new ArrayList<>();

    private String config = "";

    public StoreTypeProperties() {
    }

    /**
     * Reads "param.ids" and "status.ids" from data.
     */
    public StoreTypeProperties(String data, String config, LastModify lastModify) {
        // config is kept exactly as passed, null included, and serializeToData does not write it.
        this.config = config;

        ConfigMap setup = new Preferences(data);

        parameterIds = Utils.toIntegerList(setup.get("param.ids", ""));
        statusIds = Utils.toIntegerList(setup.get("status.ids", ""));
    }

    /**
     * Serializes the keys the constructor reads, so the pair round-trips.
     */
    public String serializeToData() {
        StringBuilder data = new StringBuilder();

        Utils.addSetupPair(data, "", "param.ids", Utils.toString(parameterIds));
        Utils.addSetupPair(data, "", "status.ids", Utils.toString(statusIds));

        return data.toString();
    }

    public List<Integer> getParameterIds() {
        return parameterIds;
    }

    /**
     * Setters keep the caller's list itself and getters hand out that same list, so a change made
     * on either side shows through on the other.
     */
    public void setParameterIds(List<Integer> parameterIds) {
        this.parameterIds = parameterIds;
    }

    public List<Integer> getStatusIds() {
        return statusIds;
    }

    public void setStatusIds(List<Integer> statusIds) {
        this.statusIds = statusIds;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
