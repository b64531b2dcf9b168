/*
 * Gives the date followed by T, the time to the second and a signed offset such as +0100, all in
 * the default time zone. A new formatter is made per call because SimpleDateFormat is not
 * thread-safe.
 */
package com.teltetix.aoa.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    /** ISO 8601 in its basic form (no colons), so that it also serves in file names. */
    public static String getISO8601DateTime(Date date) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US).format(date);
    }
}
