/*
 * Admin actions for the store type tree: listing the children of one parent with a breadcrumb,
 * editing, saving and deleting a type, and editing a type's properties. Listing and forms render
 * JSP pages, while writes answer with JSON and then flush StoreTypeCache, which the breadcrumb
 * walk, checkParent and the properties page all read. Saving runs checkParent first, so a parent
 * chain that loops back to the type is rejected before anything reaches the DAO. Deleting is
 * refused while stores use the type or while it has subtypes.
 */
package org.teldatra.plugin.inventoru.action;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.dao.param.ParamDAO;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;
import org.teldatra.plugin.inventoru.dao.StoreTypeDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.StoreType;
import org.teldatra.plugin.inventoru.model.StoreTypeProperties;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/storeType", pathId = true)
public class StoreTypeAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/store/type";

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        var parentId = form.getParamInt("parentId", 0);

        var con = conSet.getConnection();
        form.setResponseData("typeList", new StoreTypeDAO(con).getList(parentId));
        form.setResponseData("parentId", parentId);

        // breadcrumb of parent types; the seen set stops the walk on a cyclic parent chain
        var path = new ArrayList<StoreType>();
        var seen = new HashSet<Integer>();
        int p = parentId;
        while (p > 0 && seen.add(p)) {
            var t = StoreTypeCache.getType(p);
            // A parent missing from the cache ends the breadcrumb early instead of failing the
            // page.
            if (t == null) break;
            // Inserting at the front gives root-first order: for parentId 5 whose parent is 3,
            // where 3 has no parent, the path ends as [3, 5].
            path.add(0, t);
            p = t.getParentId() != null ? t.getParentId() : 0;
        }
        form.setResponseData("typePath", path);

        return html(conSet, form, PATH_JSP + "/list.jsp");
    }

    public ActionForward typeGet(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        int parentId = form.getParamInt("parentId", 0);
        var con = conSet.getConnection();

        if (id > 0) {
            form.setResponseData("type", new StoreTypeDAO(con).get(id));
        }
        // parentId is passed through so that a new type's form knows which parent it is created
        // under.
        form.setResponseData("parentId", parentId);
        return html(conSet, form, PATH_JSP + "/update.jsp");
    }

    public ActionForward typeUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        var title = form.getParam("title", "");
        // A blank title is rejected before any other parameter is read or stored.
        if (Utils.isBlankString(title)) {
            throw new BGMessageException("Наименование не может быть пустым");
        }

        StoreType t = new StoreType();
        // null id for a new type
        t.setId(form.getParamInt("id", 0) > 0 ? form.getParamInt("id", 0) : null);
        t.setTitle(title);
        // A missing parentId becomes 0, so getParentId is never null here, and 0 means a top-level
        // type.
        t.setParentId(form.getParamInt("parentId", 0));
        t.setUseParentProperties(form.getParamBoolean("useParentProps"));
        // This must run before the DAO write so that a cycle is never saved.
        checkParent(t.getId(), t.getParentId());

        new StoreTypeDAO(con).update(t, form.getUserId());

        StoreTypeCache.flush(con);

        return json(conSet, form);
    }

    public ActionForward typeDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);

        var con = conSet.getConnection();

        if (id > 0) {
            // Stores are checked before subtypes, and either failing check leaves the type
            // untouched.
            int used = new UsageDAO(con).count(UsageDAO.Ref.STORE_BY_TYPE, id);
            if (used > 0) {
                throw new BGMessageException("Тип используется складами ({}), удаление невозможно", used);
            }

            var typeDao = new StoreTypeDAO(con);
            if (typeDao.getChildCount(id) > 0) {
                throw new BGMessageException("Нельзя удалить тип, у которого есть подтипы");
            }

            typeDao.delete(id);

            StoreTypeCache.flush(con);
        }

        return json(conSet, form);
    }

    public ActionForward properties(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        var con = conSet.getConnection();
        StoreType type = new StoreTypeDAO(con).get(id);

        form.setResponseData("type", type);
        form.setResponseData("statusList", StoreTypeCache.getStatusList());
        form.setResponseData("statusMap", StoreTypeCache.getStatusMap());
        form.setResponseData("parameterList", new ParamDAO(con).getParameterList("store", 0));

        // With no id or an unknown id the type is null, so the page gets no config.
        if (type != null) {
            form.setResponseData("config", type.getProperties().getConfig());
        }

        return html(conSet, form, PATH_JSP + "/properties.jsp");
    }

    public ActionForward propertiesUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);

        var con = conSet.getConnection();
        var type = new StoreTypeDAO(con).get(id);

        if (type == null) {
            throw new BGMessageException("Тип не найден");
        }

        // A fresh properties object replaces the old one whole, so only the posted statuses,
        // parameters and config are kept.
        var pr = new StoreTypeProperties();
        pr.setStatusIds(form.getParamValuesList("status"));
        pr.setParameterIds(form.getParamValuesList("param"));
        pr.setConfig(form.getParam("config", ""));
        type.setProperties(pr);

        new StoreTypeDAO(con).updateProperties(type, form.getUserId());

        StoreTypeCache.flush(con);

        return json(conSet, form);
    }

    /** Checks that a type is not made its own ancestor. The parent walk stops on an
        already existing cycle.

        @param id
         the type being saved, {@code null} for a new type
        @param parentId
         the type's new parent, {@code <= 0} meaning none
        @throws Exception
         if the parent is the type itself or one of its descendants */
    private void checkParent(Integer id, Integer parentId) throws Exception {
        // A new type has no descendants and a type without a parent has no ancestors, so neither
        // case can form a loop.
        if (id == null || parentId == null || parentId <= 0) {
            return;
        }
        var seen = new HashSet<Integer>();
        for (int pp = parentId; pp > 0 && seen.add(pp); ) {
            // pp is an int and id an Integer, so this compares values after unboxing. For example,
            // saving type 7 under 9, where 9's parent is 7, visits 9 and then 7, and throws.
            if (pp == id) {
                throw new BGMessageException("Тип не может быть вложен сам в себя");
            }
            var t = StoreTypeCache.getType(pp);
            // An ancestor missing from the cache ends the walk, and the save is allowed.
            if (t == null) {
                return;
            }
            pp = t.getParentId() != null ? t.getParentId() : 0;
        }
    }

}
