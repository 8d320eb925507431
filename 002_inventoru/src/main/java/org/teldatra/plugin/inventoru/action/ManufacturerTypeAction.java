/*
 * Serves the admin screens for a tree of manufacturer types: it lists the children of one parent
 * with a breadcrumb, edits and deletes a type, and edits its per-type properties. Reads and writes
 * go through ManufacturerTypeDAO on the request's connection. Parent lookups for the breadcrumb
 * and for the cycle check come from ManufacturerTypeCache instead, so every handler that writes
 * flushes that cache afterwards. Page handlers render a JSP under PATH_JSP, write handlers answer
 * with JSON, and rule violations surface as BGMessageException.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.dao.param.ParamDAO;
import org.teldatra.plugin.inventoru.cache.ManufacturerTypeCache;
import org.teldatra.plugin.inventoru.dao.ManufacturerTypeDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.ManufacturerType;
import org.teldatra.plugin.inventoru.model.ManufacturerTypeProperties;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/manufacturerType", pathId = true)
public class ManufacturerTypeAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/manufacturer/type";

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        // A missing parentId defaults to 0, which lists the top level and leaves the breadcrumb
        // empty because the walk needs cur > 0.
        int parentId = form.getParamInt("parentId", 0);
        Connection con = conSet.getConnection();
        form.setResponseData("typeList", new ManufacturerTypeDAO(con).getList(parentId));
        form.setResponseData("parentId", parentId);
        ArrayList<ManufacturerType> path = new ArrayList<>();
        HashSet<Integer> visited = new HashSet<>();
        int cur = parentId;
        // builds the breadcrumb path from the root down to the current parent, stopping on cycles
        while (cur > 0 && visited.add(cur)) {
            ManufacturerType t = ManufacturerTypeCache.getType(cur);
            // A type absent from the cache stops the walk early, keeping only the ancestors
            // already found.
            if (t == null) {
                break;
            }
            // Each found type is inserted at the front, so the list ends root-first: for parentId
            // 7 whose parent is 3, and 3 has no parent, the path becomes [3, 7].
            path.add(0, t);
            // A null parent becomes 0 and ends the walk; a revisited id makes visited.add return
            // false, so a loop in the data cannot spin forever.
            cur = t.getParentId() != null ? t.getParentId() : 0;
        }
        form.setResponseData("typePath", path);
        return html(conSet, form, PATH_JSP + "/list.jsp");
    }

    public ActionForward typeGet(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        int parentId = form.getParamInt("parentId", 0);
        Connection con = conSet.getConnection();
        // Without a positive id no "type" is set, so the form opens empty for a new type under
        // parentId.
        if (id > 0) {
            form.setResponseData("type", new ManufacturerTypeDAO(con).get(id));
        }
        form.setResponseData("parentId", parentId);
        return html(conSet, form, PATH_JSP + "/update.jsp");
    }

    public ActionForward typeUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        String title = form.getParam("title", "");
        if (Utils.isBlankString(title)) {
            throw new BGMessageException("Наименование не может быть пустым");
        }
        ManufacturerType type = new ManufacturerType();
        // An id of 0 or less becomes null and marks a new type; checkParent then skips the cycle
        // test, because a row not yet saved cannot be anyone's ancestor.
        type.setId(form.getParamInt("id", 0) > 0 ? form.getParamInt("id", 0) : null);
        type.setTitle(title);
        type.setParentId(form.getParamInt("parentId", 0));
        type.setUseParentProperties(form.getParamBoolean("useParentProps"));
        // Runs before the write, so a parent choice that would close a loop is rejected with
        // nothing saved.
        checkParent(type.getId(), type.getParentId());
        new ManufacturerTypeDAO(con).update(type, form.getUserId());
        // Flushed because the breadcrumb and checkParent read parents from the cache, not the DAO.
        ManufacturerTypeCache.flush(con);
        return json(conSet, form);
    }

    public ActionForward typeDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        // An id of 0 or less deletes nothing but still answers with JSON.
        if (id > 0) {
            // Deletion is refused first while any manufacturer uses the type and then while it has
            // subtypes, so no reference or child is left pointing at a removed id.
            int used = new UsageDAO(con).count(UsageDAO.Ref.MANUFACTURER_BY_TYPE, id);
            if (used > 0) {
                throw new BGMessageException("Тип используется производителями ({}), удаление невозможно", used);
            }
            ManufacturerTypeDAO dao = new ManufacturerTypeDAO(con);
            if (dao.getChildCount(id) > 0) {
                throw new BGMessageException("Нельзя удалить тип, у которого есть подтипы");
            }
            dao.delete(id);
            ManufacturerTypeCache.flush(con);
        }
        return json(conSet, form);
    }

    public ActionForward properties(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        ManufacturerType type = new ManufacturerTypeDAO(con).get(id);
        form.setResponseData("type", type);
        form.setResponseData("parameterList", new ParamDAO(con).getParameterList("manufacturer", 0));
        // With an unknown id the type is null and the JSP gets no config; the parameter list still
        // comes from the "manufacturer" parameters.
        if (type != null) {
            form.setResponseData("config", type.getProperties().getConfig());
        }
        return html(conSet, form, PATH_JSP + "/properties.jsp");
    }

    public ActionForward propertiesUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        ManufacturerType type = new ManufacturerTypeDAO(con).get(id);
        if (type == null) {
            throw new BGMessageException("Тип не найден");
        }
        // A fresh properties object replaces the stored one wholesale: the parameter ids are every
        // "param" value, and config defaults to an empty string.
        ManufacturerTypeProperties props = new ManufacturerTypeProperties();
        props.setParameterIds(form.getParamValuesList("param"));
        props.setConfig(form.getParam("config", ""));
        type.setProperties(props);
        new ManufacturerTypeDAO(con).updateProperties(type, form.getUserId());
        ManufacturerTypeCache.flush(con);
        return json(conSet, form);
    }

    // walks up the parent chain to reject a type becoming its own ancestor
    private void checkParent(Integer id, Integer parentId) throws Exception {
        // A new type or a top-level parent needs no check.
        if (id == null || parentId == null || parentId <= 0) {
            return;
        }
        HashSet<Integer> visited = new HashSet<>();
        int cur = parentId;
        while (cur > 0 && visited.add(cur)) {
            // Example: moving type 5 under 9 when 9's parent is 5 reaches cur 5 and throws.
            if (cur == id) {
                throw new BGMessageException("Тип не может быть вложен сам в себя");
            }
            ManufacturerType parent = ManufacturerTypeCache.getType(cur);
            // A parent missing from the cache ends the check and accepts the move.
            if (parent == null) {
                return;
            }
            cur = parent.getParentId() != null ? parent.getParentId() : 0;
        }
    }
}
