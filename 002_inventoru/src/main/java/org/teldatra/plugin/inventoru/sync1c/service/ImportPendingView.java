package org.teldatra.plugin.inventoru.sync1c.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.teldatra.plugin.inventoru.sync1c.model.ImportPending;

/**
 * A report over import_pending: filtering and grouping of rows by store and item.
 *
 * <p>Filtering parameters are a store and a row kind, one of <i>KINDS</i>:
 * <pre>
 * ''            - no filter
 * 'conflict'    - conflict rows
 * 'quantity'    - quantitative rows (empty action)
 * 'serial_in'   - rows with the action 'serial_in'
 * 'serial_out'  - rows with the action 'serial_out'
 * 'uncovered'   - rows with the action 'uncovered'
 * </pre>
 *
 * @see SerialStockSync
 * @see org.teldatra.plugin.inventoru.sync1c.model.ImportPending
 */
public class ImportPendingView {
    public static final String KIND_ALL = "";
    public static final String KIND_QUANTITY = "quantity";
    public static final String KIND_CONFLICT = "conflict";

    /**
     * Rows of one store and item in list order; the titles and ewUserId come from the first row
     * added.
     */
    public static final class Group {
        private final int storeId;
        private final String storeTitle;
        private final int itemId;
        private final String itemTitle;
        private final int ewUserId;
        private final List<ImportPending> rows = new ArrayList<>();

        Group(ImportPending first) {
            storeId = first.getStoreId();
            storeTitle = first.getStoreTitle();
            itemId = first.getItemId();
            itemTitle = first.getItemTitle();
            ewUserId = first.getEwUserId();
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

        public int getEwUserId() {
            return ewUserId;
        }

        public List<ImportPending> getRows() {
            return rows;
        }

        /**
         * A group is per unit if at least one of its rows is a serial row.
         */
        public boolean isPerUnit() {
            return rows.stream().anyMatch(ImportPending::isSerialRow);
        }

        public long getIn() {
            return count("serial_in");
        }

        public long getOut() {
            return count("serial_out");
        }

        public long getConflicts() {
            return rows.stream().filter(ImportPending::isConflict).count();
        }

        private long count(String action) {
            return rows.stream().filter(p -> action.equals(p.getAction())).count();
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final Map<Integer, String> stores = new LinkedHashMap<>();

    private int rowCount;
    private final int storeId;
    private final String kind;

    public ImportPendingView(Connection con, List<ImportPending> list, int storeId, String kind) throws SQLException {
        this.storeId = storeId;
        // An unknown or null kind falls back to KIND_ALL, so matches() only ever sees a value from
        // KINDS.
        this.kind = kind != null && KINDS.contains(kind) ? kind : KIND_ALL;

        SerialStockSync sync = new SerialStockSync(con);
        Group group = null;

        for (ImportPending p : list) {
            // The store list is collected before the store filter, so it offers every store of the
            // input, not only the selected one.
            stores.putIfAbsent(p.getStoreId(), p.getStoreTitle());

            if (storeId > 0 && p.getStoreId() != storeId)
                continue;

            // describe runs before matches because the conflict kind tests isConflict, which
            // describe may set.
            sync.describe(p);

            if (!matches(p, this.kind))
                continue;

            // consecutive rows of the same store and item form one group
            if (group == null || group.storeId != p.getStoreId() || group.itemId != p.getItemId()) {
                group = new Group(p);
                groups.add(group);
            }

            // rowCount counts only rows that passed both filters, so it equals the sum of all
            // group sizes.
            group.rows.add(p);
            rowCount++;
        }
    }

    public static final Set<String> KINDS = Set.of(
            KIND_ALL, KIND_CONFLICT, KIND_QUANTITY,
            "serial_in", "serial_out", "uncovered");

    /* Row filter by kind. */
    static boolean matches(ImportPending p, String kind) {
        return switch (kind) {
        case KIND_ALL -> true;
        case KIND_CONFLICT -> p.isConflict();
        // An empty action marks a quantitative row.
        case KIND_QUANTITY -> "".equals(p.getAction());
        // The remaining kinds are compared with the action as they are.
        default -> kind.equals(p.getAction());
        };
    }

    /**
     * Rows of the given store, item and kind, in the order of the list.
     * Conflicts are described only for the 'conflict' kind.
     * @param rows  rows in order
     * @param kind  filter of rows
     */
    public static List<ImportPending> select(Connection con, List<ImportPending> rows,
            int storeId, int itemId, String kind) throws SQLException {
        SerialStockSync sync = new SerialStockSync(con);
        ArrayList<ImportPending> result = new ArrayList<>();

        for (ImportPending p : rows) {
            // A store or item ID of zero or less disables that filter.
            if (storeId > 0 && p.getStoreId() != storeId)
                continue;
            if (itemId > 0 && p.getItemId() != itemId)
                continue;

            // Only the conflict kind calls describe, because only its filter depends on it; rows
            // of other kinds keep their state.
            if (KIND_CONFLICT.equals(kind))
                sync.describe(p);

            if (matches(p, kind))
                result.add(p);
        }

        return result;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getKind() {
        return kind;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Map<Integer, String> getStores() {
        return stores;
    }

    public int getRowCount() {
        return rowCount;
    }
}
