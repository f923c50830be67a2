/*
 * Robolectric tests for the web page shown from the drawer and for the web viewer activity, run
 * against a local content server that serves stub content. Each test launches the app into the
 * Retail market, opens a page, and waits until the shadow web view shows a known text. It then
 * checks the loaded URL, the title, a toast or the text Share would send. Every test assigns
 * `server` first, because `stopServer` calls `stop` on it after each test without a null check.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;

import com.modere.shifting_retail_usa.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import standin.ContentServer;
import standin.ShadowRenderingWebView;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINViewerWebFragmentTest {

    /**
     * The drawer row index tapped to open the fragment tagged "p-web".
     */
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

        // Waits until the page body contains this text from the stub page, so the URL check below
        // sees a finished load.
        ShadowRenderingWebView webView = WebPages.waitForText(page.getView(), "Your store: Downtown");
        // The expected address is the web page's URL after its global was filled in, which is how
        // it comes to end in downtown.html.
        assertEquals("http://127.0.0.1:8080/us/retail/marketContent/stores/downtown.html", webView.getLastLoadedUrl());
        assertEquals("Web", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void shareSendsTheAddressOfThePageShownAfterTheDrawerOpensAndCloses() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        Fragment html = activity.getSupportFragmentManager().findFragmentByTag("p-html");
        // The html page is already shown after launch, so its loaded URL is what Share should
        // first send.
        String htmlURL = WebPages.waitForText(html.getView(), "Welcome to Shifting Retail").getLastLoadedUrl();
        // Share is checked only after the drawer opens and closes, since the test expects that
        // cycle to set the share intent for the page in front.
        openAndCloseDrawer(activity);
        // The shared text is the share prefix string, one space, then the page address.
        assertEquals(activity.getString(R.string.webview_share_content) + " " + htmlURL, sharedText());

        WebPages.tapDrawerRow(activity, WEB_PAGE);
        WebPages.waitForText(activity.getSupportFragmentManager().findFragmentByTag("p-web").getView(), "Your store: Downtown");
        openAndCloseDrawer(activity);
        // After switching pages, the same drawer cycle must replace the html page's address with
        // the web page's.
        assertEquals(activity.getString(R.string.webview_share_content) + " http://127.0.0.1:8080/us/retail/marketContent/stores/downtown.html", sharedText());
    }

    @Test
    public void aGlobalWithoutValueGivesItsMessageAndNothingLoads() throws Exception {
        // Copies the stubs to a temporary folder so one file can be changed without touching the
        // shared stub tree.
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // Rewrites the web page's URL to use a `<<g-member>>` placeholder that has no value.
        FileUtils.writeStringToFile(new File(content, "us/retail/web.json"),
                "{\"URL\": \"http://127.0.0.1:8080/members/<<g-member>>.html\"}", "UTF-8");
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        WebPages.tapDrawerRow(activity, WEB_PAGE);

        // The toast holds the missing-values message, a blank line, then the label of each global
        // left empty: here only "Member number".
        assertEquals(activity.getString(R.string.url_missing_values) + "\n\nMember number", ShadowToast.getTextOfLatestToast());
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-web");
        // A null last URL means `loadUrl` was never called on the view.
        assertNull(((ShadowRenderingWebView) Shadow.extract(page.getView().findViewById(R.id.viewer_webview))).getLastLoadedUrl());
    }

    @Test
    public void aPageStillLoadingWhenTheViewerIsRecreatedLoadsInTheNewView() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity main = AppDriver.launchRetail();
        // Holds the slow server's reply until the viewer has been recreated, so the page is still
        // loading when its view is replaced.
        CountDownLatch recreated = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into the URL below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Blocks the server's handler thread, not the test thread. The interrupt is
                // wrapped because the handler may only throw `IOException`.
                recreated.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "<p>Store hours: 9 to 5</p>".getBytes(StandardCharsets.UTF_8);
            // The content length is given as the body's byte count, so the client knows where the
            // reply ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            Intent intent = new Intent(main, MINWebViewActivity.class).putExtra("PageNameExtra", "Store hours")
                    .putExtra("PageURLExtra", "http://127.0.0.1:" + slow.getAddress().getPort() + "/hours.html");
            // `setup` runs the viewer through create, start and resume, which starts the slow
            // load.
            ActivityController<MINWebViewActivity> viewer = Robolectric.buildActivity(MINWebViewActivity.class, intent).setup();
            // Destroys the first activity and builds a new one while the request is still waiting
            // on the latch.
            viewer.recreate();
            // Releases the reply only now, so it can reach the page only through the recreated
            // view.
            recreated.countDown();

            // Searches the new activity's content view, so the text found must have loaded there.
            WebPages.waitForText(viewer.get().findViewById(android.R.id.content), "Store hours: 9 to 5");
        } finally {
            // Stops the server in every case, with no delay for open exchanges.
            slow.stop(0);
        }
    }

    private static void openAndCloseDrawer(MINMainActivity activity) {
        // Passing `false` skips the animation, so the drawer opens and closes at once.
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        activity.drawerLayout.closeDrawer(activity.recyclerView, false);
        // The condition is true at once, so this just idles the main looper once and runs what the
        // drawer events posted.
        AppDriver.waitUntil(() -> true);
    }

    /** The text Share sends: the intent the page gave its share provider, kept in the provider's model. */
    private static String sharedText() throws Exception {
        // Reflection reaches the chooser model that `ShareActionProvider` keeps under its default
        // history file name. The intent stored there holds the text Share would send in
        // `EXTRA_TEXT`.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return ReflectionHelpers.<Intent>callInstanceMethod(model, "getIntent").getStringExtra(Intent.EXTRA_TEXT);
    }
}
