// Stand-in for the host: ConfigMap over a plain map.
package org.teldatra.app.cfg;

import java.util.Map;
import java.util.TreeMap;

public class SimpleConfigMap extends ConfigMap {
    private final Map<String, String> values;

    public SimpleConfigMap(Map<String, String> values) {
        this.values = values;
    }

    public static ConfigMap of() {
        return new SimpleConfigMap(new TreeMap<>());
    }

    @Override
    protected Map<String, String> map() {
        return values;
    }
}
