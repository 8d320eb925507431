// Stand-in for the host: translation of a plug-in's phrases; no dictionaries here, so a phrase stays as it is.
package org.teldatra.app.l10n;

import org.teldatra.util.Log;

public class Localizer {
    public static final Localizer TRANSPARENT = new Localizer();

    public String l(String pattern, Object... args) {
        return Log.format(pattern, args);
    }
}
