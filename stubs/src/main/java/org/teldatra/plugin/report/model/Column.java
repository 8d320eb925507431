// Stand-in for the report plug-in of the host: a report column.
package org.teldatra.plugin.report.model;

public abstract class Column {
    private final String title;

    protected Column(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static class ColumnString extends Column {
        public ColumnString(String id, String titleKey, String title) {
            super(title);
        }
    }

    public static class ColumnDecimal extends Column {
        public ColumnDecimal(String id, String titleKey, String title) {
            super(title);
        }
    }

    public static class ColumnInteger extends Column {
        public ColumnInteger(String id, String titleKey, String title) {
            super(title);
        }
    }
}
