/*
 * Hides soft-deleted rows unless the filterDeleted form parameter is true; when it is checked,
 * nothing is added, so both deleted and live rows match.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;

/**
 * Deleted records checkbox.
 */
public class DeletedFilter extends QueueFilter {
    public DeletedFilter(int id, String title) {
        super(id, "deleted", title);
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        boolean showDeleted = form.getParamBoolean("filterDeleted");
        if (!showDeleted) {
            params.wherePart.append(" AND t.deleted_at IS NULL");
        }
    }
}
