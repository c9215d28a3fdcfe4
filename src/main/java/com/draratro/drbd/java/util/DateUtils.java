/*
 * Reads the clock, formats milliseconds as seconds text, and converts between Date and ISO 8601
 * strings in UTC. nowIso8601 writes the seconds-with-Z form that the second pattern of
 * parseIso8601 accepts.
 */
package com.draratro.drbd.java.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Utilities of Date</p>
 * 
 */
public final class DateUtils {

    /**
     * Gets current time in milliseconds.
     * 
     * @return Current time in UNIX Time (milliseconds)
     */
    public static long currentTimeMillis() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Gets string of time in seconds.
     * Return like "12.300" if 12300 is specified. 
     * 
     * @param milliSeconds Time in milliseconds
     * @return Time in seconds
     */
    public static String formatSeconds(long milliSeconds) {
        // Splits into whole seconds and the remainder: 12300 gives 12 and 300, and %03d pads 5 ms
        // to "0.005".
        long seconds = milliSeconds / 1000;
        long milliseconds = milliSeconds % 1000;

        String ret = String.format(Locale.US, "%d.%03d", seconds, milliseconds);

        return ret;
    }

    /**
     * Gets date time from ISO8601 date time formatted string.
     * 
     * @param datetime ISO8601 formatted date time
     * @return date instance
     * @throws ParseException The given string can not parsed as ISO8601
     */
    public static Date parseIso8601(String datetime)
        throws
            ParseException {
        Date date = null;
        // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Fields without an explicit offset are read as UTC, which the literal 'Z' patterns rely
        // on.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = format.parse(datetime);
        }
        catch (ParseException e) {
            // Each failure moves to the next form, first with milliseconds, then without, then
            // with a numeric offset such as +0900; only the last pattern's ParseException reaches
            // the caller.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = format.parse(datetime);
            }
            catch (ParseException e2) {
                // Here Z parses the offset from the text, so that offset rather than the UTC
                // default sets the instant.
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(datetime);
            }
        }

        return date;
    }

    /**
     * Gets current time formatted as "yyyy-MM-dd'T'HH:mm:ss'Z'".
     * 
     * @return Current UTC in ISO8601 formatted date time
     */
    public static String nowIso8601() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder();
        // Fields below 10 get a leading zero by hand, so 7 is written as "07".
        sb
            .append(year)
            .append("-")
            .append((month < 10) ? "0" : "")
            .append(month)
            .append("-")
            .append((day < 10) ? "0" : "")
            .append(day)
            .append("T")
            .append((hour < 10) ? "0" : "")
            .append(hour)
            .append(":")
            .append((minute < 10) ? "0" : "")
            .append(minute)
            .append(":")
            .append((second < 10) ? "0" : "")
            .append(second)
            .append("Z");

        return sb.toString();
    }
}
