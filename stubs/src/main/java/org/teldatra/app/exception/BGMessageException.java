// Stand-in for the host: an error whose message is shown to the user.
package org.teldatra.app.exception;

import org.teldatra.app.l10n.Localizer;
import org.teldatra.util.Log;

public class BGMessageException extends Exception {
    private final String pattern;
    private final Object[] args;

    public BGMessageException(String pattern, Object... args) {
        super(Log.format(pattern, args));
        this.pattern = pattern;
        this.args = args;
    }

    public BGMessageException(Localizer l, String pattern, Object... args) {
        this(l.l(pattern), args);
    }

    public String getMessage(Localizer l) {
        return Log.format(l.l(pattern), args);
    }
}
