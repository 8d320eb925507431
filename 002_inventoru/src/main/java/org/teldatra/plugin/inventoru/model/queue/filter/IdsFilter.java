/*
 * Limits a column to the integer ids sent in a form parameter, writing them straight into an IN
 * list rather than through placeholders.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.util.Set;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

public class IdsFilter extends QueueFilter {
    private final String paramName;
    private final String column;

    public IdsFilter(int id, String type, String title, String paramName, String column) {
        super(id, type, title);
        this.paramName = paramName;
        this.column = column;
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        Set<Integer> values = form.getParamValues(paramName);
        // No ids, or a null set, leaves the query unrestricted.
        if (values == null || values.isEmpty()) {
            return;
        }
        params.wherePart.append(" AND ").append(column).append(" IN (").append(Utils.toString(values)).append(")");
    }
}
