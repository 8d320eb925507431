/*
 * Admin actions for store statuses: listing them, opening one for editing, saving and deleting,
 * each on a connection taken from the request's ConnectionSet. Read actions render JSP pages under
 * PATH_JSP and write actions answer with JSON. After every change StoreTypeCache is flushed,
 * because that cache also serves the status list and map that the store type properties page
 * reads.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;
import org.teldatra.plugin.inventoru.dao.StoreStatusDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.StoreStatus;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/storeStatus", pathId = true)
public class StoreStatusAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/store/status";

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        form.setResponseData("statusList", new StoreStatusDAO(conSet.getConnection()).getList());
        return html(conSet, form, PATH_JSP + "/list.jsp");
    }

    public ActionForward statusGet(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        // An absent or non-positive id leaves "status" unset, so update.jsp opens as an empty form
        // for a new status.
        if (id > 0) {
            form.setResponseData("status", new StoreStatusDAO(conSet.getConnection()).get(id));
        }
        return html(conSet, form, PATH_JSP + "/update.jsp");
    }

    public ActionForward statusUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        StoreStatus s = new StoreStatus();
        s.setId(form.getParamInt("id", 0));
        s.setTitle(form.getParam("title", ""));
        s.setColor(form.getParam("color", ""));

        new StoreStatusDAO(con).update(s);

        StoreTypeCache.flush(con);

        return json(conSet, form);
    }

    public ActionForward statusDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);

        // A missing or non-positive id deletes nothing but still answers with a plain JSON
        // success.
        if (id > 0) {
            Connection con = conSet.getConnection();

            // Deletion is refused while any store still refers to this status, and the count is
            // put into the message.
            int used = new UsageDAO(con).count(UsageDAO.Ref.STORE_BY_STATUS, id);
            if (used > 0) {
                throw new BGMessageException("Статус используется складами ({}), удаление невозможно", used);
            }

            new StoreStatusDAO(con).delete(id);

            StoreTypeCache.flush(con);
        }

        return json(conSet, form);
    }
}
