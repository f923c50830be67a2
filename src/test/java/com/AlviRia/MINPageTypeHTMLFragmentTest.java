/*
 * Exercises the HTML page type against a local content server: downloading and unpacking the
 * market's html.zip, showing its index.html, switching the user agent between mobile and desktop
 * and saving that choice, and reporting download failures. Two tests copy stubs/content into a
 * temporary folder and break the zip there, either by removing it or by overwriting it with text,
 * so the shared stub tree stays untouched. The page fragment is found by its tag p-html.
 */
package com.AlviRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eltatia.common.LoadData;
import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.ContentServer;
import standin.ShadowRenderingWebView;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeHTMLFragmentTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theDefaultPageDownloadsItsZipShowsItsHomeFileAndAsksItWithTheSavedSiteTypesAgent() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The retail market's first page is attached under the tag p-html right after launch.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-html");
        assertTrue(page instanceof MINPageTypeHTMLFragment);

        // Waiting for the page's text lets the download and unpacking finish before the file
        // checks below.
        ShadowRenderingWebView webView = WebPages.waitForText(page.getView(), "Welcome to Shifting Retail");
        File site = new File(AppDriver.appConfig().currentMarketContentOnDevice, "html");
        // The page loads index.html from the unpacked html folder as a file: URL. The presence of
        // offers.html shows that other files of the archive were unpacked too, and the zip itself
        // is not kept.
        assertEquals("file:" + new File(site, "index.html").getPath(), webView.getLastLoadedUrl());
        assertTrue(new File(site, "offers.html").exists());
        assertFalse(new File(AppDriver.appConfig().currentMarketContentOnDevice, "html.zip").exists());

        WebSettings settings = ((WebView) page.getView().findViewById(R.id.viewer_webview)).getSettings();
        // Kept to check that a second menu tap restores the exact mobile agent string.
        String mobileAgent = settings.getUserAgentString();
        shadowOf(activity).clickMenuItem(R.id.webview_site_type);
        assertEquals("Desktop", settings.getUserAgentString());
        // The toggle is persisted to html.json in the market directory, which also carries the
        // page's zip file name.
        JSONObject config = new JSONObject(LoadData.GetFileAsString(new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "html.json")));
        assertTrue(config.getBoolean(MINPageTypeHTMLFragment.kDefaultToDesktopSite));
        assertEquals("html.zip", config.getString(MINPageTypeHTMLFragment.kZipFileName));
        assertEquals(activity.getString(R.string.site_type_request_desktop), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.webview_site_type);
        assertEquals(mobileAgent, settings.getUserAgentString());

        // Saved as desktop, the page opens with the desktop agent at the next launch.
        shadowOf(activity).clickMenuItem(R.id.webview_site_type);
        // The third tap leaves the page on desktop, and a second launch builds a new activity
        // whose page must read that saved choice.
        MINMainActivity next = AppDriver.launch().get();
        // Both the fragment and its view are awaited, since either may be absent just after
        // launch.
        AppDriver.waitUntil(() -> page(next) != null && page(next).getView() != null);
        WebPages.waitForText(page(next).getView(), "Welcome to Shifting Retail");
        assertEquals("Desktop", ((WebView) page(next).getView().findViewById(R.id.viewer_webview)).getSettings().getUserAgentString());
    }

    @Test
    public void aPageWhoseZipIsMissingOnTheServerShowsItsError() throws Exception {
        File content = temporaryFolder.newFolder();
        // Copying the stubs keeps the removal below from affecting other tests.
        FileUtils.copyDirectory(new File("stubs/content"), content);
        new File(content, "us/retail/marketContent/html.zip").delete();
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();

        waitForDownloadError(activity);
        // Nothing is unpacked when the download fails.
        assertFalse(new File(AppDriver.appConfig().currentMarketContentOnDevice, "html/index.html").exists());
    }

    @Test
    public void aCorruptZipGivesTheDownloadErrorAndIsRemovedSoTheNextVisitDownloadsItAgain() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // The server still answers for html.zip, but with bytes that are not an archive.
        FileUtils.writeStringToFile(new File(content, "us/retail/marketContent/html.zip"), "not a zip", "UTF-8");
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();

        waitForDownloadError(activity);
        // The bad zip is deleted from the device, so a later visit fetches it again instead of
        // reusing it.
        assertFalse(new File(AppDriver.appConfig().currentMarketContentOnDevice, "html.zip").exists());
    }

    private static Fragment page(MINMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("p-html");
    }

    private static void waitForDownloadError(MINMainActivity activity) {
        String message = activity.getString(R.string.unable_to_download_html_file);
        // The wait matches on the latest alert dialog's message text, so an unrelated dialog shown
        // meanwhile does not end it.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
