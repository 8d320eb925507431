// Stand-in for the host: a task the scheduler runs periodically.
package org.teldatra.app.exec.scheduler;

import org.teldatra.app.cfg.ConfigMap;

public abstract class Task implements Runnable {
    protected Task(ConfigMap config) {
    }

    public abstract String getTitle();
}
