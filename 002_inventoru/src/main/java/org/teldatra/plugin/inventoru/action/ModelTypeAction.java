/*
 * Serves the admin screens for a tree of equipment model types: listing one parent's children with
 * a breadcrumb, editing, deleting, and editing per-type properties. ModelTypeDAO does the reads
 * and writes on the request connection, while ancestor lookups use ModelTypeCache. Each writing
 * handler therefore flushes the cache once its change is stored. JSP pages under PATH_JSP render
 * the views, JSON answers the writes, and broken rules are raised as BGMessageException.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.dao.param.ParamDAO;
import org.teldatra.plugin.inventoru.cache.ModelTypeCache;
import org.teldatra.plugin.inventoru.dao.ModelTypeDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.ModelType;
import org.teldatra.plugin.inventoru.model.ModelTypeProperties;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/modelType", pathId = true)
public class ModelTypeAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/model/type";

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        // parentId 0 lists the top level; the breadcrumb walk then never starts.
        int parentId = form.getParamInt("parentId", 0);
        Connection con = conSet.getConnection();
        form.setResponseData("typeList", new ModelTypeDAO(con).getList(parentId));
        form.setResponseData("parentId", parentId);
        ArrayList<ModelType> path = new ArrayList<>();
        HashSet<Integer> visited = new HashSet<>();
        int cur = parentId;
        // builds the breadcrumb path from the root down to the current parent, stopping on cycles
        while (cur > 0 && visited.add(cur)) {
            ModelType t = ModelTypeCache.getType(cur);
            // A type missing from the cache ends the walk with a partial path.
            if (t == null) {
                break;
            }
            // Prepending keeps root-first order: parentId 12 under 4, with 4 at the top, yields
            // [4, 12].
            path.add(0, t);
            // A null parent ends the walk as 0, and visited stops it on a repeated id.
            cur = t.getParentId() != null ? t.getParentId() : 0;
        }
        form.setResponseData("typePath", path);
        return html(conSet, form, PATH_JSP + "/list.jsp");
    }

    public ActionForward typeGet(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        int parentId = form.getParamInt("parentId", 0);
        Connection con = conSet.getConnection();
        // No positive id means a blank form for creating a type under parentId.
        if (id > 0) {
            form.setResponseData("type", new ModelTypeDAO(con).get(id));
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
        ModelType type = new ModelType();
        // A non-positive id is stored as null to mark a new type, which checkParent treats as
        // nothing to check.
        type.setId(form.getParamInt("id", 0) > 0 ? form.getParamInt("id", 0) : null);
        type.setTitle(title);
        type.setParentId(form.getParamInt("parentId", 0));
        type.setUseParentProperties(form.getParamBoolean("useParentProps"));
        // Checked before update so a looping parent is refused before anything is written.
        checkParent(type.getId(), type.getParentId());
        new ModelTypeDAO(con).update(type, form.getUserId());
        // The breadcrumb and checkParent read the cache, so it must drop the old tree after a
        // write.
        ModelTypeCache.flush(con);
        return json(conSet, form);
    }

    public ActionForward typeDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        if (id > 0) {
            // The type stays while any equipment model refers to it, and then while it has
            // subtypes; an id of 0 or less skips deletion and just returns JSON.
            int used = new UsageDAO(con).count(UsageDAO.Ref.MODEL_BY_MODEL_TYPE, id);
            if (used > 0) {
                throw new BGMessageException("Тип используется моделями оборудования ({}), удаление невозможно", used);
            }
            ModelTypeDAO dao = new ModelTypeDAO(con);
            if (dao.getChildCount(id) > 0) {
                throw new BGMessageException("Нельзя удалить тип, у которого есть подтипы");
            }
            dao.delete(id);
            ModelTypeCache.flush(con);
        }
        return json(conSet, form);
    }

    public ActionForward properties(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        ModelType type = new ModelTypeDAO(con).get(id);
        form.setResponseData("type", type);
        // Offers the "device_type" parameters; config is added only when the type exists.
        form.setResponseData("parameterList", new ParamDAO(con).getParameterList("device_type", 0));
        if (type != null) {
            form.setResponseData("config", type.getProperties().getConfig());
        }
        return html(conSet, form, PATH_JSP + "/properties.jsp");
    }

    public ActionForward propertiesUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        Connection con = conSet.getConnection();
        ModelType type = new ModelTypeDAO(con).get(id);
        if (type == null) {
            throw new BGMessageException("Тип не найден");
        }
        // The new properties object overwrites the old one completely, taking every "param" value
        // as ids and config defaulting to an empty string.
        ModelTypeProperties props = new ModelTypeProperties();
        props.setParameterIds(form.getParamValuesList("param"));
        props.setConfig(form.getParam("config", ""));
        type.setProperties(props);
        new ModelTypeDAO(con).updateProperties(type, form.getUserId());
        ModelTypeCache.flush(con);
        return json(conSet, form);
    }

    // walks up the parent chain to reject a type becoming its own ancestor
    private void checkParent(Integer id, Integer parentId) throws Exception {
        // Nothing can loop for a new type or for a top-level parent.
        if (id == null || parentId == null || parentId <= 0) {
            return;
        }
        HashSet<Integer> visited = new HashSet<>();
        int cur = parentId;
        while (cur > 0 && visited.add(cur)) {
            // Example: placing type 8 under 2 when 2's parent is 8 meets cur 8 and throws.
            if (cur == id) {
                throw new BGMessageException("Тип не может быть вложен сам в себя");
            }
            ModelType parent = ModelTypeCache.getType(cur);
            // An unknown ancestor stops the check and allows the move.
            if (parent == null) {
                return;
            }
            cur = parent.getParentId() != null ? parent.getParentId() : 0;
        }
    }
}
