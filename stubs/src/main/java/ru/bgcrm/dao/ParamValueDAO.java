// Stand-in for the host: the older parameter-value DAO, the same reads as the newer one.
package ru.bgcrm.dao;

import java.sql.Connection;

public class ParamValueDAO extends org.teldatra.dao.param.ParamValueDAO {
    public ParamValueDAO(Connection con) {
        super(con);
    }
}
