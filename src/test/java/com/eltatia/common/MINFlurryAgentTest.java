/*
 * Checks the app's analytics wrapper against the Flurry agent's recorded lists of events and
 * errors. Events logged while an activity session runs must reach the list, and events logged
 * after the activity is destroyed must not. An uncaught exception must be recorded as an error
 * before the application's saved previous handler runs. Each test starts a server for
 * stubs/content first and stops it afterwards.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINFlurryAgentTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eventsLoggedWhileTheSessionRunsReachFlurry() {
        ActivityController<MINMainActivity> controller = AppDriver.launchMarket(null, "Retail");
        MINMainActivity activity = controller.get();
        // Clearing the list after launch drops the events that startup logged, so index 0 below is
        // the one that drawer item 7 produces.
        FlurryAgent.events.clear();

        activity.onItemSelected(7);
        AppDriver.waitUntil(() -> !FlurryAgent.events.isEmpty());
        assertEquals("Page View - Inbox", FlurryAgent.events.get(0));

        // Pausing, stopping and destroying the activity ends the session, so the log call that
        // follows must be dropped.
        controller.pause().stop().destroy();
        MINFlurryAgent.logEvent("After the session", true);
        assertFalse(FlurryAgent.events.contains("After the session"));
    }

    @Test
    public void aCrashIsReportedBeforeThePreviousHandlerRuns() throws Exception {
        MINMainActivity activity = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(activity, "RegionSelection"), "United States");
        List<String> reportedBeforePrevious = new ArrayList<>();
        // Replaces the application's stored previous handler with one that copies the errors
        // recorded so far. If the app's own handler reported first, the copy holds "Uncaught".
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "previousExceptionHandler",
                (Thread.UncaughtExceptionHandler) (thread, e) -> reportedBeforePrevious.addAll(FlurryAgent.errors));
        // The list is cleared after the region pick, so the crash's report is the only error the
        // copy can hold.
        FlurryAgent.errors.clear();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // Joining the thread lets its uncaught-exception handling finish before the assertion
        // reads the copied list.
        crashing.join();
        assertEquals(List.of("Uncaught"), reportedBeforePrevious);
    }
}
