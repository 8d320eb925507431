// Stand-in for the host: SQL text with parameters bound in call order, prepared when run.
package org.teldatra.util.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreparedQuery implements AutoCloseable {
    private final Connection con;
    private final StringBuilder query = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private PreparedStatement ps;

    public PreparedQuery(Connection con) {
        this.con = con;
    }

    public PreparedQuery(Connection con, String query) {
        this.con = con;
        this.query.append(query);
    }

    public PreparedQuery addQuery(String sql) {
        query.append(sql);
        return this;
    }

    public PreparedQuery addInt(int value) {
        params.add(value);
        return this;
    }

    public PreparedQuery addLong(long value) {
        params.add(value);
        return this;
    }

    public PreparedQuery addString(String value) {
        params.add(value);
        return this;
    }

    public PreparedQuery addBigDecimal(BigDecimal value) {
        params.add(value);
        return this;
    }

    public PreparedQuery addDate(Date value) {
        params.add(value == null ? null : new java.sql.Date(value.getTime()));
        return this;
    }

    public PreparedQuery addObjects(Object... values) {
        for (Object value : values) {
            params.add(value);
        }
        return this;
    }

    public ResultSet executeQuery() throws SQLException {
        return prepare(Statement.NO_GENERATED_KEYS).executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return prepare(Statement.NO_GENERATED_KEYS).executeUpdate();
    }

    /** Runs an INSERT and answers its generated key. */
    public int executeInsert() throws SQLException {
        PreparedStatement st = prepare(Statement.RETURN_GENERATED_KEYS);
        st.executeUpdate();
        try (ResultSet rs = st.getGeneratedKeys()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private PreparedStatement prepare(int keys) throws SQLException {
        close();
        ps = con.prepareStatement(query.toString(), keys);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else {
                ps.setObject(i + 1, value);
            }
        }
        return ps;
    }

    @Override
    public void close() throws SQLException {
        if (ps != null) {
            ps.close();
            ps = null;
        }
    }
}
