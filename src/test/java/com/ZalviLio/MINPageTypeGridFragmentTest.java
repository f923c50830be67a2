package com.ZalviLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlviRia.MINPageTypeHTMLFragment;
import com.GalleRen.MINImageViewerActivity;
import com.JalveDor.MINPageTypeMappingFragment;
import com.eltatia.common.LoadItem;
import com.eltatia.common.MINCheckForItemUpdateThread;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.eltatia.common.MINWhiteboardActivity;
import com.eltatia.common.PlayVideoActivity;
import com.modere.shifting_retail_usa.R;
import com.mupdf.MuPDFActivity;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MINPageTypeGridFragmentTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theGridShowsEachAlbumAsAHeaderWithItsItemsAsCells() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        List<String> headers = new ArrayList<>();
        for (View view : grid.gridView.getTouchables()) {
            if (view.getId() == R.id.buttonAddItem) {
                headers.add(((TextView) ((View) view.getParent()).findViewById(R.id.textViewAlbum)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Showroom", "Toolbox"), headers);
        assertEquals(Arrays.asList("i-spring-display", "i-store-front", "i-welcome-video", "i-jingle", "i-price-list",
                "i-planning-board", "i-care-guide", "i-company-site", "i-welcome-link", "i-store-map"),
                new ArrayList<>(GridPages.cells(grid).keySet()));
        View cell = GridPages.cells(grid).get("i-price-list");
        assertEquals("Price list", ((TextView) cell.findViewById(R.id.itemCaption)).getText().toString());
        // The style template's caption colour (white in the sample) on its dark caption bar.
        assertEquals(Color.WHITE, ((TextView) cell.findViewById(R.id.itemCaption)).getCurrentTextColor());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.itemDownloadWatermark).getVisibility());
        assertEquals("Library", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aTappedItemDownloadsWithItsProgressIsSavedAndOpensInTheViewer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        View cell = GridPages.cells(grid).get("i-spring-display");
        cell.performClick();
        TextView caption = (TextView) cell.findViewById(R.id.itemCaption);
        Set<String> captions = new HashSet<>();
        AppDriver.waitUntil(() -> {
            captions.add(caption.getText().toString());
            return GridPages.item(grid, "i-spring-display").itemDownloadedFileSuccessfully;
        });
        assertTrue(captions.contains("Queued for download"));
        assertTrue(captions.contains("100% of 0 MB"));
        assertEquals("Spring display", caption.getText().toString());
        assertTrue(GridPages.savedItem("i-spring-display").getBoolean("ItemDownloadedFileSuccessfully"));
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/content/us/retail/marketContent/spring_display.jpg")),
                FileUtils.readFileToByteArray(new File(AppDriver.appConfig().currentMarketContentOnDevice, "spring_display.jpg")));

        cell.performClick();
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
            for (MINAlbumItem item : album.albumItemsArray) {
                item.itemDownloadedFileSuccessfully = true;
            }
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        assertEquals(PlayVideoActivity.class.getName(), open(activity, grid, "i-welcome-video").getComponent().getClassName());
        assertTrue(open(activity, grid, "i-jingle").getStringExtra("path").endsWith("/marketContent/jingle.mp3"));
        Intent pdf = open(activity, grid, "i-price-list");
        assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getData().getPath().endsWith("/marketContent/price_list.pdf"));
        assertEquals(MINWhiteboardActivity.class.getName(), open(activity, grid, "i-planning-board").getComponent().getClassName());
        Intent shortcut = open(activity, grid, "i-company-site");
        assertEquals(MINWebViewActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("https://www.example.com/", shortcut.getStringExtra("PageURLExtra"));

        assertTrue(openFragment(activity, grid, "i-care-guide") instanceof MINPageTypeHTMLFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> !GridPages.cells(grid).isEmpty());
        assertTrue(openFragment(activity, grid, "i-store-map") instanceof MINPageTypeMappingFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> !GridPages.cells(grid).isEmpty());
        assertEquals("p-html", openFragment(activity, grid, "i-welcome-link").getTag());
    }

    private static Intent open(MINMainActivity activity, MINPageTypeGridFragment grid, String itemGUID) {
        GridPages.cells(grid).get(itemGUID).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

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

        shadowOf(activity).clickMenuItem(R.id.MenuItemDownloadAll);
        List<String> files = Arrays.asList("spring_display.jpg", "store_front.jpg", "welcome.mp4", "jingle.mp3", "price_list.pdf", "care_guide.zip");
        AppDriver.waitUntil(() -> files.stream().allMatch(name -> new File(AppDriver.appConfig().currentMarketContentOnDevice, name).exists())
                && GridPages.cells(grid).keySet().stream().allMatch(guid -> GridPages.item(grid, guid).itemDownloadedFileSuccessfully));

        for (String guid : GridPages.cells(grid).keySet()) {
            assertTrue(guid, GridPages.savedItem(guid).getBoolean("ItemDownloadedFileSuccessfully"));
        }
    }

    @Test
    public void aDeepLinkedItemIsDownloadedWhenTheGridOpensAndThenShown() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        AppDriver.appConfig().defaultItemGUID = "i-price-list";
        GridPages.openGrid(activity);

        AppDriver.waitUntil(() -> AppDriver.appConfig().defaultItemGUID == null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Price list", started.getStringExtra("EXTRA_PDF_NAME"));
        assertTrue(GridPages.savedItem("i-price-list").getBoolean("ItemDownloadedFileSuccessfully"));
        assertTrue(new File(started.getData().getPath()).exists());

        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, started).setup().get();
        assertEquals("Price list", viewer.getTitle().toString());
        ViewGroup document = (ViewGroup) viewer.findViewById(android.R.id.content);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) document.getChildAt(0)).getChildCount(); i++) {
            lines.add(((TextView) ((ViewGroup) document.getChildAt(0)).getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Price list", "price_list.pdf", "1 page"), lines);
    }

    @Test
    public void aLaunchByALinkToAnItemOpensItOnceWhenTheGridIsShown() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchMarket(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shiftingretail.app.link/price-list")),
                "Retail").get();
        assertEquals("i-price-list", AppDriver.appConfig().defaultItemGUID);
        // As if the price list had been downloaded earlier.
        for (MINAlbum album : AppDriver.appConfig().currentPageArray.get(GridPages.pageIndex("p-grid")).getVolume().albumsArray) {
            for (MINAlbumItem item : album.albumItemsArray) {
                item.itemDownloadedFileSuccessfully = item.itemGUID.equals("i-price-list");
            }
        }
        GridPages.openGrid(activity);
        assertEquals(MuPDFActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onItemSelected(GridPages.pageIndex("p-html"));
        shadowOf(Looper.getMainLooper()).idle();
        GridPages.openGrid(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theServerItemsShowTheirThumbnailsOnceTheUpdateCheckHasBroughtThem() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);

        File thumbnail = new File(AppDriver.appConfig().currentMarketContentOnDevice, "price_list_thumb.png");
        AppDriver.waitUntil(() -> thumbnail.length() == new File("stubs/content/us/retail/marketContent/price_list_thumb.png").length()
                && ((BitmapDrawable) ((ImageView) GridPages.cells(grid).get("i-price-list").findViewById(R.id.itemThumbnailImage)).getDrawable()).getBitmap() != null);
    }

    @Test
    public void newAndNewerItemsOnTheServerAppearAfterTheUpdateCheck() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launchRetail();

        // The server gets a newer price list and a new brochure while the app runs.
        File serverVolumeFile = new File(content, "us/retail/grid.json");
        JSONObject serverVolume = new JSONObject(FileUtils.readFileToString(serverVolumeFile, "UTF-8"));
        JSONArray showroom = serverVolume.getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems");
        showroom.getJSONObject(4).put("ItemVersion", 2);
        showroom.put(new JSONObject(showroom.getJSONObject(4).toString()).put("ItemGUID", "i-summer-brochure").put("ItemVersion", 1)
                .put("ItemFileName", "summer_brochure.pdf").put("ItemThumbnailImageName", "summer_brochure_thumb.png")
                .put("ItemNameTranslations", new JSONObject().put("en", "Summer brochure")));
        FileUtils.writeStringToFile(serverVolumeFile, serverVolume.toString(), "UTF-8");
        File serverContent = new File(content, "us/retail/marketContent");
        FileUtils.copyFile(new File(serverContent, "price_list.pdf"), new File(serverContent, "summer_brochure.pdf"));
        FileUtils.copyFile(new File(serverContent, "store_map_thumb.png"), new File(serverContent, "summer_brochure_thumb.png"));

        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("i-summer-brochure"));

        assertEquals("Summer brochure", ((TextView) GridPages.cells(grid).get("i-summer-brochure").findViewById(R.id.itemCaption)).getText().toString());
        assertTrue(new File(AppDriver.appConfig().currentMarketContentOnDevice, "summer_brochure_thumb.png").exists());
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
            FileUtils.copyFileToDirectory(thumbnail, new File(AppDriver.appConfig().currentMarketContentOnDevice));
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-jingle").itemLibraryStatus == 2);

        File serverVolumeFile = new File(content, "us/retail/grid.json");
        JSONObject serverVolume = new JSONObject(FileUtils.readFileToString(serverVolumeFile, "UTF-8"));
        serverVolume.getJSONArray("Albums").getJSONObject(0).getJSONArray("AlbumItems").remove(3);
        FileUtils.writeStringToFile(serverVolumeFile, serverVolume.toString(), "UTF-8");
        // The user leaves the page and comes back; a check runs 5 s after it resumes.
        activity.onItemSelected(GridPages.pageIndex("p-notifications"));
        shadowOf(Looper.getMainLooper()).idle();
        MINPageTypeGridFragment reopened = GridPages.openGrid(activity);
        AppDriver.waitUntil(() -> !GridPages.cells(reopened).containsKey("i-jingle"));

        assertNull(GridPages.savedItem("i-jingle"));
    }

    @Test
    public void anUpdateCheckThatFindsNothingStopsListeningForDownloads() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The thumbnails are on the device from an earlier session, so the check finds nothing to change.
        for (File thumbnail : new File("stubs/content/us/retail/marketContent").listFiles((dir, name) -> name.endsWith("_thumb.png"))) {
            FileUtils.copyFileToDirectory(thumbnail, new File(AppDriver.appConfig().currentMarketContentOnDevice));
        }
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-jingle").itemLibraryStatus == 2);
        AppDriver.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(grid, "bUpdateInProgress"));

        List<Object> checksOfThisGrid = new ArrayList<>();
        synchronized (EventBus.getDefault()) {
            Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
            for (Object subscriber : subscribers.keySet()) {
                if (subscriber instanceof MINCheckForItemUpdateThread
                        && ReflectionHelpers.getField(subscriber, "existingVolume") == ReflectionHelpers.getField(grid, "currentVolume")) {
                    checksOfThisGrid.add(subscriber);
                }
            }
        }
        assertEquals(new ArrayList<>(), checksOfThisGrid);
    }

    @Test
    public void aCorruptItemArchiveIsNotReportedAsExtracted() throws Exception {
        File archive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "care_guide/html_archive.zip");
        byte[] page = new byte[50000];
        new Random(1).nextBytes(page);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(page);
        }
        // The archive breaks off in the middle of its page.
        FileUtils.writeByteArrayToFile(archive, Arrays.copyOf(zip.toByteArray(), zip.size() / 2));

        LoadItem loadItem = new LoadItem(RuntimeEnvironment.getApplication(), null, new View(RuntimeEnvironment.getApplication()),
                null, null, null, null);
        assertFalse(loadItem.unzipFile(archive, archive.getPath()));
    }

    @Test
    public void aWhiteboardDrawingReplacesTheItemFileAndThumbnail() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        File thumbnail = new File(AppDriver.appConfig().currentMarketContentOnDevice, "planning_board_thumb.png");
        // The first update check brings the thumbnails.
        AppDriver.waitUntil(() -> thumbnail.exists());

        GridPages.cells(grid).get("i-planning-board").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<MINWhiteboardActivity> whiteboard = Robolectric.buildActivity(MINWhiteboardActivity.class, started).setup();
        View canvas = ((ViewGroup) whiteboard.get().findViewById(R.id.whiteboardCanvas)).getChildAt(0);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 80, 0));
        shadowOf(whiteboard.get()).clickMenuItem(R.id.done);
        Intent result = shadowOf(whiteboard.get()).getResultIntent();
        whiteboard.pause().stop().destroy();
        byte[] serverThumbnail = FileUtils.readFileToByteArray(thumbnail);

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(FileUtils.readFileToByteArray(new File(result.getStringExtra("WhiteboardURL"))),
                FileUtils.readFileToByteArray(new File(AppDriver.appConfig().currentMarketContentOnDevice, "planning_board.png")));
        assertTrue(!Arrays.equals(serverThumbnail, FileUtils.readFileToByteArray(thumbnail)));
    }
}
