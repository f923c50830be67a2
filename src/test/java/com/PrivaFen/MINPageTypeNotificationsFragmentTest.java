/*
 * Runs the Retail app under Robolectric and opens its inbox page, position 7 in the page list. The
 * tests check that the messages from the content server's inbox/messages.json are listed by title,
 * and that refresh picks up a message added to that file. They also check that tapping a message
 * opens MessageActivity, whose body is read through the ShadowRenderingWebView shadow. Each test
 * starts its own content server, and the @After method stops it. The first test serves a temporary
 * copy of the content so the JSON file can be edited.
 */
package com.PrivaFen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;
import com.urbanairship.messagecenter.MessageActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.ContentServer;
import standin.ShadowRenderingWebView;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeNotificationsFragmentTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theInboxPageListsTheServersMessagesAndRefreshShowsANewOne() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();

        activity.onItemSelected(7);
        // The sample inbox holds three messages, and each list item is the message title as a
        // string.
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getCount() == 3);
        assertEquals("Inbox", activity.getSupportActionBar().getTitle());
        assertEquals("Spring sale starts Monday", list(activity).getItemAtPosition(0));

        File messages = new File(content, "inbox/messages.json");
        // String.replace inserts the new message after every '[' in the file. The expected count
        // of four and the new first title hold for a file whose only '[' opens the message list.
        FileUtils.writeStringToFile(messages, FileUtils.readFileToString(messages, StandardCharsets.UTF_8).replace("[",
                "[{\"id\":\"msg-store-hours\",\"title\":\"New store hours\",\"sent\":\"2026-04-01 07:00:00\"},"), StandardCharsets.UTF_8);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refreshNotifications, 0);
        AppDriver.waitUntil(() -> list(activity).getCount() == 4);
        assertEquals("New store hours", list(activity).getItemAtPosition(0));
    }

    @Test
    public void aTappedMessageOpensItsScreenWithItsTitleAndBody() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(7);
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getCount() == 3);

        // The view is passed as null, so the click goes by position alone.
        list(activity).performItemClick(null, 0, 0);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check holds whether it names
        // its activity explicitly or not.
        assertEquals(MessageActivity.class.getName(), activity.getPackageManager().resolveActivity(shown, 0).activityInfo.name);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shown).setup().get();
        assertEquals("Spring sale starts Monday", message.getTitle().toString());
        // The message body is the first child of the content view, and its text is read from the
        // rendering shadow once the body has loaded.
        ShadowRenderingWebView body = Shadow.extract(((ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0));
        AppDriver.waitUntil(() -> body.getText().contains("All retail stores take 20% off the spring line"));
    }

    private static ListView list(MINMainActivity activity) {
        android.support.v4.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-notifications");
        // The result is null until the fragment tagged p-notifications exists and has created its
        // view.
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(android.R.id.list);
    }
}
