// Stand-in for the host: the sort modes of a queue and the combos choosing them.
package ru.bgcrm.model.process.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bgcrm.struts.form.DynActionForm;

public class SortSet {
    private int comboCount;
    private final Map<Integer, Integer> defaultValues = new HashMap<>();
    private final Map<Integer, Integer> fixedValues = new HashMap<>();
    private final List<SortMode> modes = new ArrayList<>();

    public void setComboCount(int comboCount) {
        this.comboCount = comboCount;
    }

    public int getComboCount() {
        return comboCount;
    }

    public void setDefaultSortValue(int combo, int value) {
        defaultValues.put(combo, value);
    }

    public void setSortValue(int combo, int value) {
        fixedValues.put(combo, value);
    }

    public void addMode(SortMode mode) {
        modes.add(mode);
    }

    public List<SortMode> getModeList() {
        return modes;
    }

    /**
     * ORDER BY of the combos 1..comboCount: a fixed value, else the request parameter sort&lt;N&gt;, else the
     * default; a value is the number of a mode from 1.
     */
    public String getOrders(DynActionForm form) {
        List<String> orders = new ArrayList<>();
        for (int combo = 1; combo <= comboCount; combo++) {
            int value = fixedValues.getOrDefault(combo, form.getParamInt("sort" + combo, defaultValues.getOrDefault(combo, 0)));
            if (value > 0 && value <= modes.size()) {
                orders.add(modes.get(value - 1).getOrder());
            }
        }
        return String.join(", ", orders);
    }
}
