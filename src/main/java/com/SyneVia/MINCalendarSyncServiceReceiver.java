/*
 * Drives periodic calendar syncing with a repeating alarm whose broadcasts come back to this
 * receiver. On each broadcast it first makes sure a current region is set, since the region folder
 * holds the calendar settings. After a boot it re-arms the alarm from those stored settings. It
 * then turns the alarm's extras (account, calendar, attendee cap, search span) into a
 * MINCalendarSyncService intent covering now through now plus the span. Without calendar write
 * permission it cancels the alarm instead. startCalendarSyncAlarm and stopCalendarSyncAlarm match
 * the same PendingIntent through request code 0 and this receiver class.
 */
package com.SyneVia;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.eltatia.common.MINPreferences;
import com.model.MINAppConfiguration;
import com.model.MINRegion;
import com.model.MINRegionCategory;

import java.util.TimeZone;

public class MINCalendarSyncServiceReceiver extends BroadcastReceiver {

    private int maxAttendees;
    private String calendarID;
    private String serviceAccountID;
    private long searchSpanInMillis;

    @Override
    public void onReceive(Context context, Intent intent) {

        // After a reboot, or in a new process started by the alarm, the app has not loaded its
        // region yet: take the one the user chose, whose folder holds the calendar settings.
        MINAppConfiguration appConfiguration = MINAppConfiguration.getSharedInstance();
        // The region is only looked up when none is set, so an already running app keeps its
        // current region.
        if (appConfiguration.getCurrentRegion() == null) {
            // The preferences are initialised first because the saved region GUID is read from
            // them inside the loop.
            MINPreferences.getSharedInstance().init();
            for (MINRegionCategory regionCategory : appConfiguration.getCurrentAppDefinition().regionCategoriesArray) {
                for (MINRegion region : regionCategory.regionsArray) {
                    // Every region whose GUID matches is set in turn, so with duplicates the last
                    // one wins; with no match the current region stays unset.
                    if (region.regionGUID.equals(MINPreferences.getSharedInstance().getSettings_regionGUID())) {
                        appConfiguration.setCurrentRegion(region);
                    }
                }
            }
        }

        // Alarms do not survive a reboot: arm it again from the stored settings.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Settings are read from the region folder resolved above; the alarm's extras are
            // taken from them.
            MINCalendarSettings calSettings = new MINCalendarSettings();
            calSettings.loadFromDevice(appConfiguration.currentRegionDirectoryOnDevice);
            // After re-arming, a boot broadcast still goes through the extras check below, and the
            // alarm's first fire comes 5,000 ms later.
            startCalendarSyncAlarm(context, calSettings);
        }

        Bundle extras = intent.getExtras();
        if(extras != null) {

            // Only enter the service to invoke a new sync if the user has granted permission to access the calendar
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                this.serviceAccountID = extras.getString(MINCalendarSyncService.EXTRA_SERVICE_ACCOUNT_ID);
                this.calendarID = extras.getString(MINCalendarSyncService.EXTRA_CALENDAR_ID);
                this.maxAttendees = extras.getInt(MINCalendarSyncService.EXTRA_MAX_ATTENDEES, 10);
                // The span is added to the current time below to form the end of the query window.
                this.searchSpanInMillis = extras.getLong(MINCalendarSyncService.EXTRA_SEARCH_SPAN_IN_MILLIS, System.currentTimeMillis());
                TimeZone defaultTimeZone = TimeZone.getDefault();
                String tzname = defaultTimeZone.getID();
                // Every sync asks for events ordered by start time and includes cancelled ones,
                // which the service needs in order to delete tracked events.
                String orderBy = "startTime";
                boolean showDeleted = true;

                MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

                Intent synchIntent = new Intent(context, MINCalendarSyncService.class);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_SERVICE_ACCOUNT_ID, serviceAccountID);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_CALENDAR_ID, calendarID);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_MAX_ATTENDEES, maxAttendees);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_TIME_ZONE, tzname);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_START_TIME_IN_MILLIS, System.currentTimeMillis());
                // Example: with a span of 86,400,000 ms and the clock at T, the window is T to
                // about T + 86,400,000, one day. The two clock reads are separate, so the window
                // can be a few milliseconds longer than the span.
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_END_TIME_IN_MILLIS, System.currentTimeMillis() + searchSpanInMillis);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_ORDER_BY, orderBy);
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_SHOW_DELETED, showDeleted);
                // The folder comes from the shared configuration after the region lookup above;
                // the service both reads and writes the settings there.
                synchIntent.putExtra(MINCalendarSyncService.EXTRA_CALENDAR_SETTINGS_FOLDER, appConfig.currentRegionDirectoryOnDevice);

                // The service queues intents and handles them one at a time, so a sync still
                // running when the next alarm fires just delays the next one.
                context.startService(synchIntent);
            } else {
                // Once permission is gone the repeating alarm is cancelled; only a new call to
                // startCalendarSyncAlarm arms it again.
                stopCalendarSyncAlarm(context);
            }
        }
    }

    /**
     * Null settings schedule nothing.
     */
    public void startCalendarSyncAlarm(Context context, MINCalendarSettings calSettings) {

        if(calSettings != null) {

            // Repeating alarm that triggers the sync receiver, first after 5 seconds
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm targets this receiver, and its extras come back as the extras read in
            // onReceive.
            Intent intent = new Intent(context, MINCalendarSyncServiceReceiver.class);
            intent.putExtra(MINCalendarSyncService.EXTRA_SERVICE_ACCOUNT_ID, calSettings.serviceAccountID);
            intent.putExtra(MINCalendarSyncService.EXTRA_CALENDAR_ID,  calSettings.marketCalendarID);
            intent.putExtra(MINCalendarSyncService.EXTRA_MAX_ATTENDEES, calSettings.maxAttendeesToRetrieve);
            intent.putExtra(MINCalendarSyncService.EXTRA_SEARCH_SPAN_IN_MILLIS, calSettings.searchSpanInMillis);

            // Request code 0. A matching PendingIntent that already exists takes these extras.
            // Matching ignores extras, so stopCalendarSyncAlarm's plain intent finds this one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int intervalInMillis = 60000; // 1 minute intervals to check whether there are any updates or not
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. The first fire is 5,000 ms from now, then about every 60,000 ms, since
            // repeating alarms on newer Android versions are inexact.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, intervalInMillis, alarmIntent);
         }
    }

    public void stopCalendarSyncAlarm(Context context) {

        Intent intent = new Intent(context, MINCalendarSyncServiceReceiver.class);
        // Same receiver class and request code 0 as when the alarm was armed, so this
        // PendingIntent matches the armed one despite having no extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels every alarm whose intent matches sender; if none is armed, nothing happens.
        alarmManager.cancel(sender);
    }
}
