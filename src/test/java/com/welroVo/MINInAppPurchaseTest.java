/*
 * Tests the in-app purchase dialog opened from the drawer header's purchase button. `launchRetail`
 * waits until the purchase manager has an inventory, so the dialog can list its products. One test
 * checks the market's two products and that a buy attempt ends in an error alert with no purchase
 * recorded. The other feeds the manager's inventory listener an inventory with the ad-free product
 * owned. It then checks that this product's row shows Purchased and disabled, and that loading a
 * banner leaves the ad container hidden.
 */
package com.welroVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.AdMob.MINAdMobManager;
import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINInAppPurchaseTest {

    private ContentServer server;

    @After
    public void stopServer() {
        // `launchRetail` always sets `server`, so this stop has something to stop.
        server.stop();
    }

    @Test
    public void theDialogListsTheMarketsProductsNotOwnedAndBuyingEndsWithoutAPurchase() throws Exception {
        MINMainActivity activity = launchRetail();
        RecyclerView products = openPurchaseDialog(activity);

        // The description comes from the market's stub content.
        assertEquals("Remove the ads, or subscribe to the monthly extras.",
                ((TextView) activity.getSupportFragmentManager().findFragmentByTag("InAppPurchase").getView().findViewById(R.id.products_dialog_Description)).getText().toString());
        assertRow(products, 0, "retail.remove_ads", "Buy", true);
        assertRow(products, 1, "retail.extras_monthly", "Subscribe", true);

        // Taps Buy on the first row, the ad-free product.
        products.getChildAt(0).findViewById(R.id.buy_product).performClick();
        // The buy attempt reports back through an alert dialog, so the test waits for one to be
        // shown.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing"));
        // A failed buy leaves no purchase recorded for the product.
        assertNull(MINInAppPurchaseManager.getSharedInstance().getPurchase("retail.remove_ads"));
    }

    @Test
    public void anOwnedProductShowsAsPurchasedAndItsPagesShowNoBanner() throws Exception {
        MINMainActivity activity = launchRetail();
        RecyclerView products = openPurchaseDialog(activity);

        // The store reports the user's inventory with the ad-free product owned.
        MINInAppPurchaseManager manager = MINInAppPurchaseManager.getSharedInstance();
        // The new inventory copies the manager's product details so both rows still list. It adds
        // only a purchase of the ad-free product.
        Inventory owned = new Inventory();
        owned.mSkuMap.putAll(manager.inventory.mSkuMap);
        // A purchase of type "inapp" for retail.remove_ads with `purchaseState` 0 and an empty
        // signature.
        owned.mPurchaseMap.put("retail.remove_ads", new Purchase("inapp", "{\"productId\":\"retail.remove_ads\",\"purchaseState\":0}", ""));
        // Calls the listener directly, as the store would when an inventory query finishes. The
        // result carries code 0 and a success message.
        manager.mInAppPurchaseInventoryListener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), owned);
        // Idles the main looper once so the dialog rebinds its rows.
        AppDriver.waitUntil(() -> true);

        // The owned product's button now reads Purchased and is disabled. The subscription row
        // below is unchanged.
        assertRow(products, 0, "retail.remove_ads", "Purchased", false);
        assertRow(products, 1, "retail.extras_monthly", "Subscribe", true);
        // Requests a banner for the first page of the current configuration; with ads removed, its
        // container must stay gone.
        MINAdMobManager.getSharedInstance().loadBannerAd(AppDriver.appConfig().currentPageArray.get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());
    }

    private MINMainActivity launchRetail() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The dialog lists products from this inventory, so it must exist before the dialog opens.
        AppDriver.waitUntil(() -> MINInAppPurchaseManager.getSharedInstance().inventory != null);
        return activity;
    }

    /** Taps Purchase in the drawer header; returns the dialog's product list. */
    private RecyclerView openPurchaseDialog(MINMainActivity activity) {
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        // Position 0 of the drawer list is the header holding the purchase button, so the test
        // waits until it is bound.
        AppDriver.waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(0) != null);
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.purchaseButton).performClick();
        // Waits for the dialog fragment and for both product rows to be laid out, so callers can
        // read rows 0 and 1.
        AppDriver.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("InAppPurchase") != null
                && ((RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("InAppPurchase").getView().findViewById(R.id.product_recyclerView)).getChildCount() == 2);
        return activity.getSupportFragmentManager().findFragmentByTag("InAppPurchase").getView().findViewById(R.id.product_recyclerView);
    }

    /**
     * Checks one product row's name, button text and whether its button is enabled.
     */
    private static void assertRow(RecyclerView products, int position, String name, String button, boolean enabled) {
        View row = products.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.product_name)).getText().toString());
        Button buyButton = row.findViewById(R.id.buy_product);
        assertEquals(button, buyButton.getText().toString());
        assertEquals(enabled, buyButton.isEnabled());
    }
}
