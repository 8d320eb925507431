// Stand-in for the host: base of the actions; html() and json() name what ActionServlet renders.
package org.teldatra.action.base;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.cfg.Preferences;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

public abstract class BaseAction {
    /** Forward name of a JSON answer. */
    public static final String JSON = "json";

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final Log log = Log.getLog();

    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        return json(conSet, form);
    }

    protected ActionForward html(ConnectionSet conSet, DynActionForm form, String jsp) {
        return new ActionForward(jsp);
    }

    protected ActionForward json(ConnectionSet conSet, DynActionForm form) {
        return new ActionForward(JSON, null, false);
    }

    /** Lets change alter the user's personalization (user.personalization) and writes it back. */
    protected void updatePersonalization(DynActionForm form, Connection con, Consumer<Map<String, String>> change) throws Exception {
        String data = "";
        try (var pq = new PreparedQuery(con, "SELECT personalization FROM user WHERE id=?")) {
            var rs = pq.addInt(form.getUserId()).executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                data = rs.getString(1);
            }
        }
        Preferences prefs = new Preferences(data);
        Map<String, String> map = new LinkedHashMap<>();
        prefs.keySet().forEach(key -> map.put(key, prefs.get(key)));
        change.accept(map);
        StringBuilder result = new StringBuilder();
        map.forEach((key, value) -> ru.bgcrm.util.Utils.addSetupPair(result, "", key, value));
        try (var pq = new PreparedQuery(con, "UPDATE user SET personalization=? WHERE id=?")) {
            pq.addString(result.toString()).addInt(form.getUserId()).executeUpdate();
        }
    }
}
