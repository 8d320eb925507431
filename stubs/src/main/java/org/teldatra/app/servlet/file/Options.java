// Stand-in for the host: options of a file area; of them only the download switch is read here.
package org.teldatra.app.servlet.file;

public class Options {
    private boolean downloadEnabled;

    public Options withOrder(Order order) {
        return this;
    }

    public Options withDeletionEnabled() {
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
