package org.teldatra.plugin.inventoru.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import org.teldatra.app.cfg.Setup;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.plugin.inventoru.Config;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.sync1c.dao.EngineerWarehouseDAO;
import org.teldatra.util.sql.PreparedQuery;

/**
 * Keeps device (serial unit card) register and warehouse movements consistent.
 * <p>
 * The register row ({@code inventoru_device}) holds identifiers and characteristics of a unit;
 * stock is recorded by movements. This service decides what a change of a device has to do to stock:
 * <ul>
 * <li><b>NONE</b> - nothing changes on stock;
 * <li><b>ATTACH</b> - first appearance of a serial while the uncovered balance of the item on the
 * store is positive: link it without a movement;
 * <li><b>RECEIPT</b> - first appearance otherwise: a {@code receipt} movement;
 * <li><b>TRANSFER</b> - the unit moved between stores: a {@code transfer} movement.
 * </ul>
 * Any other change ({@link #plan} + {@link #describe}) is an error with a message.
 */
public class DeviceAccountingService {

    /** Where the change comes from - decides whether changes on serial master stores are allowed. */
    public enum Source { USER, IMPORT, ONEC }

    /** What the change does to the warehouse. */
    public enum Kind {
        NONE,
        ATTACH,
        RECEIPT,
        TRANSFER,

        // errors
        ERROR_DELETED,
        ERROR_NO_SERIAL,
        ERROR_DUPLICATE_SERIAL,
        ERROR_ITEM_CHANGE,
        ERROR_SERIAL_CHANGE,
        ERROR_OFF_STORE,
        ERROR_RESERVED,
        ERROR_SERIAL_MASTER;

        /**
         * Relies on the naming convention: every error constant must start with "ERROR_".
         */
        public boolean isError() {
            return name().startsWith("ERROR_");
        }
    }

    private final Connection con;

    /** Raw data of one proposed change. */
    static final class Facts {
        boolean beforeExists;
        boolean beforeDeleted;
        int beforeItem;
        int beforeStore;
        String beforeSerial = "";
        boolean beforeTracked;

        int afterItem;
        int afterStore;
        String afterSerial = "";
        boolean afterTracked;

        boolean duplicateSerial;
        Integer reserveProcessId;
        boolean beforeStoreMaster;
        boolean afterStoreMaster;
        /**
         * Stays zero unless the target item is tracked and placed on a store, which yields RECEIPT
         * for a first appearance.
         */
        BigDecimal uncovered = BigDecimal.ZERO;
        Source source = Source.USER;
    }

    /** Decided plan for one change. */
    public static final class Plan {
        private final Kind kind;
        private final int itemId;
        private final int fromStoreId;
        private final int toStoreId;
        private final Integer reserveProcessId;
        private final int masterStoreId;

        Plan(Kind kind, Facts f) {
            this.kind = kind;
            // For item-change and off-store errors the message names the item the unit is counted
            // as, which is the "before" one.
            this.itemId = kind == Kind.ERROR_ITEM_CHANGE || kind == Kind.ERROR_OFF_STORE ? f.beforeItem : f.afterItem;
            this.fromStoreId = f.beforeStore;
            this.toStoreId = f.afterStore;
            this.reserveProcessId = f.reserveProcessId;
            // The store named in the serial master message: the target if it is a master store,
            // otherwise the source.
            this.masterStoreId = f.afterStoreMaster ? f.afterStore : f.beforeStore;
        }

        public Kind getKind() {
            return kind;
        }

        public int getItemId() {
            return itemId;
        }

        public int getFromStoreId() {
            return fromStoreId;
        }

        public int getToStoreId() {
            return toStoreId;
        }

        public boolean isError() {
            return kind.isError();
        }
    }

    /**
     * Pure decision over prepared facts - no SQL. The message is built separately from the kind.
     * @param f facts
     * @return plan
     */
    static Plan decide(Facts f) {
        // Checks run in a fixed order and the first match wins. A deleted card is rejected before
        // anything else, and a duplicate serial is rejected even when the unit is not on stock.
        if (f.beforeExists && f.beforeDeleted) {
            return new Plan(Kind.ERROR_DELETED, f);
        }
        if (!f.afterSerial.isEmpty() && f.duplicateSerial) {
            return new Plan(Kind.ERROR_DUPLICATE_SERIAL, f);
        }

        // A unit counts on stock only when its item is serial-tracked and both the item and store
        // ids are positive. A missing "before" card counts as not on stock.
        boolean was = f.beforeExists && f.beforeTracked && f.beforeItem > 0 && f.beforeStore > 0;
        boolean will = f.afterTracked && f.afterItem > 0 && f.afterStore > 0;

        // This runs before the "nothing counted" exit, so a tracked unit placed on a store can
        // never be saved without a serial.
        if (will && f.afterSerial.isEmpty()) {
            return new Plan(Kind.ERROR_NO_SERIAL, f);
        }
        if (!was && !will) {
            return new Plan(Kind.NONE, f);
        }

        // A first appearance on stock is either attached to spare balance or received. Example:
        // balance 5 with 3 live units gives uncovered 2, so the plan is ATTACH. Uncovered 0 or
        // less gives RECEIPT.
        if (!was) {
            // only 1C itself may add units to a serial master store
            if (f.afterStoreMaster && f.source != Source.ONEC) {
                return new Plan(Kind.ERROR_SERIAL_MASTER, f);
            }
            return new Plan(f.uncovered.signum() > 0 ? Kind.ATTACH : Kind.RECEIPT, f);
        }

        // existing unit
        if (f.afterItem != f.beforeItem) {
            return new Plan(Kind.ERROR_ITEM_CHANGE, f);
        }
        if (!f.afterSerial.equals(f.beforeSerial)) {
            return new Plan(Kind.ERROR_SERIAL_CHANGE, f);
        }
        // A counted unit may leave stock only through a write-off, never by clearing its store or
        // item type tracking.
        if (!will) {
            return new Plan(Kind.ERROR_OFF_STORE, f);
        }
        // Same store means edits of other characteristics only, with no stock effect.
        if (f.afterStore == f.beforeStore) {
            return new Plan(Kind.NONE, f);
        }

        // moving the unit from or to a serial master store is allowed only from 1C
        if ((f.beforeStoreMaster || f.afterStoreMaster) && f.source != Source.ONEC) {
            return new Plan(Kind.ERROR_SERIAL_MASTER, f);
        }
        // The reserve is checked only for a real move between stores. A reserved unit may still be
        // edited in place.
        if (f.reserveProcessId != null) {
            return new Plan(Kind.ERROR_RESERVED, f);
        }
        return new Plan(Kind.TRANSFER, f);
    }

    public DeviceAccountingService(Connection con) {
        this.con = con;
    }

    /**
     * Setting status "decommissioned" moves the device to the configured main store,
     * unless it currently stays on a serial master store.
     * @param before current card ({@code null} for a new one)
     * @param after card to be saved
     */
    public void normalize(Device before, Device after) throws SQLException {
        boolean becomes = "decommissioned".equals(after.getStatus())
                && (before == null || !"decommissioned".equals(before.getStatus()));
        if (!becomes) {
            return;
        }

        int mainStoreId = Setup.getSetup().getConfig(Config.class).getDeviceMainStoreId();
        // A non-positive configured id disables the move. A card already on the main store needs
        // no change.
        if (mainStoreId <= 0 || after.getStoreId() == mainStoreId) {
            return;
        }

        // The serial master check uses the store the unit is on now, not the edited target,
        // because the card may already point elsewhere.
        int currentStoreId = before != null ? before.getStoreId() : after.getStoreId();
        // units on a serial master store stay where they are
        if (new EngineerWarehouseDAO(con).isSerialMasterStore(currentStoreId)) {
            return;
        }

        after.setStoreId(mainStoreId);
    }

    /**
     * Plan of changing {@code before} to {@code after}.
     * @param before current card (any state)
     * @param after proposed card
     * @param source who the change comes from
     * @return plan
     */
    public Plan plan(Device before, Device after, Source source) throws SQLException {
        var f = new Facts();
        f.source = source;

        if (before != null) {
            f.beforeExists = true;
            f.beforeDeleted = before.getDeletedAt() != null;
            f.beforeItem = before.getItemId();
            f.beforeStore = before.getStoreId();
            f.beforeSerial = serial(before);
            f.beforeTracked = isSerialTracked(before.getItemId());
        }

        f.afterItem = after.getItemId();
        f.afterStore = after.getStoreId();
        f.afterSerial = serial(after);
        f.afterTracked = isSerialTracked(after.getItemId());

        // The own id is excluded, so re-saving a card with its own serial is not a duplicate.
        if (!f.afterSerial.isEmpty()) {
            f.duplicateSerial = otherLiveUnits(f.afterSerial, after.getId()) > 0;
        }
        // The reserve is looked up by the current serial, because a changed serial would not match
        // existing reserves.
        if (!f.beforeSerial.isEmpty()) {
            f.reserveProcessId = new MovementDAO(con).getActiveReserveProcessId(f.beforeSerial);
        }

        var ewDao = new EngineerWarehouseDAO(con);
        f.beforeStoreMaster = ewDao.isSerialMasterStore(f.beforeStore);
        f.afterStoreMaster = ewDao.isSerialMasterStore(f.afterStore);

        // Uncovered is computed for the target pair while this card is not yet counted there. For
        // a new unit the count excludes it.
        if (f.afterTracked && f.afterStore > 0) {
            f.uncovered = uncovered(f.afterItem, f.afterStore);
        }

        return decide(f);
    }

    /**
     * Human description of the plan.
     * @param plan plan
     * @return description, empty for {@link Kind#NONE}
     */
    public String describe(Plan plan) throws SQLException {
        return switch (plan.getKind()) {
            case NONE -> "";
            case ATTACH -> "привязка к остатку склада «" + storeTitle(plan.getToStoreId()) + "» без движения";
            case RECEIPT -> "приход на склад «" + storeTitle(plan.getToStoreId()) + "»";
            case TRANSFER -> "перемещение «" + storeTitle(plan.getFromStoreId()) + "» → «" + storeTitle(plan.getToStoreId()) + "»";

            case ERROR_DELETED -> "устройство удалено — сначала восстановите его";
            case ERROR_NO_SERIAL -> "позиция «" + itemTitle(plan.getItemId()) + "» ведётся поштучно — нужен серийный номер";
            case ERROR_DUPLICATE_SERIAL -> "такой серийный номер уже у другого устройства";
            case ERROR_ITEM_CHANGE -> "устройство числится на складе «" + storeTitle(plan.getFromStoreId())
                    + "» как «" + itemTitle(plan.getItemId()) + "»: номенклатуру такого устройства не меняют правкой — "
                    + "спишите его и оприходуйте заново";
            case ERROR_SERIAL_CHANGE -> "устройство числится на складе «" + storeTitle(plan.getFromStoreId())
                    + "»: его серийный номер назван в движениях и резервах, менять его нельзя";
            case ERROR_OFF_STORE -> "устройство числится на складе «" + storeTitle(plan.getFromStoreId())
                    + "»: снять его со склада можно только списанием";
            case ERROR_RESERVED -> "устройство зарезервировано" + (plan.reserveProcessId != null && plan.reserveProcessId > 0
                    ? " в процессе " + plan.reserveProcessId : "") + " — сначала снимите резерв";
            case ERROR_SERIAL_MASTER -> "какие серийные номера стоят на складе «" + storeTitle(plan.masterStoreId)
                    + "», ведёт 1С: единица встанет на склад или переедет с импортом остатков из 1С";
        };
    }

    /**
     * Validated save of a device card with the corresponding movement.
     * The card is normalized first ({@link #normalize}).
     * @param before current card ({@code null} for a new one)
     * @param after card to be saved
     * @param userId who made the change
     * @param source who the change comes from
     * @param comment comment of the movement
     * @return executed plan
     */
    public Plan save(Device before, Device after, int userId, Source source, String comment) throws SQLException, BGMessageException {
        // Normalization must precede planning, so the plan sees the main store chosen for a
        // decommissioned card.
        normalize(before, after);

        Plan plan = plan(before, after, source);
        if (plan.isError()) {
            // The described message starts lowercase, so its first letter is raised for display.
            throw new BGMessageExceptionWithoutL10n(capitalize(describe(plan)));
        }

        DeviceDAO deviceDao = new DeviceDAO(con);
        int storeId = after.getStoreId();
        try {
            switch (plan.getKind()) {
                case NONE, ATTACH -> deviceDao.update(after, userId);

                case RECEIPT -> {
                    // the card is stored off-store first, the receipt movement places it on the store
                    after.setStoreId(0);
                    deviceDao.update(after, userId, false);
                    after.setStoreId(storeId);
                    new MovementDAO(con).append(movement("receipt", after, storeId, userId, comment));
                    deviceDao.logChange(deviceDao.get(after.getId()), before, userId);
                }
                case TRANSFER -> {
                    // The card is written still on the source store, and the transfer movement
                    // carries it to the target.
                    after.setStoreId(plan.getFromStoreId());
                    deviceDao.update(after, userId, false);
                    after.setStoreId(storeId);
                    new MovementDAO(con).transfer(plan.getFromStoreId(), storeId, after.getItemId(),
                            BigDecimal.ONE, 0, userId, serial(after), comment);
                    deviceDao.logChange(deviceDao.get(after.getId()), before, userId);
                }

                // Error kinds were rejected above, so this branch is reached only by a kind added
                // without handling.
                default -> throw new IllegalStateException("Unexpected plan: " + plan.getKind());
            }
        } catch (IllegalStateException e) {
            throw new BGMessageExceptionWithoutL10n(e.getMessage());
        }
        return plan;
    }

    /**
     * Deleting a device that still counts on stock requires writing it off first.
     * @param device card of the device
     */
    public void checkDelete(Device device) throws SQLException, BGMessageException {
        if (!isCounted(device)) {
            return;
        }
        throw new BGMessageExceptionWithoutL10n("Устройство числится на складе «{}» как «{}»: сначала спишите "
                + "его кнопкой «Списать со склада» на этой карточке, потом удаляйте",
                storeTitle(device.getStoreId()), itemTitle(device.getItemId()));
    }

    /**
     * Restores a deleted device.
     * @param device deletion candidate
     * @param userId who restores
     */
    public void restore(Device device, int userId) throws SQLException, BGMessageException {
        String serial = serial(device);
        if (!serial.isEmpty() && otherLiveUnits(serial, device.getId()) > 0) {
            throw new BGMessageExceptionWithoutL10n("Серийный номер «{}» уже у другого устройства — "
                    + "восстановить это нельзя", serial);
        }

        DeviceDAO deviceDao = new DeviceDAO(con);
        int storeId = device.getStoreId();
        if (storeId > 0 && isSerialTracked(device.getItemId())) {
            if (serial.isEmpty()) {
                throw new BGMessageExceptionWithoutL10n("Позиция «{}» ведётся поштучно, а у устройства нет "
                        + "серийного номера — восстановить его на склад нельзя", itemTitle(device.getItemId()));
            }
            // a positive uncovered balance already holds the unit, then no receipt is needed
            boolean balanceCountsIt = uncovered(device.getItemId(), storeId).signum() > 0;

            deviceDao.restore(device.getId());

            // The card is restored first and then taken off store, because only 1C places units on
            // a serial master store.
            if (new EngineerWarehouseDAO(con).isSerialMasterStore(storeId)) {
                // units on a serial master store are placed only by 1C, so the restored card goes off-store
                Device restored = deviceDao.get(device.getId());
                restored.setStoreId(0);
                deviceDao.update(restored, userId);
                return;
            }

            // Spare balance already covers the unit, so it stays on the store without a movement.
            if (balanceCountsIt) {
                return;
            }

            // Same two-step as a receipt in save: the card goes off-store, then the movement puts
            // it back on the store.
            Device restored = deviceDao.get(device.getId());
            restored.setStoreId(0);
            deviceDao.update(restored, userId, false);
            try {
                new MovementDAO(con).append(movement("receipt", restored, storeId, userId,
                        "Восстановление удалённого устройства"));
            } catch (IllegalStateException e) {
                throw new BGMessageExceptionWithoutL10n(e.getMessage());
            }
            deviceDao.logChange(deviceDao.get(device.getId()), device, userId);
            return;
        }

        // Untracked items or cards with no store are only undeleted, with no stock effect.
        deviceDao.restore(device.getId());
    }

    /**
     * Non-positive ids and unknown items count as not tracked.
     */
    public boolean isSerialTracked(int itemId) throws SQLException {
        if (itemId <= 0) {
            return false;
        }
        Item item = new ItemDAO(con).get(itemId);
        return item != null && ItemTypeCache.getEffectiveProperties(item.getItemTypeId()).isSerialTracked();
    }

    /**
     * Checks that a write-off of exactly one unit is possible right now:
     * the device still counts on stock, its item is tracked individually, the unit is not reserved
     * and the store is not governed by 1C.
     * @param device unit card
     */
    public void checkWriteoffUnit(Device device) throws SQLException, BGMessageException {
        if (device == null || device.getDeletedAt() != null) {
            throw new BGMessageExceptionWithoutL10n("Устройство не найдено");
        }
        if (device.getStoreId() <= 0 || device.getItemId() <= 0) {
            throw new BGMessageExceptionWithoutL10n("Единица не числится на складе — списывать нечего");
        }
        if (!isSerialTracked(device.getItemId())) {
            throw new BGMessageExceptionWithoutL10n("Позиция «{}» не ведётся поштучно: остаток правится "
                    + "корректировкой, а карточку можно удалить как есть", itemTitle(device.getItemId()));
        }

        Integer reserveProcessId = new MovementDAO(con).getActiveReserveProcessId(serial(device));
        if (reserveProcessId != null) {
            throw new BGMessageExceptionWithoutL10n("Единица зарезервирована{} — сначала снимите резерв",
                    reserveProcessId > 0 ? " в процессе " + reserveProcessId : "");
        }

        if (new EngineerWarehouseDAO(con).isSerialMasterStore(device.getStoreId())) {
            throw new BGMessageExceptionWithoutL10n("Какие серийные номера стоят на складе «{}», "
                    + "ведёт 1С: списание нужно провести там, следующий импорт остатков уберёт единицу здесь",
                    storeTitle(device.getStoreId()));
        }
    }

    /** {@link #checkWriteoffUnit} as a boolean. */
    public boolean canWriteoffUnit(Device device) throws SQLException {
        try {
            checkWriteoffUnit(device);
        } catch (BGMessageException e) {
            return false;
        }
        // A successful check already required no active reserve.
        return new MovementDAO(con).getActiveReserveProcessId(serial(device)) == null;
    }

    /** The unit is live, placed on a store and its item is tracked individually. */
    private boolean isCounted(Device device) throws SQLException {
        return device != null && device.getDeletedAt() == null
                && device.getStoreId() > 0
                && isSerialTracked(device.getItemId());
    }

    /** Uncovered balance: the balance quantity the live units of the pair do not account for. */
    public BigDecimal uncovered(int itemId, int storeId) throws SQLException {
        // The result can be negative when more live cards than balance quantity stand on the pair.
        // A missing balance row counts as zero.
        String sql = "SELECT"
                + " COALESCE((SELECT quantity FROM inventoru_balance WHERE store_id=? AND item_id=?), 0)"
                + " - (SELECT COUNT(*) FROM inventoru_device WHERE item_id=? AND store_id=? AND deleted_at IS NULL)";
        try (var ps = new PreparedQuery(con, sql)) {
            // The parameter order follows the placeholders: store and item for the balance, then
            // item and store for the count.
            var rs = ps.addInt(storeId).addInt(itemId).addInt(itemId).addInt(storeId).executeQuery();
            return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
        }
    }

    private int otherLiveUnits(String serial, int deviceId) throws SQLException {
        try (var ps = new PreparedQuery(con,
                "SELECT COUNT(*) FROM inventoru_device WHERE serial_number=? AND deleted_at IS NULL AND id<>?")) {
            var rs = ps.addString(serial).addInt(deviceId).executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Null becomes empty and blanks are trimmed, so "" means no serial everywhere in this class.
     */
    private static String serial(Device device) {
        return device.getSerialNumber() == null ? "" : device.getSerialNumber().trim();
    }

    private static Movement movement(String type, Device device, int storeId, int userId, String comment) {
        var m = new Movement();
        m.setType(type);
        m.setItemId(device.getItemId());
        m.setStoreId(storeId);
        m.setQuantity(BigDecimal.ONE);
        m.setUserId(userId);
        m.setSerialNumber(serial(device));
        m.setComment(comment);
        return m;
    }

    /**
     * An unknown or non-positive id is shown as "#id", so messages never fail on a missing store
     * or item.
     */
    private String storeTitle(int storeId) throws SQLException {
        Store store = storeId > 0 ? new StoreDAO(con).get(storeId) : null;
        return store != null ? store.getTitle() : "#" + storeId;
    }

    private String itemTitle(int itemId) throws SQLException {
        Item item = itemId > 0 ? new ItemDAO(con).get(itemId) : null;
        return item != null ? item.getTitle() : "#" + itemId;
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
