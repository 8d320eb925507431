// Stand-in for the report plug-in of the host: the rows of a report, a page of them unless paging is off.
package org.teldatra.plugin.report.model;

import java.util.ArrayList;
import java.util.List;

public class Data {
    private final int pageIndex;
    private final int pageSize;
    private boolean pagination = true;
    private final List<Record> records = new ArrayList<>();

    public Data(int pageIndex, int pageSize) {
        this.pageIndex = Math.max(1, pageIndex);
        this.pageSize = pageSize;
    }

    public void withoutPagination() {
        pagination = false;
    }

    public Record addRecord() {
        Record record = new Record();
        records.add(record);
        return record;
    }

    /** The rows of the page, or all of them without paging. */
    public List<Record> getRecords() {
        if (!pagination) {
            return records;
        }
        int from = Math.min(records.size(), (pageIndex - 1) * pageSize);
        return records.subList(from, Math.min(records.size(), from + pageSize));
    }
}
