/*
 * Covers the main activity's start and content loading against a server for stubs/content or an
 * edited copy of it. The tests cover: the first launch through region and market selection and the
 * next launch reusing both; another market's pages; a region whose files are missing; an
 * interrupted file copy; the load method reset on upgrade; the progress dialog after the app is
 * left; two page downloads at once; a broken style template archive; and the defaults of
 * definitions built without data. Tests that need no server leave the field null, which stopServer
 * allows.
 */
package com.eltatia.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.model.MINMarketDefinition;
import com.model.MINPageDefinition;
import com.model.MINRegion;
import com.model.MINStyleTemplate;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINMainActivityTest {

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
    public void firstLaunchGoesThroughRegionAndMarketToTheDrawerAndTheNextLaunchReusesThem() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();

        // The retail sample gives ten drawer rows, and the next launch must show the same count
        // without either selection dialog.
        assertEquals(10, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("m-retail", MINPreferences.getSharedInstance().getSettings_marketGUID());
        // grid.json in the market directory shows the market's files were saved on the device.
        assertTrue(new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "grid.json").exists());

        MINMainActivity next = AppDriver.launch().get();
        AppDriver.waitForDrawer(next);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("RegionSelection"));
        assertNull(next.getSupportFragmentManager().findFragmentByTag("MarketSelection"));
        assertEquals("Retail", AppDriver.appConfig().getCurrentMarket().marketName);
        assertEquals(10, next.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void choosingAnotherMarketLoadsItsPages() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchMarket(null, "Wellness").get();

        // Three rows starting with p-w-html show that the drawer holds Wellness pages and not
        // Retail ones.
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("p-w-html", AppDriver.appConfig().currentPageArray.get(0).pageGUID);
        assertEquals("m-wellness", MINPreferences.getSharedInstance().getSettings_marketGUID());
    }

    @Test
    public void aRegionWhoseFilesAreMissingShowsItsError() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // Deleting the ca folder keeps Canada in the region list but removes the files it needs.
        FileUtils.deleteDirectory(new File(content, "ca"));
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(activity, "RegionSelection"), "Canada");
        // Waits for a showing alert whose title is the unable-to-load-market text. Its message
        // must then name ca-retail.zip, and the drawer must have no adapter.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(com.modere.shifting_retail_usa.R.string.unable_to_load_market).equals(
                        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(error).getMessage().toString().contains("ca-retail.zip"));
        assertNull(activity.recyclerView.getAdapter());
    }

    @Test
    public void aDownloadThatStopsWhileItIsCopiedFailsAndLeavesNoFile() throws Exception {
        File output = new File(temporaryFolder.getRoot(), "retail/grid.json");
        // The stream yields the opening bytes of a JSON file and then throws on the next read, as
        // a dropped connection would in the middle of a copy.
        InputStream stopping = new SequenceInputStream(new ByteArrayInputStream("{\"Albums\": [".getBytes("UTF-8")), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });

        // The copy must pass the IOException on and must not leave a partial grid.json behind.
        assertThrows(IOException.class, () -> LoadData.CopyInputStreamToFile(stopping, output));
        assertFalse(output.exists());
    }

    @Test
    public void anUpgradeThatResetsTheLoadMethodResetsItsNumberToo() throws Exception {
        // An earlier version's settings after a completed start (no content reset pending).
        server = new ContentServer(new File("stubs/content"));
        // These are stored settings from an earlier version: the web service load method, with no
        // content reset pending. commit writes them at once, so the launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MINPreferences.kLoadMethod, MINPreferences.kQueryWebService)
                .putBoolean(MINPreferences.kResetContent, false).commit();
        AppDriver.launch();

        // Both the method string and its numeric ID must change to the file server values, because
        // checking only one would miss a mismatched pair.
        assertEquals(MINPreferences.kQueryFileServer, MINPreferences.getSharedInstance().getSettings_loadMethod());
        assertEquals(MINPreferences.kLoadMethod_QueryFileServer, MINPreferences.getSharedInstance().getSettings_loadMethod_ID());
    }

    @Test
    public void refreshingTheRegionsWhileTheAppIsLeftStillClosesTheProgressDialog() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        ActivityController<MINMainActivity> controller = AppDriver.launch();
        DialogFragment regions = AppDriver.waitForDialog(controller.get(), "RegionSelection");
        // Refresh starts reading the regions again and shows a ProgressDialog, which is checked as
        // the latest dialog.
        regions.getView().findViewById(R.id.region_list_refresh_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Pausing and stopping, without destroying, puts the activity in the background, and the
        // reload must still dismiss its dialog when it ends.
        controller.pause().stop();
        AppDriver.waitUntil(() -> !progress.isShowing());
    }

    @Test
    public void twoPageDownloadsAtOnceEachReportToTheirOwnListener() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        AppDriver.launchRetail();
        MINPageDefinition first = AppDriver.appConfig().currentPageArray.get(0);
        MINPageDefinition second = AppDriver.appConfig().currentPageArray.get(1);
        // These are CopyOnWriteArrayLists because the listeners may run on download threads while
        // the test thread polls the sizes.
        List<String> firstDone = new CopyOnWriteArrayList<>();
        List<String> secondDone = new CopyOnWriteArrayList<>();
        MINPageDefinition.downloadPageDef(first, recorder(firstDone));
        MINPageDefinition.downloadPageDef(second, recorder(secondDone));
        // The wait is for two callbacks in total. Each list must then hold exactly one entry,
        // ending in its own page's config file name. For example, if both callbacks went to the
        // first listener, firstDone would hold two and secondDone none.
        AppDriver.waitUntil(() -> firstDone.size() + secondDone.size() == 2);

        assertEquals(1, firstDone.size());
        assertTrue(firstDone.get(0).endsWith("/" + first.pageConfigFileName));
        assertEquals(1, secondDone.size());
        assertTrue(secondDone.get(0).endsWith("/" + second.pageConfigFileName));
    }

    @Test
    public void aStyleTemplateWhoseArchiveIsNoZipIsReportedAsNotLoaded() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // The archive's bytes are replaced with plain text, so unpacking it must fail.
        FileUtils.writeStringToFile(new File(content, "appdef/st-retail.zip"), "not a zip", UTF_8);
        server = new ContentServer(content);
        // The region dialog appearing shows the app has started, so the template is loaded into a
        // running configuration.
        AppDriver.waitForDialog(AppDriver.launch().get(), "RegionSelection");
        List<String> done = new CopyOnWriteArrayList<>();
        MINStyleTemplate.loadStyleTemplate("st-retail", recorder(done));
        AppDriver.waitUntil(() -> !done.isEmpty());

        assertEquals("failed", done.get(0));
        // The template that failed must not become the current one.
        assertNotEquals("st-retail", AppDriver.appConfig().getCurrentStyleTemplate().styleTemplateGUID);
    }

    @Test
    public void aMarketDefinitionMadeWithoutAMarketIsAnEmptyOne() throws Exception {
        // Starts fresh process state, with neither a launch nor a server.
        AppDriver.newProcess();
        // The region carries only a GUID and the market is null. The definition must then have no
        // GUID, not count as installed, and hold an empty page list rather than null.
        MINMarketDefinition definition = new MINMarketDefinition(new MINRegion(new JSONObject("{\"RegionGUID\": \"r-us\"}")), null);

        assertNull(definition.marketGUID);
        assertFalse(definition.marketDefinitionIsInstalled);
        assertTrue(definition.pageArray.isEmpty());
    }

    @Test
    public void aStyleTemplateMadeWithoutADefinitionTakesTheBundledOne() {
        AppDriver.newProcess();
        // Without a definition, the template takes the bundled values, such as a page title font
        // size of 16, and sets up the add-item button.
        MINStyleTemplate template = new MINStyleTemplate();

        assertEquals(16f, template.pageTitleFontSize, 0f);
        assertNotNull(template.gvshButton_AddItem);
    }

    /** A download listener that records the device path of each success, or "failed". */
    private static AsyncFileDownloadResponse recorder(List<String> done) {
        return new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadFinished(UUID downloadID, boolean success, String sourcePath, String destinationPath) {
                // A success records destinationPath so tests can compare device file paths, and
                // any failure is recorded as the word failed.
                done.add(success ? destinationPath : "failed");
            }

            @Override
            public void fileDownloadProgress(UUID downloadID, long downloadProgress, long maxDownloadProgress) {
            }
        };
    }
}
