/*
 * Checks, under Robolectric with a local content server serving stubs/content, when the retail
 * market shows its banner ad. One test asks the ad manager for the first page's banner directly
 * and reads the label the ad view shows. The other marks a product as owned in the purchase
 * manager's inventory, then moves through the drawer to see the banner hidden on one page and
 * shown on another.
 */
package com.AdMob;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;
import com.welroVo.MINInAppPurchaseManager;
import com.welroVo.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import standin.ContentServer;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINAdMobManagerTest {

    private ContentServer server;

    @After
    public void stopServer() {
        // Each test creates server as its first step, and this stops it after the test.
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
        // The banner's label sits two levels down: the container's first child is a view group,
        // and that group's first child is the TextView.
        assertEquals("Ad: retail-banner", ((TextView) ((ViewGroup) adViewContainer.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void theWebPageShowsTheBannerThatAnOwnedProductRemovesFromTheHTMLPage() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The inventory is null until the purchase manager has filled it, and the reflective write
        // into its private mPurchaseMap below needs it to exist.
        AppDriver.waitUntil(() -> MINInAppPurchaseManager.getSharedInstance().inventory != null);
        // The store reports the product owned that the market lists for HTML and grid pages only.
        ReflectionHelpers.<Map<String, Purchase>>getField(MINInAppPurchaseManager.getSharedInstance().inventory, "mPurchaseMap")
                .put("retail.remove_ads", new Purchase("inapp", "{\"productId\":\"retail.remove_ads\",\"purchaseState\":0}", ""));
        ViewGroup adViewContainer = activity.findViewById(R.id.adViewContainer);

        // Drawer row 0 opens the HTML page that the owned product covers, so the container is
        // hidden; row 8 opens the web page, which it does not cover.
        WebPages.tapDrawerRow(activity, 0);
        assertEquals(View.GONE, adViewContainer.getVisibility());
        WebPages.tapDrawerRow(activity, 8);
        assertEquals(View.VISIBLE, adViewContainer.getVisibility());
        assertEquals("Ad: retail-banner", ((TextView) ((ViewGroup) adViewContainer.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
