/*
 * Restricts a field expression to a date range read from form parameters named after the field
 * with From and To appended; either bound may be absent.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.util.Date;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.TimeUtils;

/**
 * Dates interval on any table field.
 * Param format: <code>&lt;field>From</code>, <code>&lt;field>To</code>
 */
public class FieldDateFilter extends QueueFilter {
    private final String field;
    private final String expression;

    public FieldDateFilter(int id, String field, String title, String expression) {
        super(id, field, title);
        this.field = field;
        this.expression = expression;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        Date dateFrom = form.getParamDate(field + "From");
        Date dateTo = form.getParamDate(field + "To");

        if (dateFrom == null && dateTo == null) {
            return;
        }

        // From is inclusive. Each bound adds one placeholder and its value in the same order,
        // which keeps wherePart and whereParams aligned.
        if (dateFrom != null) {
            params.wherePart.append(" AND ").append(expression).append(">=?");
            params.whereParams.add(new java.sql.Date(dateFrom.getTime()));
        }
        // The upper bound is the day after To, compared with <, so rows at any time on the To day
        // itself still match.
        if (dateTo != null) {
            params.wherePart.append(" AND ").append(expression).append("<?");
            params.whereParams.add(new java.sql.Date(TimeUtils.getNextDay(dateTo).getTime()));
        }
    }
}
