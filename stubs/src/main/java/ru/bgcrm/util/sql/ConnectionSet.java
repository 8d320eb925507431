// Stand-in for the host: the connection of one request, committed after the action or rolled back.
package ru.bgcrm.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.teldatra.app.cfg.Setup;

public class ConnectionSet implements AutoCloseable {
    private Connection con;

    public Connection getConnection() throws SQLException {
        if (con == null) {
            con = Setup.getSetup().getDBConnectionFromPool();
        }
        return con;
    }

    /** No replica here: the main connection serves the reads too. */
    public Connection getSlaveConnection() throws SQLException {
        return getConnection();
    }

    public void commit() throws SQLException {
        if (con != null) {
            con.commit();
        }
    }

    public void rollback() throws SQLException {
        if (con != null) {
            con.rollback();
        }
    }

    @Override
    public void close() throws SQLException {
        if (con != null) {
            con.close();
            con = null;
        }
    }
}
