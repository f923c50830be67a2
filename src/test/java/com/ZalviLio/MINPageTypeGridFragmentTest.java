/*
 * Robolectric tests that drive the Retail market's grid page as a user would and check what it
 * shows, starts, downloads and saves. Most tests start a ContentServer over a content folder,
 * sometimes a temporary copy they then edit, launch the app through AppDriver and open the grid
 * with GridPages.openGrid. They then act through clicks, menu items, drag events or direct calls
 * on the fragment. Results are read from views, from intents the activity tried to start, from
 * files on the device and from the saved volume JSON. Work on background threads is awaited with
 * AppDriver.waitUntil, and stopServer undoes the shared state a test may leave behind.
 */
package com.ZalviLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.AlviRia.MINPageTypeHTMLFragment;
import com.BrinoRa.Dropbox;
import com.BrinoRa.DropboxBrowserActivity;
import com.GalleRen.MINImageViewerActivity;
import com.JalveDor.MINPageTypeMappingFragment;
import com.eltatia.common.LoadItem;
import com.eltatia.common.MINCheckForItemUpdateThread;
import com.eltatia.common.EventFileDownloadFinished;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.eltatia.common.MINWhiteboardActivity;
import com.eltatia.common.PlayVideoActivity;
import com.modere.shifting_retail_usa.R;
import com.mupdf.MuPDFActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;
import standin.ContentServer;
import support.AppDriver;

/**
 * Each test runs on a 400 by 900 dp screen, so the grid is laid out with a real height, which the
 * drag test measures and requires to be over 100 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MINPageTypeGridFragmentTest {

    /**
     * Gives a test fresh folders for an editable copy of the server content or for the Dropbox
     * folder; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Set only by tests that serve content; tests that build models directly leave it null, which
     * is why stopServer checks for null.
     */
    private ContentServer server;
    /**
     * Assigned only by launchLinkedToDropbox, so the French Dropbox tests can put files in or
     * change the folder the app reads.
     */
    private File dropbox;
    /**
     * JUnit builds a new instance for each test, so this holds the default locale from before the
     * test; the French tests change that JVM-wide default.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Runs after every test, passed or failed, so no server, system property or locale carries
     * over into the next test in the same JVM.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // launchLinkedToDropbox sets this JVM-wide property; clearing it keeps later tests from
        // seeing a deleted temporary folder.
        System.clearProperty("dropbox.stub.folder");
        // Restores the locale captured when this instance was built, undoing
        // Locale.setDefault(Locale.FRANCE).
        Locale.setDefault(locale);
    }

    @Test
    public void theGridShowsEachAlbumAsAHeaderWithItsItemsAsCells() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        List<String> headers = new ArrayList<>();
        // Each album header carries an add button with id buttonAddItem, and getTouchables returns
        // views in layout order, so the headers come out in grid order; the album name is read
        // from the button's sibling textViewAlbum.
        for (View view : grid.gridView.getTouchables()) {
            if (view.getId() == R.id.buttonAddItem) {
                headers.add(((TextView) ((View) view.getParent()).findViewById(R.id.textViewAlbum)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Showroom", "Toolbox"), headers);
        // Ten cells over the two albums; the order holds because GridPages.cells fills a
        // LinkedHashMap by walking the grid's views depth first.
        assertEquals(Arrays.asList("i-spring-display", "i-store-front", "i-welcome-video", "i-jingle", "i-price-list",
                "i-planning-board", "i-care-guide", "i-company-site", "i-welcome-link", "i-store-map"),
                new ArrayList<>(GridPages.cells(grid).keySet()));
        View cell = GridPages.cells(grid).get("i-price-list");
        // The caption shows the item's name as a user sees it, not its GUID.
        assertEquals("Price list", ((TextView) cell.findViewById(R.id.itemCaption)).getText().toString());
        // The style template's caption colour (white in the sample) on its dark caption bar.
        assertEquals(Color.WHITE, ((TextView) cell.findViewById(R.id.itemCaption)).getCurrentTextColor());
        // Straight after launch, with nothing downloaded by the test, the cell shows its download
        // watermark.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.itemDownloadWatermark).getVisibility());
        assertEquals("Library", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aTappedItemDownloadsWithItsProgressIsSavedAndOpensInTheViewer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        View cell = GridPages.cells(grid).get("i-spring-display");
        // The first tap on an item without a downloaded file starts its download instead of
        // opening it.
        cell.performClick();
        TextView caption = (TextView) cell.findViewById(R.id.itemCaption);
        // The caption text changes several times while the download runs, so each poll adds the
        // current text; the set then shows the transient texts were seen.
        Set<String> captions = new HashSet<>();
        // The condition is read from the item bound to the cell, so the wait ends when the
        // download is marked successful, not merely when bytes arrive.
        AppDriver.waitUntil(() -> {
            captions.add(caption.getText().toString());
            return GridPages.item(grid, "i-spring-display").itemDownloadedFileSuccessfully;
        });
        // A tapped item is first shown as queued, then with a percentage, and afterwards its name
        // comes back.
        assertTrue(captions.contains("Queued for download"));
        assertTrue(captions.contains("100% of 0 MB"));
        assertEquals("Spring display", caption.getText().toString());
        // The downloaded flag must reach the volume file on the device as well as the in-memory
        // item.
        assertTrue(GridPages.savedItem("i-spring-display").getBoolean("ItemDownloadedFileSuccessfully"));
        // The file on the device must be byte for byte the one the server holds.
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/content/us/retail/marketContent/spring_display.jpg")),
                FileUtils.readFileToByteArray(new File(AppDriver.appConfig().currentMarketContentOnDevice, "spring_display.jpg")));

        // Now that the file is on the device, the same tap opens the item instead of downloading
        // it again.
        cell.performClick();
        // Robolectric records started activities instead of running them, so the intent is taken
        // here and the viewer is built from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MINImageViewerActivity.class.getName(), started.getComponent().getClassName());
        MINImageViewerActivity viewer = Robolectric.buildActivity(MINImageViewerActivity.class, started).setup().get();
        assertEquals("Spring display", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void eachKindOfDownloadedItemOpensItsViewer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // As if the files had been downloaded earlier.
        for (MINAlbum album : AppDriver.appConfig().currentPageArray.get(GridPages.pageIndex("p-grid")).getVolume().albumsArray) {
            // Flags are set on the in-memory model before the grid opens, so its cells are built
            // for downloaded items and each tap below opens a viewer directly.
            for (MINAlbumItem item : album.albumItemsArray) {
                item.itemDownloadedFileSuccessfully = true;
            }
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        // Each file type maps to its own viewer; for the audio item only the path extra is
        // checked, not the activity class.
        assertEquals(PlayVideoActivity.class.getName(), open(activity, grid, "i-welcome-video").getComponent().getClassName());
        assertTrue(open(activity, grid, "i-jingle").getStringExtra("path").endsWith("/marketContent/jingle.mp3"));
        Intent pdf = open(activity, grid, "i-price-list");
        assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getData().getPath().endsWith("/marketContent/price_list.pdf"));
        assertEquals(MINWhiteboardActivity.class.getName(), open(activity, grid, "i-planning-board").getComponent().getClassName());
        Intent shortcut = open(activity, grid, "i-company-site");
        assertEquals(MINWebViewActivity.class.getName(), shortcut.getComponent().getClassName());
        // A shortcut item hands its web address to the web view through the PageURLExtra extra.
        assertEquals("https://www.example.com/", shortcut.getStringExtra("PageURLExtra"));

        // HTML and map items replace the fragment in contentFrame instead of starting an activity.
        assertTrue(openFragment(activity, grid, "i-care-guide") instanceof MINPageTypeHTMLFragment);
        // Pops back to the grid; its cells are rebuilt asynchronously, so the wait keeps the next
        // click from finding an empty map.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> !GridPages.cells(grid).isEmpty());
        assertTrue(openFragment(activity, grid, "i-store-map") instanceof MINPageTypeMappingFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> !GridPages.cells(grid).isEmpty());
        // A link item navigates to another page of the app, identified here by its fragment tag
        // p-html.
        assertEquals("p-html", openFragment(activity, grid, "i-welcome-link").getTag());
    }

    /**
     * Taps the item's cell and returns the intent the activity tried to start, or null if none was
     * started.
     */
    private static Intent open(MINMainActivity activity, MINPageTypeGridFragment grid, String itemGUID) {
        GridPages.cells(grid).get(itemGUID).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Taps the item's cell and idles the main looper so a posted fragment transaction runs before
     * contentFrame is read.
     */
    private static Fragment openFragment(MINMainActivity activity, MINPageTypeGridFragment grid, String itemGUID) {
        GridPages.cells(grid).get(itemGUID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    @Test
    public void downloadAllDownloadsEveryItemAndSavesTheVolume() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        // The Download All menu item queues every item of the volume for download at once.
        shadowOf(activity).clickMenuItem(R.id.MenuItemDownloadAll);
        // The six items with a downloadable file; the wait also needs every cell's item flagged as
        // downloaded, which covers the items that have no file.
        List<String> files = Arrays.asList("spring_display.jpg", "store_front.jpg", "welcome.mp4", "jingle.mp3", "price_list.pdf", "care_guide.zip");
        AppDriver.waitUntil(() -> files.stream().allMatch(name -> new File(AppDriver.appConfig().currentMarketContentOnDevice, name).exists())
                && GridPages.cells(grid).keySet().stream().allMatch(guid -> GridPages.item(grid, guid).itemDownloadedFileSuccessfully));

        for (String guid : GridPages.cells(grid).keySet()) {
            // Passing the GUID as the message names the item whose saved flag is missing.
            assertTrue(guid, GridPages.savedItem(guid).getBoolean("ItemDownloadedFileSuccessfully"));
        }
    }

    @Test
    public void aDeepLinkedItemIsDownloadedWhenTheGridOpensAndThenShown() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // Set after launch and before the grid opens, as a deep link would leave it; the grid
        // picks it up when it is shown.
        AppDriver.appConfig().defaultItemGUID = "i-price-list";
        GridPages.openGrid(activity);

        // The grid clears defaultItemGUID once it has handled the linked item, so this wait marks
        // the download and the opening as finished.
        AppDriver.waitUntil(() -> AppDriver.appConfig().defaultItemGUID == null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), started.getComponent().getClassName());
        // The PDF viewer is given the item's display name, not its file name.
        assertEquals("Price list", started.getStringExtra("EXTRA_PDF_NAME"));
        assertTrue(GridPages.savedItem("i-price-list").getBoolean("ItemDownloadedFileSuccessfully"));
        // The intent's data path must point at a downloaded file that exists on the device.
        assertTrue(new File(started.getData().getPath()).exists());

        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, started).setup().get();
        assertEquals("Price list", viewer.getTitle().toString());
        // The viewer's first content child holds one TextView per line, read here in order.
        ViewGroup document = (ViewGroup) viewer.findViewById(android.R.id.content);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) document.getChildAt(0)).getChildCount(); i++) {
            lines.add(((TextView) ((ViewGroup) document.getChildAt(0)).getChildAt(i)).getText().toString());
        }
        // Title, file name and page count, as shown for the one-page sample price list.
        assertEquals(Arrays.asList("Price list", "price_list.pdf", "1 page"), lines);
    }

    @Test
    public void aLaunchByALinkToAnItemOpensItOnceWhenTheGridIsShown() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        // A view intent for a branch link launches the Retail market; the next line checks the
        // link resolved to the price list's GUID.
        MINMainActivity activity = AppDriver.launchMarket(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shiftingretail.app.link/price-list")),
                "Retail").get();
        assertEquals("i-price-list", AppDriver.appConfig().defaultItemGUID);
        // As if the price list had been downloaded earlier.
        for (MINAlbum album : AppDriver.appConfig().currentPageArray.get(GridPages.pageIndex("p-grid")).getVolume().albumsArray) {
            for (MINAlbumItem item : album.albumItemsArray) {
                // Only the price list counts as downloaded, so showing the grid opens it at once
                // without a download.
                item.itemDownloadedFileSuccessfully = item.itemGUID.equals("i-price-list");
            }
        }
        GridPages.openGrid(activity);
        // The linked item opens as soon as the grid is first shown.
        assertEquals(MuPDFActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Leaving for another page and coming back must not open the linked item a second time.
        activity.onItemSelected(GridPages.pageIndex("p-html"));
        shadowOf(Looper.getMainLooper()).idle();
        GridPages.openGrid(activity);
        // Null means no activity was started when the grid was shown again.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Native graphics decode real bitmaps, so the thumbnail's drawable can hold a bitmap to check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theServerItemsShowTheirThumbnailsOnceTheUpdateCheckHasBroughtThem() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        File thumbnail = new File(AppDriver.appConfig().currentMarketContentOnDevice, "price_list_thumb.png");
        // Waits until the thumbnail file has reached the server file's full length and the cell's
        // image view shows a decoded bitmap; this waited condition is the whole check.
        AppDriver.waitUntil(() -> thumbnail.length() == new File("stubs/content/us/retail/marketContent/price_list_thumb.png").length()
                && ((BitmapDrawable) ((ImageView) GridPages.cells(grid).get("i-price-list").findViewById(R.id.itemThumbnailImage)).getDrawable()).getBitmap() != null);
    }

    @Test
    public void newAndNewerItemsOnTheServerAppearAfterTheUpdateCheck() throws Exception {
        File content = temporaryFolder.newFolder();
        // The copy lets the test change the server's files without touching the shared content
        // folder.
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();

        // The server gets a newer price list and a new brochure while the app runs.
        File serverVolumeFile = new File(content, "us/retail/grid.json");
        // The server's volume file is edited as JSON, as if new content had been published.
        JSONObject serverVolume = new JSONObject(FileUtils.readFileToString(serverVolumeFile, "UTF-8"));
        JSONArray showroom = serverVolume.getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems");
        // Item 4 of the first album is the price list; raising its version makes the server copy
        // newer than the one on the device.
        showroom.getJSONObject(4).put("ItemVersion", 2);
        // The brochure is cloned from the price list's JSON by printing and parsing it, so
        // changing the clone leaves the original untouched; it gets its own GUID, version 1, file
        // and thumbnail names and English name.
        showroom.put(new JSONObject(showroom.getJSONObject(4).toString()).put("ItemGUID", "i-summer-brochure").put("ItemVersion", 1)
                .put("ItemFileName", "summer_brochure.pdf").put("ItemThumbnailImageName", "summer_brochure_thumb.png")
                .put("ItemNameTranslations", new JSONObject().put("en", "Summer brochure")));
        FileUtils.writeStringToFile(serverVolumeFile, serverVolume.toString(), "UTF-8");
        File serverContent = new File(content, "us/retail/marketContent");
        // The server must also hold the brochure's file and thumbnail, copied here from existing
        // ones.
        FileUtils.copyFile(new File(serverContent, "price_list.pdf"), new File(serverContent, "summer_brochure.pdf"));
        FileUtils.copyFile(new File(serverContent, "store_map_thumb.png"), new File(serverContent, "summer_brochure_thumb.png"));

        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        // The new item appears only once the update check started by the grid has merged the
        // server's volume.
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("i-summer-brochure"));

        assertEquals("Summer brochure", ((TextView) GridPages.cells(grid).get("i-summer-brochure").findViewById(R.id.itemCaption)).getText().toString());
        assertTrue(new File(AppDriver.appConfig().currentMarketContentOnDevice, "summer_brochure_thumb.png").exists());
        // The saved volume takes the newer version of the changed item and the version of the new
        // one.
        assertEquals(2, GridPages.savedItem("i-price-list").getInt("ItemVersion"));
        assertEquals(1, GridPages.savedItem("i-summer-brochure").getInt("ItemVersion"));
    }

    @Test
    public void anItemRemovedOnTheServerLeavesTheGridAtTheNextCheckAfterOneThatFoundNothing() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        // The thumbnails are on the device from an earlier session, so the first check finds nothing to change.
        for (File thumbnail : new File(content, "us/retail/marketContent").listFiles((dir, name) -> name.endsWith("_thumb.png"))) {
            // Copies every server thumbnail onto the device so the first check has nothing to
            // fetch.
            FileUtils.copyFileToDirectory(thumbnail, new File(AppDriver.appConfig().currentMarketContentOnDevice));
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        // The server is changed only once the jingle's itemLibraryStatus is 2, so the first check
        // has run against the unchanged volume.
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-jingle").itemLibraryStatus == 2);

        File serverVolumeFile = new File(content, "us/retail/grid.json");
        JSONObject serverVolume = new JSONObject(FileUtils.readFileToString(serverVolumeFile, "UTF-8"));
        // Item 3 of the first album is the jingle, removed from the server's volume.
        serverVolume.getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems").remove(3);
        FileUtils.writeStringToFile(serverVolumeFile, serverVolume.toString(), "UTF-8");
        // The user leaves the page and comes back; a check runs 5 s after it resumes.
        activity.onItemSelected(GridPages.pageIndex("p-notifications"));
        // Idling lets the page switch run, so the grid fragment is left before it is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        MINPageTypeGridFragment reopened = GridPages.openGrid(activity);
        // The reopened grid is a new fragment; the jingle's cell disappears after its update check
        // runs.
        AppDriver.waitUntil(() -> !GridPages.cells(reopened).containsKey("i-jingle"));

        // savedItem returns null when no saved item has the GUID, so the jingle is gone from the
        // device's volume file too.
        assertNull(GridPages.savedItem("i-jingle"));
    }

    @Test
    public void anUpdateCheckThatFindsNothingStopsListeningForDownloads() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The thumbnails are on the device from an earlier session, so the check finds nothing to change.
        for (File thumbnail : new File("stubs/content/us/retail/marketContent").listFiles((dir, name) -> name.endsWith("_thumb.png"))) {
            // All thumbnails are already on the device, so the check finds nothing to change.
            FileUtils.copyFileToDirectory(thumbnail, new File(AppDriver.appConfig().currentMarketContentOnDevice));
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        // Waits for the jingle's itemLibraryStatus to reach 2 before inspecting the check.
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-jingle").itemLibraryStatus == 2);
        // The grid's private bUpdateInProgress flag, read by reflection, turns false once its
        // check has ended.
        AppDriver.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(grid, "bUpdateInProgress"));

        List<Object> checksOfThisGrid = new ArrayList<>();
        // The bus's register and unregister methods synchronize on the bus, so holding its monitor
        // keeps the subscriber map from changing while it is read.
        synchronized (EventBus.getDefault()) {
            // EventBus keeps its subscribers as keys of this private map, read by reflection
            // because the bus has no public list of subscribers.
            Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
            for (Object subscriber : subscribers.keySet()) {
                // A check thread belongs to this grid when its existingVolume is the very object
                // in the grid's currentVolume, compared by identity.
                if (subscriber instanceof MINCheckForItemUpdateThread
                        && ReflectionHelpers.getField(subscriber, "existingVolume") == ReflectionHelpers.getField(grid, "currentVolume")) {
                    checksOfThisGrid.add(subscriber);
                }
            }
        }
        // Any check thread still subscribed after finding nothing would be left in the list and
        // fail this comparison.
        assertEquals(new ArrayList<>(), checksOfThisGrid);
    }

    @Test
    public void aCorruptItemArchiveIsNotReportedAsExtracted() throws Exception {
        // The archive sits where the care guide's HTML would be unpacked from.
        File archive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "care_guide/html_archive.zip");
        // Seeded random bytes are the same on every run and barely compress, so the zipped entry
        // stays about 50000 bytes and halving the archive cuts inside its data.
        byte[] page = new byte[50000];
        new Random(1).nextBytes(page);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(page);
        }
        // The archive breaks off in the middle of its page.
        FileUtils.writeByteArrayToFile(archive, Arrays.copyOf(zip.toByteArray(), zip.size() / 2));

        // Only unzipFile is used, so the loader gets a bare View and nulls for the rest.
        LoadItem loadItem = new LoadItem(RuntimeEnvironment.getApplication(), null, new View(RuntimeEnvironment.getApplication()),
                null, null, null, null);
        // unzipFile must return false for an archive that cannot be read to its end.
        assertFalse(loadItem.unzipFile(archive, archive.getPath()));
    }

    @Test
    public void aWhiteboardDrawingReplacesTheItemFileAndThumbnail() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        // The whiteboard's thumbnail is compared before and after the drawing.
        File thumbnail = new File(AppDriver.appConfig().currentMarketContentOnDevice, "planning_board_thumb.png");
        // The first update check brings the thumbnails.
        AppDriver.waitUntil(() -> thumbnail.exists());

        GridPages.cells(grid).get("i-planning-board").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<MINWhiteboardActivity> whiteboard = Robolectric.buildActivity(MINWhiteboardActivity.class, started).setup();
        // The drawing surface is the first child of the whiteboardCanvas container.
        View canvas = ((ViewGroup) whiteboard.get().findViewById(R.id.whiteboardCanvas)).getChildAt(0);
        // One stroke from (20, 20) to (120, 80), given as down, move and up events 10 ms apart.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 80, 0));
        // Done ends the whiteboard with a result intent holding the drawing's path in
        // WhiteboardURL.
        shadowOf(whiteboard.get()).clickMenuItem(R.id.done);
        Intent result = shadowOf(whiteboard.get()).getResultIntent();
        // The whiteboard is taken through the rest of its lifecycle before its result reaches the
        // main activity, as happens when it closes.
        whiteboard.pause().stop().destroy();
        // Snapshot of the thumbnail brought by the server, taken before the drawing can replace
        // it.
        byte[] serverThumbnail = FileUtils.readFileToByteArray(thumbnail);

        // Delivers the whiteboard's result to the main activity under the intent that started it;
        // idling then runs the work the result posts.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        // The item's file on the device now holds exactly the drawing's bytes.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(result.getStringExtra("WhiteboardURL"))),
                FileUtils.readFileToByteArray(new File(AppDriver.appConfig().currentMarketContentOnDevice, "planning_board.png")));
        // The thumbnail must differ from the one the server sent.
        assertTrue(!Arrays.equals(serverThumbnail, FileUtils.readFileToByteArray(thumbnail)));
    }

    @Test
    public void anItemWithoutFileOrThumbnailNamesHasABlankThumbnailName() throws Exception {
        // A navigate-to-page item gives only a GUID, type and target page, with no file or
        // thumbnail name.
        MINAlbumItem link = new MINAlbumItem(new JSONObject().put("ItemGUID", "i-link")
                .put("ItemType", MINAlbumItem.kTYPE_NAVIGATE_TO_PAGE).put("ItemHTML_URL", "p-html"));

        // The thumbnail name is expected to be the empty string for such an item.
        assertEquals("", link.getItemThumbnailImageSimpleName());
    }

    @Test
    public void anAlbumWithoutAnItemListLeavesTheLaterAlbumsUnderTheirOwnHeaders() {
        MINVolume volume = new MINVolume();
        MINAlbum noList = new MINAlbum();
        // A new MINAlbum already has an item list, as the toolbox's add below shows, so the list
        // is set to null here.
        noList.albumItemsArray = null;
        MINAlbum toolbox = new MINAlbum();
        toolbox.albumItemsArray.add(new MINAlbumItem());
        volume.albumsArray.add(noList);
        volume.albumsArray.add(toolbox);

        StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter =
                new StickyGridHeadersSimpleArrayAdapter<>(RuntimeEnvironment.getApplication(), volume, null, null, null, null);
        // Header 0 skips the listless album and is the toolbox.
        assertSame(toolbox, adapter.getHeaderItem(0));
        // The header id 1 is the toolbox's index in albumsArray, so it still refers to its own
        // album although it is the first header shown.
        assertEquals(1, adapter.getHeaderItemId(0));
    }

    @Test
    public void theAuthorOfAnItemWithoutDescriptionIsSavedFromItsDetails() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // A photo imported earlier: it has a name and no description.
        File photo = new File(AppDriver.appConfig().currentMarketCustomContentOnDevice, "beach.jpg");
        FileUtils.copyFile(new File("stubs/content/us/retail/marketContent/spring_display.jpg"), photo);
        // Built from a name, two paths and a type only, so it has no description.
        MINAlbumItem item = new MINAlbumItem("beach", photo.getPath(), photo.getPath(), MINAlbumItem.kTYPE_PHOTO);
        item.itemCustomContent = true;
        MINVolume volume = AppDriver.appConfig().currentPageArray.get(GridPages.pageIndex("p-grid")).getVolume();
        // The photo is added to the first album, and writeToDevice saves the volume before the
        // grid is opened.
        volume.albumsArray.get(0).addItemToAlbum(item, -1);
        volume.writeToDevice();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        // Each cell has an option button that opens a popup menu for the item.
        GridPages.cells(grid).get(item.itemGUID).findViewById(R.id.optionButton).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow popup menu does not dispatch taps, so the test calls its click listener with
        // the Edit item directly.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.MenuItemEdit));
        shadowOf(Looper.getMainLooper()).idle();
        // Edit shows the details form in a fragment tagged AlbumItemDetailsFragment; the looper
        // idle above lets it be added.
        View form = activity.getSupportFragmentManager().findFragmentByTag("AlbumItemDetailsFragment").getView();
        // The editable fields: name, description, author, web address.
        List<EditText> fields = new ArrayList<>();
        collectEditableFields(form, fields);
        // Index 2 is the author field, given the depth-first layout order of
        // collectEditableFields.
        fields.get(2).setText("Pat");
        form.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // optString gives the empty string when ItemAuthor is absent, so a lost author fails the
        // comparison instead of throwing.
        assertEquals("Pat", GridPages.savedItem(item.itemGUID).optString("ItemAuthor"));
    }

    /**
     * Collects enabled EditTexts depth first in layout order, so disabled fields drop out and the
     * remaining indexes match the editable fields on screen.
     */
    private static void collectEditableFields(View view, List<EditText> fields) {
        if (view instanceof EditText && view.isEnabled()) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditableFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void aPhotoOpenedAloneTellsOverItsViewerThatItsDetailsAreEditedFromItsAlbum() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // A link to a photo downloaded earlier opens it alone.
        FileUtils.copyFile(new File("stubs/content/us/retail/marketContent/spring_display.jpg"),
                new File(AppDriver.appConfig().currentMarketContentOnDevice, "spring_display.jpg"));
        for (MINAlbum album : AppDriver.appConfig().currentPageArray.get(GridPages.pageIndex("p-grid")).getVolume().albumsArray) {
            for (MINAlbumItem item : album.albumItemsArray) {
                item.itemDownloadedFileSuccessfully = item.itemGUID.equals("i-spring-display");
            }
        }
        // With this GUID set, opening the grid starts the image viewer for the photo alone.
        AppDriver.appConfig().defaultItemGUID = "i-spring-display";
        GridPages.openGrid(activity);
        MINImageViewerActivity viewer = Robolectric.buildActivity(MINImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // The viewer's edit action is refused here because the photo was opened on its own.
        shadowOf(viewer).clickMenuItem(R.id.imageViewer_edit);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is told with the cannot_edit_here message.
        assertEquals(viewer.getString(R.string.cannot_edit_here), shadowOf(info).getMessage().toString());
        // The dialog must belong to the viewer, not to the main activity behind it.
        assertSame(viewer, activityOf(info));
    }

    /**
     * A dialog's context may be a wrapper such as a themed context, so base contexts are unwrapped
     * until an Activity is found; a chain ending in a context that is neither a wrapper nor an
     * Activity throws ClassCastException.
     */
    private static Activity activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Test
    public void aGridPageLeftForAnotherPageNoLongerTakesDownloadEvents() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        // The shown grid is subscribed on the default EventBus.
        assertTrue(EventBus.getDefault().isRegistered(grid));

        activity.onItemSelected(GridPages.pageIndex("p-notifications"));
        // Idling runs the page switch, so the grid fragment is taken off screen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The grid must have unregistered from the bus once it was replaced.
        assertFalse(EventBus.getDefault().isRegistered(grid));
    }

    /** Counts the download jobs that end, as they end (on the job's thread). */
    public static class JobEnds {
        /**
         * Incremented on the download job's thread and read on the test thread, so the count is
         * atomic.
         */
        final AtomicInteger count = new AtomicInteger();

        /**
         * The name onEvent is the one this EventBus finds by reflection; the parameter type
         * chooses which events it takes.
         */
        public void onEvent(EventFileDownloadFinished event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void aFailedDownloadLeavesTheGridFreeToSelectItems() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // Without the price list's file on the server, its download fails.
        new File(content, "us/retail/marketContent/price_list.pdf").delete();
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        JobEnds ends = new JobEnds();
        // Registered before the tap so the end of the download job cannot be missed.
        EventBus.getDefault().register(ends);

        GridPages.cells(grid).get("i-price-list").performClick();
        // The main thread is busy until the download has failed, so its progress reports reach the grid after that.
        long end = System.currentTimeMillis() + 60_000;
        // Stops at the first ended job or when the time is up.
        while (ends.count.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Now the queued progress reports reach the grid, after the download has already failed.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops the counter and keeps it from staying subscribed into later tests.
        EventBus.getDefault().unregister(ends);
        // Exactly one download job ended, and the next line shows it did not succeed.
        assertEquals(1, ends.count.get());
        assertFalse(GridPages.item(grid, "i-price-list").itemDownloadedFileSuccessfully);

        // Edit Items starts an action mode only when the grid accepts selection, which a failed
        // download must not block.
        shadowOf(activity).clickMenuItem(R.id.MenuItemEditItems);
        assertNotNull(grid.mActionMode);
    }

    @Test
    public void draggingAlongTheBottomEdgeScrollsWithOneThreadUntilTheItemMovesBackIn() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINPageTypeGridFragment grid = GridPages.openGrid(AppDriver.launchRetail());
        // The drag and drop framework tells the grid where the dragged item is, many times a second.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(grid.gridView, "mListenerInfo"), "mOnDragListener");
        // The grid's measured height sets where its bottom edge is.
        int height = grid.gridView.getMeasuredHeight();
        assertTrue(height > 100);

        // Holds the grid's scroll thread as read after each drag event.
        List<Thread> scrolls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each event reports the dragged item 10 px above the bottom edge, inside the zone
            // that scrolls the grid.
            listener.onDrag(grid.gridView, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setY(height - 10).build());
            scrolls.add(grid.thread);
        }
        // Each of the first four threads must end within 2 seconds, replaced by the one started
        // for the next event.
        for (Thread earlier : scrolls.subList(0, 4)) {
            earlier.join(2000);
            assertFalse(earlier.isAlive());
        }
        // Only the thread from the last event is still scrolling.
        assertTrue(scrolls.get(4).isAlive());

        // Moving the item to the middle of the grid ends the scrolling.
        listener.onDrag(grid.gridView, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setY(height / 2).build());
        scrolls.get(4).join(2000);
        // No scroll thread is left running after the item moved back in.
        assertFalse(scrolls.get(4).isAlive());
    }

    /** A Dropbox holding one brochure, and the app launched and linked to it (the sign-in screen has come and gone). */
    private ActivityController<MINMainActivity> launchLinkedToDropbox() throws Exception {
        // A folder named dropbox holds the files served as the Dropbox account's contents.
        dropbox = temporaryFolder.newFolder("dropbox");
        // One brochure under a Brochures folder, copied from the server's price list.
        FileUtils.copyFile(new File("stubs/content/us/retail/marketContent/price_list.pdf"), new File(dropbox, "Brochures/price_list.pdf"));
        // Set before launch so the Dropbox code reads this folder; stopServer clears it.
        System.setProperty("dropbox.stub.folder", dropbox.getPath());
        server = new ContentServer(new File("stubs/content"));
        // Launches the Retail market without an intent and returns the controller, so the test can
        // pause and resume the activity.
        ActivityController<MINMainActivity> main = AppDriver.launchMarket(null, "Retail");
        Dropbox.getSharedInstance().initializeDropbox();
        // Pausing and resuming takes the activity through the return from sign-in, after which the
        // access token must be set.
        main.pause().resume();
        assertFalse(Dropbox.getSharedInstance().getDropboxAccessToken().isEmpty());
        return main;
    }

    @Test
    public void onADeviceInFrenchAPickedDropboxFileNamedAsAnImportedOneAsksOverTheBrowserWhichToKeep() throws Exception {
        ActivityController<MINMainActivity> main = launchLinkedToDropbox();
        MINPageTypeGridFragment grid = GridPages.openGrid(main.get());
        // The brochure was imported from Dropbox earlier.
        FileUtils.copyFile(new File(dropbox, "Brochures/price_list.pdf"),
                new File(AppDriver.appConfig().currentMarketCustomContentOnDevice, "price_list.pdf"));
        // The French locale is set after launch, so only the import and the conflict run under it.
        Locale.setDefault(Locale.FRANCE);
        // The main activity is paused, as it is while the browser is on top.
        main.pause();
        // The browser is told the page GUID and album index the picked file goes to.
        DropboxBrowserActivity browser = Robolectric.buildActivity(DropboxBrowserActivity.class,
                new Intent(main.get(), DropboxBrowserActivity.class).putExtra("PageGUID", "p-grid").putExtra("AlbumIndex", 0)).setup().get();

        // The user taps the brochure's row; the browser hands its entry to the grid.
        grid.addDropboxFile(browser, Dropbox.getSharedInstance().mDBApi.metadata("/Brochures/price_list.pdf", 1, null, false, null), 0);
        // The file name matches a file already imported, so a dialog asks which to keep instead of
        // overwriting it.
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(conflict);
        // The dialog's title is the conflicting file's name.
        assertEquals("price_list.pdf", shadowOf(conflict).getTitle().toString());
        // The dialog must open over the browser, the activity the user is in.
        assertSame(browser, activityOf(conflict));
    }

    @Test
    public void onADeviceInFrenchAnImportedFileChangedInDropboxIsDownloadedAgainWhenThePageResumes() throws Exception {
        ActivityController<MINMainActivity> main = launchLinkedToDropbox();
        MINPageTypeGridFragment grid = GridPages.openGrid(main.get());
        // The French locale is set before the import, so the file's dates are handled under it.
        Locale.setDefault(Locale.FRANCE);
        // The cells before the import, so the new cell shows up as a larger count.
        Set<String> before = new HashSet<>(GridPages.cells(grid).keySet());
        grid.addDropboxFile(main.get(), Dropbox.getSharedInstance().mDBApi.metadata("/Brochures/price_list.pdf", 1, null, false, null), 0);
        // The import adds one cell once its download has finished.
        AppDriver.waitUntil(() -> GridPages.cells(grid).size() > before.size());
        File local = new File(AppDriver.appConfig().currentMarketCustomContentOnDevice, "price_list.pdf");
        File changed = new File(dropbox, "Brochures/price_list.pdf");
        // New content of a different length, so the wait below can tell when it has arrived.
        FileUtils.writeStringToFile(changed, "%PDF-1.4 changed", "UTF-8");
        // The Dropbox file is made 2 seconds newer than the copy on the device.
        changed.setLastModified(local.lastModified() + 2000);

        // Pausing and resuming the page brings the check that downloads the changed file again.
        main.pause().resume();
        AppDriver.waitUntil(() -> local.length() == changed.length());
        // The device's copy must now equal the changed Dropbox file byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(changed), FileUtils.readFileToByteArray(local));
    }
}
