// Stand-in for the host: options of a file area.
package org.teldatra.app.servlet.file;

public class Options {
    private Order order;
    private boolean deletionEnabled;
    private boolean downloadEnabled;

    public Options withOrder(Order order) {
        this.order = order;
        return this;
    }

    public Options withDeletionEnabled() {
        deletionEnabled = true;
        return this;
    }

    public Options withDownloadEnabled() {
        downloadEnabled = true;
        return this;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }
}
