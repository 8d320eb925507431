// Stand-in for the host: date helpers.
package ru.bgcrm.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    public static Date getNextDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static java.sql.Date convertDateToSqlDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }
}
