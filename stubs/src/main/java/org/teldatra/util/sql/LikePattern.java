// Stand-in for the host: LIKE patterns.
package org.teldatra.util.sql;

public enum LikePattern {
    SUB;

    /** The value escaped for LIKE and matched as a substring. */
    public String get(String value) {
        return "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}
