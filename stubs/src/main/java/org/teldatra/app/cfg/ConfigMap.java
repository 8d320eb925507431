// Stand-in for the host: read-only key=value configuration map.
package org.teldatra.app.cfg;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.bgcrm.util.Utils;

public abstract class ConfigMap {
    protected abstract Map<String, String> map();

    public String get(String key) {
        return map().get(key);
    }

    public String get(String key, String defaultValue) {
        String value = map().get(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        return Utils.isBlankString(value) ? defaultValue : Utils.parseInt(value.trim());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (Utils.isBlankString(value)) {
            return defaultValue;
        }
        value = value.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /** Keys starting with the prefix, the prefix stripped. */
    public ConfigMap sub(String prefix) {
        Map<String, String> result = new TreeMap<>();
        for (var e : map().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                result.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return new SimpleConfigMap(result);
    }

    /** Keys prefix&lt;N&gt;.&lt;rest&gt; grouped by N in ascending order. */
    public SortedMap<Integer, ConfigMap> subIndexed(String prefix) {
        SortedMap<Integer, Map<String, String>> groups = new TreeMap<>();
        for (var e : map().entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String rest = key.substring(prefix.length());
            int dot = rest.indexOf('.');
            if (dot <= 0) {
                continue;
            }
            try {
                int index = Integer.parseInt(rest.substring(0, dot));
                groups.computeIfAbsent(index, i -> new TreeMap<>()).put(rest.substring(dot + 1), e.getValue());
            } catch (NumberFormatException ex) {
                // not an indexed key
            }
        }
        SortedMap<Integer, ConfigMap> result = new TreeMap<>();
        groups.forEach((index, values) -> result.put(index, new SimpleConfigMap(values)));
        return result;
    }

    public Set<String> keySet() {
        return map().keySet();
    }
}
