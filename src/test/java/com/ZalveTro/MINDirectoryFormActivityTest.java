/*
 * Opens the retail market's directory page against the content server, taps the first record and
 * checks the record form it starts. The test covers the texts its list rows show, the text its
 * share action sends, and that tapping the store link opens the web viewer on the store page. The
 * viewer is titled with the record's name. Robolectric builds the form and the viewer from the
 * intents the taps leave behind.
 */
package com.ZalveTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.ListView;

import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINDirectoryFormActivityTest {

    private ContentServer server;
    private ActivityController<MINMainActivity> app;

    @After
    public void stop() {
        app.pause();
        server.stop();
    }

    @Test
    public void aTappedRecordShowsItsFieldsSharesThemAndOpensItsStorePage() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        app = AppDriver.launchMarket(null, "Retail");
        MINPageTypeDirectoryFragment page = DirectoryPage.open(app.get());

        // Ann Baker is the first row under Sales (flat position 0 is the group).
        DirectoryPage.list(page).performItemClick(null, 1, 0);
        // The tap does not run the form; it leaves the started intent, which is used to build and
        // set up the form.
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        MINDirectoryFormActivity form = Robolectric.buildActivity(MINDirectoryFormActivity.class, opened).setup().get();

        ListView list = form.findViewById(R.id.list);
        String shown = "";
        // texts() gives each visible TextView's text followed by "|" and skips hidden views, so
        // the expected string lists headings, labels and values in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += DirectoryPage.texts(list.getAdapter().getView(i, null, list));
        }
        String store = "http://127.0.0.1:8080/us/retail/marketContent/stores/downtown.html";
        assertEquals("Contact|Name|Ann Baker|Role|Store manager|Department|Sales|Phone|555-0101|Email|ann.baker@example.com|"
                + store + "|More|Languages|English|Spanish|", shown);

        // What the share button sends (its provider keeps the intent in its chooser model).
        Object chooser = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, form), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The chooser model is fetched by reflection with the default share history file name; its
        // getIntent returns the share intent.
        Intent share = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Name: Ann Baker\nRole: Store manager\nDepartment: Sales\nPhone: 555-0101\nEmail: ann.baker@example.com\n"
                + "Store page: " + store + "\nLanguages: English\n", share.getStringExtra(Intent.EXTRA_TEXT));

        View storePage = null;
        // Stops at the first row holding a visible TextView whose text is the store URL.
        for (int i = 0; i < list.getAdapter().getCount() && storePage == null; i++) {
            storePage = DirectoryPage.viewShowing(list.getAdapter().getView(i, null, list), store);
        }
        storePage.performClick();
        Intent web = shadowOf(form).getNextStartedActivity();
        assertEquals(MINWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Ann Baker", web.getStringExtra("PageNameExtra"));
        MINWebViewActivity viewer = Robolectric.buildActivity(MINWebViewActivity.class, web).setup().get();
        // Waits for the store page's text in the viewer, then checks that the last loaded URL ends
        // with downtown.html.
        assertTrue(WebPages.waitForText(viewer.findViewById(android.R.id.content), "Your store: Downtown").getLastLoadedUrl().endsWith("downtown.html"));
    }
}
