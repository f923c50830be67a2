/*
 * Runs the Retail app under Robolectric, opens its map page and checks the markers, camera, menus,
 * location updates, nearby-place searches and the JSON written for a place result. Before each
 * test a content server and a maps server start over the sample files, and after each test both
 * stop. The helpers read the map's camera, markers, view and screen projection by reflection, so
 * every check reads the map's state directly. Loading is asynchronous, so each test polls with
 * waitForMarkers until every expected title is present, and it does this before any assertion.
 */
package com.JalveDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.GalleRen.MINImageViewerActivity;
import com.ZalviLio.GridPages;
import com.ZalviLio.MINPageTypeGridFragment;
import com.eltatia.common.AsyncGoogleMapsResponse;
import com.eltatia.common.MINGoogleMapPlacesResult;
import com.eltatia.common.MINGoogleMapsUtils;
import com.eltatia.common.MINMainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import org.json.JSONException;
import org.json.JSONObject;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContentServer;
import standin.GoogleMapsServer;
import support.AppDriver;

/**
 * Every test runs on a fixed 400dp by 900dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MINPageTypeMappingFragmentTest {

    /** The map page's place in the Retail market's page list (us/retail.zip, retail.json). */
    private static final int MAP_PAGE = 2;

    /**
     * Both servers are created again before each test and stopped after it, so no test sees
     * another test's server.
     */
    private ContentServer server;
    private GoogleMapsServer mapsServer;

    @Before
    public void startServers() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        mapsServer = new GoogleMapsServer(new File("stubs/content/maps/places.json"));
    }

    @After
    public void stopServers() {
        // The servers are stopped in the reverse of the order in which they were started.
        mapsServer.stop();
        server.stop();
    }

    @Test
    public void theMapPageCentresOnItsConfigCentreAndShowsItsConfiguredMarkers() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        // waitForMarkers returns only once the fragment has a map that shows this title, so the
        // camera fields read next are already set.
        GoogleMap map = waitForMarkers(activity, "Midtown store");

        LatLng centre = ReflectionHelpers.getField(map, "cameraTarget");
        assertEquals(40.7527, centre.latitude, 1e-9);
        assertEquals(-73.985, centre.longitude, 1e-9);
        // A delta of 0 makes the zoom check exact.
        assertEquals(14f, (float) ReflectionHelpers.getField(map, "cameraZoom"), 0f);
        // The marker sits at 40.7531 rather than at the centre's 40.7527, which shows that it is
        // placed from its own coordinates and not from the camera.
        assertEquals(40.7531, marker(map, "Midtown store").getPosition().latitude, 1e-9);
        assertEquals("Stores", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aResultWithOnlyAnAddressIsPlacedWhereTheGeocoderFindsIt() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Chelsea store");

        // This result has no coordinates, so the expected latitude and longitude can come only
        // from the geocoder.
        assertEquals(40.7424, marker(map, "Chelsea store").getPosition().latitude, 1e-9);
        assertEquals(-74.0061, marker(map, "Chelsea store").getPosition().longitude, 1e-9);
    }

    @Test
    public void anAddressTheGeocoderCannotFindIsLeftOffTheMapAndReloadStillWorks() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Midtown store", "Chelsea store");
        // The wait ends only when the clock passes one second from now, which gives a late
        // geocoder reply time to arrive before the absence is asserted.
        long later = System.currentTimeMillis() + 1000;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > later);
        assertFalse(titles(map).contains("Harbor kiosk"));

        // Reloading must again leave out the address that cannot be geocoded, and it must not take
        // the page out of the resumed state.
        shadowOf(activity).clickMenuItem(R.id.mapmenu_reloadMap);
        waitForMarkers(activity, "Midtown store", "Chelsea store");
        assertFalse(titles(map).contains("Harbor kiosk"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame).isResumed());
    }

    @Test
    public void aResultWithZeroCoordinatesAndAnAddressIsPlacedWhereTheGeocoderFindsIt() throws Exception {
        MINMainActivity activity = AppDriver.launchRetail();
        // The location 0, 0 counts as no position here. The expected 40.7424 equals the geocoded
        // latitude of the same address in the Chelsea test, so the address is used instead of the
        // zero coordinates.
        GoogleMap map = reloadWithResult(activity, "Zero store", "{\"name\": \"Zero store\", \"formatted_address\": \"75 9th Ave, New York, NY 10011\","
                + " \"geometry\": {\"location\": {\"lat\": 0, \"lng\": 0}}}");
        assertEquals(40.7424, marker(map, "Zero store").getPosition().latitude, 1e-9);
    }

    @Test
    public void viewItemOnAResultWhoseItemIsGoneOpensNothing() throws Exception {
        MINMainActivity activity = AppDriver.launchRetail();
        // The AlbumItemGUID refers to an item that the market content does not contain.
        GoogleMap map = reloadWithResult(activity, "Gone item", "{\"name\": \"Gone item\", \"formatted_address\": \"1 Gone St\", \"AlbumItemGUID\": \"i-gone\","
                + " \"geometry\": {\"location\": {\"lat\": 40.7600, \"lng\": -73.9700}}}");
        tap(map, marker(map, "Gone item"));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the info dialog's view-item action. Idling the main looper runs
        // whatever that click posts before the check that no activity was started.
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheMapPageStopsItsLocationUpdates() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        waitForMarkers(activity, "Midtown store");
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // The fragment is cast to LocationListener because it registers itself with this manager.
        // The wait lasts until that registration has happened.
        LocationManager locations = ReflectionHelpers.getField(page, "locationManager");
        AppDriver.waitUntil(() -> shadowOf(locations).getLocationUpdateListeners().contains((LocationListener) page));

        // Selecting page 0 replaces the map page. Idling after it stops resuming lets the pause
        // work finish before the listener list is checked.
        activity.onItemSelected(0);
        AppDriver.waitUntil(() -> !page.isResumed());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains((LocationListener) page));
    }

    @Test
    public void aPlacesSearchTheServerDoesNotAnswerReportsAFailure() {
        // The maps server is stopped first, so the search request cannot be answered.
        mapsServer.stop();
        Location centre = new Location("");
        centre.setLatitude(40.7527);
        centre.setLongitude(-73.985);
        // The one-element array lets the callback store its result. While it holds null, the
        // search has not finished.
        Boolean[] success = new Boolean[1];
        // The search uses a radius of 1500 around the centre and a single place type, cafe.
        MINGoogleMapsUtils.searchPlaces(centre, 1500, Arrays.asList("cafe"), new AsyncGoogleMapsResponse() {
            @Override
            public void googleMapsCallUpdate(int progress, String message) {
            }

            @Override
            public void googleMapsCallFinished(boolean callSuccess, String result) {
                success[0] = callSuccess;
            }
        });
        AppDriver.waitUntil(() -> success[0] != null);
        assertFalse(success[0]);
    }

    @Test
    public void aPlaceWithoutARatingIsWrittenWithItsTypesAndGeometry() throws JSONException {
        // Without a rating in its input, toDictionary must still write both the types array and
        // the geometry location.
        JSONObject written = new MINGoogleMapPlacesResult(new JSONObject("{\"name\": \"Corner Coffee\", \"types\": [\"cafe\"],"
                + " \"geometry\": {\"location\": {\"lat\": 40.7478, \"lng\": -73.9855}}}")).toDictionary();
        assertEquals("cafe", written.getJSONArray("types").getString(0));
        assertEquals(40.7478, written.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 1e-9);
    }

    @Test
    public void aPlaceWithoutGeometryIsWrittenWithItsTypes() throws JSONException {
        // With a rating but no geometry, the output keeps the types and has no geometry key at
        // all.
        JSONObject written = new MINGoogleMapPlacesResult(new JSONObject("{\"name\": \"Corner Coffee\", \"rating\": 4.5,"
                + " \"types\": [\"cafe\"]}")).toDictionary();
        assertEquals("cafe", written.getJSONArray("types").getString(0));
        assertFalse(written.has("geometry"));
    }

    @Test
    public void placesOfTheChosenTypesAroundTheCentreAreShown() {
        MINMainActivity activity = AppDriver.launchRetail();
        activity.onItemSelected(MAP_PAGE);
        // The config's place type: cafes within its radius (not the one in Brooklyn).
        GoogleMap map = waitForMarkers(activity, "40 W 40th St, New York", "500 7th Ave, New York");
        assertFalse(titles(map).contains("25 Jay St, Brooklyn"));

        // Turning Cafés off and Pharmacies on must bring in the two Broadway results and remove
        // the cafe at 40 W 40th St.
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

        // Choosing Satellite and confirming must set the map's mapType field to
        // MAP_TYPE_SATELLITE. The field is polled because the change is not applied at once.
        shadowOf(activity).clickMenuItem(R.id.mapmenu_mapType);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        toggle(dialog, "Satellite");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> (int) ReflectionHelpers.getField(map, "mapType") == GoogleMap.MAP_TYPE_SATELLITE);
    }

    @Test
    public void aTappedMarkerShowsItsInfoAndViewItemOpensTheItemsViewer() {
        MINMainActivity activity = AppDriver.launchRetail();
        // The store-front item is opened and downloaded from the grid first, and only then is the
        // map page opened.
        MINPageTypeGridFragment grid = GridPages.openGrid(activity);
        GridPages.cells(grid).get("i-store-front").performClick();
        AppDriver.waitUntil(() -> GridPages.item(grid, "i-store-front").itemDownloadedFileSuccessfully);
        activity.onItemSelected(MAP_PAGE);
        GoogleMap map = waitForMarkers(activity, "Store front");

        tap(map, marker(map, "Store front"));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog's message is the marker title, a newline, and then the address.
        assertEquals("Store front\n151 W 34th St, New York, NY 10001", shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MINImageViewerActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is built into a real viewer activity, so the item's title can be
        // checked on its action bar.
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

        // This camera target differs from the map page's own centre, so the map item carries its
        // own configuration.
        LatLng centre = ReflectionHelpers.getField(map, "cameraTarget");
        assertEquals(40.7506, centre.latitude, 1e-9);
        assertEquals(-73.9935, centre.longitude, 1e-9);
        assertEquals("Store map", activity.getSupportActionBar().getTitle());
    }

    /** Adds a result to the map page's config file on the device (read again by reload). */
    private static void addConfigResult(String result) throws Exception {
        File config = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice,
                MINAppConfiguration.getSharedInstance().currentPageArray.get(MAP_PAGE).pageConfigFileName);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("GEOResults_ConfigFile").getJSONArray("results").put(new JSONObject(result));
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the map, adds the result to the page's config and reloads until its marker shows. */
    private static GoogleMap reloadWithResult(MINMainActivity activity, String title, String result) throws Exception {
        // Waiting for the Midtown marker makes sure the first load has finished before the config
        // file is changed, so only the reload can read the new result.
        activity.onItemSelected(MAP_PAGE);
        waitForMarkers(activity, "Midtown store");
        addConfigResult(result);
        shadowOf(activity).clickMenuItem(R.id.mapmenu_reloadMap);
        return waitForMarkers(activity, title);
    }

    private static GoogleMap waitForMarkers(MINMainActivity activity, String... titles) {
        // mapOf returns null until the content frame holds the map page, which is why it is
        // checked before the titles.
        AppDriver.waitUntil(() -> mapOf(activity) != null && titles(mapOf(activity)).containsAll(Arrays.asList(titles)));
        return mapOf(activity);
    }

    /** The stand-in map of the map page on screen. */
    private static GoogleMap mapOf(MINMainActivity activity) {
        // The result is null whenever the content frame holds some other page type, or no page at
        // all.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        return page instanceof MINPageTypeMappingFragment ? ReflectionHelpers.getField(page, "googleMap") : null;
    }

    private static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    /**
     * The titles keep the order of the markers, so an index into one list is valid for the other.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        // If the title is missing, indexOf gives -1 and get then throws IndexOutOfBoundsException,
        // which fails the test.
        return markers(map).get(titles(map).indexOf(title));
    }

    /** A finger tap on the marker's dot. */
    private static void tap(GoogleMap map, Marker marker) {
        View view = ReflectionHelpers.getField(map, "view");
        // The map's toScreen turns the marker's position into x and y pixels on its view.
        float[] point = ReflectionHelpers.callInstanceMethod(map, "toScreen", ClassParameter.from(LatLng.class, marker.getPosition()));
        // A down event at time 0 and an up event at time 10 at the same point form a tap rather
        // than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** Taps the row showing this text in a list dialog. */
    private static void toggle(AlertDialog dialog, String text) {
        // Idling first lets the dialog fill its list before the rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (text.equals(list.getItemAtPosition(position).toString())) {
                // The position doubles as the child index, which matches only while the list shows
                // its rows from the first one.
                list.performItemClick(list.getChildAt(position), position, position);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
