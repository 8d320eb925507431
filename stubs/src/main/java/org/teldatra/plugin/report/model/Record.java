// Stand-in for the report plug-in of the host: one row of a report, cells in column order.
package org.teldatra.plugin.report.model;

import java.util.ArrayList;
import java.util.List;

public class Record {
    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }
}
