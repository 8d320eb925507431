// Stand-in for the report plug-in of the host: the ordered columns of a report.
package org.teldatra.plugin.report.model;

import java.util.List;

public class Columns {
    private final List<Column> list;

    public Columns(Column... columns) {
        list = List.of(columns);
    }

    public List<Column> getList() {
        return list;
    }
}
