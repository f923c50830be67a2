package com.SyneVia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.eltatia.common.MINMainActivity;
import com.model.MINAppConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Singleton that reads the device calendar provider, creates and deletes the app's local calendar,
 * and starts or schedules the sync service. Each failed permission check throws
 * MINPermissionException with NO_PERMISSION.
 */
public class MINCalendarManager
{
    // Constants.
    //
    private final String TAG = getClass().getSimpleName();

    public static final int WRITE_PERMISSION_REQUEST = 1;

    public final static String NO_PERMISSION = "NO_PERMISSION";

    public final static String CALENDAR_SYNC_FINISHED_INTENT_FILTER = "com.eltatia.calendar_sync_finished_intent_filter";
    public final static String CALENDAR_SYNC_STATUS = "calendar_sync_status";
    public final static String CALENDAR_SYNC_STATUS_SUCCESS = "success";
    public final static String CALENDAR_SYNC_STATUS_FAILURE = "failure";

    /**
     * Column order must match the CALENDAR_PROJECTION_*_INDEX constants below; reorder both
     * together.
     */
    public final String[] CALENDAR_PROJECTION = new String[] {
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.CALENDAR_DISPLAY_NAME,         // 2
            Calendars.OWNER_ACCOUNT,                 // 3
            Calendars.CALENDAR_COLOR,                // 4
            Calendars.CALENDAR_TIME_ZONE,            // 5
    };

    /**
     * Column order must match the EVENT_PROJECTION_* constants below. BEGIN and END are epoch
     * milliseconds.
     */
    public final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Instances.EVENT_ID,      // 0
            CalendarContract.Instances.TITLE,         // 1
            CalendarContract.Instances.EVENT_LOCATION, // 2
            CalendarContract.Instances.BEGIN,         // 3
            CalendarContract.Instances.END,           // 4
            CalendarContract.Instances.EVENT_TIMEZONE // 5
    };

    public static final int CALENDAR_PROJECTION_ID_INDEX = 0;
    public static final int CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX = 1;
    public static final int CALENDAR_PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    public static final int CALENDAR_PROJECTION_CALENDAR_COLOR_INDEX = 4;
    public static final int CALENDAR_PROJECTION_CALENDAR_TIME_ZONE_INDEX = 5;

    // The indices for the event projection array above.
    public static final int EVENT_PROJECTION_EVENT_ID = 0;
    public static final int EVENT_PROJECTION_TITLE = 1;
    public static final int EVENT_PROJECTION_EVENT_LOCATION = 2;
    public static final int EVENT_PROJECTION_DTSTART = 3;
    public static final int EVENT_PROJECTION_DTEND = 4;
    public static final int EVENT_PROJECTION_EVENT_TIMEZONE = 5;


    // Calendar access levels, as strings for use in selection arguments.
    //
    public static final  String  CAL_ACCESS_NONE = "0";
    public static final  String  CAL_ACCESS_FREEBUSY = "100";
    public static final  String  CAL_ACCESS_READ = "200";
    public static final  String  CAL_ACCESS_RESPOND = "300";
    public static final  String  CAL_ACCESS_CONTRIBUTOR = "500";
    public static final  String  CAL_ACCESS_EDITOR = "600";
    public static final  String  CAL_ACCESS_OWNER = "700";
    public static final  String  CAL_ACCESS_ROOT = "800";



    // Static vars.
    //
    private static MINCalendarManager sharedInstance = null;


    // Local vars.
    //
    public MINCalendarSyncServiceReceiver calendarServiceReceiver;
    public boolean             syncServiceAlarmStarted; // tells us if a repeating calendar sync service is already running
    public MINCalendarSettings currentCalendarSettings;     // current calendar settings

    public Date lastTimeSyncServiceRan;




    // -- Private functions & events  --

    // Receive messages from MINCalendarSyncService.
    //
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Intents without extras are ignored. When extras exist, the status extra must be present.
        // On success the settings are reloaded from the current region directory, and nothing is
        // reloaded while no settings are loaded.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Date now = new Date();

                String calendarSyncStatus = extras.getString(MINCalendarManager.CALENDAR_SYNC_STATUS);
                if (calendarSyncStatus.equals(MINCalendarManager.CALENDAR_SYNC_STATUS_SUCCESS))
                {
                    Log.d(TAG, "CalendarSyncStatus: SUCCESS-> " + now);

                    // Reload the calendar settings from the device.
                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();


                    if (currentCalendarSettings != null)
                        currentCalendarSettings.loadFromDevice(appConfig.currentRegionDirectoryOnDevice);
                }
                else
                {
                    Log.d(TAG, "CalendarSyncStatus: FAILURE-> " + now);
                }
            }
        }
    };


    private Context mContext;


    // -- Autonomous functions & events  --

    // Singleton accessor.
    //
    public static MINCalendarManager getSharedInstance()
    {
        // Not synchronized, so call it from one thread. The first call needs MINMainActivity's
        // shared instance already set, because the constructor takes its application context.
        if(sharedInstance == null)
        {
            sharedInstance = new MINCalendarManager();
        }
        return sharedInstance;
    }


    // This function purposedly clears the shared instance so we have a fresh one the next time is called
    //
    public static MINCalendarManager resetSharedInstance()
    {
        // Always returns null. The next getSharedInstance() builds a new manager, which registers
        // its own broadcast receiver.
        sharedInstance = null;
        return sharedInstance;
    }



    // Default constructor.
    //
    private MINCalendarManager()
    {
        // The application context outlives the activity, so the manager can keep it for as long as
        // the singleton lives.
        mContext = MINMainActivity.getSharedInstance().getApplicationContext();
        calendarServiceReceiver = new MINCalendarSyncServiceReceiver();

        // Code to receive info from MINCalendarSyncService.
        //
        LocalBroadcastManager.getInstance(mContext).registerReceiver((mMessageReceiver),
                new IntentFilter(CALENDAR_SYNC_FINISHED_INTENT_FILTER));
    }



    // local calendar account names
    //
    public String getLocalCalendarAccountName()
    {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // The name depends on the current region, so after a region change lookups find a
        // different local calendar. For example, region "North" gives account "North App".
        return appConfig.getCurrentRegion().regionName + " App";
    }

    // local calendar display names
    //
    public String getLocalCalendarDisplayName()
    {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        return appConfig.getCurrentRegion().regionName + " Local Calendar";
    }



    // This gets all calendars with the same or higher permissions as the minAccessControlLevel.
    //
    public ArrayList<MINCalendarInfo> getCalendarList(String minAccessControlLevel) throws MINPermissionException
    {
        // Returns an empty list when no calendar meets the level. Every entry starts with
        // showCalendar set to true.
        ArrayList<MINCalendarInfo> calendarInfoArray = new ArrayList<>();

        // checks if user has given the right permissions for this phone to read calendars
        if (ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {

            ContentResolver cr = MINMainActivity.getSharedInstance().getContentResolver();
            Uri uri = Calendars.CONTENT_URI;
            // The level is bound as a selection argument rather than concatenated into the SQL.
            String selection = "(" + Calendars.CALENDAR_ACCESS_LEVEL + " >= ?)";
            String[] selectionArgs = new String[] {minAccessControlLevel};

            // Ordering by id keeps the list order stable between calls.
            Cursor cur = cr.query(uri, CALENDAR_PROJECTION, selection, selectionArgs, Calendars._ID + " ASC");
            while (cur.moveToNext())
            {
                long calID = cur.getLong(CALENDAR_PROJECTION_ID_INDEX);
                String accountName = cur.getString(CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX);
                String displayName = cur.getString(CALENDAR_PROJECTION_DISPLAY_NAME_INDEX);
                String ownerAccount = cur.getString(CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX);
                int calendarColor = cur.getInt(CALENDAR_PROJECTION_CALENDAR_COLOR_INDEX);
                String timeZone = cur.getString(CALENDAR_PROJECTION_CALENDAR_TIME_ZONE_INDEX);

                MINCalendarInfo calendarInfo = new MINCalendarInfo(calID, accountName, displayName, ownerAccount, timeZone, calendarColor, true);

                calendarInfoArray.add(calendarInfo);
            }
            cur.close();
        }
        else
            throw new MINPermissionException(NO_PERMISSION);


        return calendarInfoArray;
    }


    // Checks if local calendar for this app has already been created in this daviceCalendar.
    // If it was not found, it creates one and then returns the newly created calendar ID.
    // This function returns the calendarID of the local calendar created.
    //
    public long createLocalCalendar()
    {
        // -1 means not found or not created. A missing permission is caught here and also yields
        // -1.
        long calendarID = -1;

        String localCalAccountName = getLocalCalendarAccountName();
        String localCalDisplayName = getLocalCalendarDisplayName();

        try
        {
            // Looking up first keeps one local calendar per account name, instead of inserting a
            // new one on every call.
            calendarID = getCalendarID(localCalAccountName, CalendarContract.ACCOUNT_TYPE_LOCAL);
            if (calendarID == -1)
            {
                ContentValues values = new ContentValues();
                values.put(Calendars.ACCOUNT_NAME, localCalAccountName);
                values.put(Calendars.NAME, localCalDisplayName);
                values.put(Calendars.CALENDAR_DISPLAY_NAME, localCalDisplayName);

                values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                values.put(Calendars.OWNER_ACCOUNT, localCalAccountName);

                values.put(Calendars.SYNC_EVENTS, 1);

                // The provider accepts new calendars only from a sync adapter caller whose account
                // name and type match the inserted row.
                Uri.Builder builder = Calendars.CONTENT_URI.buildUpon();
                builder.appendQueryParameter(Calendars.ACCOUNT_NAME, localCalAccountName);
                builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

                Uri uri = MINMainActivity.getSharedInstance().getContentResolver().insert(builder.build(), values);
                if (uri != null)
                {
                    // The id is read back with a second lookup rather than parsed from the
                    // returned URI.
                    calendarID = getCalendarID(localCalAccountName, CalendarContract.ACCOUNT_TYPE_LOCAL);
                }
            }
        } catch(MINPermissionException exception)
        {
            exception.printStackTrace();
        }
        return calendarID;
    }

    // The app-specific calendar that the app uses to save and retrieve events created by the user inside the app is called a "LocalCalendar."
    // If there was already a local calendar created for the current region, then we retrieve that calendar ID and delete that calendar.
    // By deleting the calendar, all calendar events (stored in CalendarContract.Instances) that belong to this local calendar are deleted as well
    // because CalendarProvider takes care of referential integrity for you.
    //

    public int deleteLocalCalendar()
    {
        // Returns the number of rows deleted, or -1 when no local calendar exists or the read
        // permission is missing.
        int returnValue = -1;

        // Deleting a local calendar needs the calendar ID in the path and the
        // sync adapter, account name and account type query parameters below.

        Uri.Builder builder = Calendars.CONTENT_URI.buildUpon();

        String localCalAccountName = getLocalCalendarAccountName();

        try
        {
            long calendarID = getCalendarID(localCalAccountName, CalendarContract.ACCOUNT_TYPE_LOCAL);
            if (calendarID != -1)
            {
                builder.appendPath(Long.toString(calendarID))
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(Calendars.ACCOUNT_NAME, localCalAccountName)
                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                Uri uri = builder.build();

                returnValue = MINMainActivity.getSharedInstance().getContentResolver().delete(uri, null, null);
            }
        } catch(MINPermissionException exception)
        {
            exception.printStackTrace();
        }

        return returnValue;
    }


    // Checks if local calendar for this app has already been created in this daviceCalendar.
    // If calendar was found, this function returns the calendarID,
    // otherwise sets calID to UNASSIGNED (-1).
    // This function DOES NOT CREATE A CALENDAR.  You'll need to use the createLocalCalendar() function in MINCalendarManager.java
    //
    public long getCalendarID(String accountName, String accountType) throws MINPermissionException
    {
        // Only the first matching row is used if several calendars share the account name and
        // type.
        long calendarID = -1;

        // checks if user has given the right permissions for this phone to read calendars
        if (ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {
            String[] projection = new String[]{Calendars._ID};
            String selection = "(" + Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)";
            String[] selArgs = new String[] {accountName, accountType};

            Cursor cursor = MINMainActivity.getSharedInstance().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    projection,
                    selection,
                    selArgs,
                    null);

            // An empty cursor leaves the result at -1.
            if (cursor.moveToFirst())
            {
                calendarID = cursor.getLong(0);
            }
            cursor.close();
        }
        else
            throw new MINPermissionException(NO_PERMISSION);
        return calendarID;
    }


    /**
     * Guarded by WRITE_CALENDAR, not READ_CALENDAR.
     */
    public ArrayList<MINCalendarEvent> queryEvents(long startTimeInMillis, long endTimeInMillis)  throws MINPermissionException
    {
        // checks if user has given the right permissions for this phone to write calendars
        if (ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {
            ArrayList<MINCalendarEvent> eventArray = new ArrayList<>();

            // Submit the query for instances in the desired date range.
            Cursor cur = CalendarContract.Instances.query(MINMainActivity.getSharedInstance().getContentResolver(),
                    EVENT_PROJECTION,
                    startTimeInMillis,
                    endTimeInMillis);

            int count = cur.getCount();

            Log.d(TAG, "Number of events retrieved: " + count);

            // Retrieved instances are not converted into events here.
            while (cur.moveToNext())
            {
            }
            return eventArray;
        }
        else
            throw new MINPermissionException(NO_PERMISSION);
    }


    /**
     * Returns the occurrences in one calendar that fall within startDate..endDate (epoch ms),
     * sorted by begin. Each occurrence of a recurring event is its own entry, and the entries
     * share the same eventID. Requires WRITE_CALENDAR.
     */
    public ArrayList<MINCalendarEvent> getEventsOnDeviceCalendar(long calendarID, long startDate, long endDate)  throws MINPermissionException
    {
        // checks if user has given the right permissions for this phone to write calendars
        if (ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {
            ArrayList<MINCalendarEvent> eventArray = new ArrayList<>();

            ContentResolver cr = MINMainActivity.getSharedInstance().getContentResolver();
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes begin then end, in epoch milliseconds, as path segments, so
            // the order of these two calls matters.
            ContentUris.appendId(builder, startDate);
            ContentUris.appendId(builder, endDate);
            Uri eventsUri = builder.build();

            String calendarIDString = Long.toString(calendarID);
            String selection = "((calendar_id = ?))";

            String[] selectionArgs = new String[] {""+calendarIDString};
            Cursor cur =  cr.query(eventsUri,
                    EVENT_PROJECTION,
                    selection,
                    selectionArgs,
                    CalendarContract.Instances.BEGIN + " ASC");


            int count = cur.getCount();
            Log.d(TAG, "Number of events retrieved: " + count);

            while (cur.moveToNext())
            {
                MINCalendarEvent event = new MINCalendarEvent();
                // eventID is an int, so the provider's long id is narrowed here.
                event.eventID = cur.getInt(EVENT_PROJECTION_EVENT_ID);
                event.title = cur.getString(EVENT_PROJECTION_TITLE);
                event.eventLocation = cur.getString(EVENT_PROJECTION_EVENT_LOCATION);
                event.dtStart = new DateTime(cur.getLong(EVENT_PROJECTION_DTSTART));
                event.dtEnd = new DateTime(cur.getLong(EVENT_PROJECTION_DTEND));
                event.eventTimeZone = cur.getString(EVENT_PROJECTION_EVENT_TIMEZONE);
                eventArray.add(event);
            }
            return eventArray;
        }
        else
            throw new MINPermissionException(NO_PERMISSION);
    }

    // Converts google calendar event obect to our standard calendar object MINCalendarEvent.
    //
    public static MINCalendarEvent createCalendarEvent(Events calendar, Event event)
    {
        // Never returns null. Throws if the event lacks a creator, an organizer, a start or an
        // end.
        MINCalendarEvent calendarEvent = null;

        // Calendar data
        //
        calendarEvent = new MINCalendarEvent(calendar, event);

        return calendarEvent;
    }


    // tells us if the user has granted calendar write permissions
    //
    public boolean userHasGrantedWritePermissions()
    {
        return ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }


    // Starts MINCalendarSyncService every time the app boots
    //
    public void enableCalendarSyncServiceOnBoot()
    {
        // Enable MINCalendarSyncServiceReceiver to be run after boot
        //
        Context context = MINMainActivity.getSharedInstance().getApplicationContext();
        // The enabled state of the boot receiver persists across restarts. DONT_KILL_APP keeps the
        // running process alive while it changes.
        ComponentName receiver = new ComponentName(context, MINCalendarSyncServiceReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


        // Disables MINCalendarSyncService every time the app boots
        //
        public void disableCalendarSyncServiceOnBoot()
        {
            // Disable MINCalendarSyncServiceReceiver to be run after boot
            //
            Context context = MINMainActivity.getSharedInstance().getApplicationContext();
            ComponentName receiver = new ComponentName(context, MINCalendarSyncServiceReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }


    // starts an instance of the calendar sync service immediately
    //
    public void startOneTimeCalendarSyncService()
    {
        Context context = MINMainActivity.getSharedInstance().getApplicationContext();

        TimeZone timeZoneObj = TimeZone.getDefault();
        // A zone ID such as "America/Los_Angeles", not a display name such as "Pacific Standard
        // Time".
        String timeZone = timeZoneObj.getID();

        String orderBy = "startTime";
        // Deleted events are requested too; the Google API returns them with status cancelled.
        boolean showDeleted = true;

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        Intent serviceIntent = new Intent(context, MINCalendarSyncService.class);
        // currentCalendarSettings must be set before this call, because it is dereferenced without
        // a check.
        serviceIntent.putExtra("EXTRA_SERVICE_ACCOUNT_ID", currentCalendarSettings.serviceAccountID);
        serviceIntent.putExtra("EXTRA_CALENDAR_ID", currentCalendarSettings.marketCalendarID);
        serviceIntent.putExtra("EXTRA_MAX_ATTENDEES", currentCalendarSettings.maxAttendeesToRetrieve);
        serviceIntent.putExtra("EXTRA_TIME_ZONE", timeZone);

        // Request events from now until the search span ends.
        //
        serviceIntent.putExtra("EXTRA_START_TIME_IN_MILLIS", System.currentTimeMillis());
        // The end time is now plus the search span; for example, a span of 604800000 ms requests
        // one week ahead.
        serviceIntent.putExtra("EXTRA_END_TIME_IN_MILLIS", System.currentTimeMillis()+currentCalendarSettings.searchSpanInMillis);

        serviceIntent.putExtra("EXTRA_ORDER_BY", orderBy);
        serviceIntent.putExtra("EXTRA_SHOW_DELETED", showDeleted);
        serviceIntent.putExtra("EXTRA_CALENDAR_SETTINGS_FOLDER", appConfig.currentRegionDirectoryOnDevice);

        // Start service using this intent
        //
        context.startService(serviceIntent);
    }



    // Enables the sync service on boot and has the receiver schedule a repeating calendar sync alarm
    // using the current calendar settings.
    //
    public void startRepeatingCalendarSyncAlarm()
    {
        enableCalendarSyncServiceOnBoot();
        // currentCalendarSettings must be set before this call.
        calendarServiceReceiver.startCalendarSyncAlarm(MINMainActivity.getSharedInstance().getApplicationContext(), currentCalendarSettings);
        // Set only after scheduling, so an exception from the receiver leaves the flag unchanged.
        syncServiceAlarmStarted = true;
    }


    // Disables the sync service on boot and stops the repeating calendar sync alarm.
    //
    public void stopRepeatingCalendarSyncAlarm()
    {
        disableCalendarSyncServiceOnBoot();
        calendarServiceReceiver.stopCalendarSyncAlarm(MINMainActivity.getSharedInstance().getApplicationContext());
        syncServiceAlarmStarted = false;
    }




}
