/*
 * Configures the shared queue screens for manufacturers: it supplies the entity and a localized
 * title, and routes the default, filter and show requests to the inherited queue helpers.
 */
package org.teldatra.plugin.inventoru.action;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.l10n.Localization;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/user/plugin/inventoru/manufacturer", pathId = true)
public class ManufacturerQueueAction extends QueueScreenAction {

    @Override
    protected QueueEntity getEntity() {
        return QueueEntity.MANUFACTURER;
    }

    @Override
    protected String getScreenTitle(DynActionForm form) {
        // The title comes from the plugin's localizer in the current language.
        return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Manufacturers");
    }

    // карточки производителя нет — из очереди ничего не открывается
    @Override
    protected String getShowAction() {
        return null;
    }

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
        // The default request opens the queue screen itself.
        return queueScreen(form, conSet);
    }

    public ActionForward queueFilter(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueFilterScreen(form, conSet);
    }

    public ActionForward queueShow(DynActionForm form, ConnectionSet conSet) throws Exception {
        return queueShowScreen(form, conSet);
    }
}
