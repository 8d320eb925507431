/*
 * Checks whether serial tracking can be switched on for item types or single items without
 * breaking two rules: every device must be matched by stock quantity, and no reserve may lack a
 * serial number. For types, the caller takes trackedTypeIds before saving and passes that set to
 * checkNewlyTracked after the save. Single items go through checkItemBecomesTracked. Both paths
 * build per-store, per-item Lines from balance, device and reserve queries, keep only the problem
 * ones, and throw a message exception that lists them.
 */
package org.teldatra.plugin.inventoru.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.plugin.inventoru.dao.ItemTypeDAO;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.inventoru.model.ItemTypeProperties;
import org.teldatra.util.sql.PreparedQuery;

/**
 * Consistency guard for serial tracking. Switching serial tracking on is refused
 * while some device is not covered by a quantity (quantity < number of devices)
 * or a reserve without a serial number remains.
 */
public class SerialTrackingGuard {
    /**
     * One store-and-item pair, filled in field by field by the three queries in lines. Fields no
     * query touched stay zero, so a pair seen only through devices has quantity zero.
     */
    public static final class Line {
        private final int storeId;
        private final String storeTitle;
        private final int itemId;
        private final String itemTitle;
        private BigDecimal quantity = BigDecimal.ZERO;
        private int devices;
        private BigDecimal reservesWithoutSerial = BigDecimal.ZERO;

        Line(int storeId, String storeTitle, int itemId, String itemTitle) {
            this.storeId = storeId;
            this.storeTitle = storeTitle;
            this.itemId = itemId;
            this.itemTitle = itemTitle;
        }

        public int getStoreId() {
            return storeId;
        }

        public String getStoreTitle() {
            return storeTitle;
        }

        public int getItemId() {
            return itemId;
        }

        public String getItemTitle() {
            return itemTitle;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }

        public int getDevices() {
            return devices;
        }

        public BigDecimal getReservesWithoutSerial() {
            return reservesWithoutSerial;
        }

        /** Quantity not covered by a device. */
        public BigDecimal getUncovered() {
            // The floor at zero keeps this and getExcess non-negative, so at most one of them is
            // positive. For example, quantity 3 with 5 devices gives 0 here and 2 from getExcess.
            return quantity.subtract(BigDecimal.valueOf(devices)).max(BigDecimal.ZERO);
        }

        /** Devices not covered by a quantity. */
        public BigDecimal getExcess() {
            return BigDecimal.valueOf(devices).subtract(quantity).max(BigDecimal.ZERO);
        }

        public boolean isProblem() {
            // Uncovered quantity alone is not a problem. Quantity 5 with 3 devices and no reserves
            // returns false.
            return getExcess().signum() > 0 || reservesWithoutSerial.signum() > 0;
        }

        public String describe() {
            var result = new StringBuilder("«" + itemTitle + "» на складе «" + storeTitle + "»: ");
            if (getExcess().signum() > 0) {
                result.append("устройств ").append(devices).append(" при остатке ")
                        .append(quantity.stripTrailingZeros().toPlainString());
            }
            if (reservesWithoutSerial.signum() > 0) {
                // The separator is written only when the excess part came before.
                if (getExcess().signum() > 0) {
                    result.append(", ");
                }
                result.append("в резерве без серийного номера: ").append(reservesWithoutSerial.stripTrailingZeros().toPlainString());
            }
            return result.toString();
        }
    }

    private final Connection con;

    public SerialTrackingGuard(Connection con) {
        this.con = con;
    }

    /** Ids of every type whose effective (inherited) serial-tracking is on. */
    public Set<Integer> trackedTypeIds() throws SQLException {
        var types = new HashMap<Integer, ItemType>();
        // All types are loaded into one map so each id's effective settings can be resolved
        // through its inheritance chain.
        for (var t : new ItemTypeDAO(con).getFullList()) {
            types.put(t.getId(), t);
        }
        var result = new HashSet<Integer>();
        for (int id : types.keySet()) {
            if (InheritingType.effective(types, id, ItemTypeProperties::new).isSerialTracked()) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Compares the tracked types before and after a type save and refuses when
     * serial tracking was switched on for some types with problem items.
     */
    public void checkNewlyTracked(Set<Integer> trackedBefore) throws SQLException, BGMessageException {
        // The difference is the set of types switched on by the save. Types that stopped being
        // tracked are ignored.
        var newly = trackedTypeIds();
        newly.removeAll(trackedBefore);
        if (newly.isEmpty()) {
            return;
        }
        refuse(problems(itemIdsOfTypes(newly)));
    }

    /**
     * Refuses to switch one item to serial tracking when it is already
     * violating the invariant.
     */
    public void checkItemBecomesTracked(int itemId, boolean trackedBefore, boolean trackedAfter) throws SQLException, BGMessageException {
        // Only a change from untracked to tracked is checked.
        if (trackedBefore || !trackedAfter) {
            return;
        }
        refuse(problems(List.of(itemId)));
    }

    public List<Line> problems(Collection<Integer> itemIds) throws SQLException {
        return lines(itemIds).stream().filter(Line::isProblem).collect(Collectors.toList());
    }

    private void refuse(List<Line> problems) throws BGMessageException {
        if (problems.isEmpty()) {
            return;
        }
        // Thirteen problems give ten descriptions followed by a note about 3 more.
        var list = problems.stream().limit(10).map(Line::describe).collect(Collectors.joining("; "));
        if (problems.size() > 10) {
            list += "; и ещё " + (problems.size() - 10);
        }
        throw new BGMessageExceptionWithoutL10n(
                "Поштучный учёт нельзя включить: {}. Лишние устройства спишите или удалите,"
                + " резервы без серийного номера снимите или замените резервом конкретной единицы", list);
    }

    public List<Integer> itemIdsOfTypes(Collection<Integer> typeIds) throws SQLException {
        var result = new ArrayList<Integer>();
        // Returning early keeps the query from getting an empty IN list, which SQL rejects.
        if (typeIds.isEmpty()) {
            return result;
        }
        // The integer ids are written straight into the query text. Deleted items are left out.
        var query = "SELECT id FROM inventoru_item WHERE deleted_at IS NULL AND item_type_id IN ("
                + typeIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
        try (var pq = new PreparedQuery(con, query)) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }

    public List<Line> lines(Collection<Integer> itemIds) throws SQLException {
        if (itemIds.isEmpty()) {
            return List.of();
        }
        var in = itemIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // The sorted map merges rows from the three queries for the same pair and orders the
        // result by item title, item id, store title and store id.
        var lines = new TreeMap<String, Line>();
        var titles = " INNER JOIN inventoru_item i ON i.id=x.item_id"
                + " INNER JOIN inventoru_store s ON s.id=x.store_id";
        var select = "SELECT x.store_id, x.item_id, s.title AS store_title, i.title AS item_title";

        // Zero balances are skipped. A negative balance is kept, and it raises the excess.
        try (var pq = new PreparedQuery(con,
                select + ", x.quantity FROM inventoru_balance x" + titles
                        + " WHERE x.item_id IN (" + in + ") AND x.quantity<>0")) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                line(lines, rs).quantity = rs.getBigDecimal("quantity");
            }
        }

        // Counts only non-deleted devices placed at a store; a store id of zero or below is
        // skipped.
        try (var pq = new PreparedQuery(con,
                select + ", COUNT(*) AS cnt FROM inventoru_device x" + titles
                        + " WHERE x.item_id IN (" + in + ") AND x.store_id>0 AND x.deleted_at IS NULL"
                        + " GROUP BY x.store_id, x.item_id, s.title, i.title")) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                line(lines, rs).devices = rs.getInt("cnt");
            }
        }

        // Sums reserves with a blank serial number that no unreserve or writeoff movement
        // references, so only reserves still open count.
        try (var pq = new PreparedQuery(con,
                select + ", SUM(x.quantity) AS qty FROM inventoru_movement x" + titles
                        + " WHERE x.item_id IN (" + in + ") AND x.type='reserve' AND x.serial_number=''"
                        + " AND NOT EXISTS (SELECT 1 FROM inventoru_movement r"
                        + " WHERE r.ref_movement_id=x.id AND r.type IN ('unreserve','writeoff'))"
                        + " GROUP BY x.store_id, x.item_id, s.title, i.title")) {
            var rs = pq.executeQuery();
            while (rs.next()) {
                line(lines, rs).reservesWithoutSerial = rs.getBigDecimal("qty");
            }
        }

        return new ArrayList<>(lines.values());
    }

    private static Line line(Map<String, Line> lines, ResultSet rs) throws SQLException {
        var itemTitle = rs.getString("item_title");
        var storeTitle = rs.getString("store_title");
        int itemId = rs.getInt("item_id");
        int storeId = rs.getInt("store_id");
        // Including the ids keeps items or stores with equal titles apart. The zero character
        // stops adjacent parts from running together.
        var key = itemTitle + "\0" + itemId + "\0" + storeTitle + "\0" + storeId;
        // The first query to see a pair creates its Line; later queries reuse it and set only
        // their own field.
        return lines.computeIfAbsent(key, k -> new Line(storeId, storeTitle, itemId, itemTitle));
    }
}
