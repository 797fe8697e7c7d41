/*
 * Formats epoch milliseconds or the current time as text, by default as date and time.
 */
package kr.soltadex.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public final class TimeUtils {
    public static final String DATE_FORMAT_DATE = "yyyy-MM-dd";
    public static final String DATE_FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTimeInString() {
        return getTime(System.currentTimeMillis());
    }

    public static String getCurrentTimeInString(String pattern) {
        return getTime(System.currentTimeMillis(), pattern);
    }

    public static String getTime(long millis) {
        return getTime(millis, DATE_FORMAT_TIME);
    }

    public static String getTime(long millis, String pattern) {
        return formatDateByPattern(new Date(millis), pattern);
    }

    public static String formatDateByPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
