package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;

import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.ContentServer;
import standin.ShadowRenderingWebView;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINViewerWebFragmentTest {

    private static final int WEB_PAGE = 8;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theWebPageFillsTheGlobalIntoItsURLAndLoadsIt() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        WebPages.tapDrawerRow(activity, WEB_PAGE);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-web");

        ShadowRenderingWebView webView = WebPages.waitForText(page.getView(), "Your store: Downtown");
        assertEquals("http://127.0.0.1:8080/us/retail/marketContent/stores/downtown.html", webView.getLastLoadedUrl());
        assertEquals("Web", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aGlobalWithoutValueGivesItsMessageAndNothingLoads() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        FileUtils.writeStringToFile(new File(content, "us/retail/web.json"),
                "{\"URL\": \"http://127.0.0.1:8080/members/<<g-member>>.html\"}", "UTF-8");
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        WebPages.tapDrawerRow(activity, WEB_PAGE);

        assertEquals(activity.getString(R.string.url_missing_values) + "\n\nMember number", ShadowToast.getTextOfLatestToast());
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-web");
        assertNull(((ShadowRenderingWebView) Shadow.extract(page.getView().findViewById(R.id.viewer_webview))).getLastLoadedUrl());
    }
}
