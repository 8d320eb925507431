// Stand-in for the host: logger of the calling class over java.util.logging.
package org.teldatra.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(String name) {
        logger = Logger.getLogger(name);
    }

    public static Log getLog() {
        return new Log(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
    }

    public void debug(String pattern, Object... args) {
        log(Level.FINE, pattern, args);
    }

    public void info(String pattern, Object... args) {
        log(Level.INFO, pattern, args);
    }

    public void warn(String pattern, Object... args) {
        log(Level.WARNING, pattern, args);
    }

    public void error(String pattern, Object... args) {
        log(Level.SEVERE, pattern, args);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, t.getMessage(), t);
    }

    private void log(Level level, String pattern, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.log(level, format(pattern, args), t);
    }

    /** Fills each {} of the pattern with the next argument. */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder result = new StringBuilder();
        int from = 0, arg = 0, pos;
        while ((pos = pattern.indexOf("{}", from)) >= 0 && arg < args.length) {
            result.append(pattern, from, pos).append(args[arg++]);
            from = pos + 2;
        }
        return result.append(pattern.substring(from)).toString();
    }
}
