package com.JalveDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.GalleRen.MINImageViewerActivity;
import com.ZalviLio.GridPages;
import com.ZalviLio.MINPageTypeGridFragment;
import com.eltatia.common.MINMainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.modere.shifting_retail_usa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContentServer;
import standin.GoogleMapsServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MINPageTypeMappingFragmentTest {

    /** The map page's place in the Retail market's page list (us/retail.zip, retail.json). */
    private static final int MAP_PAGE = 2;

    private ContentServer server;
    private GoogleMapsServer mapsServer;

    @Before
    public void startServers() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        mapsServer = new GoogleMapsServer(new File("stubs/content/maps/places.json"));
    }

    @After
    public void stopServers() {
        mapsServer.stop();
        server.stop();
    }

    @Test
    public void theMapPageCentresOnItsConfigCentreAndShowsItsConfiguredMarkers() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Midtown store");

        LatLng centre = ReflectionHelpers.getField(map, "cameraTarget");
        assertEquals(40.7527, centre.latitude, 1e-9);
        assertEquals(-73.985, centre.longitude, 1e-9);
        assertEquals(14f, (float) ReflectionHelpers.getField(map, "cameraZoom"), 0f);
        assertEquals(40.7531, marker(map, "Midtown store").getPosition().latitude, 1e-9);
        assertEquals("Stores", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aResultWithOnlyAnAddressIsPlacedWhereTheGeocoderFindsIt() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Chelsea store");

        assertEquals(40.7424, marker(map, "Chelsea store").getPosition().latitude, 1e-9);
        assertEquals(-74.0061, marker(map, "Chelsea store").getPosition().longitude, 1e-9);
    }

    @Test
    public void anAddressTheGeocoderCannotFindIsLeftOffTheMapAndReloadStillWorks() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Midtown store", "Chelsea store");
        long later = System.currentTimeMillis() + 1000;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > later);
        assertFalse(titles(map).contains("Harbor kiosk"));

        shadowOf(activity).clickMenuItem(R.id.mapmenu_reloadMap);
        waitForMarkers(activity, "Midtown store", "Chelsea store");
        assertFalse(titles(map).contains("Harbor kiosk"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame).isResumed());
    }

    @Test
    public void placesOfTheChosenTypesAroundTheCentreAreShown() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        // The config's place type: cafes within its radius (not the one in Brooklyn).
        GoogleMap map = waitForMarkers(activity, "40 W 40th St, New York", "500 7th Ave, New York");
        assertFalse(titles(map).contains("25 Jay St, Brooklyn"));

        shadowOf(activity).clickMenuItem(R.id.mapmenu_places);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        toggle(dialog, "Cafés");
        toggle(dialog, "Pharmacies");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> titles(map).containsAll(Arrays.asList("1412 Broadway, New York", "1301 Broadway, New York"))
                && !titles(map).contains("40 W 40th St, New York"));
        assertFalse(titles(map).contains("500 5th Ave, New York"));

        // The dialog opens again with the choice made.
        shadowOf(activity).clickMenuItem(R.id.mapmenu_places);
        shadowOf(Looper.getMainLooper()).idle();
        ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertFalse(types.isItemChecked(0));
        assertTrue(types.isItemChecked(3));
    }

    @Test
    public void theMapTypeMenuChangesTheMapType() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Midtown store");

        shadowOf(activity).clickMenuItem(R.id.mapmenu_mapType);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        toggle(dialog, "Satellite");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> (int) ReflectionHelpers.getField(map, "mapType") == GoogleMap.MAP_TYPE_SATELLITE);
    }

    @Test
    public void aTappedMarkerShowsItsInfoAndViewItemOpensTheItemsViewer() {
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        GridPages.cells(grid).get("i-store-front").performClick();
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-store-front").itemDownloadedFileSuccessfully);
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Store front");

        tap(map, marker(map, "Store front"));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Store front\n151 W 34th St, New York, NY 10001", shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MINImageViewerActivity.class.getName(), started.getComponent().getClassName());
        MINImageViewerActivity viewer = Robolectric.buildActivity(MINImageViewerActivity.class, started).setup().get();
        assertEquals("Store front", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void theGridsMapItemOpensTheMapWithItsMarkers() {
        MINMainActivity activity = AppDriver.launchRetail();
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        GridPages.cells(grid).get("i-store-map").performClick();
        // Its own result and the grid's items that carry map data.
        GoogleMap map = waitForMarkers(activity, "Flagship store", "Store front");

        LatLng centre = ReflectionHelpers.getField(map, "cameraTarget");
        assertEquals(40.7506, centre.latitude, 1e-9);
        assertEquals(-73.9935, centre.longitude, 1e-9);
        assertEquals("Store map", activity.getSupportActionBar().getTitle());
    }

    private static GoogleMap waitForMarkers(MINMainActivity activity, String... titles) {
        AppDriver.waitUntil(() -> mapOf(activity) != null && titles(mapOf(activity)).containsAll(Arrays.asList(titles)));
        return mapOf(activity);
    }

    /** The stand-in map of the map page on screen. */
    private static GoogleMap mapOf(MINMainActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        return page instanceof MINPageTypeMappingFragment ? ReflectionHelpers.getField(page, "googleMap") : null;
    }

    private static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        return markers(map).get(titles(map).indexOf(title));
    }

    /** A finger tap on the marker's dot. */
    private static void tap(GoogleMap map, Marker marker) {
        View view = ReflectionHelpers.getField(map, "view");
        float[] point = ReflectionHelpers.callInstanceMethod(map, "toScreen", ClassParameter.from(LatLng.class, marker.getPosition()));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** Taps the row showing this text in a list dialog. */
    private static void toggle(AlertDialog dialog, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (text.equals(list.getItemAtPosition(position).toString())) {
                list.performItemClick(list.getChildAt(position), position, position);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
