/*
 * Handles administration of warehouses: minimum stock norms per store and item, the group that may
 * edit a store, and dated access grants to a user or a group. The min-level update checks a
 * per-store right through StoreAccessService.allowed. The edit-group and access-grant changes call
 * StoreAccessService.checkAdmin before touching the database. The access list renders an HTML
 * page; every other action answers with JSON.
 */
package org.teldatra.plugin.inventoru.action;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.plugin.inventoru.dao.MinLevelDAO;
import org.teldatra.plugin.inventoru.dao.StoreAccessDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.service.StoreAccessService;

import ru.bgcrm.dao.user.UserGroupDAO;
import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Администрирование складов: нормы минимальных остатков, группы редактирования
 * и доступы к складам ({@link StoreAccessDAO}).
 */
@ActionServlet.Action(path = "/admin/plugin/inventoru/store", pathId = true)
public class StoreAdminAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/store";

    /** Установить минимальный остаток номенклатуры на складе ({@code minQuantity=""} - снять норму). */
    public ActionForward minLevelUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        int storeId = form.getParamInt("storeId", 0);
        int itemId = form.getParamInt("itemId", 0);
        String minStr = form.getParam("minQuantity", "");

        // If either id is missing or not positive, nothing is checked or written, and an empty
        // JSON response is returned.
        if (storeId > 0 && itemId > 0) {
            if (!StoreAccessService.allowed(con, form, "/admin/plugin/inventoru/store:minLevelUpdate", StoreAccessService.Scope.RUN, storeId)) {
                throw new BGMessageException("No right to manage this store");
            }

            // A blank value leaves min as null, which the DAO call receives as a request to remove
            // the norm. Input that BigDecimal cannot parse, such as "1,5", returns an error field
            // and writes nothing.
            BigDecimal min = null;
            if (!minStr.isBlank()) {
                try {
                    min = new BigDecimal(minStr);
                } catch (NumberFormatException e) {
                    form.setResponseData("error", "Некорректное количество");
                    return json(conSet, form);
                }
            }

            new MinLevelDAO(con).set(storeId, itemId, min);
        }

        return json(conSet, form);
    }

    /** Список доступов к складу и группы пользователей для выбора. */
    public ActionForward accessList(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        int storeId = form.getParamInt("storeId", 0);

        form.setResponseData("store", new StoreDAO(con).get(storeId));
        form.setResponseData("accessList", new StoreAccessDAO(con).getList(storeId));
        form.setResponseData("groupList", new UserGroupDAO(con).getGroupList());

        return html(conSet, form, PATH_JSP + "/access_list.jsp");
    }

    /** Смена группы сотрудников, редактирующих склад; только для администратора складов
     * ({@link StoreAccessService#checkAdmin}). */
    public ActionForward editGroupUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        StoreAccessService.checkAdmin(form);

        Connection con = conSet.getConnection();
        int storeId = form.getParamInt("storeId", 0);

        StoreDAO dao = new StoreDAO(con);
        var store = dao.get(storeId);
        // An unknown store id is ignored. The store is re-saved from its stored record, and a
        // missing editGroupId parameter sets the group to 0.
        if (store != null) {
            // обновляем только группу — остальные поля склада берутся из сохранённой записи
            store.setEditGroupId(form.getParamInt("editGroupId", 0));
            dao.update(store, form.getUserId());
        }

        return json(conSet, form);
    }

    /** Выдать доступ к складу пользователю или группе на период. Повторная выдача того же доступа
     * даёт понятное сообщение вместо ошибки. */
    public ActionForward accessAdd(DynActionForm form, ConnectionSet conSet) throws Exception {
        StoreAccessService.checkAdmin(form);

        int storeId = form.getParamInt("storeId", 0);
        int userId = form.getParamInt("userId", 0);
        int groupId = form.getParamInt("groupId", 0);
        // The start date defaults to the current moment when no dateFrom is sent.
        Date dateFrom = form.getParamDate("dateFrom", new Date());
        Date dateTo = form.getParamDate("dateTo");

        // Exactly one of userId and groupId must be positive. For example, userId=5 with groupId=0
        // passes, while both 0 or both positive are rejected.
        if ((userId > 0) == (groupId > 0)) {
            throw new BGMessageException("Select a user or a group");
        }

        try {
            new StoreAccessDAO(conSet.getConnection()).add(storeId, userId, groupId, dateFrom, dateTo);
        } catch (SQLIntegrityConstraintViolationException e) {
            throw new BGMessageException("Such access has already been granted");
        }

        return json(conSet, form);
    }

    /** Удалить запись доступа. */
    public ActionForward accessDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        StoreAccessService.checkAdmin(form);

        int id = form.getParamInt("id", 0);
        // A non-positive id is ignored and the call still answers with JSON.
        if (id > 0) {
            new StoreAccessDAO(conSet.getConnection()).delete(id);
        }

        return json(conSet, form);
    }

    /** Закрыть доступ датой {@code closeTo}, по умолчанию сегодняшней. */
    public ActionForward accessClose(DynActionForm form, ConnectionSet conSet) throws Exception {
        StoreAccessService.checkAdmin(form);

        int id = form.getParamInt("id", 0);
        // The closing date defaults to the current moment. A non-positive id leaves every grant
        // untouched.
        Date closeTo = form.getParamDate("closeTo", new Date());

        if (id > 0) {
            new StoreAccessDAO(conSet.getConnection()).closePeriod(id, closeTo);
        }

        return json(conSet, form);
    }
}
