/*
 * Drives the grid page's import from Dropbox: linking the account on first use, browsing folders
 * in DropboxBrowserActivity, searching, picking a file that becomes an album item, and refreshing
 * an item whose Dropbox copy changed. Before each test, setUp builds a temporary Dropbox folder
 * from files of the stub market content, launches the Retail market and opens its grid. Helpers
 * share the main activity controller and the grid fragment. openBrowser links the account and
 * starts the browser, tap and waitForRows read the list through rows, and pick returns the album
 * item that a tapped file creates.
 */
package com.BrinoRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZalviLio.GridPages;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINPageTypeGridFragment;
import com.dropbox.client2.android.AuthActivity;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ContentServer;
import support.AppDriver;

/** Importing into a grid album from Dropbox (the stand-in's folder holds two folders of files). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DropboxBrowserActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** The Brochures folder's rows: the way up, then its two PDFs (its text file is no album type). */
    private static final String[] BROCHURES = {"..|", "price_list.pdf|585, modified", "spring_offers.pdf|585, modified"};

    private ContentServer server;
    private File dropbox;
    private ActivityController<MINMainActivity> main;
    /**
     * The grid page opened in setUp; pick and importFromDropbox read its cells and buttons.
     */
    private MINPageTypeGridFragment grid;

    @Before
    public void setUp() throws Exception {
        dropbox = temporaryFolder.newFolder("dropbox");
        File content = new File("stubs/content/us/retail/marketContent");
        FileUtils.copyFile(new File(content, "price_list.pdf"), new File(dropbox, "Brochures/price_list.pdf"));
        FileUtils.copyFile(new File(content, "price_list.pdf"), new File(dropbox, "Brochures/spring_offers.pdf"));
        FileUtils.writeStringToFile(new File(dropbox, "Brochures/spring_notes.txt"), "not for albums", "UTF-8");
        FileUtils.copyFile(new File(content, "spring_display.jpg"), new File(dropbox, "Photos/spring_display.jpg"));
        FileUtils.copyFile(new File(content, "welcome.mp4"), new File(dropbox, "Photos/welcome.mp4"));
        // The property names this folder as the one to list; tearDown clears it so later tests
        // don't inherit it.
        System.setProperty("dropbox.stub.folder", dropbox.getPath());
        server = new ContentServer(new File("stubs/content"));

        main = AppDriver.launchMarket(null, "Retail");
        grid = GridPages.openGrid(main.get());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("dropbox.stub.folder");
    }

    @Test
    public void theFirstDropboxImportAsksConsentLinksTheAccountAndTheNextOneOpensTheBrowser() {
        importFromDropbox();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dropbox", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the sign-in activity has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Linking starts exactly one activity.
        assertTrue(shadowOf(main.get()).getNextStartedActivity() == null);

        // The sign-in screen closes and the app comes back to the front.
        main.pause();
        // Running the sign-in activity with its own intent finishes it at once, and the resume
        // then leaves a non-empty access token in the preferences.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get().isFinishing());
        main.resume();
        assertTrue(!MINPreferences.getSharedInstance().getDropboxAccessToken().isEmpty());

        // With the token saved, the same button skips consent and starts the browser, passing it
        // the grid page's GUID and the album's index.
        importFromDropbox();
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DropboxBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("p-grid", browser.getStringExtra("PageGUID"));
        assertEquals(0, browser.getIntExtra("AlbumIndex", -1));
    }

    @Test
    public void theBrowserListsFoldersAndAlbumFilesAndGoesInAndBackOut() {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        // Each row reads name|description, and folders have an empty description.
        assertEquals(Arrays.asList("Brochures|", "Photos|"), rows(browser));

        tap(browser, "Brochures", BROCHURES);
        tap(browser, "..", "Brochures|", "Photos|");
    }

    @Test
    public void aListingRefusedWhileAnotherDropboxCallRunsStopsTheSpinnerAndSaysWhy() {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        // Marks the shared Dropbox instance as busy, so the tap on the first folder is refused.
        Dropbox.getSharedInstance().isPerformingOperation = true;
        ((ListView) browser.get().findViewById(R.id.listView)).performItemClick(null, 0, 0);

        assertEquals(View.GONE, ((ProgressBar) browser.get().findViewById(R.id.progressBar)).getVisibility());
        assertEquals("Already performing opt", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Brochures|", "Photos|"), rows(browser));
    }

    @Test
    public void aSearchInAFolderListsItsMatchingAlbumFilesUntilTheUserLeavesIt() {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        tap(browser, "Brochures", BROCHURES);
        MenuItem search = ((Toolbar) browser.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.dropbox_search_file);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("SPRING", true);
        // A submitted SearchView query starts an ACTION_SEARCH activity; Robolectric only records
        // it, so the test hands it back as a new intent.
        Intent query = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, query.getAction());
        browser.newIntent(query);
        // The upper-case query still matches spring_offers.pdf, while price_list.pdf does not
        // match and spring_notes.txt is not an album type.
        waitForRows(browser, "Back to the folder|", "spring_offers.pdf|585, modified");

        tap(browser, "Back to the folder", BROCHURES);
    }

    @Test
    public void aSearchClosedWithoutAQueryListsTheFolderAgain() {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        tap(browser, "Brochures", BROCHURES);
        ((Toolbar) browser.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.dropbox_search_file).expandActionView();
        // Opening the search empties the list until a query comes.
        assertEquals(Arrays.asList(), rows(browser));

        browser.get().onBackPressed();
        waitForRows(browser, BROCHURES);
    }

    @Test
    public void aPickedFileDownloadsAndBecomesAnItemOfTheAlbumWithItsDropboxMetadata() throws Exception {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        // The number before "modified" is the byte count: 7,751 here is the 7751 saved as
        // DBMD_TotalBytes below.
        tap(browser, "Photos", "..|", "spring_display.jpg|7,751, modified", "welcome.mp4|1,270, modified");
        MINAlbumItem item = pick(browser, "spring_display.jpg");

        assertEquals("TYPE_PHOTO", item.itemType);
        // The caption is the file name without its extension.
        assertEquals("spring_display", ((TextView) GridPages.cells(grid).get(item.itemGUID).findViewById(R.id.itemCaption)).getText().toString());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(dropbox, "Photos/spring_display.jpg")),
                FileUtils.readFileToByteArray(new File(item.getItemFileURLOnDevice())));
        // The thumbnail is named from the file's base name plus _thumb.jpeg.
        assertTrue(new File(item.getItemThumbnailURLOnDevice()).getName().equals("spring_display_thumb.jpeg"));
        JSONObject saved = GridPages.savedItem(item.itemGUID);
        assertEquals("/Photos/spring_display.jpg", saved.getJSONObject("DropboxMetadata").getString("DBMD_Path"));
        assertEquals(7751, saved.getJSONObject("DropboxMetadata").getLong("DBMD_TotalBytes"));
        // The saved item keeps its Dropbox path with a leading slash and its size, and is flagged
        // as custom content.
        assertTrue(saved.getBoolean("ItemCustomContent"));
    }

    @Test
    public void aPickedFileLeavesNeitherItsDownloadNorItsThumbnailOpen() throws Exception {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        tap(browser, "Photos", "..|", "spring_display.jpg|7,751, modified", "welcome.mp4|1,270, modified");
        pick(browser, "spring_display.jpg");

        String cache = browser.get().getCacheDir().getPath();
        // Each entry of /proc/self/fd, which Linux provides, is a link to a file this process
        // holds open. None may point at mi_image.png or the thumbnail in the cache directory.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String open;
            try {
                open = Files.readSymbolicLink(fd.toPath()).toString(); // a deleted file's ends in " (deleted)"
            } catch (IOException closedMeanwhile) {
                continue;
            }
            // Using startsWith also catches links to files that were deleted while still open.
            assertTrue(open, !open.startsWith(cache + "/mi_image.png") && !open.startsWith(cache + "/spring_display_thumb.jpeg"));
        }
    }

    @Test
    public void anImportedFileChangedInDropboxIsDownloadedAgainWhenThePageResumes() throws Exception {
        ActivityController<DropboxBrowserActivity> browser = openBrowser();
        tap(browser, "Brochures", BROCHURES);
        File local = new File(pick(browser, "price_list.pdf").getItemFileURLOnDevice());
        File changed = new File(dropbox, "Brochures/price_list.pdf");
        FileUtils.writeStringToFile(changed, "%PDF-1.4 changed", "UTF-8");
        // The changed file differs in length and gets a modified time two seconds past the local
        // copy's.
        changed.setLastModified(local.lastModified() + 2000);

        // The user closes the browser; the grid page resumes and checks its Dropbox items.
        browser.pause().stop().destroy();
        main.resume();
        // The refresh after resume is awaited by file length, then the bytes are compared.
        AppDriver.waitUntil(() -> local.length() == changed.length());
        assertArrayEquals(FileUtils.readFileToByteArray(changed), FileUtils.readFileToByteArray(local));
    }

    /** Taps the album header's import button of the first album, then Dropbox. */
    private void importFromDropbox() {
        // Takes the first touchable with the import button's id, which belongs to the first
        // album's header.
        for (View view : grid.gridView.getTouchables()) {
            if (view.getId() == R.id.buttonImport) {
                view.performClick();
                break;
            }
        }
        // Item 2 of the source chooser is Dropbox, and idling lets the choice take effect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Links the account as in the first test and opens the browser over the paused app. */
    private ActivityController<DropboxBrowserActivity> openBrowser() {
        importFromDropbox();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming the main activity, as on return from sign-in, saves the access
        // token that the next import needs.
        main.pause().resume();
        importFromDropbox();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Intents queued earlier, such as the sign-in one, are skipped until the browser's intent
        // comes.
        while (!DropboxBrowserActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main.get()).getNextStartedActivity();
        }
        // The browser covers the main activity, so the main activity is paused before the browser
        // is built.
        main.pause();
        ActivityController<DropboxBrowserActivity> browser = Robolectric.buildActivity(DropboxBrowserActivity.class, intent).setup();
        waitForRows(browser, "Brochures|", "Photos|");
        return browser;
    }

    /** Each row as "name|description", the description cut after "modified". */
    private static List<String> rows(ActivityController<DropboxBrowserActivity> browser) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so rows off screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            String description = ((TextView) row.findViewById(R.id.fileDescription)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.fileName)).getText() + "|"
                    + (description.contains("modified") ? description.substring(0, description.indexOf("modified") + 8) : description));
        }
        return rows;
    }

    /** Taps the row of this name and waits for the listing it leads to (a listing in progress shows the old rows). */
    private static void tap(ActivityController<DropboxBrowserActivity> browser, String name, String... expected) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView);
        List<String> before = rows(browser);
        for (int i = 0; i < before.size(); i++) {
            // Matching on the name plus the bar keeps a name from matching a longer name that
            // starts with it.
            if (before.get(i).startsWith(name + "|")) {
                list.performItemClick(null, i, i);
                waitForRows(browser, expected);
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + before);
    }

    /** Waits until the list shows these rows, and fails showing the rows there are when it doesn't in time. */
    private static void waitForRows(ActivityController<DropboxBrowserActivity> browser, String... expected) {
        try {
            AppDriver.waitUntil(() -> rows(browser).equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            // A timeout surfaces as AssertionError; repeating the comparison replaces it with a
            // message listing the expected and actual rows.
            assertEquals(Arrays.asList(expected), rows(browser));
        }
    }

    /** Taps a file row and waits for the new item's cell in the grid. */
    private MINAlbumItem pick(ActivityController<DropboxBrowserActivity> browser, String name) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView);
        List<String> rows = rows(browser);
        // Snapshot of the grid's cell keys, which are item GUIDs, taken before the tap.
        Set<String> before = new HashSet<>(GridPages.cells(grid).keySet());
        // The position is that of the first row starting with the name and a bar; if no row
        // matches, get throws NoSuchElementException.
        list.performItemClick(null, rows.indexOf(rows.stream().filter(row -> row.startsWith(name + "|")).findFirst().get()), 0);
        // The wait ends once a key appears that was not there before, and the set difference then
        // gives the new item's GUID.
        AppDriver.waitUntil(() -> !before.containsAll(GridPages.cells(grid).keySet()));
        Set<String> added = new HashSet<>(GridPages.cells(grid).keySet());
        added.removeAll(before);
        return GridPages.item(grid, added.iterator().next());
    }
}
