/*
 * Static date helpers. They parse the server's timestamp text, with or without a zone suffix,
 * format dates as text in the device's locale, and compare two dates by calendar day or month in
 * the device's default time zone. Each call makes a new SimpleDateFormat or Calendar, so nothing
 * is shared between threads.
 */
package com.valrorio.appviewer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Server dates are "yyyy-MM-dd'T'HH:mm:ss" in local time, optionally followed by 'Z' or an offset.
 */
public class Dates {
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The length of the base pattern's output: 10 characters of date, the 'T' and 8 of time.
     * Anything longer is taken to carry a zone suffix.
     */
    private static final int SERVER_FORMAT_LENGTH = 19;

    public static Date parseDate(String date) throws ParseException {
        // Longer input is parsed with XXX, which reads either 'Z' or an offset such as "+01:00".
        // Shorter input has no zone and is read in the device's default time zone.
        if (date.length() > SERVER_FORMAT_LENGTH) {
            // 'Z' or "+01:00"
            return new SimpleDateFormat(SERVER_FORMAT + "XXX", Locale.ENGLISH).parse(date);
        }
        return new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH).parse(date);
    }

    /**
     * The time of day, such as "14:05".
     */
    public static String formatDate(Date date) {
        return formatDate(date, "HH:mm");
    }

    public static String formatDate(Date date, String pattern) {
        // The pattern is filled with the device's default locale, so names of months or days
        // follow the user's language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        // Both calendars use the default time zone; comparing the year too keeps the same day of
        // year in two different years apart.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(Date a, Date b) {
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
