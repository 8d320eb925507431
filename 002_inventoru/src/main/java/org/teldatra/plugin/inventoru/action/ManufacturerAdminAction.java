/*
 * Admin screens for manufacturers: the list, the edit form, saving and deleting. The edit form
 * shows the manufacturer, the sorted manufacturer types and values for the parameters listed in
 * the effective properties of the manufacturer's type. Saving trims the input and requires a
 * title. Deletion is refused while equipment models still reference the manufacturer.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.cache.ParameterCache;
import org.teldatra.dao.param.ParamValueDAO;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.cache.ManufacturerTypeCache;
import org.teldatra.plugin.inventoru.dao.ManufacturerDAO;
import org.teldatra.plugin.inventoru.dao.UsageDAO;
import org.teldatra.plugin.inventoru.model.Manufacturer;
import org.teldatra.plugin.inventoru.model.ManufacturerType;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/manufacturer", pathId = true)
public class ManufacturerAdminAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/manufacturer";

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        form.setResponseData("manufacturerList", new ManufacturerDAO(conSet.getConnection()).getList());
        return html(conSet, form, PATH_JSP + "/list.jsp");
    }

    public ActionForward manufacturerGet(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);
        if (id > 0) {
            // A null result still renders the form, but without parameters.
            Manufacturer m = new ManufacturerDAO(con).get(id);
            form.setResponseData("manufacturer", m);

            // значения параметров из свойств типа производителя
            if (m != null) {
                List<Integer> paramIds = ManufacturerTypeCache.getEffectiveProperties(m.getManufacturerTypeId()).getParameterIds();
                if (!paramIds.isEmpty()) {
                    List<Parameter> paramList = Utils.getObjectList(ParameterCache.getParameterMap(), paramIds);
                    // Values are loaded for the manufacturer id, so each manufacturer keeps its
                    // own parameter values.
                    form.setResponseData("paramList", new ParamValueDAO(con).loadParameters(paramList, id, false));
                }
            }
        }
        // The type list is loaded for both new and existing manufacturers.
        loadTypeList(form);
        form.setParam("objectType", "manufacturer");
        return html(conSet, form, PATH_JSP + "/update.jsp");
    }

    public ActionForward manufacturerUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
        Manufacturer m = new Manufacturer();
        m.setId(form.getParamInt("id", 0));
        // Fields are trimmed first, so a title made only of spaces fails the blank check below.
        m.setTitle(form.getParam("title", "").trim());
        m.setSlug(form.getParam("slug", "").trim());
        m.setCountry(form.getParam("country", "").trim());
        m.setManufacturerTypeId(form.getParamInt("manufacturerTypeId", 0));

        if (Utils.isBlankString(m.getTitle()))
            throw new BGMessageException("Не указано наименование");

        try {
            new ManufacturerDAO(conSet.getConnection()).update(m);
        } catch (SQLIntegrityConstraintViolationException e) {
            throw new BGMessageException("Код '{}' уже используется другим производителем", m.getSlug());
        }
        return json(conSet, form);
    }

    private void loadTypeList(DynActionForm form) {
        var typeList = new ArrayList<ManufacturerType>(ManufacturerTypeCache.getTypeMap().values());
        // Sorted by title so the type selector has a stable order.
        typeList.sort(Comparator.comparing(ManufacturerType::getTitle));
        form.setResponseData("typeList", typeList);
    }

    public ActionForward manufacturerDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        if (id > 0) {
            Connection con = conSet.getConnection();
            // проверка использования (модели оборудования ссылаются на производителя)
            int used = new UsageDAO(con).count(UsageDAO.Ref.MODEL_BY_MANUFACTURER, id);
            if (used > 0)
                throw new BGMessageException("Производитель используется моделями оборудования ({}), удаление невозможно", used);
            new ManufacturerDAO(con).delete(id);
        }
        return json(conSet, form);
    }
}
