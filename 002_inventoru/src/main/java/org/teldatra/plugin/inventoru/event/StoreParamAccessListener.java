/*
 * Two checks run in order: the general right to edit parameters, then the right to run the
 * storeParam update action on this particular store.
 */
package org.teldatra.plugin.inventoru.event;

import org.teldatra.app.event.EventProcessor;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.l10n.Localization;
import org.teldatra.app.l10n.Localizer;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.service.StoreAccessService;

import ru.bgcrm.event.ParamChangingEvent;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Запрещает редактировать параметры склада без соответствующих прав.
 * При отказе {@link #onParamChanging} бросает BGMessageException.
 */
public class StoreParamAccessListener {

    public StoreParamAccessListener() {
        EventProcessor.subscribe(
            (e, conSet) -> onParamChanging(e, conSet),
            ParamChangingEvent.class);
    }

    private void onParamChanging(ParamChangingEvent e, ConnectionSet conSet) throws Exception {
        Parameter parameter = e.getParameter();

        // An event without a parameter, or a parameter of any other object type, passes unchecked.
        if (parameter == null || !"store".equals(parameter.getObjectType())) {
            return;
        }

        Localizer l = Localization.getLocalizer(Localization.getLang(), "inventoru");

        // The general check needs no connection, so it runs first; the per-store check that
        // follows takes the event's object id as the store id.
        if (!StoreAccessService.canEditParams(e.getForm())) {
            throw new BGMessageException(l, "No permission to edit warehouse parameters");
        }

        var con = conSet.getConnection();

        if (!StoreAccessService.allowed(con, e.getForm(), "/user/plugin/inventoru/storeParam:update",
                StoreAccessService.Scope.RUN, e.getObjectId())) {
            throw new BGMessageException(l, "No right to manage this store");
        }
    }
}
