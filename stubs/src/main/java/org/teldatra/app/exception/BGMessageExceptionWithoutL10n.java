// Stand-in for the host: a user-facing error shown as it is, without translation.
package org.teldatra.app.exception;

public class BGMessageExceptionWithoutL10n extends BGMessageException {
    public BGMessageExceptionWithoutL10n(String pattern, Object... args) {
        super(pattern, args);
    }
}
