package com.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calendars as stored text: ISO 8601 with milliseconds and time zone offset, so a calendar written
 * and read back names the same instant.
 */
public class MINCalendarUtils {

    private static final String kTimeStampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static String convertCalendarToString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(kTimeStampFormat, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Null when the text is not a time stamp in that format.
     */
    public static Calendar convertStringToCalendar(String timeStamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(kTimeStampFormat, Locale.US).parse(timeStamp));
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
