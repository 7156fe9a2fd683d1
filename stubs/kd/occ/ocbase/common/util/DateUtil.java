/*
 * Stand-in for the base module's date helpers.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Uses the JVM's default time zone and locale, both for today and for formatting.
 */
public final class DateUtil {
    private DateUtil() {
    }

    /** Today at 00:00. */
    public static Date getTodayWee() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String getDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getDateTimeFormat(Date date) {
        return date == null ? "" : getDateFormat(date, "yyyy-MM-dd HH:mm:ss");
    }
}
