/*
 * Binds the equipment-model queue screens to QueueScreenAction, supplying the MODEL entity, a
 * localized title and a null show action. Each of its three request handlers delegates straight to
 * the matching base-class screen method.
 */
package org.teldatra.plugin.inventoru.action;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.l10n.Localization;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/user/plugin/inventoru/model", pathId = true)
public class ModelQueueAction extends QueueScreenAction {

    @Override
    protected QueueEntity getEntity() {
        return QueueEntity.MODEL;
    }

    @Override
    protected String getScreenTitle(DynActionForm form) {
        // The title is looked up in the "inventoru" localizer for the current language.
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Equipment Models");
    }

    @Override
    protected String getShowAction() {
        return null;
    }

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueScreen(form, conSet);
    }

    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueFilterScreen(form, conSet);
    }

    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueShowScreen(form, conSet);
    }
}
