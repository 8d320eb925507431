// Stand-in for the host: parameter values of objects (host tables param_<type>).
package org.teldatra.dao.param;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.teldatra.model.param.Parameter;
import org.teldatra.util.sql.PreparedQuery;

public class ParamValueDAO {
    private final Connection con;

    public ParamValueDAO(Connection con) {
        this.con = con;
    }

    /** Each parameter with its values of the object as text: [{parameter, value}]. */
    public List<Map<String, Object>> loadParameters(List<Parameter> params, int objectId, boolean flag) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Parameter param : params) {
            String column = "address".equals(param.getType()) ? "CONCAT(house_id, ' ', flat)" : "value";
            List<String> values = new ArrayList<>();
            try (var pq = new PreparedQuery(con, "SELECT " + column + " FROM param_" + param.getType() + " WHERE id=? AND param_id=?")) {
                var rs = pq.addInt(objectId).addInt(param.getId()).executeQuery();
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            result.add(Map.of("parameter", param, "value", String.join(", ", values)));
        }
        return result;
    }

    public Set<Integer> getParamList(int objectId, int paramId) throws SQLException {
        Set<Integer> result = new TreeSet<>();
        try (var pq = new PreparedQuery(con, "SELECT value FROM param_list WHERE id=? AND param_id=?")) {
            var rs = pq.addInt(objectId).addInt(paramId).executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }

    public String getParamText(int objectId, int paramId) throws SQLException {
        try (var pq = new PreparedQuery(con, "SELECT value FROM param_text WHERE id=? AND param_id=?")) {
            var rs = pq.addInt(objectId).addInt(paramId).executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
