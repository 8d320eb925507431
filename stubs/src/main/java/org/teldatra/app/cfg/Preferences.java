// Stand-in for the host: ConfigMap parsed from key=value lines.
package org.teldatra.app.cfg;

import java.util.LinkedHashMap;
import java.util.Map;

public class Preferences extends ConfigMap {
    private final Map<String, String> values = new LinkedHashMap<>();

    public Preferences(String data) {
        if (data == null) {
            return;
        }
        for (String line : data.split("\\r?\\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                continue;
            }
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    @Override
    protected Map<String, String> map() {
        return values;
    }
}
