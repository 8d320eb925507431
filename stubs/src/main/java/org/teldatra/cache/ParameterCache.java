// Stand-in for the host: parameter definitions, read from the database on each call.
package org.teldatra.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.dao.param.ParamDAO;
import org.teldatra.model.param.Parameter;

public class ParameterCache {
    public static Parameter getParameter(int id) {
        return getParameterMap().get(id);
    }

    public static Map<Integer, Parameter> getParameterMap() {
        Map<Integer, Parameter> result = new LinkedHashMap<>();
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            new ParamDAO(con).getParameterList("", 0).forEach(p -> result.put(p.getId(), p));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
