// Stand-in for the host: date conversions.
package org.teldatra.util;

import java.sql.Timestamp;
import java.util.Date;

public class TimeConvert {
    public static Timestamp toTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
