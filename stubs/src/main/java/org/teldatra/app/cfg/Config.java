// Stand-in for the host: base of a plug-in's configuration object.
package org.teldatra.app.cfg;

public abstract class Config {
    protected Config(ConfigMap setup) {
    }

    /** Stops building the config when the condition is false; Setup.getConfig then builds it without settings (its defaults). */
    protected void initWhen(boolean condition) throws InitStopException {
        if (!condition) {
            throw new InitStopException();
        }
    }

    public static class InitStopException extends Exception {
    }
}
