// Stand-in for the host: the language and localizers; one language, no translation files.
package org.teldatra.app.l10n;

public class Localization {
    public static String getLang() {
        return "ru";
    }

    public static Localizer getLocalizer(String lang, String pluginId) {
        return Localizer.TRANSPARENT;
    }
}
