/*
 * Checks the Urban Airship push setup at app launch against a local content server. One test
 * checks that the user's saved notification choice is applied and that a channel ID exists. The
 * other checks that a launch intent carrying a message ID opens that message in the message
 * center.
 */
package com.FenreLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipTest {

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
    public void pushTakesOffWithTheUsersNotificationChoice() {
        // The preference is written before launch so that takeoff finds it; commit writes
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MINPreferences.kUAUserNotificationsEnabled, false).commit();
        AppDriver.launch();

        assertNotNull(UrbanAirship.getSharedInstance().getChannelID());
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    @Test
    public void aLaunchCarryingAMessageIdOpensThatMessage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(UrbanAirship.MESSAGE_ID_RECEIVED_KEY, "msg-welcome");
        MINMainActivity activity = AppDriver.launchMarket(launch, "Retail").get();

        Intent shown = shadowOf(activity).getNextStartedActivity();
        // Resolving through the package manager checks the intent's target whether it names a
        // class or only an action.
        assertEquals(MessageActivity.class.getName(),
                activity.getPackageManager().resolveActivity(shown, 0).activityInfo.name);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shown).setup().get();
        // The message activity's title changes to the message's title once its content has loaded.
        AppDriver.waitUntil(() -> "Welcome to the app".equals(message.getTitle().toString()));
    }
}
