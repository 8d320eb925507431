// Stand-in for the host: paging state of a search.
package org.teldatra.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Page {
    private final int pageIndex;
    private final int pageSize;
    private int recordCount;

    public Page(int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public String getLimitSql() {
        return " LIMIT " + (pageIndex - 1) * pageSize + ", " + pageSize;
    }

    /** Reads the count of FOUND_ROWS() after a query with SQL_CALC_FOUND_ROWS. */
    public void setRecordCount(PreparedStatement ps) throws SQLException {
        try (var st = ps.getConnection().prepareStatement("SELECT FOUND_ROWS()"); ResultSet rs = st.executeQuery()) {
            recordCount = rs.next() ? rs.getInt(1) : 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getPageCount() {
        return (recordCount + pageSize - 1) / pageSize;
    }
}
