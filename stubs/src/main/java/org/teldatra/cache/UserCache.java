// Stand-in for the host: users and their permissions, read from the host tables on each call.
package org.teldatra.cache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Preferences;
import org.teldatra.app.cfg.Setup;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.model.user.User;

public class UserCache {
    public static List<User> getUserList() {
        List<User> result = new ArrayList<>();
        try (var con = Setup.getSetup().getDBConnectionFromPool();
                var pq = new PreparedQuery(con, "SELECT id FROM user ORDER BY title")) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                result.add(getUser(con, rs.getInt(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The user with its group ids, null when absent. */
    public static User getUser(Connection con, int id) throws SQLException {
        Set<Integer> groupIds = new TreeSet<>();
        try (var pq = new PreparedQuery(con, "SELECT group_id FROM user_group_link WHERE user_id=?")) {
            var rs = pq.addInt(id).executeQuery();
            while (rs.next()) {
                groupIds.add(rs.getInt(1));
            }
        }
        try (var pq = new PreparedQuery(con, "SELECT * FROM user WHERE id=?")) {
            var rs = pq.addInt(id).executeQuery();
            return rs.next() ? new User(id, rs.getString("title"), rs.getInt("status"), groupIds) : null;
        }
    }

    /** Options of the user's permission for "path:method", null when the user lacks it. */
    public static ConfigMap getPerm(int userId, String action) {
        try (var con = Setup.getSetup().getDBConnectionFromPool();
                var pq = new PreparedQuery(con, "SELECT config FROM user_permission WHERE user_id=? AND action=?")) {
            var rs = pq.addInt(userId).addString(action).executeQuery();
            return rs.next() ? new Preferences(rs.getString(1)) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
