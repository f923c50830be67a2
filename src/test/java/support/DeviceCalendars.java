/*
 * Inserts calendars and events into the calendar content provider through the test application's
 * content resolver, so that a test starts with calendar data already present. addCalendar returns
 * the new calendar's row id, and addEvent takes that id as its calendarId.
 */
package support;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The user's own device calendars and their events, added as their accounts' sync would add them. */
public class DeviceCalendars {

    public static long addCalendar(String name, int color) {
        // The query flag marks the write as coming from a sync adapter, which the calendar
        // contract expects for creating calendars.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, name.toLowerCase() + "@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, name.toLowerCase() + "@example.com");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // parseId reads the new row's id from the last segment of the URI that insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    public static long addEvent(long calendarId, String title, long start, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        // start and end are epoch milliseconds, and the event gets the JVM's default time zone,
        // the same zone its calendar gets.
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }
}
