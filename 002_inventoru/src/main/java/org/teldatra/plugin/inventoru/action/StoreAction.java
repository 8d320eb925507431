/*
 * Serves the user-side warehouse screens: the queue list of stores, "My stores", the store card,
 * the create and edit form, and the update, restore and delete actions. Permission keys are built
 * as ACTION plus a method name and checked through StoreAccessService with the RUN scope. The card
 * computes its button flags with the same calls that guard the matching actions, so what the page
 * offers lines up with what the backend allows. Creating a store needs the ALL scope on the create
 * key. Card data is collected from the movement, device, item, min-level and store DAOs and from
 * the type, parameter and status caches. It is put into the form response for the JSPs under
 * PATH_JSP.
 */
package org.teldatra.plugin.inventoru.action;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.l10n.Localization;
import org.teldatra.cache.ParameterCache;
import org.teldatra.cache.UserCache;
import org.teldatra.dao.param.ParamValueDAO;
import org.teldatra.model.base.IdTitle;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.MinLevelDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.model.StoreStatus;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.service.StoreAccessService;
import org.teldatra.plugin.inventoru.sync1c.dao.ImportPendingDAO;
import org.teldatra.util.Log;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Работа с индивидуальной картой склада.
 */
@ActionServlet.Action(path = "/user/plugin/inventoru/store", pathId = true)
public class StoreAction extends QueueScreenAction {
    private static final Log log = Log.getLog();

    private static final String PATH_JSP = "/WEB-INF/jspf/user/plugin/inventoru/store";
    /**
     * A method name is appended to this prefix to form a permission key; for example, ACTION +
     * "edit" gives "/user/plugin/inventoru/store:edit".
     */
    private static final String ACTION = "/user/plugin/inventoru/store:";

    /**
     * Every per-store access check in this class passes this scope.
     */
    private static final StoreAccessService.Scope RUN = StoreAccessService.Scope.RUN;

    @Override
    protected QueueEntity getEntity() {
        return QueueEntity.STORE;
    }

    @Override
    protected String getScreenTitle(DynActionForm form) {
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Warehouses");
    }

    @Override
    protected String getShowAction() {
        return ACTION + "show";
    }

    @Override
    protected String getToolbarJsp() {
        return PATH_JSP + "/toolbar.jsp";
    }

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        // кнопку создания склада показываем только при доступе создания со срезом «все» (см. checkCreate)
        form.setRequestAttribute("canCreateStore", StoreAccessService.scope(form, ACTION + "create", RUN) == StoreAccessService.Scope.ALL);

        return queueScreen(form, conSet);
    }

    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueFilterScreen(form, conSet);
    }

    // Показ результатов запроса очереди
    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueShowScreen(form, conSet);
    }

    // Ограничение видимых ID объектов очереди по пользователю — только доступные ему склады
    private Set<Integer> getAccessRestriction(Connection con, DynActionForm form) throws Exception {
        // The show method treats a null result as no restriction and a non-null set as the exact
        // list of visible store ids.
        return StoreAccessService.accessibleStoreIds(con, form);
    }

    /**
     * Экран «Мои склады»: собственные склады пользователя с остатками
     * ({@link MovementDAO#getBalanceList(int)}) и серийными единицами.
     */
    public ActionForward my(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        // Only stores in this set appear on the "My stores" screen; the pending-import count is
        // also limited to them.
        Set<Integer> own = StoreAccessService.ownStoreIds(con, form);

        MovementDAO movementDAO = new MovementDAO(con);
        DeviceDAO deviceDAO = new DeviceDAO(con);

        var stores = new ArrayList<Map<String, Object>>();

        // The method walks the full store list and skips foreign stores, so the output keeps the
        // DAO's list order. Each row is a LinkedHashMap with the keys store, balanceList and
        // deviceList, in that order.
        for (Store store : new StoreDAO(con).getList(false)) {
            if (!own.contains(store.getId())) {
                continue;
            }

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("store", store);
            row.put("balanceList", movementDAO.getBalanceList(store.getId()));
            row.put("deviceList", deviceDAO.getListByStore(store.getId()));
            stores.add(row);
        }

        form.setResponseData("stores", stores);

        // With no own stores, the import DAO is not queried and the count is 0.
        int pendingCount = own.isEmpty() ? 0 : new ImportPendingDAO(con).getListForStores(own).size();
        form.setResponseData("pendingCount", pendingCount);

        return html(conSet, form, PATH_JSP + "/my.jsp");
    }

    /** Полная карточка склада: параметры, остатки, движения и серийные единицы. */
    public ActionForward show(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        // A missing or non-positive id, or an id with no stored store, redirects to the store
        // queue instead of showing an error.
        int id = form.getParamInt("id", 0);
        if (id <= 0) {
            return new ActionForward("/user/plugin/inventoru/store.do", true);
        }

        var store = new StoreDAO(con).get(id);
        if (store == null) {
            return new ActionForward("/user/plugin/inventoru/store.do", true);
        }

        // доступен склад только пользователю с доступом к нему; иначе — редирект на очередь
        Set<Integer> accessible = getAccessRestriction(con, form);
        // A store outside the accessible set is still shown if the user may restore it. Otherwise
        // the user is redirected to the queue.
        if (accessible != null && !accessible.contains(id)) {
            // склад показываем также тому, кто может его восстановить
            if (!StoreAccessService.allowed(con, form, ACTION + "restore", RUN, store)) {
                return new ActionForward("/user/plugin/inventoru/store.do", true);
            }
        }

        form.setResponseData("store", store);

        // Фактические права на кнопки карточки — той же проверкой, что и на бэке
        Map<String, Boolean> rights = new HashMap<>();
        // Each flag repeats the exact check made by the matching action, on the already loaded
        // store object.
        rights.put("edit", StoreAccessService.allowed(con, form, ACTION + "edit", RUN, store));
        rights.put("delete", StoreAccessService.allowed(con, form, ACTION + "delete", RUN, store));
        rights.put("restore", StoreAccessService.allowed(con, form, ACTION + "restore", RUN, store));
        rights.put("params", StoreAccessService.allowed(con, form, "/user/plugin/inventoru/storeParam:update", RUN, store));
        rights.put("minLevel", StoreAccessService.allowed(con, form, "/admin/plugin/inventoru/store:minLevelUpdate", RUN, store));
        // CSV import is allowed either by holding any permission on the sync1c instance key ending
        // in ":null", or by passing the store check on importFileForm.
        rights.put("csv",
                UserCache.getPerm(form.getUserId(), "/admin/plugin/inventoru/sync1c/instance:null") != null
                        || StoreAccessService.allowed(con, form, "/admin/plugin/inventoru/sync1c/instance:importFileForm", RUN, store));
        form.setRequestAttribute("rights", rights);

        // остатки разделены на обычную номенклатуру и основные средства
        List<Map<String, Object>> balanceList = new MovementDAO(con).getBalanceList(id);
        // Balances are split by the asset flag of the item type's effective properties, so each
        // balance row ends up in exactly one of the two lists. Both filters cast itemTypeId to
        // Integer.
        form.setResponseData("balanceList", balanceList.stream().filter(b -> !ItemTypeCache.getEffectiveProperties((Integer) b.get("itemTypeId")).isAsset()).collect(Collectors.toList()));
        form.setResponseData("assetBalanceList", balanceList.stream().filter(b -> ItemTypeCache.getEffectiveProperties((Integer) b.get("itemTypeId")).isAsset()).collect(Collectors.toList()));
        form.setResponseData("movementList", new MovementDAO(con).getListByStore(id, 100));
        // норма минимального остатка по номенклатуре — для подсветки «ниже минимума»
        form.setResponseData("minLevelMap", new MinLevelDAO(con).getMapByStore(id));

        form.setResponseData("serialsByItem", new DeviceDAO(con).getSerialsByStore(id));

        // серийные единицы на складе
        List<Device> deviceList = new DeviceDAO(con).getListByStore(id);
        form.setResponseData("deviceList", deviceList);

        Map<Integer, String> itemTitleMap = new HashMap<>();

        ItemDAO itemDAO = new ItemDAO(con);

        // An item title is loaded once for each distinct positive item id among the devices.
        // Devices with item id 0 or less get no entry, and an item that cannot be found maps to an
        // empty string.
        for (Device d : deviceList) {
            if (d.getItemId() > 0 && !itemTitleMap.containsKey(d.getItemId())) {
                Item item = itemDAO.get(d.getItemId());
                itemTitleMap.put(d.getItemId(), item == null ? "" : item.getTitle());
            }
        }

        form.setResponseData("itemTitleMap", itemTitleMap);

        // номенклатура с положительным доступным остатком на складе — для списания и перемещения
        Set<Integer> availableItemIds = new MovementDAO(con).getBalanceItems(Set.of(id)).stream()
                .filter(b -> ((BigDecimal) b.get("quantity")).subtract((BigDecimal) b.get("reserved")).compareTo(BigDecimal.ZERO) > 0)
                .map(b -> (Integer) b.get("itemId")).collect(Collectors.toSet());

        List<Item> itemList = new ItemDAO(con).getList(false);
        // The list keeps the order of ItemDAO.getList and drops every item without a free balance
        // here.
        List<IdTitle> itemSelectList = itemList.stream()
                .filter(i -> availableItemIds.contains(i.getId()))
                .map(i -> new IdTitle(i.getId(), i.getTitle())).collect(Collectors.toList());
        form.setResponseData("itemSelectList", itemSelectList);
        // вся номенклатура — для прихода на склад
        form.setResponseData("allItemList", itemList.stream().map(i -> new IdTitle(i.getId(), i.getTitle())).collect(Collectors.toList()));

        // Получатели перемещения — остальные склады
        form.setResponseData("otherStoreList", new StoreDAO(con).getList(false).stream().filter(s -> s.getId() != id).collect(Collectors.toList()));

        // Параметры склада
        var storeType = StoreTypeCache.getType(store.getStoreTypeId());

        // Without a cached store type, neither parameters nor storeType are sent to the page.
        // Parameters are also skipped when the type defines no parameter ids.
        if (storeType != null) {
            List<Integer> paramIdList = StoreTypeCache.getEffectiveProperties(storeType.getId()).getParameterIds();

            if (!paramIdList.isEmpty()) {
                // список параметров, привязанных к типу склада
                List<Parameter> parameterList = Utils.getObjectList(ParameterCache.getParameterMap(), paramIdList);

                // загрузка значений параметров склада
                var itemParamList = new ParamValueDAO(con).loadParameters(parameterList, id, false);

                form.setResponseData("paramList", itemParamList);
                form.setParam("header", Localization.getLocalizer(Localization.getLang(), "inventoru").l("Parameters"));

                // The unboxing is safe because "params" was always put into the map above. A user
                // without that right sees the parameters read-only.
                if (!rights.get("params")) {
                    form.setParam("readOnly", "1");
                }
            }

            form.setResponseData("storeType", storeType);
        }

        // A status id that is not in the cache map simply leaves storeStatus unset.
        StoreStatus status = StoreTypeCache.getStatusMap().get(store.getStatusId());

        if (status != null) {
            form.setResponseData("storeStatus", status);
        }

        form.setParam("objectType", "store");

        return html(conSet, form, PATH_JSP + "/card.jsp");
    }

    public ActionForward edit(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();

        int id = form.getParamInt("id", 0);

        // A positive id means editing an existing store, which needs the edit right on that id.
        // Any other id is treated as creation and needs the create scope.
        if (id > 0) {
            if (!StoreAccessService.allowed(con, form, ACTION + "edit", RUN, id)) {
                throw new BGMessageException("No right to manage this store");
            }

            form.setResponseData("store", new StoreDAO(con).get(id));
        } else {
            checkCreate(form);
        }

        loadEditData(form);

        return html(conSet, form, PATH_JSP + "/edit.jsp");
    }

    /** Форма создания нового склада. */
    public ActionForward create(DynActionForm form, ConnectionSet conSet) throws Exception {
        checkCreate(form);

        loadEditData(form);

        return html(conSet, form, PATH_JSP + "/edit.jsp");
    }

    private void loadEditData(DynActionForm form) {
        // список типов — из кэша, отсортирован по названию
        var typeList = new ArrayList<>(StoreTypeCache.getTypeMap().values());
        // Types come from the cache map in no guaranteed order, so they are sorted by title before
        // display.
        typeList.sort(Comparator.comparing(t -> t.getTitle()));
        form.setResponseData("typeList", typeList);

        form.setResponseData("statusList", StoreTypeCache.getStatusList());

        // выпадающий список сотрудников; «0» — общий склад без ответственного
        var userSelectList = new ArrayList<IdTitle>();
        userSelectList.add(new IdTitle(0, Localization.getLocalizer(Localization.getLang(), "inventoru").l("General warehouse")));
        // Users with status 1 are left out. The entry with id 0 always comes first and stands for
        // a shared warehouse with no responsible user.
        UserCache.getUserList().stream().filter(u -> u.getStatus() != 1).forEach(u -> userSelectList.add(new IdTitle(u.getId(), u.getTitle())));
        form.setResponseData("userSelectList", userSelectList);
    }

    public ActionForward update(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);

        // Updating an existing store needs the update right on that id, while an id of 0 or less
        // creates a store and needs the create scope.
        if (id > 0 && !StoreAccessService.allowed(con, form, ACTION + "update", RUN, id)) {
            throw new BGMessageException("No right to manage this store");
        }

        if (id <= 0) {
            checkCreate(form);
        }

        StoreDAO dao = new StoreDAO(con);
        // The existing record is loaded only to carry its edit group over. A new store has no
        // record and gets group 0.
        var existing = id > 0 ? dao.get(id) : null;

        Store store = new Store();
        store.setId(id);
        store.setTitle(form.getParam("title", ""));
        store.setUserId(form.getParamInt("userId", 0));
        store.setStoreTypeId(form.getParamInt("storeTypeId", 0));

        // The type check throws before dao.update, so a request without a type writes nothing. The
        // title is not checked and defaults to an empty string.
        if (store.getStoreTypeId() <= 0) {
            throw new BGMessageException("Не указан тип склада");
        }

        store.setStatusId(form.getParamInt("statusId", 0));
        // группу редактирования правит только StoreAdminAction#editGroupUpdate — иначе общей формой её можно затереть
        store.setEditGroupId(existing != null ? existing.getEditGroupId() : 0);

        dao.update(store, form.getUserId());

        return json(conSet, form);
    }

    public ActionForward restore(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);
        // The store is null when the id is not positive or unknown, and the access check gets that
        // null. The restore call runs only if a store was found.
        var store = id > 0 ? new StoreDAO(con).get(id) : null;
        if (!StoreAccessService.allowed(con, form, ACTION + "restore", RUN, store)) {
            throw new BGMessageException("No right to manage this store");
        }

        if (store != null) {
            new StoreDAO(con).restore(id);
        }

        return json(conSet, form);
    }

    public ActionForward delete(DynActionForm form, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        int id = form.getParamInt("id", 0);

        // The right is checked before the id is tested. A request with a non-positive id that
        // passes the check does nothing and still answers with JSON.
        if (!StoreAccessService.allowed(con, form, ACTION + "delete", RUN, id)) {
            throw new BGMessageException("No right to manage this store");
        }

        if (id > 0) {
            // склад, на котором ещё что-то числится, удалять нельзя (StoreDAO.getContents)
            List<String> inUse = new StoreDAO(con).getContents(id);
            if (!inUse.isEmpty()) {
                throw new BGMessageException("Нельзя удалить склад, на котором ещё есть: {}",
                        String.join(", ", inUse));
            }
            new StoreDAO(con).delete(id, form.getUserId());
        }

        return json(conSet, form);
    }

    /** Создание склада — только при праве создания со срезом «все». */
    private void checkCreate(DynActionForm form) throws Exception {
        // Only the ALL scope on the create key passes. Narrower scopes, or none at all, end in the
        // same message.
        if (StoreAccessService.scope(form, ACTION + "create", RUN) == StoreAccessService.Scope.ALL) {
            return;
        }

        throw new BGMessageException("Access to warehouses is managed by the warehouse administrator");
    }
}
