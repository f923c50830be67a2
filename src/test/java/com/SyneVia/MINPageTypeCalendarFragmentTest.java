/*
 * Drives the market's calendar page under Robolectric. Setup starts servers for market content and
 * for remote events, which are read from a temporary copy of the events file. It also adds a Work
 * and a Home device calendar with one event each, launches the app and opens the first
 * calendar-type page. Helpers grant calendar access, pick form rows by title, and list what the
 * week view gets for a month as "title colour" strings. Sync tests fire the scheduled alarm, run
 * the sync service on the intent it leaves, and count events in calendar 1 once its finished
 * broadcast arrives.
 */
package com.SyneVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.eltatia.common.MINMainActivity;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.CalendarProvider;
import standin.ContentServer;
import standin.GoogleCalendarServer;
import support.AppDriver;
import support.DeviceCalendars;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeCalendarFragmentTest {

    /**
     * ARGB colours of the two device calendars, which the page is expected to give to their
     * events.
     */
    private static final int WORK_COLOR = 0xFF1E88E5, HOME_COLOR = 0xFFE53935;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer contentServer;
    private GoogleCalendarServer calendarServer;
    /**
     * Temporary copy of the remote events file that the calendar server reads, so a sync test can
     * rewrite it without changing the shared file it is copied from.
     */
    private File remoteEvents;
    private MINMainActivity activity;
    private MINPageTypeCalendarFragment page;
    private Calendar today10 = Calendar.getInstance();
    private int pageIndex;

    /** A new user with a work and a home calendar on the device opens the market's calendar page. */
    @Before
    public void openCalendarPage() throws Exception {
        contentServer = new ContentServer(new File("stubs/content"));
        remoteEvents = temporaryFolder.newFile();
        FileUtils.copyFile(new File("stubs/content/calendar/retail-events.json"), remoteEvents);
        calendarServer = new GoogleCalendarServer(remoteEvents, new File("src/main/assets/google_calendar_secret.p12"));
        CalendarProvider.install();
        today10.set(Calendar.HOUR_OF_DAY, 10);
        today10.set(Calendar.MINUTE, 0);
        long work = DeviceCalendars.addCalendar("Work", WORK_COLOR);
        long home = DeviceCalendars.addCalendar("Home", HOME_COLOR);
        // Budget review runs from 10:00 to 11:00 in Work, since 3600000 ms is one hour. Dentist
        // runs from 12:00 to 12:30 in Home, since 7200000 and 9000000 ms are two and two and a
        // half hours. Both events fall on the same day.
        DeviceCalendars.addEvent(work, "Budget review", today10.getTimeInMillis(), today10.getTimeInMillis() + 3600000);
        DeviceCalendars.addEvent(home, "Dentist", today10.getTimeInMillis() + 7200000, today10.getTimeInMillis() + 9000000);

        activity = AppDriver.launchRetail();
        // Starts at 0 and stops at the first page whose type is the calendar view.
        while (!AppDriver.appConfig().currentPageArray.get(pageIndex).pageType.equals(MINPageDefinition.kCalendarView)) {
            pageIndex++;
        }
        open();
    }

    /**
     * Selects the page as its drawer row would, then fetches the fragment by its tag; calling it
     * again reopens the page, which tests use to check what it restores.
     */
    private void open() {
        activity.onItemSelected(pageIndex);
        AppDriver.waitUntil(() -> true);
        page = (MINPageTypeCalendarFragment) activity.getSupportFragmentManager().findFragmentByTag("p-calendar");
    }

    @After
    public void stopServers() {
        contentServer.stop();
        calendarServer.stop();
    }

    /** Configure calendars: asks for calendar access first, then the settings dialog opens. */
    private DialogFragment configure() {
        shadowOf(activity).clickMenuItem(R.id.configure_calendar);
        // Without WRITE_CALENDAR the menu first leaves an alert. Clicking its positive button and
        // idling the main looper sends the permission request, which is then granted and reported
        // back with one grant for each of the two permissions requested.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        AppDriver.waitUntil(() -> true);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CalendarSettings");
    }

    /** The form's first row of that title (the suggested events repeat their rows' titles). */
    private static ViewGroup row(DialogFragment dialog, String rowTitle) {
        ListView list = dialog.getView().findViewById(R.id.list);
        // A row qualifies only if it is a ViewGroup whose child 0 is a TextView holding exactly
        // the title; each row view is asked from the adapter with no view to reuse.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            ViewGroup row = view instanceof ViewGroup ? (ViewGroup) view : null;
            if (row != null && row.getChildAt(0) instanceof TextView && rowTitle.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + rowTitle);
    }

    private static void toggle(DialogFragment dialog, String rowTitle) {
        // Child 1 of the row is the control that the click switches.
        row(dialog, rowTitle).getChildAt(1).performClick();
    }

    private static void pickDate(DialogFragment dialog, String rowTitle, Calendar day) {
        row(dialog, rowTitle).performClick();
        // Clicking the date row leaves a DatePickerDialog as the latest dialog; the day is set on
        // it and confirmed, then the main looper runs so the form takes the date.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment suggested() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DefaultCalendarItems");
    }

    /** Save, or cancel, the suggested events, and answer the question that follows. */
    private void confirm(DialogFragment suggested, int button, int answer) {
        suggested.getView().findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        AppDriver.waitUntil(() -> true);
    }

    private static void save(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.saveButton).performClick();
        AppDriver.waitUntil(() -> true);
    }

    /** What the week view gets for the month of that day: "title colour" per event. */
    private List<String> shown(Calendar day) {
        List<String> shown = new ArrayList<>();
        // Calendar.MONTH counts from 0, and onMonthChange is given the month counted from 1, so a
        // day in March passes 2 + 1 = 3.
        for (WeekViewEvent event : page.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1)) {
            // Integer.toHexString of an opaque ARGB int gives eight lowercase digits, so
            // WORK_COLOR prints as ff1e88e5.
            shown.add(event.getName() + " " + Integer.toHexString(event.getColor()));
        }
        return shown;
    }

    @Test
    public void afterAccessIsGrantedThePageShowsTheEventsOfBothDeviceCalendarsInTheirColours() {
        assertTrue(shown(today10).isEmpty());

        save(configure());

        // The request asks for read and then write access, matching the two grants that
        // configure() reports back.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of("Budget review ff1e88e5", "Dentist ffe53935"), shown(today10));
    }

    @Test
    public void theSettingsDialogChangesWhichCalendarsShow() {
        // The first save grants access; the second configure() skips the permission branch because
        // access is already held, and switching Home off hides Dentist.
        save(configure());
        DialogFragment settings = configure();
        toggle(settings, "Home");
        save(settings);

        assertEquals(List.of("Budget review ff1e88e5"), shown(today10));
    }

    @Test
    public void theCalendarChosenInTheSpinnerIsStillTheOnlyOneShownWhenThePageOpensAgain() {
        save(configure());
        ((Spinner) page.getView().findViewById(R.id.calendarSpinner)).setSelection(1);
        AppDriver.waitUntil(() -> true);
        assertEquals(List.of("Budget review ff1e88e5"), shown(today10));

        open();

        assertEquals(List.of("Budget review ff1e88e5"), shown(today10));
    }

    @Test
    public void withNoSavedPageSettingsThePageShowsTheMarketsNumberOfDays() {
        // The shared settings say seven days, and the page's own config file is deleted, so the
        // reopened page has only the market setting to go by.
        MINCalendarManager.getSharedInstance().currentCalendarSettings.daysVisibleInWeekView = 7;
        new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, AppDriver.appConfig().currentPageArray.get(pageIndex).pageConfigFileName).delete();

        open();

        assertEquals(7, ((WeekView) page.getView().findViewById(R.id.weekView)).getNumberOfVisibleDays());
    }

    @Test
    public void withSevenDaysThePageOpensOnASpanHoldingTodayWithTodaysEventsDrawn() {
        save(configure());
        ((Spinner) page.getView().findViewById(R.id.daysToViewSpinner)).setSelection(2);
        AppDriver.waitUntil(() -> true);

        open();

        WeekView weekView = page.getView().findViewById(R.id.weekView);
        assertEquals(7, weekView.getNumberOfVisibleDays());
        // A fixed 1080 by 1920 measure, layout and draw make the week view place its events; draw
        // needs a canvas, here one backed by a bitmap of the same size.
        weekView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        weekView.layout(0, 0, 1080, 1920);
        weekView.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        List<String> drawn = new ArrayList<>();
        // mEventRects is WeekView's private list of event rectangles, read by reflection. An entry
        // counts as drawn only if drawing gave it a rectF, so events outside the visible days are
        // left out.
        for (Object eventRect : (List<?>) ReflectionHelpers.getField(weekView, "mEventRects")) {
            if (ReflectionHelpers.getField(eventRect, "rectF") != null) {
                drawn.add(((WeekViewEvent) ReflectionHelpers.getField(eventRect, "event")).getName());
            }
        }
        assertEquals(List.of("Budget review", "Dentist"), drawn);
    }

    @Test
    public void thePreconfiguredEventsAppearInTheTargetCalendarAfterSaving() {
        save(configure());
        // Saving the calendar settings offers the suggested events in their own dialog; saving
        // them leaves an alert whose positive answer creates them.
        DialogFragment suggested = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DefaultCalendarItems");
        save(suggested);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> true);

        Calendar tomorrow = (Calendar) today10.clone();
        tomorrow.add(Calendar.DATE, 1);
        List<String> shown = shown(tomorrow);
        // shown(tomorrow) covers tomorrow's whole month, so the daily item is counted from
        // tomorrow to the month's last day. If tomorrow is the 20th of a 30-day month, the count
        // is 30 - 20 + 1 = 11.
        assertTrue(shown.toString(), shown.contains("Morning stock check ff1e88e5") && shown.contains("Weekly team huddle ff1e88e5"));
        // The daily item repeats on every later day of the month.
        assertEquals(tomorrow.getActualMaximum(Calendar.DAY_OF_MONTH) - tomorrow.get(Calendar.DAY_OF_MONTH) + 1,
                shown.stream().filter(e -> e.startsWith("Morning stock check")).count());
        assertTrue(MINCalendarManager.getSharedInstance().currentCalendarSettings.defaultCalendarItemsCreated);
    }

    @Test
    public void answeringNoToCancellingTheSuggestedEventsGoesBackToTheirForm() {
        save(configure());

        confirm(suggested(), R.id.cancelButton, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(suggested() != null && suggested().getDialog().isShowing());
    }

    @Test
    public void aSuggestedEventSwitchedOffInTheFormOfferedAgainIsNotCreated() {
        save(configure());
        // Title of the switch row for creating a suggested event; toggle() reaches the first such
        // row, which the counts below show is the morning stock check.
        String add = activity.getString(R.string.create_calendar_item);
        toggle(suggested(), add);
        confirm(suggested(), R.id.cancelButton, AlertDialog.BUTTON_POSITIVE);
        DialogFragment settings = configure();
        toggle(settings, "Home");
        save(settings);

        // Offered again with every switch on: the morning stock check is switched off again.
        toggle(suggested(), add);
        confirm(suggested(), R.id.saveButton, AlertDialog.BUTTON_POSITIVE);

        // count() queries device events by title, so 0 means the switched-off event was not
        // created and 1 means the other was created once.
        assertEquals(0, count("title = 'Morning stock check'"));
        assertEquals(1, count("title = 'Weekly team huddle'"));
    }

    @Test
    public void aSuggestedEventMovedToAnEarlierStartDayIsSavedEndingOnTheDayItsEndDateShows() {
        save(configure());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        pickDate(suggested(), "End date", day);
        day.add(Calendar.DATE, -1);
        pickDate(suggested(), "Start date", day);
        // The end date as the form displays it, read from the row's child 1, is the text the saved
        // DTEND must format to.
        String shownEnd = ((TextView) row(suggested(), "End date").getChildAt(1)).getText().toString();

        confirm(suggested(), R.id.saveButton, AlertDialog.BUTTON_POSITIVE);

        try (Cursor event = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DTEND}, "title = 'Morning stock check'", null, null)) {
            assertTrue(event.moveToFirst());
            assertEquals(shownEnd, DateFormat.getDateFormat(activity).format(new Date(event.getLong(0))));
        }
    }

    @Test
    public void aCalendarRenamedOnTheDeviceIsTheTargetSavedWhenPickedByItsNewName() {
        save(configure());
        ContentValues renamed = new ContentValues();
        renamed.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Family");
        RuntimeEnvironment.getApplication().getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, renamed,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?", new String[]{"Home"});

        DialogFragment settings = configure();
        toggle(settings, "Copy the retail events to my calendar");
        // Clicking the target calendar row leaves an alert listing device calendars by name;
        // Family is clicked by its index in that list.
        row(settings, "My calendar for the events").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("Family"));
        save(settings);

        MINCalendarSettings saved = MINCalendarManager.getSharedInstance().currentCalendarSettings;
        assertEquals("Family", saved.targetDeviceCalendarDisplayName);
        // The saved name follows the rename while the ID stays 2, the second calendar added.
        assertEquals(2, saved.targetDeviceCalendarID); // Home's ID
    }

    @Test
    public void settingsMadeAnewAreSavedAndLoadedBack() throws Exception {
        // A fresh settings object with only marketCalendarID set is written to a new temporary
        // folder and read into another object; both calls are expected to return true.
        String folder = temporaryFolder.newFolder().getPath();
        MINCalendarSettings settings = new MINCalendarSettings();
        settings.marketCalendarID = "retail-events@group.calendar.google.com";

        assertTrue(settings.writeToDevice(folder));
        MINCalendarSettings loaded = new MINCalendarSettings();
        assertTrue(loaded.loadFromDevice(folder));
        assertEquals(settings.marketCalendarID, loaded.marketCalendarID);
    }

    private int syncRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm's PendingIntent. Robolectric records the service this
        // starts without running it, so the service is built and started by hand below with the
        // same intent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        alarm.operation.send();
        AppDriver.waitUntil(() -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A one-element array serves as the counter, since the anonymous receiver can only capture
        // effectively final locals.
        int[] finished = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0]++;
            }
        };
        // The receiver is registered before the service starts, so a finished broadcast sent
        // during the run is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(MINCalendarManager.CALENDAR_SYNC_FINISHED_INTENT_FILTER));
        Robolectric.buildService(MINCalendarSyncService.class, started).create().startCommand(0, 1);
        AppDriver.waitUntil(() -> finished[0] > 0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Counts events in device calendar 1, Work, the first calendar added.
        return count("calendar_id = 1");
    }

    private int count(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aOneTimeSyncIsAskedForFromNowInTheDevicesTimeZone() {
        // Taken before the call, so a start time at or after it shows the sync is asked to start
        // from now.
        long before = System.currentTimeMillis();

        MINCalendarManager.getSharedInstance().startOneTimeCalendarSyncService();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimeZone.getDefault().getID(), started.getStringExtra(MINCalendarSyncService.EXTRA_TIME_ZONE));
        assertTrue(started.getLongExtra(MINCalendarSyncService.EXTRA_START_TIME_IN_MILLIS, 0) >= before);
    }

    @Test
    public void aSyncRunCopiesTheRemoteEventsIntoTheTargetCalendarAndRemovesOneDeletedRemotely() throws Exception {
        DialogFragment settings = configure();
        toggle(settings, "Copy the retail events to my calendar");
        save(settings);

        // 1 + 4 is the one device event already in calendar 1 plus four copied remote events; the
        // regional sales call is expected to be saved as free time.
        assertEquals(1 + 4, syncRun());
        assertEquals(1, count("title = 'Regional sales call' AND availability = " + CalendarContract.Events.AVAILABILITY_FREE));

        // The regex turns only the first "confirmed" that directly precedes the Customer workshop
        // summary into "cancelled", keeping the whitespace and summary through group 1. The next
        // run then sees that event as deleted remotely and leaves 1 + 3.
        FileUtils.writeStringToFile(remoteEvents, FileUtils.readFileToString(remoteEvents, "UTF-8")
                .replaceFirst("\"confirmed\",(\\s+\"summary\": \"Customer workshop\")", "\"cancelled\",$1"), "UTF-8");
        assertEquals(1 + 3, syncRun());
        assertEquals(0, count("title = 'Customer workshop'"));
    }

    @Test
    public void afterARebootTheSyncAlarmIsArmedAgainAndSyncsWithNoActivity() throws Exception {
        DialogFragment settings = configure();
        toggle(settings, "Copy the retail events to my calendar");
        save(settings);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm armed by saving is cancelled and a new process started, so any alarm found
        // after the boot broadcast must come from the receiver.
        alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
        AppDriver.newProcess();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setClass(RuntimeEnvironment.getApplication(), MINCalendarSyncServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        PendingIntent operation = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
        assertEquals("retail-events@group.calendar.google.com",
                shadowOf(operation).getSavedIntent().getStringExtra(MINCalendarSyncService.EXTRA_CALENDAR_ID));
        assertEquals(1 + 4, syncRun());
    }
}
