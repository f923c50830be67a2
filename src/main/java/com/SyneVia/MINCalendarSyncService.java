/*
 * Pulls events in a time window from a remote calendar and mirrors them into one device calendar
 * through the Android calendar provider, inserting, updating or deleting event rows and rewriting
 * attendee rows. The intent carries the query parameters and a settings folder. The service runs a
 * MINRemoteCalendarQuery, then loads MINCalendarSettings from that folder: the target device
 * calendar, a map from remote event ID to device event ID, and the time of the previous run. Each
 * remote event is matched through that map. After the loop, the map and a new timestamp are
 * written back to the same folder and a local broadcast reports the end of the sync. Nothing is
 * written or broadcast when the query returns null, when syncing is off in the settings, or when
 * calendar write permission is missing.
 */
package com.SyneVia;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.util.DateTime;
import com.model.MINAppConfiguration;

import java.util.ArrayList;
import java.util.TimeZone;


/**
 * IntentService hands each intent to onHandleIntent on a worker thread, one intent at a time, so
 * the instance fields below are overwritten by each intent rather than shared between runs.
 */
public class MINCalendarSyncService extends IntentService {

    /**
     * Intent extra keys, also used by MINCalendarSyncServiceReceiver to build the intent; the
     * service itself never reads EXTRA_SEARCH_SPAN_IN_MILLIS, since the receiver turns the span
     * into EXTRA_END_TIME_IN_MILLIS.
     */
    public static final String EXTRA_SHOW_DELETED = "EXTRA_SHOW_DELETED";
    public static final String EXTRA_MAX_ATTENDEES = "EXTRA_MAX_ATTENDEES";
    public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";
    public static final String EXTRA_CALENDAR_ID ="EXTRA_CALENDAR_ID";
    public static final String EXTRA_START_TIME_IN_MILLIS = "EXTRA_START_TIME_IN_MILLIS";
    public static final String EXTRA_END_TIME_IN_MILLIS = "EXTRA_END_TIME_IN_MILLIS";
    public static final String EXTRA_SERVICE_ACCOUNT_ID = "EXTRA_SERVICE_ACCOUNT_ID";
    public static final String EXTRA_TIME_ZONE = "EXTRA_TIME_ZONE";
    public static final String EXTRA_SEARCH_SPAN_IN_MILLIS = "EXTRA_SEARCH_SPAN_IN_MILLIS";

    public static final String EXTRA_CALENDAR_SETTINGS_FOLDER = "EXTRA_CALENDAR_SETTINGS_FOLDER";

    /**
     * Result of the remote query for the current intent; a null result ends the run before the
     * settings are touched.
     */
    private ArrayList<MINCalendarEvent> calendarEventsArray;

    private int maxAttendees;
    private String orderBy;
    private String calendarID;
    private boolean showDeleted;
    private String serviceAccountID;
    private String timeZone;
    private long startTimeInMillis;
    private long endTimeInMillis;

    private String calendarSettingsFolder;

    private final String TAG = getClass().getSimpleName();

    public MINCalendarSyncService() {
        super("MINCalendarSyncService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // An intent without extras does nothing at all: no query, no settings write and no
        // broadcast.
        Bundle extras = workIntent.getExtras();
        if(extras != null) {
            this.serviceAccountID = extras.getString(EXTRA_SERVICE_ACCOUNT_ID);
            this.calendarID = extras.getString(EXTRA_CALENDAR_ID);

            // Without the extra the query asks for at most 10 attendees per event, the same
            // default the receiver uses.
            this.maxAttendees = extras.getInt(EXTRA_MAX_ATTENDEES, 10);

            this.timeZone = extras.getString(EXTRA_TIME_ZONE);
            // A missing start time means the window starts when the intent is handled, not when it
            // was sent.
            this.startTimeInMillis = extras.getLong(EXTRA_START_TIME_IN_MILLIS, System.currentTimeMillis());
            // 31,449,600,000 ms is 364 days of 86,400,000 ms each, so the default window is now
            // through 364 days ahead.
            this.endTimeInMillis = extras.getLong(EXTRA_END_TIME_IN_MILLIS, System.currentTimeMillis() + 31449600000l); // approximately 1 year from now

            this.orderBy = extras.getString(EXTRA_ORDER_BY);
            // Defaults to true; the deletion branch below only acts on events whose status is
            // cancelled, so those events must come back from the query to be removed from the
            // device.
            this.showDeleted = extras.getBoolean(EXTRA_SHOW_DELETED, true);

            this.calendarSettingsFolder = extras.getString(EXTRA_CALENDAR_SETTINGS_FOLDER);


            // Get the events between the date range
            MINRemoteCalendarQuery minCalendarQuery = new MINRemoteCalendarQuery(serviceAccountID, calendarID, maxAttendees, timeZone, new DateTime(startTimeInMillis), new DateTime(endTimeInMillis), orderBy, showDeleted);

            // The query runs synchronously on the service's worker thread, and its list is used
            // directly below.
            this.calendarEventsArray = minCalendarQuery.execute();

            if(calendarEventsArray != null) {

                MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

                // Load the CalendarSettings for the calendar
                MINCalendarSettings calSettings = new MINCalendarSettings();
                // The settings are read from the folder named in the intent, and the same folder
                // is written back at the end, which is how the tracked-event map and the last-run
                // time persist from one run to the next.
                calSettings.loadFromDevice(calendarSettingsFolder);


                // When the settings turn syncing off, the run ends here and lastUpdatedInMillis
                // keeps its old value.
                if(calSettings.syncDeviceCalendarWithMarketCalendar) {
                    // Now with the set of events retrieved from the query, check each event to see whether it was changed since the time of the last query
                    Log.d(TAG, "Number of items = " + calendarEventsArray.size());

                    // The previous run time is copied before the field is overwritten, because
                    // every update decision in the loop compares against it.
                    long last_time_query_ran_in_millis = calSettings.lastUpdatedInMillis;
                    // The new time is set in memory only. It reaches disk through writeToDevice
                    // after the loop, so a run that stops early, or lacks permission, leaves the
                    // old stored value.
                    calSettings.lastUpdatedInMillis = System.currentTimeMillis();


                    TimeZone defaultTimeZone = TimeZone.getDefault();
                    // The ID of the device's default zone becomes EVENT_TIMEZONE on every insert
                    // and update, whatever timeZone was passed in.
                    String tzname = defaultTimeZone.getID();


                    // Now check and make sure the events modified column is greater than the old time
                    // If they are, then update the corresponding event in the Android Calendar Database
                    // If they are not, then don't need to process further.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {


                        // Each remote event falls into one of four cases: untracked and live is
                        // inserted, untracked and cancelled is only logged, tracked and cancelled
                        // is deleted, and tracked and live is updated if it changed after the
                        // previous run.
                        for (MINCalendarEvent eventFromMarketPlace : calendarEventsArray) {

                            // The map is keyed by the remote event ID and holds the device row ID
                            // returned by an earlier insert.
                            Long deviceEventIDAsLong = calSettings.trackedEventsDictionary.get(eventFromMarketPlace.eventIDFromMarketCalendar);
                            // A missing entry becomes 0, and 0 is the marker for an untracked
                            // event; a stored ID of 0 would also be treated as untracked.
                            long deviceEventID = 0l;
                            if (deviceEventIDAsLong != null)
                                deviceEventID = deviceEventIDAsLong;

                            if(deviceEventID == 0) {

                                // If it was created and deleted after the last update, then we don't need it
                                if(!eventFromMarketPlace.status.equals("cancelled")) {

                                    // We don't have this event saved on the device
                                    long calID = calSettings.targetDeviceCalendarID;
                                    // DateTime.getValue() gives milliseconds since the epoch, the
                                    // unit the provider's DTSTART and DTEND columns take.
                                    long startMillis = eventFromMarketPlace.dtStart.getValue();
                                    long endMillis = eventFromMarketPlace.dtEnd.getValue();

                                    ContentResolver cr = getContentResolver();
                                    ContentValues values = new ContentValues();
                                    values.put(CalendarContract.Events.CALENDAR_ID, calID);
                                    values.put(CalendarContract.Events.TITLE, eventFromMarketPlace.title);
                                    values.put(CalendarContract.Events.DESCRIPTION, eventFromMarketPlace.description);
                                    values.put(CalendarContract.Events.EVENT_LOCATION, eventFromMarketPlace.eventLocation);
                                    values.put(CalendarContract.Events.DTSTART, startMillis);
                                    values.put(CalendarContract.Events.DTEND, endMillis);
                                    values.put(CalendarContract.Events.EVENT_TIMEZONE, tzname);

                                    // Only a non-null transparency equal to exactly "transparent"
                                    // marks the event free; null or any other value gives busy.
                                    if(eventFromMarketPlace.transparency != null && eventFromMarketPlace.transparency.equals("transparent"))
                                        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
                                    else
                                        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                                    // insert returns the new row's URI or null. On null the event
                                    // is not added to the map, so the next run takes the insert
                                    // path for it again.
                                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                                    if (uri != null) {
                                        // The last path segment of the returned URI is the new
                                        // event's row ID. Storing it under the remote ID sends
                                        // this event to the update or delete branch on later runs.
                                        long retrievedEventID = Long.parseLong(uri.getLastPathSegment());
                                        calSettings.trackedEventsDictionary.put(eventFromMarketPlace.eventIDFromMarketCalendar, retrievedEventID);


                                        Log.d(TAG, "CALENDAR_SYNC: Event added: " + eventFromMarketPlace.title + "      EVENT_ID: " + retrievedEventID);

                                        // Attendee rows point at their event through EVENT_ID, so
                                        // they can only be inserted after the event row exists and
                                        // its ID is known.
                                        for (MINCalendarAttendee attendee : eventFromMarketPlace.attendeesArray) {
                                            ContentResolver attendeeinsert = getContentResolver();
                                            ContentValues attendeevalues = new ContentValues();
                                            attendeevalues.put(CalendarContract.Attendees.EVENT_ID, retrievedEventID);
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.attendeeDisplayName);
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.attendeeEmail);

                                            // For non-optional attendees ATTENDEE_TYPE is not set
                                            // at all, so the provider's default for that column
                                            // applies.
                                            if (attendee.isOptional)
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);

                                            // The attendee's organizer flag decides the relationship
                                            if (attendee.isOrganizer)
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                                            else
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);

                                            // ordinal() stores the enum constant's position, so
                                            // the order of the attendee status constants must line
                                            // up with the provider's status values; reordering
                                            // that enum changes what is written.
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendee.attendeeStatus.ordinal());


                                            // A failed attendee insert is only skipped in the log;
                                            // the event stays tracked and the next update of the
                                            // event rewrites all attendees.
                                            Uri newattendeeuri = attendeeinsert.insert(CalendarContract.Attendees.CONTENT_URI, attendeevalues);

                                            if (newattendeeuri != null) {

                                                Log.d(TAG, "CALENDAR_SYNC:  added attendee: " + attendee.attendeeDisplayName + "     To Event: " + eventFromMarketPlace.title);

                                            }
                                        }
                                    }
                                } else {
                                    // Nothing exists on the device to delete, and no map entry is
                                    // added, so the event stays untracked.
                                    Log.d(TAG, "CALENDAR_SYNC: Calendar event was not tracked and so the cancellation will not be synchronized: " + eventFromMarketPlace.title);
                                }

                            } else {

                                // The event has been previously synced with the device, and so now needs to be checked to see if items were changed
                                // TODO - this needs to include checks to see if the event is a repeating event, this is done by checking the recurrence field of the event, but is not yet handled.


                                // delete the event if it was cancelled
                                if (eventFromMarketPlace.status.equalsIgnoreCase("cancelled")) {
                                    ContentResolver mContentResolver = getContentResolver();
                                    ContentValues values = new ContentValues();

                                    Uri deleteUri = null;
                                    // The delete targets exactly one event row, addressed by
                                    // appending the stored device ID to the events URI.
                                    deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deviceEventID);
                                    // The count is 0 if the row is already gone from the device,
                                    // for example after the user removed it there.
                                    int numRowsDeleted = getContentResolver().delete(deleteUri, null, null);

                                    calSettings.trackedEventsDictionary.remove(eventFromMarketPlace.eventIDFromMarketCalendar);

                                    Log.d(TAG, "CALENDAR_SYNC: Event cancelled: " + eventFromMarketPlace.title + "      NUM_ROWS: " + numRowsDeleted);

                                } else {

                                    // Otherwise the status is confirmed.  Now check to see if the event was updated since the last query
                                    // If so, then update the item in the DeviceDatabase
                                    long eventModifiedTimeInMilis = eventFromMarketPlace.dtUpdated.getValue();

                                    // Strictly greater than: with a previous run at 1,000,000 ms,
                                    // an event updated at 1,000,000 is left alone and one updated
                                    // at 1,000,001 is rewritten. Edits made only on the device are
                                    // not overwritten until the remote event changes.
                                    if (eventModifiedTimeInMilis > last_time_query_ran_in_millis) {
                                        // Same column set as the insert path; keep the two blocks
                                        // in step so inserted and updated events look the same.
                                        long calID = calSettings.targetDeviceCalendarID;
                                        long startMillis = eventFromMarketPlace.dtStart.getValue();
                                        long endMillis = eventFromMarketPlace.dtEnd.getValue();

                                        ContentResolver cr = getContentResolver();
                                        ContentValues values = new ContentValues();
                                        values.put(CalendarContract.Events.CALENDAR_ID, calID);
                                        values.put(CalendarContract.Events.TITLE, eventFromMarketPlace.title);
                                        values.put(CalendarContract.Events.DESCRIPTION, eventFromMarketPlace.description);
                                        values.put(CalendarContract.Events.EVENT_LOCATION, eventFromMarketPlace.eventLocation);
                                        values.put(CalendarContract.Events.DTSTART, startMillis);
                                        values.put(CalendarContract.Events.DTEND, endMillis);
                                        values.put(CalendarContract.Events.EVENT_TIMEZONE, tzname);

                                        if(eventFromMarketPlace.transparency != null && eventFromMarketPlace.transparency.equals("transparent"))
                                            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
                                        else
                                            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                                        Uri updateUri = null;
                                        updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deviceEventID);
                                        // Updated by row ID. If the row no longer exists the count
                                        // is 0 and the map entry stays, so the event is not
                                        // re-created on later runs.
                                        int numRowsUpdated = getContentResolver().update(updateUri, values, null, null);

                                        Log.d(TAG, "CALENDAR_SYNC: Event modified: " + eventFromMarketPlace.title + "      NUM_ROWS: " + numRowsUpdated);

                                        // now update all the attendees

                                        // first delete them all, otherwise there is a problem if the user adds and deletes attendees in the market place
                                        ContentResolver selectResolverAttendees = getContentResolver();
                                        // A selection with a bound argument; the device event ID
                                        // is passed as a string in the argument array.
                                        String selectStatementAttendees = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)";
                                        // Removes every attendee row of this event, so the loop
                                        // below leaves exactly the remote attendee list on the
                                        // device.
                                        int numRowsDeleted = selectResolverAttendees.delete(CalendarContract.Attendees.CONTENT_URI, selectStatementAttendees, new String[]{"" + deviceEventID});

                                        Log.d(TAG, "CALENDAR_SYNC: removed attendees: " + numRowsDeleted);


                                        // Add attendees anyway, even if they are the same, otherwise there might be an issue if an attendee was deleted but was never reflected on the device.
                                        for (MINCalendarAttendee attendee : eventFromMarketPlace.attendeesArray) {
                                            ContentResolver attendeeinsert = getContentResolver();
                                            ContentValues attendeevalues = new ContentValues();
                                            // Reuses the stored device ID, because the event row
                                            // was updated in place rather than re-created.
                                            attendeevalues.put(CalendarContract.Attendees.EVENT_ID, deviceEventID);
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.attendeeDisplayName);
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.attendeeEmail);

                                            if (attendee.isOptional)
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);

                                            // The attendee's organizer flag decides the relationship
                                            if (attendee.isOrganizer)
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                                            else
                                                attendeevalues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);

                                            // Same ordinal mapping as on the insert path; both
                                            // paths depend on the enum order.
                                            attendeevalues.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendee.attendeeStatus.ordinal());
                                            Uri myattendeeuri = attendeeinsert.insert(CalendarContract.Attendees.CONTENT_URI, attendeevalues);

                                            if (myattendeeuri != null) {

                                                Log.d(TAG, "CALENDAR_SYNC:  added attendee: " + attendee.attendeeDisplayName + "     To Event: " + eventFromMarketPlace.title);
                                            }
                                        }
                                    } else {
                                        // Tracked events not changed since the previous run get no
                                        // provider calls at all.
                                        Log.d(TAG, "CALENDAR_SYNC: Event NOT changed: " + eventFromMarketPlace.title + "      EVENT_ID: " + deviceEventID);
                                    }
                                }
                            }
                        }

                        // At the end, store the tracked events dict and the lastUpdated time
                        calSettings.writeToDevice(calendarSettingsFolder);

                        // Inform that the sync finished
                        Intent syncFinishedIntent = new Intent("com.eltatia.calendar_sync_finished_intent_filter");
                        // "success" is sent for every run that reaches this point, including runs
                        // in which some inserts returned null.
                        syncFinishedIntent.putExtra("calendar_sync_status", "success");
                        // LocalBroadcastManager delivers only within this app's process, after the
                        // settings have been written.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(syncFinishedIntent);
                    }
                }
            }
        }
    }


}
