/*
 * Holds the two settings the analysis service needs, the API base address and the API key, read
 * from the application configuration under the "aixflow:" prefix. Both values are fixed once the
 * constructor runs, and the actions read them through the getters.
 */
package org.teldatra.plugin.ai.aixflow;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.util.Log;

public class Config extends org.teldatra.app.cfg.Config
{
    private static final Log log = Log.getLog();

    private static final String CONFIG_API_URL = "apiURL";
    private static final String CONFIG_API_KEY = "apiKey";

    static final String DEFAULT_API_URL = "https://ui.aixflow.ru/api";

    private final String apiUrl;
    private final String apiKey;

    /**
     * A null map yields the default address and an empty key and returns early. Otherwise both
     * keys are read from the "aixflow:" section, each with its own fallback.
     */
    protected Config(ConfigMap config) throws InitStopException
    {
        super(null);

        if( config == null)
        {
            this.apiUrl = DEFAULT_API_URL;
            this.apiKey = "";
            return;
        }

        // Keys are read below as plain names, so "apiKey" here means "aixflow:apiKey" in the full
        // configuration.
        config = config.sub("aixflow:");

        this.apiUrl = config.get(CONFIG_API_URL, DEFAULT_API_URL);
        this.apiKey = config.get(CONFIG_API_KEY, "");

        log.debug("AIxflow API URL: {}", apiUrl);
        log.debug("AIxflow API key configured: {}", !apiKey.isEmpty());

        // Passes to the base class whether a non-empty key was found.
        initWhen(!apiKey.isEmpty());
    }

    public String getApiUrl()
    {
        return apiUrl;
    }

    public String getApiKey()
    {
        return apiKey;
    }
}
