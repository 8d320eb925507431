// Stand-in for the host: reads processes.
package ru.bgcrm.dao.process;

import java.sql.Connection;
import java.sql.SQLException;

import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.model.process.Process;

public class ProcessDAO {
    private final Connection con;

    public ProcessDAO(Connection con) {
        this.con = con;
    }

    public Process getProcess(int id) throws SQLException {
        try (var pq = new PreparedQuery(con, "SELECT * FROM process WHERE id=?")) {
            var rs = pq.addInt(id).executeQuery();
            return rs.next() ? new Process(id, rs.getInt("type_id"), rs.getInt("status_id")) : null;
        }
    }
}
