// Stand-in for the host: reads the last_modify_* columns of a row.
package ru.bgcrm.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import ru.bgcrm.model.LastModify;

public class LastModifyDAO {
    public static LastModify getLastModify(ResultSet rs) throws SQLException {
        return new LastModify(rs.getInt("last_modify_user_id"), rs.getTimestamp("last_modify_dt"));
    }
}
