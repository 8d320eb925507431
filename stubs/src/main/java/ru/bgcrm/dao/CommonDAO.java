// Stand-in for the host: base of the DAOs, with helpers for id link tables.
package ru.bgcrm.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

public class CommonDAO {
    protected Log log = Log.getLog();
    protected Connection con;

    protected CommonDAO(Connection con) {
        this.con = con;
    }

    protected int lastInsertId(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.getGeneratedKeys()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    protected Set<Integer> getIds(String table, String linkColumn, String idColumn, int id) throws SQLException {
        Set<Integer> result = new TreeSet<>();
        try (var pq = new PreparedQuery(con, "SELECT " + idColumn + " FROM " + table + " WHERE " + linkColumn + "=?")) {
            var rs = pq.addInt(id).executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }

    protected Map<Integer, Set<Integer>> getGroupedIds(String table, String linkColumn, String idColumn) throws SQLException {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        try (var pq = new PreparedQuery(con, "SELECT " + linkColumn + ", " + idColumn + " FROM " + table)) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                result.computeIfAbsent(rs.getInt(1), k -> new TreeSet<>()).add(rs.getInt(2));
            }
        }
        return result;
    }

    protected void updateIds(String table, String linkColumn, String idColumn, int id, Set<Integer> ids) throws SQLException {
        try (var pq = new PreparedQuery(con, "DELETE FROM " + table + " WHERE " + linkColumn + "=?")) {
            pq.addInt(id).executeUpdate();
        }
        for (int value : ids) {
            try (var pq = new PreparedQuery(con, "INSERT INTO " + table + " (" + linkColumn + ", " + idColumn + ") VALUES (?, ?)")) {
                pq.addInt(id).addInt(value).executeUpdate();
            }
        }
    }
}
