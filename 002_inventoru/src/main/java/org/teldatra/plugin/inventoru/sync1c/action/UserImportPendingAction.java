/*
 * HTTP actions that list pending movements imported from the ERP and apply or reject them, one at
 * a time or in batches. Every handler first works out the set of store ids the user may touch, and
 * only pending records whose store is in that set are shown or processed. The list page and the
 * batch actions narrow that set further through ImportPendingView. Applying goes through
 * SerialStockSync, and rejecting goes through ImportPendingDAO.reject.
 */
package org.teldatra.plugin.inventoru.sync1c.action;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.service.StoreAccessService;
import org.teldatra.plugin.inventoru.sync1c.dao.ImportPendingDAO;
import org.teldatra.plugin.inventoru.sync1c.model.ImportPending;
import org.teldatra.plugin.inventoru.sync1c.service.ImportPendingView;
import org.teldatra.plugin.inventoru.sync1c.service.SerialStockSync;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Применение/отклонение отложенных импортных движений из ERP
 */
@ActionServlet.Action(path = "/user/plugin/inventoru/import_pending", pathId = true)
public class UserImportPendingAction extends BaseAction {

    /** Кладовые, доступные пользователю; без ограничений доступа — все кладовые. */
    private Set<Integer> getAccessibleStoreIds(Connection con, DynActionForm form, String method) throws Exception {
        // The permission key is the action path plus the handler name, for example
        // "/user/plugin/inventoru/import_pending:apply", so each handler is checked on its own. A
        // null result means the user has no store restriction.
        Set<Integer> ids = StoreAccessService.workStoreIds(con, form, "/user/plugin/inventoru/import_pending:" + method);

        if (ids == null) {
            // With no restriction, every store from StoreDAO.getList(false) is collected, so
            // callers always get a set to test membership against and never a null.
            ids = new StoreDAO(con).getList(false).stream()
                    .map(Store::getId)
                    .collect(Collectors.toSet());
        }

        return ids;
    }

    /**
     * Список отложенных движений с фильтрами по кладовой {@code storeId}
     * и виду {@code kind}.
     */
    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        // Records are limited to accessible stores here, before any page filter is applied.
        List<ImportPending> list = new ImportPendingDAO(con)
                .getListForStores(getAccessibleStoreIds(con, form, "null"));

        // storeId defaults to 0 and kind to an empty string when absent, and both are passed to
        // ImportPendingView unchanged.
        form.setResponseData("view", new ImportPendingView(con, list,
                form.getParamInt("storeId", 0), form.getParam("kind", "")));

        return html(conSet, form, "/WEB-INF/jspf/user/plugin/inventoru/sync1c/import_pending.jsp");
    }

    /**
     * Применение отложенного движения из ERP.
     */
    public ActionForward apply(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        int id = form.getParamInt("id", 0);

        var dao = new ImportPendingDAO(con);
        // An id of 0 or below skips the lookup, which leaves pending null so the check below
        // rejects the request.
        var pending = id > 0 ? dao.get(id) : null;

        // A missing record and an inaccessible store give the same message, so the caller cannot
        // tell whether the id exists.
        if (pending == null || !getAccessibleStoreIds(con, form, "apply").contains(pending.getStoreId())) {
            throw new BGMessageException("No access to this store");
        }

        // acceptReturn is read as a boolean flag and passed on together with the acting user id.
        new SerialStockSync(con).apply(pending, form.getUserId(), form.getParamBoolean("acceptReturn"));

        return json(conSet, form);
    }

    /**
     * Пакетное применение отложенных движений из ERP.
     */
    public ActionForward applyAll(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        // The batch is first limited to accessible stores, then narrowed by storeId, itemId and
        // kind, which default to 0, 0 and "".
        var list = ImportPendingView.select(con,
                new ImportPendingDAO(con).getListForStores(getAccessibleStoreIds(con, form, "applyAll")),
                form.getParamInt("storeId", 0), form.getParamInt("itemId", 0), form.getParam("kind", ""));

        SerialStockSync.Result result = new SerialStockSync(con).applyAll(list, form.getUserId());

        // count is the number of movements applied, and refused carries the Result's refused value
        // for the client.
        form.setResponseData("count", result.applied());
        form.setResponseData("refused", result.refused());

        return json(conSet, form);
    }

    /**
     * Пакетное отклонение отложенных движений из ERP.
     */
    public ActionForward rejectAll(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        var dao = new ImportPendingDAO(con);
        // Uses the same selection as applyAll, but checks access under the "rejectAll" key.
        var list = ImportPendingView.select(con, dao.getListForStores(getAccessibleStoreIds(con, form, "rejectAll")),
                form.getParamInt("storeId", 0), form.getParamInt("itemId", 0), form.getParam("kind", ""));

        int count = 0;
        for (var pending : list) {
            // Only rejections that return true are counted: if 5 records are selected and reject
            // returns false for 2 of them, the response count is 3.
            if (dao.reject(pending.getId())) {
                count++;
            }
        }

        form.setResponseData("count", count);

        return json(conSet, form);
    }

    /** Отклонение отложенного движения из ERP. */
    public ActionForward reject(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        int id = form.getParamInt("id", 0);
        var dao = new ImportPendingDAO(con);

        var pending = id > 0 ? dao.get(id) : null;

        // Unlike apply, a denial here is not thrown. It is returned as an "error" field in an
        // ordinary JSON response.
        if (pending == null || !getAccessibleStoreIds(con, form, "reject").contains(pending.getStoreId())) {
            form.setResponseData("error", "No access to this store");
            return json(conSet, form);
        }

        // The boolean from reject is not inspected, so the response is the same whether or not it
        // returned true.
        dao.reject(id);

        return json(conSet, form);
    }
}
