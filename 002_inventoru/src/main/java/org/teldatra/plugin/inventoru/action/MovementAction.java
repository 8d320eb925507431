/*
 * Handles stock movements for the "/user/plugin/inventoru/movement" action: the inherited queue
 * screens, resolving a scanned code, the process materials tab, reserving a set of items for a
 * process, cancelling a reserve, transfers between stores, returns, receipts and adjustments. Each
 * write action reads request parameters, checks store access through StoreAccessService with the
 * key ACTION plus the method name, and rejects changes to a locked process via readOnlyReason.
 * Where relevant it then checks free stock and finally appends Movement rows through MovementDAO.
 * Some validation failures go back as an "error" field in the JSON response, and others are thrown
 * as BGMessageException. IllegalStateException from the DAO is rethrown as an unlocalized message
 * exception.
 */
package org.teldatra.plugin.inventoru.action;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Setup;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.app.l10n.Localization;
import org.teldatra.app.l10n.Localizer;
import org.teldatra.cache.UserCache;
import org.teldatra.model.base.IdTitle;
import org.teldatra.plugin.inventoru.Config;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.dao.BarcodeDAO;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.service.StoreAccessService;
import org.teldatra.plugin.inventoru.sync1c.dao.ExportQueueDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.InstanceDAO;
import org.teldatra.plugin.inventoru.sync1c.model.ExportQueue;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.Log;

import ru.bgcrm.dao.process.ProcessDAO;
import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Складские движения: резерв под процесс, перенос между складами, возврат,
 * приход и корректировка.
 */
@ActionServlet.Action(path = "/user/plugin/inventoru/movement", pathId = true)
public class MovementAction
    extends QueueScreenAction
{
    /**
     * Logger used by record to warn about rejected movement parameters.
     */
    private static final Log log = Log.getLog();

    /**
     * Base folder for this action's JSP pages; processTab appends "/process_tab.jsp".
     */
    private static final String PATH_JSP = "/WEB-INF/jspf/user/plugin/inventoru/movement";

    /**
     * Prefix for permission keys; appending a method name gives a key such as
     * "/user/plugin/inventoru/movement:transfer", which hasStoreAccess and processTab pass to
     * StoreAccessService.
     */
    private static final String ACTION = "/user/plugin/inventoru/movement:";

    /** Причины запрета правки позиций процесса. */
    public static final String READ_ONLY_WRITEOFF = "writeoff";

    /**
     * Returned when any export entry of the process has status "unposted"; this takes precedence
     * over the write-off reason.
     */
    public static final String READ_ONLY_UNPOSTED = "unposted";

    /**
     * Returned when reserve statuses are configured for the process type and the process's current
     * status is not among them.
     */
    public static final String READ_ONLY_STATUS = "status";

    /**
     * The default entry point with no method parameter shows the movement queue screen from
     * QueueScreenAction.
     */
    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        return queueScreen(form, conSet);
    }

    /**
     * Delegates to the inherited queue filter screen.
     */
    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        return queueFilterScreen(form, conSet);
    }

    /**
     * Delegates to the inherited queue listing screen.
     */
    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        return queueShowScreen(form, conSet);
    }

    /**
     * Tells the base queue screens which entity's queue they list.
     */
    @Override
    protected QueueEntity getEntity()
    {
        return QueueEntity.MOVEMENT;
    }

    /**
     * The title is localized in the "inventoru" bundle for the current language on every call.
     */
    @Override
    protected String getScreenTitle(DynActionForm form)
    {
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Stock Movements");
    }

    @Override
    protected String getShowAction()
    {
        // список движений без просмотра отдельного движения
        return null;
    }

    /**
     * Разрешает код: штрихкод номенклатуры, внешний код номенклатуры точек 1С,
     * затем серийный номер устройства на доступном складе.
     */
    public ActionForward resolveCode(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();
        String code = form.getParam("code", "").trim();
        // A blank code after trimming is answered as type "none" without echoing the code and
        // without running any lookup.
        if (code.isEmpty())
        {
            form.setResponseData("type", "none");
            return json(conSet, form);
        }

        // The barcode lookup runs first; a non-positive id is treated as "not found" by the checks
        // below.
        int itemId = new BarcodeDAO(con).getItemIdByBarcode(code);

        // штрихкод не найден — ищем по внешнему коду номенклатуры включённых
        // точек 1С; первая найденная выигрывает
        if (itemId <= 0)
        {
            ItemDAO itemDAO = new ItemDAO(con);
            for (Sync1cConnector instance : new InstanceDAO(con).getList(true))
            {
                // Each enabled instance supplies its own parameter id that holds the external item
                // code, so the same code is matched against each instance's parameter in turn.
                itemId = itemDAO.getIdByExtIdParam(instance.getItemExtIdParamId(), code);
                if (itemId > 0)
                    break;
            }
        }

        // An id that resolves but whose item no longer loads falls through to the serial-number
        // lookup instead of returning.
        if (itemId > 0)
        {
            Item item = new ItemDAO(con).get(itemId);
            if (item != null)
            {
                form.setResponseData("type", "item");
                form.setResponseData("itemId", item.getId());
                form.setResponseData("itemTitle", item.getTitle());
                return json(conSet, form);
            }
        }

        // серийный номер устройства — только на складе с доступом
        Device device = new DeviceDAO(con).getBySerial(code);
        // A device on a store the user cannot access gets the same "none" answer as an unknown
        // code, with the code echoed back.
        if (device != null && hasStoreAccess(con, form, "resolveCode", device.getStoreId()))
        {
            form.setResponseData("type", "device");
            form.setResponseData("deviceId", device.getId());
            form.setResponseData("deviceName", device.getName());
            form.setResponseData("serialNumber", device.getSerialNumber());
            form.setResponseData("storeId", device.getStoreId());
            return json(conSet, form);
        }

        // Reached when nothing matched; the trimmed code is returned so the client can show what
        // was searched.
        form.setResponseData("type", "none");
        form.setResponseData("code", code);
        return json(conSet, form);
    }

    /**
     * Вкладка позиций процесса: форма резерва и движения процесса.
     */
    public ActionForward processTab(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        // processId 0 means the tab is shown without a process: the movement list and the export
        // info are skipped, and readOnlyReason returns an empty reason.
        int processId = form.getParamInt("processId", 0);

        // склады, доступные для резерва набором
        Set<Integer> allowed = StoreAccessService
            .workStoreIds(con, form, ACTION+"recordMultiple");
        // A null set from workStoreIds means no store restriction, so every store in the list
        // passes the filter.
        List<Store> storeList = new StoreDAO(con).getList(false).stream()
            .filter(s -> allowed == null || allowed.contains(s.getId()))
            .collect(Collectors.toList());
        // These store ids limit both the balance rows and the free serial numbers to stores the
        // user may reserve from.
        Set<Integer> accessStoreIds = storeList.stream().map(Store::getId).collect(Collectors.toSet());
        form.setResponseData("storeList", storeList);
        form.setResponseData("selectedStoreId", form.getParamInt("storeId", 0));

        List<Map<String, Object>> balanceItems = new MovementDAO(con).getBalanceItems(accessStoreIds);
        form.setResponseData("balanceItems", balanceItems);

        // для выбора — только позиции со свободным остатком
        Set<Integer> availableItemIds = balanceItems.stream()
            .filter(b -> ((BigDecimal)b.get("quantity")).compareTo((BigDecimal)b.get("reserved")) > 0)
            .map(b -> (Integer)b.get("itemId"))
            .collect(Collectors.toSet());
        List<IdTitle> itemSelectList = new ItemDAO(con).getList(false).stream()
            .filter(i -> availableItemIds.contains(i.getId()))
            // активы в выбор не попадают
            .filter(i -> !ItemTypeCache.getEffectiveProperties(i.getItemTypeId()).isAsset())
            .map(i -> new IdTitle(i.getId(), i.getTitle()))
            .collect(Collectors.toList());
        form.setResponseData("itemSelectList", itemSelectList);

        // единицы позиций
        HashMap<Integer, String> itemUnits = new HashMap<>();
        // Items with an empty unit are left out, so the JSON map only holds items that have a
        // unit.
        for (Item item : new ItemDAO(con).getList(false))
            if (!item.getUnit().isEmpty())
                itemUnits.put(item.getId(), item.getUnit());
        // json вставляется в <script>: «</» экранируется, чтобы данные не закрыли тег
        form.setResponseData("itemUnitsJson", MAPPER.writeValueAsString(itemUnits).replace("</", "<\\/"));
        // свободные серийные номера на доступных складах
        form.setResponseData("freeSerialsJson", MAPPER.writeValueAsString(new MovementDAO(con).getFreeSerials(accessStoreIds)).replace("</", "<\\/"));
        // позиции с поштучным учётом
        form.setResponseData("serialTrackedItemIds", new ItemDAO(con).getList(false).stream()
            .filter(i -> ItemTypeCache.getEffectiveProperties(i.getItemTypeId()).isSerialTracked())
            .map(Item::getId)
            .collect(Collectors.toSet()));

        if (processId > 0)
            form.setResponseData("movementList", new MovementDAO(con).getListByProcess(processId));

        // The read-only flag is true exactly when a reason exists, and the reason code goes to the
        // page alongside it.
        String readOnlyReason = readOnlyReason(con, processId);
        form.setResponseData("readOnly", !readOnlyReason.isEmpty());
        form.setResponseData("readOnlyReason", readOnlyReason);

        // выгрузки процесса в 1С, ждущие решения
        if (processId > 0)
        {
            // A process id that does not load skips the export info, but the other data set above
            // is still returned.
            ru.bgcrm.model.process.Process process = new ProcessDAO(con).getProcess(processId);
            if (process != null)
                fillExportWait(con, form, processId, process.getTypeId());
        }

        return html(conSet, form, PATH_JSP+"/process_tab.jsp");
    }

    /**
     * Выгрузки процесса в 1С, ждущие решения, и признак, что выгрузка не появится:
     * включённые точки есть, а у типа процесса нет статуса списания для 1С.
     */
    private void fillExportWait(Connection con, DynActionForm form, int processId, int processTypeId)
        throws Exception
    {
        // Gets every export queue entry for the process; only those that need a decision are
        // listed below.
        List<ExportQueue> entries = new ExportQueueDAO(con).getListByProcessId(processId);

        InstanceDAO instanceDAO = new InstanceDAO(con);

        ArrayList<ExportWait> waiting = new ArrayList<>();
        // True only when the process has no export entries at all, at least one enabled instance
        // exists, and the config has no 1C write-off status for this process type.
        boolean exportNeverComes = entries.isEmpty()
            && !instanceDAO.getList(true).isEmpty()
            && !Setup.getSetup().getConfig(Config.class)
                .hasSync1cWriteoffStatus(processTypeId);
        for (ExportQueue entry : entries)
        {
            if (!entry.needsDecision())
                continue;

            // An entry whose instance no longer loads is still listed, with an empty title and
            // exchange marked disabled.
            Sync1cConnector instance = instanceDAO.get(entry.getInstanceId());
            waiting.add(new ExportWait(entry, instance == null ? "" : instance.getTitle(),
                instance != null && instance.isEnabled()));
        }

        form.setResponseData("exportWaitList", waiting);
        form.setResponseData("exportNeverComes", exportNeverComes);
    }

    /**
     * Выгрузка, ждущая решения, с названием точки и признаком её включённости.
     */
    public static class ExportWait
    {
        /**
         * Values are copied from the queue entry when the object is built, so later changes to the
         * entry do not reach the page.
         */
        private final int id, instanceId, storeId;

        private final String status, instanceTitle;

        private final boolean exchangeEnabled;

        /**
         * Package-private constructor; fillExportWait builds these from entries that need a
         * decision.
         */
        ExportWait(ExportQueue entry, String instanceTitle, boolean exchangeEnabled)
        {
            this.id = entry.getId();
            this.instanceId = entry.getInstanceId();
            this.storeId = entry.getStoreId();
            this.status = entry.getStatus();
            this.instanceTitle = instanceTitle;
            this.exchangeEnabled = exchangeEnabled;
        }

        public int getId()
        {
            return id;
        }

        public int getInstanceId()
        {
            return instanceId;
        }

        public int getStoreId()
        {
            return storeId;
        }

        public String getStatus()
        {
            return status;
        }

        public String getInstanceTitle()
        {
            return instanceTitle;
        }

        public boolean isExchangeEnabled()
        {
            return exchangeEnabled;
        }
    }

    /**
     * Причина запрета правки позиций процесса; пусто — правка разрешена.
     * Сначала проверяются выгрузки в 1С, затем статусы резерва типа процесса.
     */
    private String readOnlyReason(Connection con, int processId)
        throws Exception
    {
        if (processId <= 0)
            return "";

        ru.bgcrm.model.process.Process process = new ProcessDAO(con).getProcess(processId);
        if (process == null)
            return "";

        // Export state is checked before process status, so a write-off or unposted reason wins
        // even when the status would allow edits.
        String byExport = reasonFromEntries(new ExportQueueDAO(con).getListByProcessId(processId));
        if (!byExport.isEmpty())
            return byExport;

        // статусы резерва не заданы — ограничения по статусу нет
        Set<Integer> reserveStatusIds = Setup.getSetup().getConfig(Config.class)
            .getReserveStatusIds(process.getTypeId());
        if (reserveStatusIds.isEmpty())
            return "";
        // Example: reserve statuses {3, 5} with process status 4 gives "status", while status 3
        // gives "", so edits are allowed.
        return reserveStatusIds.contains(process.getStatusId()) ? "" : READ_ONLY_STATUS;
    }

    /** Причина по записям выгрузки: unposted, либо writeoff при успешной или локальной выгрузке. */
    static String reasonFromEntries(List<ExportQueue> entries)
    {
        // Order matters only for "unposted", which returns at once. For example, [success,
        // unposted] gives "unposted", [pending, local] gives "writeoff", and an empty list gives
        // "". Statuses other than these three are ignored.
        boolean settled = false;
        for (ExportQueue entry : entries)
        {
            if ("unposted".equals(entry.getStatus()))
                return READ_ONLY_UNPOSTED;
            if ("success".equals(entry.getStatus())
                || "local".equals(entry.getStatus()))
                settled = true;
        }
        return settled ? READ_ONLY_WRITEOFF : "";
    }

    /**
     * Any reason other than the two export codes, including READ_ONLY_STATUS, maps to the status
     * message; callers pass only non-empty reasons.
     */
    private static String readOnlyMessage(String reason)
    {
        Localizer l = Localization.getLocalizer(Localization.getLang(), "inventoru");
        if (READ_ONLY_WRITEOFF.equals(reason))
            return l.l("The write-off of the process is already made, materials cannot be changed");
        if (READ_ONLY_UNPOSTED.equals(reason))
            return l.l("1C has accepted the write-off of the process, materials cannot be changed");
        return l.l("The status of the process does not allow changing materials");
    }

    /**
     * Доступ к складу по правам на действие {@code method};
     * без ограничения складов доступны все.
     */
    private boolean hasStoreAccess(Connection con, DynActionForm form, String method, int storeId)
        throws Exception
    {
        // The permission key is ACTION plus the caller's method name, so each action can grant its
        // own set of stores; null means unrestricted.
        Set<Integer> ids = StoreAccessService.workStoreIds(con, form, ACTION+method);
        return ids == null || ids.contains(storeId);
    }

    /**
     * Резерв набора позиций под процесс на одном складе. Сначала проверяется
     * весь набор; при ошибках ничего не записывается.
     */
    public ActionForward recordMultiple(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        int storeId = form.getParamInt("storeId", 0);
        int processId = form.getParamInt("processId", 0);
        int userId = form.getUserId();

        // Copied into mutable lists because the flat single-item fields may be appended. The three
        // lists are parallel by index.
        List<Integer> itemIds = new ArrayList<>(form.getParamValuesList("itemId"));
        List<String> itemCounts = new ArrayList<>(form.getParamValuesListStr("itemCount"));
        List<String> itemSerials = new ArrayList<>(form.getParamValuesListStr("itemSerial"));
        // одиночная позиция из плоских полей формы добавляется к набору
        int newItemId = form.getParamInt("newItemId", 0);
        String newItemCount = form.getParam("newItemCount", "");
        // The flat item is added only when both an id and a count are given; its serial defaults
        // to empty.
        if (newItemId > 0 && !newItemCount.isEmpty())
        {
            itemIds.add(newItemId);
            itemCounts.add(newItemCount);
            itemSerials.add(form.getParam("newItemSerial", ""));
        }

        // The process is checked before the empty-input check, so a missing or unknown process
        // throws even when no items were sent.
        checkProcess(con, processId);

        // No store or no items returns empty JSON with no error and writes nothing.
        if (storeId <= 0 || itemIds.isEmpty())
            return json(conSet, form);

        if (!hasStoreAccess(con, form, "recordMultiple", storeId))
        {
            form.setResponseData("error", "No access to this store");
            return json(conSet, form);
        }

        String readOnly = readOnlyReason(con, processId);
        if (!readOnly.isEmpty())
        {
            form.setResponseData("error", readOnlyMessage(readOnly));
            return json(conSet, form);
        }

        MovementDAO movDAO = new MovementDAO(con);
        StoreDAO storeDAO = new StoreDAO(con);
        ItemDAO itemDAO = new ItemDAO(con);

        // Tracks the free stock left per item as rows are validated. For example, with 10 free and
        // rows of 4 and 7, the first row leaves 6 and the second fails because 7 exceeds 6.
        HashMap<Integer, BigDecimal> availableMap = new HashMap<>();
        ArrayList<String> errors = new ArrayList<>();
        ArrayList<Movement> toReserve = new ArrayList<>();
        HashSet<String> serialsInRequest = new HashSet<>();
        // проверка всего набора без записи
        for (int i = 0; i < itemIds.size(); i++)
        {
            int itemId = itemIds.get(i);
            BigDecimal qty;
            try
            {
                // A missing count is read as "0" and an unparseable one becomes zero; rows with
                // zero or negative quantity are skipped without an error.
                qty = new BigDecimal(i < itemCounts.size() ? itemCounts.get(i) : "0");
            }
            catch (NumberFormatException e)
            {
                qty = BigDecimal.ZERO;
            }
            if (qty.compareTo(BigDecimal.ZERO) <= 0)
                continue;

            // несколько строк одной позиции делят свободный остаток
            BigDecimal available = availableMap.get(itemId);
            // Only the first row of an item reads the store's free stock; later rows use the
            // remainder stored in the map.
            if (available == null)
                available = storeDAO.getAvailable(storeId, itemId);
            if (qty.compareTo(available) > 0)
            {
                Item item = itemDAO.get(itemId);
                errors.add((item != null ? item.getTitle() : "#" + itemId)
                    + ": доступно " + available + ", запрошено " + qty);
                continue;
            }
            // The remainder is stored before the serial checks, so a row that later fails a serial
            // check still counts against the item's free stock for later rows.
            availableMap.put(itemId, available.subtract(qty));

            // поштучная позиция: нужен серийный номер, количество 1, номер без повторов
            String serial = i < itemSerials.size() ? itemSerials.get(i).trim() : "";
            // A missing item yields type id 0, which is passed to the cache as is.
            if (ItemTypeCache.getEffectiveProperties(itemTypeId(itemDAO, itemId)).isSerialTracked())
            {
                if (serial.isEmpty())
                {
                    Item item = itemDAO.get(itemId);
                    errors.add((item != null ? item.getTitle() : "#" + itemId)
                        + ": позиция ведётся поштучно, укажите серийный номер");
                    continue;
                }

                if (qty.compareTo(BigDecimal.ONE) != 0)
                {
                    Item item = itemDAO.get(itemId);
                    errors.add((item != null ? item.getTitle() : "#" + itemId)
                        + ": позиция ведётся поштучно, резервируется по одной единице");
                    continue;
                }

                // HashSet.add returns false for a serial already seen in this request, which gives
                // the duplicate message without querying the DAO. Otherwise a non-null result from
                // checkReservable is the error text.
                String reservable = !serialsInRequest.add(serial)
                    ? "серийный номер '" + serial + "' указан дважды"
                    : movDAO.checkReservable(itemId, storeId, serial);
                if (reservable != null)
                {
                    errors.add(reservable);
                    continue;
                }
            }

            // Each valid row becomes a reserve movement; items without serial tracking carry an
            // empty serial.
            Movement m = new Movement();
            m.setType("reserve");
            m.setItemId(itemId);
            m.setStoreId(storeId);
            m.setQuantity(qty);
            m.setProcessId(processId);
            m.setUserId(userId);
            m.setSerialNumber(serial);
            m.setComment("");
            m.setExtRef("");
            toReserve.add(m);
        }

        // Any error aborts the whole set, so valid rows are not written either; all messages are
        // joined with "; ".
        if (!errors.isEmpty())
        {
            form.setResponseData("error", "Недостаточно остатка: " + String.join("; ", errors));
            return json(conSet, form);
        }

        // запись набора
        for (Movement m : toReserve)
            movDAO.append(m);

        return json(conSet, form);
    }

    /**
     * Снятие резерва: движение unreserve, ссылающееся на исходный резерв,
     * и отмена ожидающих выгрузок процесса.
     */
    public ActionForward unreserve(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        // A missing or non-positive id is a no-op returning empty JSON.
        long reserveId = form.getParamLong("movementId", 0L);
        if (reserveId <= 0L)
            return json(conSet, form);

        MovementDAO movDAO = new MovementDAO(con);
        Movement reserve = movDAO.getById(reserveId);
        // A movement that does not exist or is not a reserve is ignored, and the request still
        // returns success JSON.
        if (reserve != null && "reserve".equals(reserve.getType()))
        {
            // Unlike the other actions, failures here are thrown as message exceptions instead of
            // being set as a response "error".
            if (!hasStoreAccess(con, form, "unreserve", reserve.getStoreId()))
                throw new BGMessageException("No access to this store");

            String readOnly = readOnlyReason(con, reserve.getProcessId());
            if (!readOnly.isEmpty())
                throw new BGMessageExceptionWithoutL10n(readOnlyMessage(readOnly));

            // резерв уже снят или списан
            if (!movDAO.isActiveReserve(reserveId))
                throw new BGMessageException("Reserve is already cancelled or written off");

            // The unreserve movement repeats the reserve's item, store, quantity and process, with
            // an empty serial, and points back to the reserve through refMovementId.
            Movement m = new Movement();
            m.setType("unreserve");
            m.setItemId(reserve.getItemId());
            m.setStoreId(reserve.getStoreId());
            m.setQuantity(reserve.getQuantity());
            m.setProcessId(reserve.getProcessId());
            m.setUserId(form.getUserId());
            m.setSerialNumber("");
            m.setComment("");
            m.setExtRef("");
            m.setRefMovementId(reserve.getId());
            movDAO.append(m);

            // After the unreserve is appended, any pending exports of the same process are
            // cancelled.
            new ExportQueueDAO(con).cancelPendingByProcessId(reserve.getProcessId());
        }

        return json(conSet, form);
    }

    /**
     * Перенос свободного остатка позиции между складами.
     */
    public ActionForward transfer(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        int fromStoreId = form.getParamInt("fromStoreId", 0);
        int toStoreId = form.getParamInt("toStoreId", 0);
        int itemId = form.getParamInt("itemId", 0);
        String qtyStr = form.getParam("quantity", "0");
        String comment = form.getParam("comment", "");
        String serialNumber = form.getParam("serialNumber", "");

        // An unparseable quantity becomes zero, which the check below then rejects.
        BigDecimal qty;
        try
        {
            qty = new BigDecimal(qtyStr);
        }
        catch (NumberFormatException e)
        {
            qty = BigDecimal.ZERO;
        }

        // All three ids must be positive and the quantity above zero; otherwise the request is
        // rejected with one combined message.
        if (fromStoreId <= 0 || toStoreId <= 0 || itemId <= 0 || qty.compareTo(BigDecimal.ZERO) <= 0)
        {
            form.setResponseData("error", "Заполните склад-источник, склад-назначение, номенклатуру и количество");
            return json(conSet, form);
        }

        if (fromStoreId == toStoreId)
        {
            form.setResponseData("error", "Склад-источник и склад-назначение совпадают");
            return json(conSet, form);
        }

        // доступ проверяется к складу-источнику
        if (!hasStoreAccess(con, form, "transfer", fromStoreId))
        {
            form.setResponseData("error", "No access to this store");
            return json(conSet, form);
        }

        // The destination only has to exist and not be deleted; no store permission is checked for
        // it.
        Store toStore = new StoreDAO(con).get(toStoreId);
        if (toStore == null || toStore.isDeleted())
        {
            form.setResponseData("error", "Склад-назначение не найден");
            return json(conSet, form);
        }

        // Free stock is checked on the source store only; for example, 3 available and 5 requested
        // is rejected with both numbers in the message.
        BigDecimal available = new StoreDAO(con).getAvailable(fromStoreId, itemId);
        if (qty.compareTo(available) > 0)
        {
            form.setResponseData("error", "Недостаточно остатка: доступно " + available + ", запрошено " + qty);
            return json(conSet, form);
        }

        try
        {
            // The transfer is written with process id 0; DAO refusals are turned into messages
            // below.
            new MovementDAO(con).transfer(fromStoreId, toStoreId, itemId, qty, 0, form.getUserId(), serialNumber, comment);
        }
        catch (IllegalStateException e)
        {
            // отказ DAO — пользовательская ошибка
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Возврат на склад. Если в правах не задано {@code returnLimit=none},
     * вернуть можно не больше выданного пользователю и ещё не возвращённого.
     */
    public ActionForward returnStock(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        int storeId = form.getParamInt("storeId", 0);
        int itemId = form.getParamInt("itemId", 0);
        String qtyStr = form.getParam("quantity", "0");
        String comment = form.getParam("comment", "");
        String serialNumber = form.getParam("serialNumber", "");

        BigDecimal qty;
        try
        {
            qty = new BigDecimal(qtyStr);
        }
        catch (NumberFormatException e)
        {
            qty = BigDecimal.ZERO;
        }

        if (storeId <= 0 || itemId <= 0 || qty.compareTo(BigDecimal.ZERO) <= 0)
        {
            form.setResponseData("error", "Заполните склад, номенклатуру и количество");
            return json(conSet, form);
        }

        if (!hasStoreAccess(con, form, "returnStock", storeId))
        {
            form.setResponseData("error", "No access to this store");
            return json(conSet, form);
        }

        // The limit applies unless the permission exists and sets returnLimit to "none"; a missing
        // permission or the default "issued" enforces it.
        ConfigMap perm = UserCache.getPerm(form.getUserId(), ACTION+"returnStock");
        if (perm == null || !"none".equals(perm.get("returnLimit", "issued")))
        {
            // Example: returnable 2.500 with 3 requested throws, and the message shows "2.5"
            // because trailing zeros are stripped.
            BigDecimal returnable = new MovementDAO(con).getReturnable(storeId, itemId, form.getUserId());
            if (qty.compareTo(returnable) > 0)
                throw new BGMessageException("Вернуть можно только выданное вам ранее и ещё не возвращённое: {}",
                    returnable.stripTrailingZeros().toPlainString());
        }

        // The return movement carries no process id; external reference and link fields are left
        // unset.
        Movement m = new Movement();
        m.setType("return");
        m.setItemId(itemId);
        m.setStoreId(storeId);
        m.setQuantity(qty);
        m.setUserId(form.getUserId());
        m.setSerialNumber(serialNumber);
        m.setComment(comment);

        try
        {
            new MovementDAO(con).append(m);
        }
        catch (IllegalStateException e)
        {
            // отказ DAO — пользовательская ошибка
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Writes one movement from the request; only reserve, receipt and adjustment types are
     * accepted, each with its own checks.
     */
    public ActionForward record(DynActionForm form, ConnectionSet conSet)
        throws Exception
    {
        Connection con = conSet.getConnection();

        Movement m = new Movement();
        // The type comes straight from the request and is checked by the switch below.
        m.setType(form.getParam("type", ""));
        m.setItemId(form.getParamInt("itemId", 0));
        m.setStoreId(form.getParamInt("storeId", 0));
        String qtyStr = form.getParam("quantity", "0");
        try
        {
            m.setQuantity(new BigDecimal(qtyStr));
        }
        catch (NumberFormatException e)
        {
            m.setQuantity(BigDecimal.ZERO);
        }
        m.setProcessId(form.getParamInt("processId", 0));
        m.setUserId(form.getUserId());
        m.setSerialNumber(form.getParam("serialNumber", ""));
        m.setComment(form.getParam("comment", ""));
        m.setExtRef(form.getParam("extRef", ""));

        // Missing item, store or a non-positive quantity is only logged; the response is empty
        // JSON with no error field.
        if (m.getItemId() <= 0 || m.getStoreId() <= 0 || m.getQuantity().compareTo(BigDecimal.ZERO) <= 0)
        {
            log.warn("Invalid movement params: itemId={}, storeId={}, quantity={}",
                m.getItemId(), m.getStoreId(), m.getQuantity());
            return json(conSet, form);
        }

        if (!hasStoreAccess(con, form, "record", m.getStoreId()))
        {
            form.setResponseData("error", "No access to this store");
            return json(conSet, form);
        }

        // здесь пишутся только резерв, приход и корректировка; прочие типы — своими действиями
        switch (m.getType())
        {
            case "reserve":
            case "receipt":
            case "adjustment":
                // A reserve needs an existing process; receipts and adjustments use the admin
                // branch instead.
                if ("reserve".equals(m.getType()))
                    checkProcess(con, m.getProcessId());
                else
                {
                    // приход и корректировка — по правам admin-действия на склад
                    String action = "/admin/plugin/inventoru/movement:" + ("receipt".equals(m.getType()) ? "receipt" : "adjust");
                    if (!StoreAccessService.allowed(con, form, action, StoreAccessService.Scope.RUN, m.getStoreId()))
                        throw new BGMessageException("No right to manage this store");
                    // склад и позиция должны существовать
                    try
                    {
                        new MovementDAO(con).checkStoreAndItemAlive(m.getStoreId(), m.getItemId());
                    }
                    catch (IllegalStateException e)
                    {
                        throw new BGMessageExceptionWithoutL10n(e.getMessage());
                    }

                    // корректировка требует причину
                    if ("adjustment".equals(m.getType()) && m.getComment().isBlank())
                        throw new BGMessageException("Укажите причину корректировки");
                }
                break;
            default:
                // Any other type, including an empty one, is refused here because it has a
                // dedicated action.
                throw new BGMessageException("Движение «{}» записывается своим действием", m.getType());
        }

        // For receipts and adjustments without a process the id is 0, so readOnlyReason returns ""
        // and this check passes.
        String readOnly = readOnlyReason(con, m.getProcessId());
        if (!readOnly.isEmpty())
        {
            form.setResponseData("error", readOnlyMessage(readOnly));
            return json(conSet, form);
        }

        // Free stock is checked only for reserves; receipts and adjustments are appended without
        // an availability check here.
        if ("reserve".equals(m.getType()))
        {
            BigDecimal available = new StoreDAO(con).getAvailable(m.getStoreId(), m.getItemId());
            if (m.getQuantity().compareTo(available) > 0)
            {
                form.setResponseData("error", "Недостаточно остатка: доступно " + available + ", запрошено " + m.getQuantity());
                return json(conSet, form);
            }
        }

        try
        {
            new MovementDAO(con).append(m);
        }
        catch (IllegalStateException e)
        {
            // отказ DAO — пользовательская ошибка
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /** Тип позиции; 0 — позиция не найдена. */
    private static int itemTypeId(ItemDAO itemDAO, int itemId)
        throws SQLException
    {
        // Returning 0 for a missing item lets callers pass the result straight to the type cache.
        Item item = itemDAO.get(itemId);
        return item != null ? item.getItemTypeId() : 0;
    }

    /** Резерв делается только под существующий процесс. */
    private void checkProcess(Connection con, int processId)
        throws Exception
    {
        // Zero or negative ids are refused before any database lookup.
        if (processId <= 0)
            throw new BGMessageException("Резерв делается под процесс");

        ru.bgcrm.model.process.Process process = new ProcessDAO(con).getProcess(processId);
        if (process == null)
            throw new BGMessageException("Процесс {} не найден", processId);
    }
}
