/*
 * Robolectric tests that drive the grid page's editing features through its real views, dialogs,
 * popup menus and drag events, then check both what the screen shows and what the page's saved
 * volume file holds. Each test starts from a fresh setup: a ContentServer serving the content
 * folder, an installed MediaStoreProvider, a launched retail activity and an opened grid, with
 * edits held back until the first update check has brought its thumbnails. Most tests end by
 * calling reopen and checking again, so changes must survive a reload from disk rather than live
 * only in the adapter. The helpers run the main looper after each tap, because the app posts much
 * of its work there. The last three tests use MINVolume directly on JSON written with single
 * quotes, to check which content files it deletes.
 */
package com.ZalviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContentServer;
import standin.MediaStoreProvider;
import support.AppDriver;

/** The grid page's editing jobs: albums, new and imported items, item options, selection, drag and drop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class GridEditsTest {

    /**
     * Started in setup and stopped in stopServer, so each test gets its own server.
     */
    private ContentServer server;
    private MINMainActivity activity;
    /**
     * Replaced by reopen, so the helpers read this field at each call; cells from an earlier
     * fragment would be stale.
     */
    private MINPageTypeGridFragment grid;

    @Before
    public void openTheGrid() throws Exception {
        // Started before the activity launches, so the update check that runs at launch can reach
        // it.
        server = new ContentServer(new File("stubs/content"));
        // Installed before launch so that the app's content resolver calls, and the tests' own
        // inserts in addToGallery, reach a media store.
        MediaStoreProvider.install();
        // FileProvider keeps the roots it found in a static cache; each test has new storage folders.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        activity = AppDriver.launchRetail();
        grid = GridPages.openGrid(activity);
        // The first update check brings the thumbnails and saves the volume; the edits come after it.
        AppDriver.waitUntil(() -> new File(AppDriver.appConfig().currentMarketContentOnDevice, "store_map_thumb.png").exists());
        // A fixed margin of 1500 ms on the wall clock then passes before any edit starts. The
        // deadline is computed once, outside the lambda, so it does not restart on each poll.
        long settled = System.currentTimeMillis() + 1500;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > settled);
    }

    @After
    public void stopServer() {
        // Stopping here lets the next test's setup start a new server of its own.
        server.stop();
    }

    @Test
    public void anAlbumIsAddedByNameAndACustomAlbumIsDeletedAfterConfirming() throws Exception {
        AlertDialog nameDialog = addAlbumDialog();
        // With an empty name the dialog's positive button starts disabled.
        assertFalse(nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        EditText name = (EditText) shadowOf(nameDialog).getView();
        name.setText("   ");
        // A name of spaces alone keeps the button disabled, so the check ignores surrounding
        // blanks.
        assertFalse(nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The trailing space is dropped on save: the screen and the file both show plain Samples.
        name.setText("Samples ");
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        // Each tap on the add-album menu builds a new dialog, so its field is looked up again.
        name = (EditText) shadowOf(addAlbumDialog()).getView();
        name.setText("Drafts");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The grid refreshes after the dialog's work runs, so the test waits for the fourth
        // header. The two albums from the volume file come first, then the new ones in the order
        // they were created.
        AppDriver.waitUntil(() -> albumsOnScreen().size() == 4);
        assertEquals(Arrays.asList("Showroom", "Toolbox", "Samples", "Drafts"), albumsOnScreen());
        assertEquals(Arrays.asList("Showroom", "Toolbox", "Samples", "Drafts"), savedAlbums());

        // The Drafts header's trash button asks for confirmation before anything is removed.
        headerButton("Drafts", R.id.buttonTrashAlbum).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_album_delete), shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Showroom", "Toolbox", "Samples"), albumsOnScreen());
        assertEquals(Arrays.asList("Showroom", "Toolbox", "Samples"), savedAlbums());
        // Reading the page again from disk shows that the removal was saved and is not only on
        // screen.
        reopen();
        assertEquals(Arrays.asList("Showroom", "Toolbox", "Samples"), albumsOnScreen());
    }

    @Test
    public void photoVideoAndWhiteboardAreAddedFromTheAlbumHeader() throws Exception {
        // The first photo asks for the camera and storage permissions; the user grants them and taps again.
        addItem("Showroom", 0);
        // No camera intent is started on this first tap; the app only asks for permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With the permissions granted, the same tap now starts the camera.
        addItem("Showroom", 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera app runs here, so the test writes a 320x240 JPEG to the URI the app supplied
        // in EXTRA_OUTPUT.
        writeJpeg((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The data intent is null, so the app must read the photo from its own output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("Photo_0.jpeg"));

        addItem("Showroom", 1);
        Intent videoCamera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, videoCamera.getAction());
        Uri output = videoCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The video's bytes go through the content URI, while its metadata is registered under
        // this file path, which is what the media framework reads.
        File captured = new File(Environment.getExternalStorageDirectory(), "Video_0.mp4");
        writeVideo(output, captured.getPath());
        shadowOf(activity).receiveResult(videoCamera, Activity.RESULT_OK, new Intent().setData(output));
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("Video_0.mp4"));
        // After the import the captured file is gone from external storage.
        assertFalse(captured.exists());

        addItem("Toolbox", 2);
        Intent whiteboard = shadowOf(activity).getNextStartedActivity();
        // A whiteboard opens the app's own drawing activity and not an outside app.
        assertEquals(com.eltatia.common.MINWhiteboardActivity.class.getName(), whiteboard.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<com.eltatia.common.MINWhiteboardActivity> board =
                org.robolectric.Robolectric.buildActivity(com.eltatia.common.MINWhiteboardActivity.class, whiteboard).setup();
        // The drawing surface is the first child of the canvas container.
        View canvas = ((ViewGroup) board.get().findViewById(R.id.whiteboardCanvas)).getChildAt(0);
        // A down at (20,20) and an up at (120,80) make one stroke, so the saved drawing is not
        // blank.
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 120, 80, 0));
        shadowOf(board.get()).clickMenuItem(R.id.done);
        Intent drawn = shadowOf(board.get()).getResultIntent();
        // The board is torn down before its result is handed back to the grid's activity.
        board.pause().stop().destroy();
        assertTrue(drawn.getBooleanExtra("WhiteboardNew", false));
        shadowOf(activity).receiveResult(whiteboard, Activity.RESULT_OK, drawn);
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("Whiteboard_0.png"));

        // Each row lists the item GUID (also its file name), its thumbnail name, its saved type
        // and the album it joined.
        String[][] expected = {{"Photo_0.jpeg", "Photo_0_thumb.jpeg", "TYPE_PHOTO", "Showroom"},
                {"Video_0.mp4", "Video_0_thumb.jpeg", "TYPE_VIDEO", "Showroom"},
                {"Whiteboard_0.png", "Whiteboard_0_thumb.png", "TYPE_WHITEBOARD", "Toolbox"}};
        for (String[] item : expected) {
            JSONObject saved = GridPages.savedItem(item[0]);
            assertEquals(item[2], saved.getString("ItemType"));
            assertTrue(saved.getBoolean("ItemCustomContent"));
            assertEquals(item[3], albumOf(item[0]));
            // Content and thumbnail files of items the user made sit in the custom content folder
            // and must be non-empty.
            assertTrue(item[0], customFile(item[0]).length() > 0);
            assertTrue(item[1], customFile(item[1]).length() > 0);
        }
        // A new item's caption is its file name without the extension.
        assertEquals("Photo_0", caption("Photo_0.jpeg"));
        reopen();
        assertTrue(GridPages.cells(grid).keySet().containsAll(Arrays.asList("Photo_0.jpeg", "Video_0.mp4", "Whiteboard_0.png")));
    }

    @Test
    public void aWhiteboardThatCanNotBeSavedComesBackCancelled() throws Exception {
        addItem("Toolbox", 2);
        Intent whiteboard = shadowOf(activity).getNextStartedActivity();
        // The drawing is saved to whiteboard_saved.png, where a folder of that name stands.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "whiteboard_saved.png").mkdirs());
        org.robolectric.android.controller.ActivityController<com.eltatia.common.MINWhiteboardActivity> board =
                org.robolectric.Robolectric.buildActivity(com.eltatia.common.MINWhiteboardActivity.class, whiteboard).setup();
        shadowOf(board.get()).clickMenuItem(R.id.done);
        int result = shadowOf(board.get()).getResultCode();
        board.pause().stop().destroy();
        assertEquals(Activity.RESULT_CANCELED, result);
        // The cancelled result is passed on as well, to show that it adds no item to the volume.
        shadowOf(activity).receiveResult(whiteboard, result, shadowOf(board.get()).getResultIntent());
        assertNull(GridPages.savedItem("Whiteboard_0.png"));
    }

    @Test
    public void aShortcutNeedsAWebAddressAndANameNewToTheAlbum() throws Exception {

        AlertDialog dialog = shortcutDialog("Help desk", "about:blank");
        // The dialog is filled with a name and an address that is not a web address, so the button
        // stays disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.shortcutName)).setText("company SITE");
        ((EditText) dialog.findViewById(R.id.shortcutWebsiteAddress)).setText("help.example.com");
        // A bare host name counts as a web address and enables the button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // This name, in this capitalisation, is refused as a duplicate of a shortcut already in
        // Toolbox, and a new dialog says so.
        assertEquals(activity.getString(R.string.duplicate_shortcut_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(shortcutDialog("Help desk", "help.example.com"), AlertDialog.BUTTON_POSITIVE);
        JSONObject saved = savedItemNamed("Help desk");
        assertEquals("TYPE_SHORTCUT", saved.getString("ItemType"));
        // The bare host name is saved with the http scheme and a trailing slash added.
        assertEquals("http://help.example.com/", saved.getString("ItemHTML_URL"));
        assertEquals("Toolbox", albumOf(saved.getString("ItemGUID")));
        // Saving a shortcut also writes a thumbnail file into the custom content folder.
        assertTrue(customFile(saved.getString("ItemThumbnailImageName")).exists());
        // Two shortcuts: the one the volume already had and the one just added.
        assertEquals(2, countShortcuts());
        reopen();
        assertEquals("Help desk", caption(saved.getString("ItemGUID")));
    }

    @Test
    public void aPhotoAndAVideoAreImportedFromTheDocumentPicker() throws Exception {
        importPhoto("Toolbox", "beach.png");
        // The imported PNG gets a JPEG thumbnail named after the display name.
        assertTrue(customFile("beach_thumb.jpg").length() > 0);

        headerButton("Showroom", R.id.buttonImport).performClick();
        // In the import list, entry 0 is a picture and entry 1 a video.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        Uri clip = addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", new File("stubs/content/us/retail/marketContent/welcome.mp4"));
        // Metadata is registered at the app's copy in the custom folder, since the thumbnail is
        // read from that copy during the import.
        videoFrame(customFile("clip.mp4").getPath());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(clip));
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("clip.mp4"));

        assertEquals("TYPE_PHOTO", GridPages.savedItem("beach.png").getString("ItemType"));
        assertEquals("Toolbox", albumOf("beach.png"));
        assertEquals("TYPE_VIDEO", GridPages.savedItem("clip.mp4").getString("ItemType"));
        assertEquals("Showroom", albumOf("clip.mp4"));
        // The import copies the whole video: the copy is the same length as the source.
        assertEquals(new File("stubs/content/us/retail/marketContent/welcome.mp4").length(), customFile("clip.mp4").length());
        reopen();
        // Imported captions come from the display name given to the media store, without its
        // extension.
        assertEquals("beach", caption("beach.png"));
        assertEquals("clip", caption("clip.mp4"));
    }

    @Test
    public void anItemsOptionsShareEditItsDetailsAndDeleteIt() throws Exception {
        importPhoto("Showroom", "beach.png");

        option("beach.png", R.id.MenuItemShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The option shows a chooser that wraps the actual send intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("message/rfc822", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("beach"));
        Uri attachment = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        try (java.io.InputStream copy = activity.getContentResolver().openInputStream(attachment)) {
            // The attachment's content URI serves as many bytes as the item's file holds.
            assertEquals(customFile("beach.png").length(), copy.available());
        }

        option("beach.png", R.id.MenuItemEdit);
        // The details form is found by its fragment tag.
        MINAlbumItemDialogFragment details = (MINAlbumItemDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlbumItemDetailsFragment");
        // The name field shows the current caption, so it is found by that text.
        editRow(details.getView(), "beach", "Beach party");
        // The empty string picks the first enabled blank field, here the description.
        editRow(details.getView(), "", "Summer 2024");
        details.getView().findViewById(R.id.saveButton).performClick();
        // Saving posts its work, so the looper is run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beach party", caption("beach.png"));
        assertEquals("Beach party", GridPages.savedItem("beach.png").getJSONObject("ItemNameTranslations").getString("en"));
        assertEquals("Summer 2024", GridPages.savedItem("beach.png").getJSONObject("ItemDescriptionTranslations").getString("en"));
        // The grid reloaded the volume from its file: the adapter's own edits save that one now.
        drag("i-company-site", "i-planning-board");
        assertEquals("Beach party", GridPages.savedItem("beach.png").getJSONObject("ItemNameTranslations").getString("en"));
        // The dragged shortcut is now first in the saved Toolbox (album 1), so the drop was saved
        // too.
        assertEquals("i-company-site", savedItemsOf(1).get(0));

        option("i-company-site", R.id.MenuItemDelete);
        // The negative button in the delete confirmation keeps the item.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(GridPages.savedItem("i-company-site"));
        option("beach.png", R.id.MenuItemDelete);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(GridPages.cells(grid).containsKey("beach.png"));
        assertNull(GridPages.savedItem("beach.png"));
        // Deleting an imported item also removes its file from the custom folder.
        assertFalse(customFile("beach.png").exists());
        reopen();
        assertFalse(GridPages.cells(grid).containsKey("beach.png"));
    }

    @Test
    public void backingOutOfAnItemsOptionsLeavesTheGridAsItWas() throws Exception {
        GridPages.cells(grid).get("i-company-site").findViewById(R.id.optionButton).performClick();
        android.widget.PopupMenu options = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The user backs out: the host closes the menu and tells its dismiss listener (Robolectric's menu doesn't).
        options.dismiss();
        ((android.widget.PopupMenu.OnDismissListener) org.robolectric.util.ReflectionHelpers.getField(options, "mOnDismissListener")).onDismiss(options);

        // After backing out, a plain tap still opens the shortcut in the web view activity.
        GridPages.cells(grid).get("i-company-site").performClick();
        assertEquals(com.eltatia.common.MINWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        headerButton("Toolbox", R.id.buttonAddItem).performClick();
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.add_item_types)),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        GridPages.cells(grid).get("i-company-site").findViewById(R.id.optionButton).performClick();
        // A new tap on the option button builds a new popup menu instead of reusing the dismissed
        // one.
        assertTrue(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu() != options);
    }

    @Test
    public void aDeletedHtmlItemTakesItsExpandedPagesWithIt() throws Exception {
        // The first tap downloads the HTML item; the second opens it, which expands its zip into a folder named after it.
        GridPages.cells(grid).get("i-care-guide").performClick();
        // The first tap only downloads the file; the second waits for this flag.
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-care-guide").itemDownloadedFileSuccessfully);
        GridPages.cells(grid).get("i-care-guide").performClick();
        File expanded = new File(AppDriver.appConfig().currentMarketContentOnDevice, "care_guide");
        AppDriver.waitUntil(() -> new File(expanded, "index.html").length() > 0);
        // Run the looper so the page shown for the HTML item settles, then pop it to get back to
        // the grid.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey("i-care-guide"));

        option("i-care-guide", R.id.MenuItemDelete);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(GridPages.savedItem("i-care-guide"));
        // Deleting the item removes the folder its zip was expanded into.
        assertFalse(expanded.exists());
    }

    @Test
    public void selectedItemsAreSharedOrDeletedTogether() throws Exception {
        importPhoto("Showroom", "beach.png");
        importPhoto("Toolbox", "dunes.png");
        android.content.ComponentName mail = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        android.content.IntentFilter sends = new android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("*/*");
        // A compose activity that accepts ACTION_SEND_MULTIPLE of any type becomes the only target
        // in the share submenu.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, sends);

        shadowOf(activity).clickMenuItem(R.id.MenuItemEditItems);
        // Four taps in edit mode, though not every tapped item becomes selected.
        for (String guid : new String[]{"beach.png", "i-care-guide", "i-company-site", "dunes.png"}) {
            GridPages.cells(grid).get(guid).performClick();
        }
        assertEquals(View.VISIBLE, GridPages.cells(grid).get("dunes.png").findViewById(R.id.itemSelectedWatermark).getVisibility());
        // The HTML item shows no selection mark after its tap.
        assertEquals(View.INVISIBLE, GridPages.cells(grid).get("i-care-guide").findViewById(R.id.itemSelectedWatermark).getVisibility());
        android.view.Menu menu = grid.mActionMode.getMenu();
        menu.performIdentifierAction(R.id.MenuItemShare, 0);
        android.view.SubMenu targets = menu.findItem(R.id.MenuItemShare).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, shared.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        // Two streams, one per photo; the shortcut adds its web address to the text instead of a
        // stream.
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.example.com/"));
        // Sharing ends the action mode.
        assertNull(grid.mActionMode);

        shadowOf(activity).clickMenuItem(R.id.MenuItemEditItems);
        GridPages.cells(grid).get("beach.png").performClick();
        GridPages.cells(grid).get("dunes.png").performClick();
        grid.mActionMode.getMenu().performIdentifierAction(R.id.MenuItemDelete, 0);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> !GridPages.cells(grid).containsKey("beach.png") && !GridPages.cells(grid).containsKey("dunes.png"));
        assertNull(GridPages.savedItem("beach.png"));
        assertNull(GridPages.savedItem("dunes.png"));
        // Only the two selected photos are deleted; the shortcut stays.
        assertNotNull(GridPages.savedItem("i-company-site"));
        assertNull(grid.mActionMode);
        reopen();
        assertFalse(GridPages.cells(grid).containsKey("dunes.png"));
    }

    @Test
    public void draggedItemsAreReorderedMovedOrCopied() throws Exception {
        importPhoto("Showroom", "beach.png");
        drag("i-company-site", "i-planning-board");
        // In the same album, the dragged item is put just before the item it was dropped on.
        assertEquals(Arrays.asList("i-company-site", "i-planning-board", "i-care-guide", "i-welcome-link", "i-store-map"), itemsOf("Toolbox"));
        assertEquals(itemsOf("Toolbox"), savedItemsOf(1));

        // Dropping on an item of another album asks whether to leave a copy.
        drag("beach.png", "i-store-map");
        AlertDialog moveOrCopy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.leave_copy_on_drag_and_drop), shadowOf(moveOrCopy).getMessage().toString());
        // After the positive answer, beach.png is in Toolbox before i-store-map and no longer in
        // Showroom.
        click(moveOrCopy, AlertDialog.BUTTON_POSITIVE);
        drag("i-planning-board", "i-price-list");
        // After the negative answer, i-planning-board stays in Toolbox and also appears in
        // Showroom before i-price-list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        List<String> toolbox = Arrays.asList("i-company-site", "i-planning-board", "i-care-guide", "i-welcome-link", "beach.png", "i-store-map");
        List<String> showroom = Arrays.asList("i-spring-display", "i-store-front", "i-welcome-video", "i-jingle", "i-planning-board", "i-price-list");
        assertEquals(showroom, savedItemsOf(0));
        assertEquals(toolbox, savedItemsOf(1));
        // A second drop of the same item into an album that holds it is refused.
        drag("i-company-site", "i-price-list");
        // The negative answer again puts a copy into Showroom, before i-price-list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        drag("i-company-site", "i-jingle");
        // A second drop into Showroom, which now holds the item, brings this message and adds
        // nothing.
        assertEquals(activity.getString(R.string.item_already_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        reopen();
        assertEquals(toolbox, itemsOf("Toolbox"));
        // After reopening, the copy dropped before i-price-list is still there.
        assertEquals(Arrays.asList("i-spring-display", "i-store-front", "i-welcome-video", "i-jingle", "i-planning-board", "i-company-site", "i-price-list"),
                itemsOf("Showroom"));
    }

    @Test
    public void aVolumeFileLoadsAndOneNotYetWrittenStartsWithNoAlbums() throws Exception {
        MINVolume page = new MINVolume();
        // The page's own file loads, and its Showroom album holds five items.
        assertTrue(page.loadFromDevice(new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "grid.json")));
        assertEquals(5, page.getAlbum("a-showroom").albumItemsArray.size());

        File newPage = new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "new_page.json");
        MINVolume fresh = new MINVolume(newPage);
        // A volume for a file not yet written starts with no albums.
        assertNull(fresh.getAlbum("a-showroom"));
        // The first Showroom item is added at position -1; after the write and a reload it is the
        // album's first item.
        fresh.addNewItem(page.getAlbum("a-showroom"), page.getAlbum("a-showroom").albumItemsArray.get(0), -1);
        assertTrue(fresh.writeToDevice());
        assertEquals("i-spring-display", new MINVolume(newPage).getAlbum("a-showroom").albumItemsArray.get(0).itemGUID);
    }

    @Test
    public void removedAlbumsTakeTheFilesOfTheirItemsWithThem() throws Exception {
        MINVolume volume = volume("{'Albums':[{'AlbumGUID':'a-gone','AlbumItems':[" + photo("i-gone", "gone") + "]},"
                + "{'AlbumGUID':'a-last','AlbumItems':[" + photo("i-last", "last") + "]}]}");
        volume.removeAlbumFromVolume(volume.getAlbum("a-gone"));
        // Removing an album deletes each of its items' content and thumbnail files from the
        // content folder.
        assertFalse(contentFile("gone.jpg").exists());
        assertFalse(contentFile("gone_thumb.png").exists());
        // The other album's files stay.
        assertTrue(contentFile("last.jpg").exists());

        volume.removeAllAlbums();
        // removeAllAlbums deletes the remaining items' files and empties the volume.
        assertFalse(contentFile("last.jpg").exists());
        assertFalse(contentFile("last_thumb.png").exists());
        assertNull(volume.getAlbum("a-last"));
    }

    @Test
    public void aNewerVersionOfAnItemDeletesTheFilesOfTheOldOne() throws Exception {
        MINVolume volume = volume("{'Albums':[{'AlbumGUID':'a-plans','AlbumItems':[" + photo("i-plan", "plan") + "]}]}");
        // The update check has already brought the newer version's thumbnail.
        FileUtils.touch(contentFile("plan_v2_thumb.png"));
        // Same GUID with new file names: plan_v2.jpg and plan_v2_thumb.png.
        MINAlbumItem newer = new MINAlbumItem(new JSONObject(photo("i-plan", "plan_v2").replace('\'', '"')));
        // Marked local because its thumbnail is already on the device.
        newer.itemThumbnailImageIsLocal = true;
        volume.replaceItemWithNewerVersion(volume.getAlbum("a-plans"), newer);
        // Both files of the old version are deleted, while the new thumbnail stays.
        assertFalse(contentFile("plan.jpg").exists());
        assertFalse(contentFile("plan_thumb.png").exists());
        assertTrue(contentFile("plan_v2_thumb.png").exists());
        assertEquals("plan_v2.jpg", volume.getAlbum("a-plans").albumItemsArray.get(0).getItemFileSimpleName());
    }

    // ---------------------------------------------------------------------------------------------

    /** A volume read from this JSON (single quotes for double), whose items' files are on the device. */
    private static MINVolume volume(String json) throws Exception {
        // fromDictionary fills the albums from the JSON after single quotes are swapped for
        // double.
        MINVolume volume = new MINVolume();
        volume.fromDictionary(new JSONObject(json.replace('\'', '"')));
        for (MINAlbum album : volume.albumsArray) {
            for (MINAlbumItem item : album.albumItemsArray) {
                // Empty files are created for each item and thumbnail, so the tests can watch them
                // disappear.
                FileUtils.touch(contentFile(item.getItemFileSimpleName()));
                FileUtils.touch(contentFile(item.getItemThumbnailImageSimpleName()));
            }
        }
        return volume;
    }

    private static String photo(String itemGUID, String name) {
        // For example, photo("i-plan","plan") names plan.jpg and plan_thumb.png.
        return "{'ItemGUID':'" + itemGUID + "','ItemType':'TYPE_PHOTO','ItemFileName':'" + name + ".jpg','ItemThumbnailImageName':'" + name + "_thumb.png'}";
    }

    private static File contentFile(String name) {
        // Files of the downloaded market content, as opposed to customFile's folder for content
        // the user made.
        return new File(AppDriver.appConfig().currentMarketContentOnDevice, name);
    }

    /** Leaves the page for another one and opens it again from the page list. */
    private void reopen() {
        // Switching to the p-notifications page moves the activity off the grid.
        activity.onItemSelected(GridPages.pageIndex("p-notifications"));
        // The looper is run so the page switch finishes before the grid is opened again, reading
        // its volume from disk.
        shadowOf(Looper.getMainLooper()).idle();
        grid = GridPages.openGrid(activity);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog's listeners may post work, so the looper is run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog addAlbumDialog() {
        shadowOf(activity).clickMenuItem(R.id.MenuItemAddAlbum);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> albumsOnScreen() {
        List<String> albums = new ArrayList<>();
        // Touchables are read in layout order, so the names come out in on-screen album order.
        for (View view : grid.gridView.getTouchables()) {
            if (view.getId() == R.id.buttonTrashAlbum) {
                // Every album header has a trash button; the album name is that button's sibling
                // in the same parent.
                albums.add(((TextView) ((View) view.getParent()).findViewById(R.id.textViewAlbum)).getText().toString());
            }
        }
        return albums;
    }

    private View headerButton(String album, int button) {
        for (View view : grid.gridView.getTouchables()) {
            // Returns the first touchable with this id whose parent shows this album name, and
            // fails if none does.
            if (view.getId() == button && album.equals(((TextView) ((View) view.getParent()).findViewById(R.id.textViewAlbum)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no album " + album);
    }

    /** Taps the album's + and picks a kind from add_item_types (0 photo, 1 video, 2 whiteboard, 3 shortcut). */
    private void addItem(String album, int kind) {
        headerButton(album, R.id.buttonAddItem).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        // The looper is run so the chosen kind's action, such as a permission request or a started
        // activity, has happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shortcutDialog(String name, String address) {
        // Shortcuts are always added to Toolbox, as entry 3 of the list.
        addItem("Toolbox", 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.shortcutName)).setText(name);
        ((EditText) dialog.findViewById(R.id.shortcutWebsiteAddress)).setText(address);
        return dialog;
    }

    /** Imports a picture from the gallery into the album through the header's import button. */
    private void importPhoto(String album, String name) throws Exception {
        headerButton(album, R.id.buttonImport).performClick();
        // Entry 0 of the import list is a picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A 200x150 PNG is written to a temporary file and then copied into the images collection.
        File picture = File.createTempFile("picture", ".png");
        writeBitmap(picture);
        Uri uri = addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, picture);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The new cell is keyed by the display name, which serves as the item's GUID.
        AppDriver.waitUntil(() -> GridPages.cells(grid).containsKey(name));
    }

    /** Puts a file into the device's media store, as a gallery or camera app would, and returns its URI. */
    private Uri addToGallery(Uri collection, String name, File source) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The row is inserted first; its bytes are written through the returned URI.
        Uri uri = activity.getContentResolver().insert(collection, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(FileUtils.readFileToByteArray(source));
        }
        return uri;
    }

    private void writeJpeg(Uri output) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // A blank 320x240 bitmap at JPEG quality 90.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void writeVideo(Uri output, String pathSeenByTheMediaFramework) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(FileUtils.readFileToByteArray(new File("stubs/content/us/retail/marketContent/welcome.mp4")));
        }
        // ShadowMediaMetadataRetriever matches by path, so the metadata must use the path the app
        // will open.
        videoFrame(pathSeenByTheMediaFramework);
    }

    /** What the device's media framework reads from a 64x48 video file at this path. */
    private static void videoFrame(String path) {
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // A single frame at time 0, matching the duration of 0.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    private static void writeBitmap(File file) throws Exception {
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the cell's option button and picks an entry of its menu. */
    private void option(String itemGUID, int entry) {
        GridPages.cells(grid).get(itemGUID).findViewById(R.id.optionButton).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The menu is never shown; its click listener is called directly with the chosen entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the first editable field of the details form that shows this text. */
    private static void editRow(View form, String shown, String typed) {
        List<View> found = new ArrayList<>();
        // Fields are gathered depth-first, so an earlier field wins when two show the same text.
        collectEditTexts(form, found);
        for (View view : found) {
            EditText field = (EditText) view;
            // Disabled fields are skipped even when their text matches.
            if (field.isEnabled() && field.getText().toString().equals(shown)) {
                field.setText(typed);
                return;
            }
        }
        throw new AssertionError("no field showing " + shown);
    }

    private static void collectEditTexts(View view, List<View> found) {
        // An EditText's own children are not searched.
        if (view instanceof EditText) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Long-presses one cell and drops it on another, as the drag and drop framework delivers it. */
    private void drag(String fromGUID, String toGUID) {
        View from = GridPages.cells(grid).get(fromGUID);
        // The long press must start a real drag: it returns true and clip data is recorded.
        assertTrue(from.performLongClick());
        assertNotNull(org.robolectric.shadows.ShadowWindowManagerGlobal.getLastDragClipData());
        // The drag's local state is the source cell's GridViewState tag, which the drop handler
        // reads.
        Object state = from.getTag(R.string.GridState);
        View to = GridPages.cells(grid).get(toGUID);
        // Only started and drop events reach the target; nothing else is sent to it.
        for (int action : new int[]{android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP}) {
            to.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setLocalState(state).build());
        }
        // The looper is run so a move-or-copy dialog, or a refused-drop message, is showing when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String caption(String itemGUID) {
        return ((TextView) GridPages.cells(grid).get(itemGUID).findViewById(R.id.itemCaption)).getText().toString();
    }

    private List<String> itemsOf(String album) {
        List<String> items = new ArrayList<>();
        // The album's index among the on-screen headers is used as the albumLocation to match.
        collectItems(grid.gridView, albumsOnScreen().indexOf(album), items);
        return items;
    }

    private static void collectItems(View view, int album, List<String> items) {
        com.eltatia.common.GridViewState state = (com.eltatia.common.GridViewState) view.getTag(R.string.GridState);
        // A view whose tag holds an item is a cell and is not searched further; headers and
        // containers are.
        if (state != null && state.item != null) {
            if (state.albumLocation == album) {
                items.add(state.item.itemGUID);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectItems(((ViewGroup) view).getChildAt(i), album, items);
            }
        }
    }

    private static File customFile(String name) {
        return new File(AppDriver.appConfig().currentMarketCustomContentOnDevice, name);
    }

    /** The albums of the page's volume file, read once no write of it is under way. */
    private static List<String> savedAlbums() throws Exception {
        List<String> names = new ArrayList<>();
        // Names are read in the order the file lists them, in English.
        JSONArray albums = GridPages.savedAlbumsJSON();
        for (int i = 0; i < albums.length(); i++) {
            names.add(albums.getJSONObject(i).getJSONObject("AlbumNameTranslations").getString("en"));
        }
        return names;
    }

    private static List<String> savedItemsOf(int album) throws Exception {
        // Album indexes follow the saved file: in this volume 0 is Showroom and 1 is Toolbox.
        JSONArray items = GridPages.savedAlbumsJSON().getJSONObject(album).getJSONArray("AlbumItems");
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            guids.add(items.getJSONObject(i).getString("ItemGUID"));
        }
        return guids;
    }

    private static String albumOf(String itemGUID) throws Exception {
        List<String> albums = savedAlbums();
        for (int i = 0; i < albums.size(); i++) {
            // The file is read again for each album; the first album holding the GUID wins, and
            // null means none does.
            if (savedItemsOf(i).contains(itemGUID)) {
                return albums.get(i);
            }
        }
        return null;
    }

    private static JSONObject savedItemNamed(String name) throws Exception {
        for (JSONObject item : GridPages.savedItems()) {
            // optString gives an empty string when there is no English name, so such items never
            // match.
            if (name.equals(item.getJSONObject("ItemNameTranslations").optString("en"))) {
                return item;
            }
        }
        return null;
    }

    private static int countShortcuts() throws Exception {
        int count = 0;
        for (JSONObject item : GridPages.savedItems()) {
            count += item.getString("ItemType").equals("TYPE_SHORTCUT") ? 1 : 0;
        }
        return count;
    }
}
