// Stand-in for the host: user groups (host table user_group).
package ru.bgcrm.dao.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.model.base.IdTitle;
import org.teldatra.util.sql.PreparedQuery;

public class UserGroupDAO {
    private final Connection con;

    public UserGroupDAO(Connection con) {
        this.con = con;
    }

    public List<IdTitle> getGroupList() throws SQLException {
        List<IdTitle> result = new ArrayList<>();
        try (var pq = new PreparedQuery(con, "SELECT id, title FROM user_group ORDER BY title")) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                result.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
        }
        return result;
    }
}
