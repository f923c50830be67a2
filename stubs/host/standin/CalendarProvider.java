/*
 * Stand-in for the device's calendar provider (content://com.android.calendar), which Robolectric
 * lacks: calendars, events, attendees and reminders kept in SQLite, with only the columns the app
 * uses, and instances computed from the events it holds, repeat rules (FREQ and INTERVAL) included.
 * Register it with install() before the app queries it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3, ATTENDEES = 4, REMINDERS = 5, INSTANCES = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    public static CalendarProvider install() {
        return Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " name TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER,"
                + " calendar_timezone TEXT, calendar_access_level INTEGER, sync_events INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                + " rrule TEXT, availability INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeType INTEGER, attendeeRelationship INTEGER, attendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
        db.execSQL("CREATE TEMP TABLE instances (event_id INTEGER, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
                + " eventTimezone TEXT, begin INTEGER, end INTEGER)");
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS: return "calendars";
            case EVENTS: case EVENT_ID: return "events";
            case ATTENDEES: return "attendees";
            case REMINDERS: return "reminders";
            case INSTANCES: return "instances";
            default: throw new IllegalArgumentException("Unknown URI");
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == INSTANCES) {
            computeInstances(Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
        }
        return db.query(table(match), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Fills the instances table with the occurrences of every event that overlap begin..end. */
    private void computeInstances(long begin, long end) {
        db.delete("instances", null, null);
        try (Cursor events = db.query("events", new String[]{"_id", "calendar_id", "title", "eventLocation", "eventTimezone",
                "dtstart", "dtend", "rrule"}, null, null, null, null, null)) {
            while (events.moveToNext()) {
                long duration = events.getLong(6) - events.getLong(5);
                ZonedDateTime first = Instant.ofEpochMilli(events.getLong(5)).atZone(zone(events.getString(4)));
                ChronoUnit unit = null;
                long interval = 1;
                if (events.getString(7) != null) {
                    // Only FREQ and INTERVAL are read here. COUNT, UNTIL, BYDAY and other rule
                    // parts are ignored, so a repeating event recurs up to the end of the asked
                    // window. The device provider honours those parts.
                    for (String part : events.getString(7).split(";")) {
                        String[] pair = part.split("=");
                        if (pair[0].equals("FREQ")) {
                            unit = ChronoUnit.valueOf(pair[1].replace("DAILY", "DAYS").replace("WEEKLY", "WEEKS")
                                    .replace("MONTHLY", "MONTHS").replace("YEARLY", "YEARS"));
                        } else if (pair[0].equals("INTERVAL")) {
                            interval = Long.parseLong(pair[1]);
                        }
                    }
                }
                for (long n = 0; ; n += interval) {
                    ZonedDateTime start = unit == null ? first : first.plus(n, unit);
                    long startMillis = start.toInstant().toEpochMilli();
                    if (startMillis >= end || (unit == null && n > 0)) {
                        break;
                    }
                    // A monthly or yearly rule skips the months that lack the first day's date.
                    boolean skipped = (unit == ChronoUnit.MONTHS || unit == ChronoUnit.YEARS) && start.getDayOfMonth() != first.getDayOfMonth();
                    if (startMillis + duration > begin && !skipped) {
                        ContentValues instance = new ContentValues();
                        instance.put("event_id", events.getLong(0));
                        instance.put("calendar_id", events.getLong(1));
                        instance.put("title", events.getString(2));
                        instance.put("eventLocation", events.getString(3));
                        instance.put("eventTimezone", events.getString(4));
                        instance.put("begin", startMillis);
                        instance.put("end", startMillis + duration);
                        db.insert("instances", null, instance);
                    }
                }
            }
        }
    }

    /** The event's time zone; an unknown ID counts as UTC, as on the device. */
    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id);
        } catch (DateTimeException | NullPointerException e) {
            return ZoneOffset.UTC;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // No column is required here, whereas the device provider refuses an event without
        // DTSTART, EVENT_TIMEZONE or an end. A value for a column that these tables lack makes
        // db.insert return -1, and the method then gives null.
        long id = db.insert(table(match), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == EVENT_ID) {
            return db.update("events", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        }
        return db.update(table(MATCHER.match(uri)), values, selection, selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == EVENT_ID) {
            String[] id = {uri.getLastPathSegment()};
            db.delete("attendees", "event_id = ?", id);
            db.delete("reminders", "event_id = ?", id);
            return db.delete("events", "_id = ?", id);
        }
        return db.delete(table(MATCHER.match(uri)), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This gives no MIME type for any URI, whereas the device provider names one for its
        // calendar, event and other URIs.
        return null;
    }
}
