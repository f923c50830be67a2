/*
 * Launches the retail app against a content server serving stubs/content, opens the navigation
 * drawer and exercises the three buttons in its header row at adapter position 0: the options
 * popup, the share button and the purchase button. The test creates the server itself, and
 * stopServer stops it afterwards.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINDrawerHeaderTest {

    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void headerButtonsOfferTheMarketsOptionsShareTheStoreAddressAndOpenThePurchaseDialog() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        MINMainActivity activity = AppDriver.launchRetail();
        // Passing false opens the drawer without animation, so the header can be bound without
        // waiting for a slide to finish.
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        // The RecyclerView binds its rows after layout, so the test polls for the header's view
        // holder before it reads that holder.
        AppDriver.waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(0) != null);
        View header = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView;

        header.findViewById(R.id.optionsButton).performClick();
        // Robolectric keeps the most recently shown popup, and the options button click is
        // expected to have shown it.
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popupMenu.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The list is compared whole, so the assertion checks the menu's order as well as which
        // titles it holds.
        assertEquals(Arrays.asList("Change region", "Switch market", "My profile", "My inbox", "Tell a friend"), titles);
        // The shadow popup is never tapped on screen, so its click listener is called directly.
        // Each choice must open its own selection dialog, and each dialog is dismissed before the
        // next choice is checked.
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.options_change_market));
        AppDriver.waitForDialog(activity, "MarketSelection").dismiss();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.options_change_region));
        AppDriver.waitForDialog(activity, "RegionSelection").dismiss();

        header.findViewById(R.id.shareButton).performClick();
        // The share button is expected to start a chooser; that chooser's EXTRA_INTENT carries the
        // ACTION_SEND intent, whose text is the app's store listing address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.modere.shifting_retail_usa", share.getStringExtra(Intent.EXTRA_TEXT));

        header.findViewById(R.id.purchaseButton).performClick();
        // The always-true condition passes control to AppDriver.waitUntil once, so whatever it
        // runs between checks happens before the fragment lookup.
        AppDriver.waitUntil(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InAppPurchase"));
    }
}
