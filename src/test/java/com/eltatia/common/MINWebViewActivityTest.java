/*
 * A Robolectric test of the web viewer activity opened for a grid shortcut. The test writes a
 * temporary volume file holding one album with one shortcut item. It then starts the viewer with
 * extras naming that file, that item and its URL. It checks the title and the loaded page,
 * switches to the desktop site through the menu, and rereads the file to confirm the choice was
 * saved to the item.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ZalviLio.MINVolume;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINWebViewActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        // The test assigns `server` before anything can fail, because this stop has no null check.
        server.stop();
    }

    @Test
    public void aGridShortcutShowsItsTitledURLAndSavesTheSiteTypeToItsItem() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity main = AppDriver.launchRetail();
        String url = "http://127.0.0.1:8080/us/retail/marketContent/stores/downtown.html";
        File volumeFile = temporaryFolder.newFile("grid.json");
        // The volume has one album "a-1" holding one shortcut item "i-store" whose URL is the stub
        // store page.
        FileUtils.writeStringToFile(volumeFile, "{\"VolumeName\": \"Library\", \"Albums\": [{\"AlbumGUID\": \"a-1\", \"AlbumItems\": ["
                + "{\"ItemGUID\": \"i-store\", \"ItemType\": \"TYPE_SHORTCUT\", \"ItemHTML_URL\": \"" + url + "\"}]}]}", "UTF-8");

        // The item GUID extra matches the item in the file, which is the item whose flag is
        // checked at the end. `DefaultToDesktopExtra` false starts the viewer on the mobile site.
        Intent intent = new Intent(main, MINWebViewActivity.class)
                .putExtra("CurrentVolumeFileURLExtra", volumeFile.getPath())
                .putExtra("CurrentItemGUIDExtra", "i-store")
                .putExtra("PageNameExtra", "Downtown store")
                .putExtra("PageURLExtra", url)
                .putExtra("RESTRequestGUID", "")
                .putExtra("DefaultToDesktopExtra", false);
        MINWebViewActivity activity = Robolectric.buildActivity(MINWebViewActivity.class, intent).setup().get();

        assertEquals("Downtown store", activity.getTitle());
        assertEquals(url, WebPages.waitForText(activity.findViewById(android.R.id.content), "Your store: Downtown").getLastLoadedUrl());
        // Tapping site type switches from the starting mobile mode to desktop.
        shadowOf(activity).clickMenuItem(R.id.webview_site_type);
        // After the switch, the view's user agent reads "Desktop".
        assertEquals("Desktop", ((WebView) activity.findViewById(R.id.viewer_webview)).getSettings().getUserAgentString());
        // Building a new `MINVolume` from the file shows the flag was written to disk, not only
        // held in memory.
        assertTrue(new MINVolume(volumeFile).albumsArray.get(0).albumItemsArray.get(0).defaultToDesktopSite);
    }
}
