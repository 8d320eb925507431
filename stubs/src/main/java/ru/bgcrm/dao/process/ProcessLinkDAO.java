// Stand-in for the host: links of processes to objects (host table process_link).
package ru.bgcrm.dao.process;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.model.CommonObjectLink;

public class ProcessLinkDAO {
    private final Connection con;

    public ProcessLinkDAO(Connection con) {
        this.con = con;
    }

    public List<CommonObjectLink> getObjectLinksWithType(int processId, String linkType) throws SQLException {
        List<CommonObjectLink> result = new ArrayList<>();
        try (var pq = new PreparedQuery(con, "SELECT object_title FROM process_link WHERE process_id=? AND object_type=?")) {
            var rs = pq.addInt(processId).addString(linkType).executeQuery();
            while (rs.next()) {
                result.add(new CommonObjectLink(rs.getString(1)));
            }
        }
        return result;
    }
}
