// Stand-in for the host: options of one queue filter (keys values, defaultValues, onEmptyValues, width, show).
package org.teldatra.model.process.queue.filter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.teldatra.app.cfg.ConfigMap;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

public class Filter {
    private final int id;
    private final ConfigMap config;

    public Filter(int id, ConfigMap config) {
        this.id = id;
        this.config = config;
    }

    public ConfigMap getConfigMap() {
        return config;
    }

    public List<Integer> getAvailableValues() {
        return Utils.toIntegerList(config.get("values", ""));
    }

    public Set<Integer> getDefaultValues() {
        return Utils.toIntegerSet(config.get("defaultValues", ""));
    }

    public Set<String> getValues() {
        Set<String> result = new LinkedHashSet<>();
        for (String value : config.get("values", "").split(",")) {
            if (!value.isBlank()) {
                result.add(value.trim());
            }
        }
        return result;
    }

    public Set<Integer> getOnEmptyValues() {
        return Utils.toIntegerSet(config.get("onEmptyValues", ""));
    }

    public String getWidth() {
        return config.get("width", "");
    }

    public boolean isShow() {
        return config.getBoolean("show", true);
    }

    /** The values chosen in the request, else the on-empty values, comma separated. */
    public String getValues(DynActionForm form, String paramName) {
        Set<Integer> values = form.getParamValues(paramName);
        return Utils.toString(values.isEmpty() ? getOnEmptyValues() : values);
    }
}
