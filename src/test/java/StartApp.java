/*
 * Runs in Robolectric with native graphics. It starts local servers for content, Google Calendar,
 * Twitter and Maps, installs a calendar provider holding two events for today, and launches the
 * main activity. It then answers the region and market dialogs and waits for the drawer and the
 * default page. Screenshots are saved in numbered order along the way, and every server is stopped
 * in the finally block even when a step throws.
 */
import android.app.Dialog;
import android.support.v4.app.DialogFragment;

import com.eltatia.common.MINMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.CalendarProvider;
import standin.ContentServer;
import standin.GoogleCalendarServer;
import standin.GoogleMapsServer;
import standin.TwitterServer;
import support.AppDriver;
import support.DeviceCalendars;

/**
 * The start (not a test): serves the sample content on 127.0.0.1, launches the app, answers the
 * region and market dialogs as a user would (-Dregion, -Dmarket), lets the first launch run to the
 * drawer and the default page, and draws the screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        GoogleCalendarServer calendarServer = new GoogleCalendarServer(new File("stubs/content/calendar/retail-events.json"),
                new File("src/main/assets/google_calendar_secret.p12"));
        CalendarProvider.install();
        // Integer division by 3600000 ms rounds the epoch time down to a whole hour, so 10:42
        // becomes 10:00. The events then run from 11:00 to 12:00 and from 13:00 to 14:00.
        long today = System.currentTimeMillis() / 3600000 * 3600000;
        DeviceCalendars.addEvent(DeviceCalendars.addCalendar("Work", 0xFF1E88E5), "Budget review", today + 3600000, today + 7200000);
        DeviceCalendars.addEvent(DeviceCalendars.addCalendar("Home", 0xFFE53935), "Dentist", today + 10800000, today + 14400000);
        TwitterServer twitter = new TwitterServer(new File("stubs/content/twitter"));
        GoogleMapsServer maps = new GoogleMapsServer(new File("stubs/content/maps/places.json"));
        try {
            MINMainActivity activity = AppDriver.launch().get();
            AppDriver.screenshot(activity, new File("target/screens/1-launch.png"));
            DialogFragment regionDialog = AppDriver.waitForDialog(activity, "RegionSelection");
            AppDriver.screenshot(activity, new File("target/screens/2-regions.png"));
            AppDriver.pick(regionDialog, System.getProperty("region", "United States"));
            // The market dialog is expected when its fragment is already present or when the
            // chosen region has more than one market.
            if (activity.getSupportFragmentManager().findFragmentByTag("MarketSelection") != null
                    || AppDriver.appConfig().getCurrentRegion().numberOfMarkets() > 1) {
                DialogFragment marketDialog = AppDriver.waitForDialog(activity, "MarketSelection");
                AppDriver.screenshot(activity, new File("target/screens/3-markets.png"));
                AppDriver.pick(marketDialog, System.getProperty("market", "Retail"));
            }
            AppDriver.waitForDrawer(activity);
            // The default page may first download its content behind a progress dialog: let it finish.
            long end = System.currentTimeMillis() + 30_000;
            // Stops waiting once no shown dialog is still showing or 30 seconds have passed, so a
            // dialog that never closes cannot stall the run.
            AppDriver.waitUntil(() -> System.currentTimeMillis() > end || ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            long shown = System.currentTimeMillis() + 1_000;
            // Pauses a fixed second after the dialogs close, before the default page is captured.
            AppDriver.waitUntil(() -> System.currentTimeMillis() > shown);
            AppDriver.screenshot(activity, new File("target/screens/4-default-page.png"));
            // Passing false opens the drawer without animation, so it is fully open for the next
            // screenshot.
            activity.drawerLayout.openDrawer(activity.recyclerView, false);
            AppDriver.waitUntil(() -> true);
            AppDriver.screenshot(activity, new File("target/screens/5-drawer.png"));
        } finally {
            // Each server is stopped even if a wait or screenshot threw.
            twitter.stop();
            maps.stop();
            server.stop();
            calendarServer.stop();
        }
    }
}
