package com.evdeno.comm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Date text conversions in the stored forms "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss".
public class TimeUtils {

    // The date part zero-padded: "2024-5-3" or "2024-5-3 8:05:00" gives "2024-05-03".
    // Text that is not a date comes back unchanged.
    public static String normalizeDate(String s) {
        return reformat(s.trim().split(" ")[0], "yyyy-M-d", "yyyy-MM-dd");
    }

    // "2024-5-3 8:5:3" gives "2024-05-03 08:05:03"; text that is not a date and time comes back unchanged.
    public static String normalizeDateTime(String s) {
        return reformat(s.trim(), "yyyy-M-d H:m:s", "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDayStart(String date) {
        return normalizeDate(date) + " 00:00:00";
    }

    // Whole days from that date to today: 0 today, 1 yesterday, negative ahead.
    public static int daysFromToday(String date, String pattern) {
        Calendar day = Calendar.getInstance();
        // Throws IllegalArgumentException when the text does not fit the pattern.
        day.setTime(parse(date, pattern));
        Calendar today = Calendar.getInstance();
        startOfDay(day);
        startOfDay(today);
        // Rounding absorbs the 23- or 25-hour days of a daylight-saving change, which plain
        // division would turn into the wrong count.
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
    }

    public static String nowFormatted(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    // The time as the device's hex payload: year-2000, month, day, hour, minute, second, a byte each.
    public static String formatTime(String text, String pattern) {
        Calendar c = Calendar.getInstance();
        c.setTime(parse(text, pattern));
        // Each field must fit in a byte, so years outside 2000 to 2255 wrap. 2024-05-03 08:05:03
        // gives "180503080503".
        byte[] b = new byte[]{
                (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
        return PhoneNumberFormatter.bytesToHex(b);
    }

    public static String fromComponents(int year, int month, int day, int hour, int minute, int second,
                                        String pattern) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the milliseconds, which set leaves alone. The month argument is 1-based
        // here.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private static String reformat(String s, String from, String to) {
        try {
            // Parsing is lenient by default, so out-of-range fields roll over: "2024-13-1" gives
            // "2025-01-01". Text after a leading match is ignored.
            return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(s));
        } catch (ParseException e) {
            return s;
        }
    }

    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + pattern + ": " + text, e);
        }
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
