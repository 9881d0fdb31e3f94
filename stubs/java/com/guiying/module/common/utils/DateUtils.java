// Stand-in for the guiying common module's DateUtils: date formatting and parsing.
package com.guiying.module.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd".
 */
public final class DateUtils {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private DateUtils() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    /** A Unix time (seconds or milliseconds) becomes a date-time; other text is returned as is. */
    public static String format(String time) {
        if (time == null || !time.matches("\\d{9,13}")) {
            return time;
        }
        long value = Long.parseLong(time);
        return format(new Date(time.length() > 11 ? value : value * 1000));
    }

    /** Parses a date-time or a date; null when it is neither. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        Date date = new SimpleDateFormat(DATE_TIME, Locale.US).parse(text, new ParsePosition(0));
        return date != null ? date : new SimpleDateFormat(DATE, Locale.US).parse(text, new ParsePosition(0));
    }

    /** Milliseconds of a date-time or date, 0 when it doesn't parse. */
    public static long toTimeMillis(String text) {
        Date date = parseDate(text);
        return date == null ? 0 : date.getTime();
    }

    /** Today as "yyyy-MM-dd". */
    public static String getCurrentDate() {
        return new SimpleDateFormat(DATE, Locale.US).format(new Date());
    }
}
