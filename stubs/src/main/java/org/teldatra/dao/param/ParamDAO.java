// Stand-in for the host: parameter definitions (host table param_pref).
package org.teldatra.dao.param;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.model.param.Parameter;
import org.teldatra.util.sql.PreparedQuery;

public class ParamDAO {
    private final Connection con;

    public ParamDAO(Connection con) {
        this.con = con;
    }

    /** Parameters of the object type; an empty type gives all of them. */
    public List<Parameter> getParameterList(String objectType, int groupId) throws SQLException {
        List<Parameter> result = new ArrayList<>();
        try (var pq = new PreparedQuery(con, "SELECT * FROM param_pref WHERE ?='' OR object=? ORDER BY title")) {
            var rs = pq.addString(objectType).addString(objectType).executeQuery();
            while (rs.next()) {
                result.add(new Parameter(rs.getInt("id"), rs.getString("object"), rs.getString("type"), rs.getString("title")));
            }
        }
        return result;
    }
}
