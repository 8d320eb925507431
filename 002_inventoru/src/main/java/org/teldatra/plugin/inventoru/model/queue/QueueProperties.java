/*
 * Parses a queue's config text into column and filter lists and a SortSet. Columns and filters
 * come from the indexed column. and filter. sub-configs, each built by a factory that is given the
 * entity. Entries that throw or yield null are left out, so one bad entry does not drop the rest.
 * Sorting is parsed last because a sort mode can refer to a column by ID, which is resolved to
 * that column's position in the list already built.
 */
package org.teldatra.plugin.inventoru.model.queue;

import java.util.ArrayList;
import java.util.List;

import org.teldatra.app.cfg.Preferences;
import org.teldatra.plugin.inventoru.model.queue.column.QueueColumn;
import org.teldatra.plugin.inventoru.model.queue.filter.QueueFilter;
import org.teldatra.util.Log;

import ru.bgcrm.model.process.queue.SortMode;
import ru.bgcrm.model.process.queue.SortSet;
import ru.bgcrm.util.Utils;

/**
 * Разобранный конфиг отчёта/очереди: колонки, фильтры, сортировка.
 */
public class QueueProperties {
    private static final Log log = Log.getLog();

    private List<QueueColumn> columns = new ArrayList<>();
    private List<QueueFilter> filters = new ArrayList<>();
    private SortSet sortSet = new SortSet();

    public QueueProperties() {
    }

    /**
     * A null or blank config leaves all three members at their empty defaults.
     */
    public QueueProperties(String config, QueueEntity entity) {
        if (config == null || config.isBlank()) {
            return;
        }

        var setup = new Preferences(config);
        // A column that throws is logged with its index and skipped, and a null from
        // QueueColumn.of is dropped without a log; the filter loop below works the same way.
        for (var me : setup.subIndexed("column.").entrySet()) {
            try {
                var col = QueueColumn.of(me.getKey(), me.getValue(), entity);
                if (col != null) {
                    columns.add(col);
                }
            } catch (Exception e) {
                log.error("Failed to parse queue column {}: {}", me.getKey(), e.getMessage());
            }
        }

        for (var me : setup.subIndexed("filter.").entrySet()) {
            try {
                var filter = QueueFilter.of(me.getKey(), me.getValue(), entity);
                if (filter != null) {
                    filters.add(filter);
                }
            } catch (Exception e) {
                log.error("Failed to parse queue filter {}: {}", me.getKey(), e.getMessage());
            }
        }

        // Must run after the column loop, because columnPosition searches columns.
        parseSort(setup);
    }

    private void parseSort(Preferences setup) {
        // A missing key means 0 combos.
        sortSet.setComboCount(setup.getInt("sort.combo.count", 0));

        for (var me : setup.subIndexed("sort.combo.").entrySet()) {
            // Only positive values are applied; 0 or a negative value leaves that combo's default
            // alone, and the value key below follows the same rule.
            int def = me.getValue().getInt("default");
            if (def > 0) {
                sortSet.setDefaultSortValue(me.getKey(), def);
            }
            int value = me.getValue().getInt("value");
            if (value > 0) {
                sortSet.setSortValue(me.getKey(), value);
            }
        }

        for (var me : setup.subIndexed("sort.mode.").entrySet()) {
            var cfg = me.getValue();
            var mode = new SortMode();

            mode.setDesc(cfg.getBoolean("desc"));
            mode.setTitle(cfg.get("title"));

            String expr = cfg.get("expr");
            int columnId = cfg.getInt("columnId", -1);

            // Order of precedence: a non-blank expr wins; otherwise a columnId above 0 sorts by
            // that column's SELECT position, a columnId of 0 sorts randomly, and a negative or
            // absent columnId (default -1) drops the mode.
            if (Utils.notBlankString(expr)) {
                mode.setOrderExpression(expr);
            } else if (columnId > 0) {
                // сортировка по позиции колонки в SELECT
                int pos = columnPosition(columnId);
                // An ID that is not among the parsed columns drops the mode, including one whose
                // column failed to parse.
                if (pos <= 0) {
                    log.error("Queue sort mode {}: no column with ID {}", me.getKey(), columnId);
                    continue;
                }
                mode.setColumnPos(pos);
            } else if (columnId == 0) {
                mode.setOrderExpression("RAND()");
            } else {
                log.error("Queue sort mode {}: neither 'expr' nor 'columnId' set", me.getKey());
                continue;
            }

            // Checked only after the order is set, so a mode with a valid expr or column but no
            // title is still dropped.
            if (Utils.isBlankString(mode.getTitle())) {
                log.error("Queue sort mode {} has no title, skipped", me.getKey());
                continue;
            }

            sortSet.addMode(mode);
        }
    }

    /** Позиция колонки в SELECT, начиная с 2, либо 0, если колонки нет. */
    private int columnPosition(int columnId) {
        // Example: columns with IDs 7 and 4, in that order, give position 2 for 7 and 3 for 4; an
        // unknown ID gives 0, which parseSort treats as missing.
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getId() == columnId) {
                return i + 2;
            }
        }
        return 0;
    }

    public List<QueueColumn> getColumns() {
        return columns;
    }

    public List<QueueFilter> getFilters() {
        return filters;
    }

    public SortSet getSortSet() {
        return sortSet;
    }
}
