// Stand-in for the host: order of a file listing.
package org.teldatra.app.servlet.file;

public enum Order {
    LAST_MODIFIED_DESC
}
