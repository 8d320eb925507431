/*
 * Serves the user-side item screens: the queue, the item card, the edit form, and JSON handlers
 * that save, restore and delete items. The queue handlers hand off to inherited QueueScreenAction
 * helpers, which this class configures through four overrides: the entity, the localized title,
 * the show action and the toolbar JSP. The card combines the item, its type from ItemTypeCache,
 * and values for the parameters listed in that type's effective properties. Saving reads the
 * stored item before writing, so the serial-tracking guard can compare the old type's tracked flag
 * with the new one.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.l10n.Localization;
import org.teldatra.cache.ParameterCache;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.service.SerialTrackingGuard;
import org.teldatra.util.Log;

import ru.bgcrm.dao.ParamValueDAO;
import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/user/plugin/inventoru/item", pathId = true)
public class ItemAction extends QueueScreenAction {
    private static final Log log = Log.getLog();

    private static final String PATH_JSP = "/WEB-INF/jspf/user/plugin/inventoru/item";

    @Override
    protected QueueEntity getEntity() {
        return QueueEntity.ITEM;
    }

    @Override
    protected String getScreenTitle(DynActionForm form) {
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Items");
    }

    @Override
    protected String getShowAction() {
        return "/user/plugin/inventoru/item:show";
    }

    @Override
    protected String getToolbarJsp() {
        return PATH_JSP + "/toolbar.jsp";
    }

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueScreen(form, conSet);
    }

    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueFilterScreen(form, conSet);
    }

    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueShowScreen(form, conSet);
    }


    public ActionForward show(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);
        // A missing or non-positive id redirects to the item list instead of rendering an empty
        // card.
        if (id <= 0) {
            return new ActionForward("/user/plugin/inventoru/item.do", true);
        }
        Item item = new ItemDAO(con).get(id);
        // An id with no stored item takes the same redirect.
        if (item == null) {
            return new ActionForward("/user/plugin/inventoru/item.do", true);
        }
        form.setResponseData("item", item);

        ItemType type = ItemTypeCache.getType(item.getItemTypeId());
        if (type != null) {
            form.setResponseData("itemType", type);
            // доп. параметры позиции берутся из действующих свойств её типа
            List<Integer> paramIds = ItemTypeCache.getEffectiveProperties(type.getId()).getParameterIds();
            if (!paramIds.isEmpty()) {
                // Turns the parameter ids into Parameter objects taken from the global parameter
                // cache.
                List<Parameter> paramList = Utils.getObjectList(ParameterCache.getParameterMap(), paramIds);
                // Values are loaded for this item's id, so the card shows this item's own
                // parameter values.
                form.setResponseData("paramList", new ParamValueDAO(con).loadParameters(paramList, id, false));
                form.setParam("header", Localization.getLocalizer(Localization.getLang(), "inventoru").l("Parameters"));
            }
        }
        // Tells the card JSP which kind of object the parameters belong to.
        form.setParam("objectType", "item");
        return html(conSet, form, PATH_JSP + "/card.jsp");
    }

    public ActionForward create(DynActionForm form, ConnectionSet conSet) throws Exception {
        // A new item gets only the type list; no "item" response data is set.
        loadEditData(form);
        return html(conSet, form, PATH_JSP + "/edit.jsp");
    }

    public ActionForward edit(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        // With no positive id this behaves like create.
        if (id > 0) {
            form.setResponseData("item", new ItemDAO(conSet.getConnection()).get(id));
        }
        loadEditData(form);
        return html(conSet, form, PATH_JSP + "/edit.jsp");
    }

    private void loadEditData(DynActionForm form) {
        var typeList = new ArrayList<ItemType>(ItemTypeCache.getTypeMap().values());
        // Types are shown sorted by title, independent of the cache's map order.
        typeList.sort(Comparator.comparing(t -> t.getTitle()));
        form.setResponseData("typeList", typeList);
    }

    public ActionForward update(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        // The item is built only from form fields; a missing id becomes 0 and goes to
        // ItemDAO.update unchanged.
        Item item = new Item();
        item.setId(form.getParamInt("id", 0));
        item.setTitle(form.getParam("title", ""));
        item.setCharacteristic(form.getParam("characteristic", ""));
        item.setUnit(form.getParam("unit", ""));
        item.setItemTypeId(form.getParamInt("itemTypeId", 0));

        var itemDao = new ItemDAO(con);
        // The previous state is read before the write; a new item has no previous state, so it
        // counts as previously untracked.
        var before = item.getId() > 0 ? itemDao.get(item.getId()) : null;
        // The update records the acting user id.
        itemDao.update(item, form.getUserId());

        // проверка позиции, ставшей учитываемой по серийным номерам
        new SerialTrackingGuard(con).checkItemBecomesTracked(item.getId(),
                before != null && ItemTypeCache.getEffectiveProperties(before.getItemTypeId()).isSerialTracked(),
                ItemTypeCache.getEffectiveProperties(item.getItemTypeId()).isSerialTracked());

        return json(conSet, form);
    }

    public ActionForward restore(DynActionForm form, ConnectionSet conSet) throws Exception {
        int id = form.getParamInt("id", 0);
        if (id > 0) {
            // A non-positive id does nothing, yet the response is still a plain JSON success.
            new ItemDAO(conSet.getConnection()).restore(id);
        }
        return json(conSet, form);
    }

    public ActionForward delete(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);
        if (id > 0) {
            ItemDAO dao = new ItemDAO(con);
            // удаление запрещено, пока по позиции есть содержимое
            List<String> inUse = dao.getContents(id);
            if (!inUse.isEmpty()) {
                // The message lists every content entry returned, joined with commas.
                throw new BGMessageException("Нельзя удалить позицию, по которой ещё есть: {}", String.join(", ", inUse));
            }
            dao.delete(id, form.getUserId());
        }
        return json(conSet, form);
    }

}
