// Stand-in for the report plug-in of the host: runs a report's selector and shows its page.
package org.teldatra.plugin.report.action;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.plugin.report.model.Columns;
import org.teldatra.plugin.report.model.Data;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

public abstract class ReportActionBase extends BaseAction {
    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        Data data = new Data(form.getParamInt("pageIndex", 1), form.getParamInt("pageSize", 100));
        getSelector().select(conSet, data);
        form.setResponseData("title", getTitle());
        form.setResponseData("href", getHref());
        form.setResponseData("columns", getColumns().getList());
        form.setResponseData("records", data.getRecords());
        return html(conSet, form, getJsp());
    }

    public abstract String getTitle();

    protected abstract String getHref();

    protected abstract String getJsp();

    public abstract Columns getColumns();

    protected abstract Selector getSelector();

    public abstract static class Selector {
        protected abstract void select(ConnectionSet conSet, Data data) throws Exception;
    }
}
