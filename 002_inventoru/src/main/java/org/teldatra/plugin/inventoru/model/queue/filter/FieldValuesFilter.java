/*
 * Limits a field expression to the values selected in a multi-valued form parameter, keeping only
 * those that are among the configured options.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.util.List;
import java.util.Set;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;

/**
 * Values filter on any table field.
 */
public class FieldValuesFilter extends QueueFilter {
    private final String field;
    private final String expression;
    private final List<String> options;

    public FieldValuesFilter(int id, String field, String title, String expression, List<String> options) {
        super(id, field, title);
        this.field = field;
        this.expression = expression;
        this.options = options;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public List<String> getOptions() {
        return options;
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        Set<String> values = form.getParamValuesStr(field);
        if (values.isEmpty()) {
            return;
        }
        // Values not in options are dropped, so the placeholders only ever carry listed options;
        // if none remain, the filter adds nothing rather than an empty IN list.
        var filteredValues = values.stream().filter(options::contains).toList();
        if (filteredValues.isEmpty()) {
            return;
        }

        // For example, selections a and b give expression IN (?,?), with parameters a then b.
        params.wherePart.append(" AND ").append(expression).append(" IN (");
        for (int i = 0; i < filteredValues.size(); i++) {
            params.wherePart.append(i > 0 ? ",?" : "?");
            params.whereParams.add(filteredValues.get(i));
        }
        params.wherePart.append(")");
    }
}
