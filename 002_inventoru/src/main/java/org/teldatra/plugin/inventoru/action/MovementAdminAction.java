/*
 * Serves the stock-movement list screen and three quick stock operations: a direct receipt, an
 * adjustment to an actual counted quantity, and the write-off of a single device. The list, filter
 * and result screens come from QueueScreenAction, and this class supplies the MOVEMENT entity, the
 * title and the toolbar JSP. unspecified also loads the stores the user may run receipt or adjust
 * on, plus the item list for the quick forms. Each operation checks its form parameters, then
 * calls checkTarget for store access under its own method key and for store/item liveness, and
 * finally appends one Movement through MovementDAO. Input errors in receipt and adjust are
 * returned as an "error" field in the JSON response, while access and state failures are thrown as
 * message exceptions.
 */
package org.teldatra.plugin.inventoru.action;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.app.l10n.Localization;
import org.teldatra.model.base.IdTitle;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.service.DeviceAccountingService;
import org.teldatra.plugin.inventoru.service.StoreAccessService;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Быстрые действия над складом из минимальных форм без перехода к карточке записи:
 * прямой учёт (приход / корректировка) и списание единичного оборудования.
 */
@ActionServlet.Action(path = "/admin/plugin/inventoru/movement", pathId = true)
public class MovementAdminAction extends QueueScreenAction {
    /**
     * Permission key prefix: appending an operation name such as "receipt", "adjust" or
     * "writeoffUnit" gives the key passed to StoreAccessService.storeIds.
     */
    private static final String ACTION = "/admin/plugin/inventoru/movement:";
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/movement";

    /** Экран с очередью для списка + доступные склады и номенклатура для быстрых форм. */
    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        // доступные на приход / на корректировку склады (RUN-доступ);
        // null у метода = без ограничения
        Set<Integer> receipt = StoreAccessService.storeIds(con, form, ACTION + "receipt", StoreAccessService.Scope.RUN);
        Set<Integer> adjust = StoreAccessService.storeIds(con, form, ACTION + "adjust", StoreAccessService.Scope.RUN);

        // объединение двух методов для отображения форм "Приход"/"Корректировка";
        // каждая операция дополнительно проверяется на конкретном методе в checkTarget
        Set<Integer> manageable = (receipt == null || adjust == null) ? null : new HashSet<>(receipt);
        // If either method is unrestricted (null), the union is unrestricted too. Otherwise it is
        // the receipt ids plus the adjust ids, so {1,2} and {2,3} give {1,2,3}. Adding to a fresh
        // HashSet leaves the set returned for receipt untouched.
        if (manageable != null) {
            manageable.addAll(adjust);
        }

        // When manageable is null, every store from the list passes the filter.
        List<Store> storeList = new StoreDAO(con).getList(false).stream()
                .filter(s -> manageable == null || manageable.contains(s.getId())).collect(Collectors.toList());

        form.setResponseData("storeList", storeList);
        // The item list is loaded only when at least one store is visible, so a user with no
        // manageable stores gets no item list for the forms.
        if (!storeList.isEmpty()) {
            form.setResponseData("itemSelectList", new ItemDAO(con).getList(false).stream()
                    .map(i -> new IdTitle(i.getId(), i.getTitleWithCharacteristic())).collect(Collectors.toList()));
        }
        // Rendering is delegated to queueScreen, which adds the user's MOVEMENT queues, the title,
        // the toolbar and the filter action.
        return queueScreen(form, conSet);
    }

    /**
     * Public entry point that delegates to the inherited filter screen for the MOVEMENT entity.
     */
    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueFilterScreen(form, conSet);
    }

    /**
     * Public entry point that delegates to the inherited paged result screen for the MOVEMENT
     * entity.
     */
    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueShowScreen(form, conSet);
    }

    @Override
    protected QueueEntity getEntity() {
        return QueueEntity.MOVEMENT;
    }

    @Override
    protected String getScreenTitle(DynActionForm form) {
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Stock Movements");
    }

    @Override
    protected String getShowAction() {
        // Null means list rows have no open-record action.
        return null;
    }

    @Override
    protected String getToolbarJsp() {
        return PATH_JSP + "/toolbar.jsp";
    }

    /** Прямой приход с минимальной формы. */
    public ActionForward receipt(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        // A missing id defaults to 0, which the validation below rejects.
        int storeId = form.getParamInt("storeId", 0);
        int itemId = form.getParamInt("itemId", 0);

        String qtyStr = form.getParam("quantity", "0");
        String comment = form.getParam("comment", "");
        String serialNumber = form.getParam("serialNumber", "");

        BigDecimal qty;
        // An unparseable quantity becomes zero, so it fails the positive check below and is
        // reported as an error instead of throwing. For example, "abc" becomes 0 and the error is
        // returned.
        try {
            qty = new BigDecimal(qtyStr);
        } catch (NumberFormatException e) {
            qty = BigDecimal.ZERO;
        }

        // The quantity must be strictly positive, so "0" and "-5" are both rejected. The message
        // goes back as JSON response data, not as an exception.
        if (storeId <= 0 || itemId <= 0 || qty.compareTo(BigDecimal.ZERO) <= 0) {
            form.setResponseData("error", "Заполните склад, номенклатуру и количество");
            return json(conSet, form);
        }

        // доступ к складу и живость пары склад / номенклатура
        checkTarget(con, form, "receipt", storeId, itemId);

        var m = new Movement();
        m.setType("receipt");
        m.setItemId(itemId);
        m.setStoreId(storeId);
        m.setQuantity(qty);
        m.setUserId(form.getUserId());
        // The serial number is stored as entered and is an empty string when the form omits it.
        m.setSerialNumber(serialNumber);
        m.setComment(comment);
        // Any IllegalStateException from append is rethrown as an unlocalized message exception,
        // so its text reaches the user.
        try {
            new MovementDAO(con).append(m);
        } catch (IllegalStateException e) {
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /** Корректировка на фактическое количество с минимальной формы. */
    public ActionForward adjust(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();

        int storeId = form.getParamInt("storeId", 0);
        int itemId = form.getParamInt("itemId", 0);

        String actualStr = form.getParam("actualQuantity", "");
        String comment = form.getParam("comment", "");

        // Only blankness is checked here. Parsing waits until after the access check and the
        // reason check.
        if (storeId <= 0 || itemId <= 0 || actualStr.isBlank()) {
            form.setResponseData("error", "Заполните склад, номенклатуру и фактическое количество");
            return json(conSet, form);
        }

        // Access and liveness are checked before the reason and the number, so a user without
        // rights gets the exception even when the input is incomplete.
        checkTarget(con, form, "adjust", storeId, itemId);

        if (comment.isBlank()) {
            form.setResponseData("error", "Укажите причину корректировки");
            return json(conSet, form);
        }

        BigDecimal actual;
        try {
            actual = new BigDecimal(actualStr);
        } catch (NumberFormatException e) {
            form.setResponseData("error", "Некорректное количество");
            return json(conSet, form);
        }
        // Zero is a valid counted quantity. Only negative values are rejected.
        if (actual.compareTo(BigDecimal.ZERO) < 0) {
            form.setResponseData("error", "Количество не может быть отрицательным");
            return json(conSet, form);
        }

        // The movement records the difference, not the target. With a current 7 and an actual 5
        // the delta is -2; with an actual 10 it is +3.
        BigDecimal current = new StoreDAO(con).getCurrentQuantity(storeId, itemId);
        BigDecimal delta = actual.subtract(current);
        // compareTo ignores scale, so a current 5 and an actual 5.00 count as equal and no
        // movement is written.
        if (delta.compareTo(BigDecimal.ZERO) == 0) {
            return json(conSet, form); // расхождения нет — корректировка не нужна
        }

        var m = new Movement();
        m.setType("adjustment");
        m.setItemId(itemId);
        m.setStoreId(storeId);
        m.setQuantity(delta);
        m.setUserId(form.getUserId());
        m.setComment(comment);
        try {
            new MovementDAO(con).append(m);
        } catch (IllegalStateException e) {
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Списание единицы оборудования с обязательным указанием причины.
     */
    public ActionForward writeoffUnit(DynActionForm form, ConnectionSet conSet) throws Exception {
        var con = conSet.getConnection();
        int deviceId = form.getParamInt("deviceId", 0);
        String comment = form.getParam("comment", "");

        // A missing deviceId reads as 0. A device that is not found or is soft-deleted is
        // rejected.
        Device device = new DeviceDAO(con).get(deviceId);
        if (device == null || device.getDeletedAt() != null) {
            throw new BGMessageException("Device not found");
        }

        // Store and item come from the device record, not from the form, so access is checked
        // against the store the device is recorded in.
        checkTarget(con, form, "writeoffUnit", device.getStoreId(), device.getItemId());
        // проверка учётного состояния устройства перед списанием
        new DeviceAccountingService(con).checkWriteoffUnit(device);

        // The reason is checked only after the access and accounting-state checks have passed.
        if (comment.isBlank()) {
            throw new BGMessageExceptionWithoutL10n("Укажите причину списания");
        }

        var m = new Movement();
        m.setType("writeoff");
        m.setItemId(device.getItemId());
        m.setStoreId(device.getStoreId());
        // A unit write-off always moves a quantity of one and carries the device's serial number.
        m.setQuantity(BigDecimal.ONE);
        m.setSerialNumber(device.getSerialNumber());
        m.setUserId(form.getUserId());
        m.setComment(comment);
        try {
            new MovementDAO(con).append(m);
        } catch (IllegalStateException e) {
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Проверка, что склад доступен пользователю для метода операции и что оба
     * участника пары (склад, номенклатура) живы. Нет доступа — {@link BGMessageException},
     * пара не жива — {@link BGMessageExceptionWithoutL10n}.
     */
    private void checkTarget(Connection con, DynActionForm form, String method, int storeId, int itemId)
            throws Exception {
        // Each operation is checked under its own method key, with null meaning no restriction. A
        // store shown because of receipt access in unspecified can still be rejected here for
        // adjust.
        Set<Integer> ids = StoreAccessService.storeIds(con, form, ACTION + method, StoreAccessService.Scope.RUN);
        if (ids != null && !ids.contains(storeId)) {
            throw new BGMessageException("No right to manage this store");
        }
        try {
            new MovementDAO(con).checkStoreAndItemAlive(storeId, itemId);
        } catch (IllegalStateException e) {
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }
    }

}
