/*
 * Adds a substring LIKE match on a column expression, taking the text from one form parameter;
 * blank input adds nothing.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;
import org.teldatra.util.sql.LikePattern;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

/**
 * Text filter with {@link LikePattern#SUB} for a query expression which is applied exactly as is.
 * Param format: <code>&lt;param></code>
 */
public class FieldTextFilter extends QueueFilter {
    private final String paramName;
    private final String column;

    public FieldTextFilter(int id, String type, String title, String paramName, String column) {
        super(id, type, title);
        this.paramName = paramName;
        this.column = column;
    }

    @Override
    public String getParamName() {
        return paramName;
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        // A missing parameter defaults to empty, which the blank check treats the same as
        // whitespace-only input.
        var value = form.getParam(paramName, "");
        if (Utils.isBlankString(value)) {
            return;
        }
        // The column expression goes into the SQL as it stands, while the user's text reaches the
        // query only through the placeholder, shaped by LikePattern.SUB.
        params.wherePart.append(" AND ").append(column).append(" LIKE ?");
        params.whereParams.add(LikePattern.SUB.get(value));
    }
}
