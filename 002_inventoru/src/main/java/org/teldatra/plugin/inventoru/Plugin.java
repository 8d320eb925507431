package org.teldatra.plugin.inventoru;

import org.teldatra.plugin.inventoru.event.ProcessRemovedListener;
import org.teldatra.plugin.inventoru.event.StoreParamAccessListener;

/**
 * Start of the plugin: creates its event listeners, which subscribe themselves.
 */
public class Plugin {

    public Plugin() {
        new ProcessRemovedListener();
        new StoreParamAccessListener();
    }
}
