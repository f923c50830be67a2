/*
 * Tests that choices made on the settings screen take effect when the app next starts. Each test
 * launches into Retail and opens settings from the menu. It builds the settings activity from the
 * intent the main activity started, taps rows in its preference list, and tears the settings down.
 * It then relaunches the app, which clears the app's singletons, so the result must come from what
 * was stored.
 */
package com.eltatia.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.modere.shifting_retail_usa.R;
import com.urbanairship.UAirship;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        // Each test sets `server` first, since this stop has no null check.
        server.stop();
    }

    @Test
    public void anotherServerDirectoryAndResetContentSetInTheSettingsAreUsedAtTheNextStart() throws Exception {
        // A second app definition directory whose region has another name.
        File content = temporaryFolder.newFolder();
        // Copies the stubs to a temporary folder before adding a second definition to them.
        FileUtils.copyDirectory(new File("stubs/content"), content);
        String definition = FileUtils.readFileToString(new File(content, "appdef/miAppDefinition.json"), UTF_8);
        // The copy under appdef2 differs only in its region name, so seeing "United States 2" at
        // the next start proves that directory was read.
        FileUtils.writeStringToFile(new File(content, "appdef2/miAppDefinition.json"), definition.replace("\"United States\"", "\"United States 2\""), UTF_8);
        server = new ContentServer(content);

        MINMainActivity activity = AppDriver.launchRetail();

        shadowOf(activity).clickMenuItem(R.id.settings);
        // Robolectric does not start the settings activity itself. The intent the menu tap started
        // is taken and used to build it.
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Idles the main looper once so the preference fragment is attached and its list is
        // filled.
        AppDriver.waitUntil(() -> true);
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        // The default server directory with "2" appended. The next launch reaches the appdef2 copy
        // only if this is the name it resolves to.
        String newDirectory = activity.getString(R.string.app_definition_dir_on_server) + "2";
        EditTextPreference directory = (EditTextPreference) tap(fragment, "AppDefinitionDirOnServer");
        // Types the directory into the preference's edit dialog. The next line confirms it with OK
        // so it is saved.
        directory.getEditText().setText(newDirectory);
        ((AlertDialog) directory.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reset content is tapped so the next start loads the definition again instead of reusing
        // what is stored.
        tap(fragment, "ResetContent");
        // Confirms the new directory reached the shared preferences instance before the app
        // restarts.
        assertEquals(newDirectory, MINPreferences.getSharedInstance().getSettings_appDefinitionDirOnServer());
        // Tears the settings activity down fully before the relaunch, as a user leaving settings
        // would.
        settings.pause().stop().destroy();

        // `launch` starts a new process-like state, so preferences are reread and the region
        // dialog comes from the new directory.
        MINMainActivity next = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(next, "RegionSelection"), "United States 2");
        // The market dialog appearing shows the second definition loaded after the region was
        // picked.
        AppDriver.waitForDialog(next, "MarketSelection");
    }

    @Test
    public void notificationsTurnedOffInTheSettingsStayOffAndReachThePushManagerAtTheNextTakeOff() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();

        shadowOf(activity).clickMenuItem(R.id.settings);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AppDriver.waitUntil(() -> true);
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Tapping the notifications row turns it off, since the test expects false at the next
        // start.
        tap(fragment, MINPreferences.kUAUserNotificationsEnabled);
        // A setting changed next is written by MINPreferences, with all its values.
        tap(fragment, "ResetContent");
        settings.pause().stop().destroy();

        // The relaunch runs the app's start again, including push take-off, which reads the stored
        // setting.
        AppDriver.launch();
        // The push manager must have been given the stored off value during that take-off.
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    /** Taps the settings row of this key. */
    private static Preference tap(PreferenceFragment fragment, String key) {
        // Finds the row by comparing each adapter item by identity with the preference for this
        // key.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // A null view is allowed here. Position and id are both the row index.
                list.performItemClick(null, i, i);
                AppDriver.waitUntil(() -> true);
                // The preference is looked up again after the tap and its dialog or toggle has
                // run.
                return fragment.findPreference(key);
            }
        }
        // Fails the test when no row carries this key.
        throw new AssertionError("no setting " + key);
    }
}
