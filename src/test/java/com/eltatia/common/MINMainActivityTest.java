package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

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

        assertEquals(10, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("m-retail", MINPreferences.getSharedInstance().getSettings_marketGUID());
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

        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("p-w-html", AppDriver.appConfig().currentPageArray.get(0).pageGUID);
        assertEquals("m-wellness", MINPreferences.getSharedInstance().getSettings_marketGUID());
    }

    @Test
    public void aRegionWhoseFilesAreMissingShowsItsError() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        FileUtils.deleteDirectory(new File(content, "ca"));
        server = new ContentServer(content);
        MINMainActivity activity = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(activity, "RegionSelection"), "Canada");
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
        InputStream stopping = new SequenceInputStream(new ByteArrayInputStream("{\"Albums\": [".getBytes("UTF-8")), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });

        assertThrows(IOException.class, () -> LoadData.CopyInputStreamToFile(stopping, output));
        assertFalse(output.exists());
    }
}
