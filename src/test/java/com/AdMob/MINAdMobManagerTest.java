package com.AdMob;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINAdMobManagerTest {

    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPageShowsTheMarketsBannerToAUserWhoOwnsNothing() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();

        // As the Welcome page does when its view is made
        MINAdMobManager.getSharedInstance().loadBannerAd(AppDriver.appConfig().currentPageArray.get(0));

        ViewGroup adViewContainer = activity.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, adViewContainer.getVisibility());
        assertEquals("Ad: retail-banner", ((TextView) ((ViewGroup) adViewContainer.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
