/*
 * Runs the Retail app under Robolectric and drives its news page, a list of feed entries. The
 * tests cover titles, dates, thumbnails with the logo as fallback, links opened in the web viewer,
 * refresh, Atom parsing, media titles and the offline case. Each test starts its own content
 * server, and the @After method stops it. Tests that need to change the feed serve a copy of the
 * sample content from a temporary folder, so the shared sample files stay untouched. The list
 * helper finds the page by its fragment tag and returns null until that page's view exists, so
 * every wait can poll it safely.
 */
package com.LorreLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatia.common.Entry;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.ContentServer;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeRSSFeedFragmentTest {

    /**
     * The news page's position in the Retail market's page list.
     */
    private static final int RSS_PAGE = 4;

    /**
     * The folders made here are deleted after each test, and each one holds an editable copy of
     * the content.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    /**
     * Every test and openFeed assign server before using it, and this method stops that server.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theNewsPageListsTheFeedsEntriesWithTheirDateAndThumbnailOrTheLogo() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(RSS_PAGE);
        // Thumbnails load after the rows appear, so the wait also requires the first two images to
        // hold decoded bitmaps.
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getChildCount() == 3
                && image(list(activity), 0).getDrawable() instanceof BitmapDrawable
                && image(list(activity), 1).getDrawable() instanceof BitmapDrawable);

        ListView list = list(activity);
        assertEquals("News", activity.getSupportActionBar().getTitle());
        assertEquals("Spring sale starts Monday", text(list, 0, R.id.textViewRSSFeed));
        assertEquals("Mon, 16 Mar 2026 09:00:00 GMT", text(list, 0, R.id.textViewRSSFeed2));
        // The first thumbnail is 48 pixels wide. The third entry has no thumbnail, so its row
        // shows the logo resource instead.
        assertEquals(48, ((BitmapDrawable) image(list, 0).getDrawable()).getBitmap().getWidth());
        assertEquals("Holiday store hours", text(list, 2, R.id.textViewRSSFeed));
        assertEquals(R.drawable.logo_rss_feed, shadowOf(image(list, 2).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAnEntryOpensItsLinkInTheWebViewer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(RSS_PAGE);
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getChildCount() == 3);
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);

        // The web viewer is started for a result, so the intent is taken from the
        // started-for-result record.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MINWebViewActivity.class.getName(), intent.getComponent().getClassName());
        MINWebViewActivity viewer = Robolectric.buildActivity(MINWebViewActivity.class, intent).setup().get();
        assertEquals("The summer catalog is here", viewer.getTitle());
        // waitForText waits until the page text appears, and only then is the last loaded URL
        // compared with the entry's link.
        assertEquals("http://127.0.0.1:8080/us/retail/marketContent/news/new-catalog.html",
                WebPages.waitForText(viewer.findViewById(android.R.id.content), "Browse 120 pages").getLastLoadedUrl());
    }

    @Test
    public void refreshShowsAnEntryAddedToTheFeed() throws Exception {
        // The feed is edited on a copy of the sample content, so the sample files stay unchanged
        // for the other tests.
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(RSS_PAGE);
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getChildCount() == 3);

        File feed = new File(content, "us/retail/marketContent/news/feed.xml");
        // The new item is inserted before the first existing item, so it must appear in row 0
        // after the refresh.
        FileUtils.writeStringToFile(feed, FileUtils.readFileToString(feed, StandardCharsets.UTF_8).replaceFirst("<item>",
                "<item><title>Gift cards are back</title><pubDate>Wed, 01 Apr 2026 07:00:00 GMT</pubDate></item><item>"), StandardCharsets.UTF_8);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refreshRSSFeed, 0);
        AppDriver.waitUntil(() -> list(activity).getChildCount() == 4);
        assertEquals("Gift cards are back", text(list(activity), 0, R.id.textViewRSSFeed));
    }

    @Test
    public void anAtomFeedListsItsEntriesWithTheirPageLink() throws Exception {
        // The entry has three links, marked self, edit and none. The expected link is the one with
        // no rel attribute, and updated must be kept as its raw text.
        MINMainActivity activity = openFeed("<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>News</title><link rel=\"self\" href=\"http://127.0.0.1:8080/feed.xml\"/><entry><title>Gift cards are back</title>"
                + "<link rel=\"edit\" href=\"http://127.0.0.1:8080/edit\"/><link href=\"http://127.0.0.1:8080/gift-cards.html\"/>"
                + "<updated>2026-04-01T07:00:00Z</updated><summary>In every store.</summary></entry></feed>");
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getCount() == 1);

        Entry entry = (Entry) list(activity).getItemAtPosition(0);
        assertEquals("Gift cards are back", entry.title);
        assertEquals("2026-04-01T07:00:00Z", entry.updated);
        assertEquals("http://127.0.0.1:8080/gift-cards.html", entry.link);
        assertNull(entry.thumbnail);
    }

    @Test
    public void eachItemIsListedUnderItsOwnTitleAndWithoutALinkItsTapShowsTheViewersMessage() throws Exception {
        // The media:title elements, one inside a media:group and one directly on an item, must not
        // replace the item titles. The first item has no link.
        MINMainActivity activity = openFeed("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>News</title><item><title>Gift cards are back</title><description>In every store.</description>"
                + "<media:group><media:title>Gift cards video</media:title></media:group></item>"
                + "<item><title>Crane arrives</title><media:title>Crane photo credit</media:title></item></channel></rss>");
        AppDriver.waitUntil(() -> list(activity) != null && list(activity).getChildCount() == 2);
        assertEquals("Gift cards are back", text(list(activity), 0, R.id.textViewRSSFeed));
        assertEquals("Crane arrives", text(list(activity), 1, R.id.textViewRSSFeed));

        // Tapping the item that has no link still starts the web viewer. Building that viewer is
        // what shows the bad_url toast.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(MINWebViewActivity.class, intent).setup();
        assertEquals(activity.getString(R.string.bad_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineThePageShowsItsToastAndListsNothing() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The active network is set to none before the page opens, so the page must show the
        // network_unreachable toast and leave its list without an adapter.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onItemSelected(RSS_PAGE);
        AppDriver.waitUntil(() -> list(activity) != null);

        assertEquals(activity.getString(R.string.network_unreachable), ShadowToast.getTextOfLatestToast());
        assertNull(list(activity).getAdapter());
    }

    /** Serves a copy of the sample content whose news feed is this XML, launches Retail and opens the News page. */
    private MINMainActivity openFeed(String xml) throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        FileUtils.writeStringToFile(new File(content, "us/retail/marketContent/news/feed.xml"), xml, StandardCharsets.UTF_8);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(RSS_PAGE);
        return activity;
    }

    private static ListView list(MINMainActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("p-rss");
        // The result is null until the fragment tagged p-rss exists and has created its view.
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.page_rss_feed_listview);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static ImageView image(ListView list, int row) {
        return (ImageView) list.getChildAt(row).findViewById(R.id.imageViewRSSFeed);
    }
}
