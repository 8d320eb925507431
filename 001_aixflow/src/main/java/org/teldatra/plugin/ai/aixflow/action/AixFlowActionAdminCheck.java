/*
 * Admin endpoints that show the analysis service settings and check that the service is reachable.
 * Both handlers fetch the shared Config from Setup on every request, so they always see the
 * current settings. unspecified renders the admin JSP with the URL and whether a key is set.
 * testConnection asks AixFlowService for a ConnectionStatus and turns its fields into a JSON reply
 * that the page can show. The key check in testConnection runs before any network call.
 */
package org.teldatra.plugin.ai.aixflow.action;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.cfg.Setup;
import org.teldatra.plugin.ai.aixflow.Config;
import org.teldatra.plugin.ai.aixflow.model.AixFlowService;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action( path = "/admin/plugin/aixflow/admin_check", pathId = true)
public class AixFlowActionAdminCheck  extends BaseAction
    {
        private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/aixflow";

        /**
         * Exposes only a boolean for the key, so the key itself never reaches the page.
         */
        @Override
        public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception
        {
            Config config = Setup.getSetup().getConfig(Config.class);

            form.setResponseData("apiUrl", config.getApiUrl());
            form.setResponseData("apiKeyConfigured", !Utils.isBlankString(config.getApiKey()));

            return html(conSet, form, PATH_JSP + "/admin_check.jsp");
        }

        /**
         * A blank key is answered at once with success=false and the name of the missing setting,
         * without building the service. Otherwise every status field is copied into the JSON
         * reply, together with the configured URL.
         */
        public ActionForward testConnection(DynActionForm form, ConnectionSet conSet) throws Exception
        {
            Config config = Setup.getSetup().getConfig(Config.class);

            if( Utils.isBlankString(config.getApiKey()))
            {
                form.setResponseData("success", false);
                form.setResponseData("message", "AIxflow API key is not configured (aixflow:apiKey)");
                return json(conSet, form);
            }

            AixFlowService service = new AixFlowService(config);
            AixFlowService.ConnectionStatus cs = service.testConnection();

            // Success needs both flags. For example, healthy=true with apiKeyValid=false gives
            // success=false even though the service answered.
            form.setResponseData("success", cs.healthy && cs.apiKeyValid);
            form.setResponseData("healthy", cs.healthy);
            form.setResponseData("apiKeyValid", cs.apiKeyValid);
            form.setResponseData("httpStatus", cs.httpStatus);
            form.setResponseData("plan", cs.plan);
            form.setResponseData("audioMinutesUsed", cs.audioMinutesUsed);
            form.setResponseData("audioMinutesLimit", cs.audioMinutesLimit);
            form.setResponseData("filesUploadedToday", cs.filesUploadedToday);
            form.setResponseData("apiUrl", config.getApiUrl());

            // An error text from the status takes precedence over the summary. When there is no
            // error and either flag is false, no message is set at all.
            if (cs.error != null)
            {
                form.setResponseData("message", cs.error);
            }
            else if (cs.healthy && cs.apiKeyValid)
            {
                form.setResponseData("message", "Connection successful. Plan: " + cs.plan
                    + ", minutes used: " + cs.audioMinutesUsed + "/" + cs.audioMinutesLimit);
            }

            return json(conSet, form);
        }
    }
