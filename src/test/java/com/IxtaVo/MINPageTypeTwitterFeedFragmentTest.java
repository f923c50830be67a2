/*
 * Tests the Twitter feed page: signing in through its dialog against a local Twitter server,
 * storing the tokens, showing the timeline, loading pages as the list reaches its last row,
 * refreshing, and handling fetches that end late. Every test first launches the Retail market and
 * taps drawer row 7 to reach the sign-in dialog. browse plays the dialog's browser and drives its
 * WebViewClient callbacks. holdFetches and run let a test choose when each tweet fetch runs and
 * delivers its result.
 */
package com.IxtaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ContentServer;
import standin.TwitterServer;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeTwitterFeedFragmentTest {

    private ContentServer server;
    /**
     * Records each request it receives in requests, which timelinePages filters.
     */
    private TwitterServer twitter;
    private MINMainActivity activity;

    @Before
    public void openTheTwitterPage() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        twitter = new TwitterServer(new File("stubs/content/twitter"));
        activity = AppDriver.launchRetail();
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        // The RecyclerView only has holders for laid-out positions, so row 7 is scrolled to and
        // awaited before its click.
        activity.recyclerView.scrollToPosition(7);
        AppDriver.waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(7) != null);
        RecyclerView.ViewHolder row = activity.recyclerView.findViewHolderForAdapterPosition(7);
        row.itemView.performClick();
        AppDriver.waitUntil(() -> signInDialog() != null);
    }

    @After
    public void stopServers() {
        twitter.stop();
        server.stop();
    }

    @Test
    public void signingInStoresTheTokensAndShowsTheTimeline() throws Exception {
        browse("allow");
        AppDriver.waitUntil(() -> tweetList() != null && tweetList().getAdapter().getCount() > 0);

        String token = activity.getPreferences(0).getString("TwitterAccessToken", "");
        // Tokens are kept in the activity's own preferences, not the default ones.
        assertTrue(token.startsWith("4100003-"));
        assertFalse(activity.getPreferences(0).getString("TwitterAccessTokenSecret", "").isEmpty());
        assertFalse(signInDialog().isShowing());
        assertEquals("Our spring collection is in stores today. Come and see it: https://example.com/spring",
                ((twitter4j.Status) tweetList().getAdapter().getItem(0)).getText());
    }

    @Test
    public void theTimelineLoadsTheNextPageAtTheLastRowAndStopsAtItsEnd() throws Exception {
        browse("allow");
        List<Integer> sizes = scrollToTheEnd();

        // Page one gives 8 rows, page two brings the list to 16, and page three adds only 4 for
        // 20. The fetch at row 20 adds none, which ends the loop.
        assertEquals(List.of(8, 16, 20), sizes);
        tweetList().setSelection(19);
        // Selecting the last row again after the empty page asks for nothing more, so the log ends
        // at page=4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("page=1", "page=2", "page=3", "page=4"), timelinePages());
        assertEquals("Hello world: this is the new account for news from our stores.",
                ((twitter4j.Status) tweetList().getAdapter().getItem(19)).getText());
    }

    @Test
    public void refreshStartsAgainAtPageOne() throws Exception {
        browse("allow");
        scrollToTheEnd();
        // Clearing the log makes page=1 the first request after refresh.
        twitter.requests.clear();

        shadowOf(activity).clickMenuItem(R.id.twitter_refresh);
        AppDriver.waitUntil(() -> tweetList().getAdapter().getCount() > 0);

        assertEquals("page=1", timelinePages().get(0));
        assertEquals(8, tweetList().getAdapter().getCount());
        assertEquals("Our spring collection is in stores today. Come and see it: https://example.com/spring",
                ((twitter4j.Status) tweetList().getAdapter().getItem(0)).getText());
    }

    @Test
    public void aNextPageStillFetchingWhenRefreshIsTappedIsNotAddedToTheNewList() throws Exception {
        browse("allow");
        // Waits for page one to finish so that the held fetch below is the next page's.
        AppDriver.waitUntil(() -> tweetList() != null && tweetList().getAdapter().getCount() == 8 && !loading());
        List<Runnable> fetches = holdFetches();
        tweetList().setSelection(7);
        // Selecting row 7, the last of 8, queues the next-page fetch; refresh then queues its own
        // fetch as the second.
        AppDriver.waitUntil(() -> fetches.size() == 1);
        shadowOf(activity).clickMenuItem(R.id.twitter_refresh);
        // The log is cleared after both fetches are queued, so only requests made while they run
        // are logged.
        twitter.requests.clear();

        // The next page's fetch ends after refresh started its own.
        run(fetches.get(0));
        run(fetches.get(1));

        // One page=1 request and the 8 rows of page one remain, so the late next-page fetch adds
        // nothing to the refreshed list.
        assertEquals(List.of("page=1"), timelinePages());
        assertEquals(8, tweetList().getAdapter().getCount());
        assertEquals("Our spring collection is in stores today. Come and see it: https://example.com/spring",
                ((twitter4j.Status) tweetList().getAdapter().getItem(0)).getText());
    }

    @Test
    public void leavingThePageWhileItsFetchIsPendingShowsTheNextPage() throws Exception {
        browse("allow");
        AppDriver.waitUntil(() -> tweetList() != null && tweetList().getAdapter().getCount() > 0 && !loading());
        List<Runnable> fetches = holdFetches();
        shadowOf(activity).clickMenuItem(R.id.twitter_refresh);
        android.support.v4.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-twitter");
        WebPages.tapDrawerRow(activity, 0);
        // The refresh fetch is still held when the page is removed.
        AppDriver.waitUntil(() -> !page.isAdded());

        run(fetches.get(0));

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("p-html").isResumed());
        // The held fetch ends after its page is gone, yet the HTML page stays resumed and no tweet
        // error is shown.
        assertFalse(activity.getString(R.string.error_retrieving_tweets).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDeniedAuthorizationSaysPermissionDenied() throws Exception {
        browse("cancel");

        // Trimming allows for whitespace around the toast text.
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast().trim());
        assertFalse(signInDialog().isShowing());
        assertEquals("", activity.getPreferences(0).getString("TwitterAccessToken", ""));
    }

    /** From now on the page's tweet fetches wait in the returned list until the test runs them; other tasks run. */
    private static List<Runnable> holdFetches() {
        // A copy-on-write list, because tasks are added on whatever thread submits them and read
        // by the test thread.
        List<Runnable> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // this$0 is the field Java gives an inner class for its enclosing instance; the tasks
            // held are those whose owner's class is named getTweets.
            if (org.robolectric.util.ReflectionHelpers.getField(task, "this$0").getClass().getSimpleName().equals("getTweets")) {
                held.add(task);
            } else {
                // Other tasks run on their own threads, so nothing else stalls.
                new Thread(task).start();
            }
        });
        return held;
    }

    /** Runs a held task to its end, then its result on the main thread. */
    private static void run(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        // Joining waits for the background work, and idling the main looper then delivers its
        // result.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog signInDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog holding the webv WebView counts as the sign-in dialog.
        return dialog != null && dialog.findViewById(R.id.webv) != null ? dialog : null;
    }

    private ListView tweetList() {
        return (ListView) activity.findViewById(R.id.tweetList);
    }

    /** Scrolls to the last row until no more rows come; returns the row counts seen. */
    private List<Integer> scrollToTheEnd() {
        List<Integer> sizes = new ArrayList<>();
        AppDriver.waitUntil(() -> tweetList() != null && tweetList().getAdapter().getCount() > 0 && !loading());
        do {
            sizes.add(tweetList().getAdapter().getCount());
            tweetList().setSelection(tweetList().getAdapter().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppDriver.waitUntil(() -> !loading());
        } while (tweetList().getAdapter().getCount() > sizes.get(sizes.size() - 1));
        return sizes;
    }

    private boolean loading() {
        // Reads the page's private flag by reflection; this flag is the loading check that the
        // waits use.
        return org.robolectric.util.ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentByTag("p-twitter"), "mWebViewDownloadInProgress");
    }

    private List<String> timelinePages() {
        List<String> pages = new ArrayList<>();
        for (String request : twitter.requests) {
            // A request counts only if it goes to user_timeline, and a request containing page=2
            // yields "page=2".
            Matcher page = Pattern.compile("page=\\d+").matcher(request);
            if (request.contains("user_timeline") && page.find()) {
                pages.add(page.group());
            }
        }
        return pages;
    }

    /**
     * Acts as the sign-in dialog's browser: shows the authorization page the WebView was sent to,
     * signs in as jane_shopper and presses the form's button ("allow" or "cancel"), and follows the
     * redirect to the app's callback, telling the WebView's client of each page.
     */
    private void browse(String button) throws Exception {
        WebView web = (WebView) signInDialog().findViewById(R.id.webv);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView fetches nothing, so the page at the last loaded URL is read here,
        // and the client is told of its start and finish.
        String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        client.onPageFinished(web, url);
        // The form's hidden oauth_token value identifies the request being authorized.
        Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, token.find());

        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), "/oauth/authorize").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("oauth_token=" + token.group(1) + "&screen_name=jane_shopper&" + button + "=1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String callback = post.getHeaderField("Location");
        // The callback URL goes to the WebView and its client, which handles the app's callback,
        // and idling runs whatever that posts.
        web.loadUrl(callback);
        client.onPageStarted(web, callback, null);
        client.onPageFinished(web, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
