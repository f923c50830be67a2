/*
 * Shows a Google map for one page of the app, or for one album item, and fills it with markers
 * from three sources: the results in the map configuration, results gathered from album items on
 * the app's GridView pages, and nearby places fetched in pages from a places search. The map
 * arrives through getMapAsync. onMapReady then runs setUpMap, which reads the place types,
 * prepares the location manager and the marker icon, and calls loadResults. loadResults builds
 * MINMapData and the center point, then resetMap moves the camera, starts both searches and
 * redraws every marker on the UI thread. Marker ids are kept in dictionaries, so a tapped marker
 * can be traced back to its result and shown in a dialog. Menu actions for map type, place filter
 * and reload, the my-location button and location updates all feed the same reset path.
 */
package com.JalveDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.AdMob.MINAdMobManager;
import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINPageTypeGridFragment;
import com.ZalviLio.MINVolume;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.eltatia.common.AsyncGoogleMapsResponse;
import com.eltatia.common.AsyncMINMapsResponse;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINGoogleMapPlacesResult;
import com.eltatia.common.MINGoogleMapResult;
import com.eltatia.common.MINGoogleMapsUtils;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINMapData;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for marker clicks, map loading, the my-location button, map
 * readiness and location updates, so each of these callbacks lands in a method of this class and
 * works on its shared fields.
 */
public class MINPageTypeMappingFragment extends android.support.v4.app.Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, LocationListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name; used only as the
     * log tag for Log.d.
     */
    private final String TAG = this.getClass().getSimpleName();
    private MINPageDefinition pageDefinition;
    /**
     * When set before the view is created, the map data, title and back navigation come from this
     * item instead of from a page configuration file.
     */
    public MINAlbumItem albumItem;
    /**
     * Set by loadResults to the shown item's GUID, so that searchForPageResults skips that item;
     * its results are already drawn from mapData.configFileResultsArray.
     */
    private String albumItemGUIDOwner;
    private GoogleMap googleMap;
    private ShareActionProvider mShareActionProvider;
    /**
     * Key of the result array in the JSON reply of the address-to-coordinates lookup.
     */
    public static final String kResults = "results";
    /**
     * Null until loadResults succeeds; selectMapType and the marker redraw dereference it, so they
     * rely on loadResults having run first.
     */
    private MINMapData mapData;
    /**
     * Latest fix from onLocationChanged; it can stay null when no last known location exists and
     * no update has come in yet.
     */
    private Location myLocation;
    /**
     * Point that both the camera and the places search use; chosen by centerOnMe, and when it is
     * null drawMap and searchForPlaces do nothing.
     */
    private Location centerLocation;
    /**
     * The center from the map configuration, used when the configuration does not ask for the
     * current location.
     */
    private Location defaultLocation;
    /**
     * Place type names read from an asset by setUpMap. Positions in the places dialog are mapped
     * back through this list, so the R.array.google_map_places resource must list the same types
     * in the same order.
     */
    private List<String> googlePlacesTypes;
    /**
     * Types the user wants searched; loaded as a copy of the configured list and replaced as a
     * whole when the places dialog is confirmed.
     */
    private List<String> placesFilterArray;
    /**
     * Minimum time in milliseconds between location updates, passed to requestLocationUpdates
     * together with a minimum distance of 1.
     */
    public static final int LOCATION_UPDATE_INTERVAL = 5000;
    /**
     * Search radius used until loadResults replaces currentRadius with the configured radius.
     */
    public static final int DEFAULT_RADIUS = 5000;
    private int currentRadius = DEFAULT_RADIUS;
    /**
     * Stays null unless the style template names an image file that exists and decodes to a
     * bitmap.
     */
    private BitmapDescriptor customMarkerBitmapDescriptor;
    private ProgressDialog progressDialog;
    /**
     * Kept from onCreateOptionsMenu so setOptionMenuItems can show or hide the map group later.
     */
    private Menu mMenu;
    private Marker myMarker;
    /**
     * Both fields are set in setUpMap; while locationManager is null, enableLocationManagerUpdates
     * does nothing.
     */
    private LocationManager locationManager;
    private String provider;
    /**
     * Icon per place type name, filled by loadPlacesTypesBitmaps; displayPlaceMarker falls back to
     * an azure default marker for types missing here.
     */
    private HashMap<String, BitmapDescriptor> placesIconDictionary = new HashMap<>();
    /**
     * Marker id to place result; onMarkerClick checks this dictionary before
     * mapResultMarkerDictionary, so a place marker always gets the place dialog.
     */
    private HashMap<String, MINGoogleMapPlacesResult> placesResultMarkerDictionary = new HashMap<>();
    /**
     * Marker id to configured or page result, used by onMarkerClick to build the result dialog and
     * the View item action.
     */
    private HashMap<String, MINGoogleMapResult> mapResultMarkerDictionary = new HashMap<>();
    /**
     * GUIDs of the pages whose album items add results; rebuilt on each searchForPageResults.
     */
    private List<String> pageGUIDArray;
    /**
     * Results gathered from other album items, rebuilt on every reset before the markers are
     * redrawn.
     */
    private List<MINGoogleMapResult> pageResultsArray;
    /**
     * Written by the places search thread and its callbacks, read by the marker redraw on the UI
     * thread.
     */
    private List<MINGoogleMapPlacesResult> placesResultsArray;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Retain this fragment across configuration changes.
        this.setRetainInstance(true);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // pageDefinition is set in onCreateView, which runs before onResume, so the page name is
        // available for the title here.
        ActionBar actionBar = (MINMainActivity.getSharedInstance()).getSupportActionBar();
        if (actionBar != null) {
            // Configure the action bar back button.
            actionBar.show();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(this.pageDefinition.pageName);
        }
        // An album item's name replaces the page title just set above.
        if (this.albumItem != null) {
            (MINMainActivity.getSharedInstance()).getSupportActionBar().setTitle(this.albumItem.getItemName());
        }
        // After onPause has dropped the map this asks for it again; the listeners and location
        // updates are then registered by onMapReady, because startLocationServices does nothing
        // while googleMap is null.
        setUpMapIfNeeded();
        startLocationServices();
        super.onResume();

    }

    @Override
    public void onPause() {
        // Dropping the map reference makes the next setUpMapIfNeeded ask for the map again through
        // getMapAsync. setUpMap and loadResults therefore run again on every resume. The location
        // services are stopped first, while the map they were registered on is still known.
        stopLocationServices();
        googleMap = null;

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate your fragment's layout in the activity's layout's container
        View pageView = inflater.inflate(R.layout.page_mapping_fragment, container, false);

        // Built only once; with the instance retained, a recreated view keeps the page definition
        // it already had.
        if (pageDefinition == null) {
            if (this.albumItem == null) {
                // item_id holds a string index into the current market's page array; for example
                // "3" selects pageArray.get(3).
                if (this.getArguments().containsKey("item_id")) {

                    this.pageDefinition = MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray.get(Integer.valueOf(this.getArguments().getString("item_id")));
                }
                // A weak reference lets the page definition reach this fragment without keeping it
                // alive.
                this.pageDefinition.weakFragment = new WeakReference<Fragment>(this);
            }
            else {
                // A bare definition carries only the name for the title and analytics; loadResults
                // does not need a config file name here, because it takes the album item branch
                // whenever albumItem is set.
                this.pageDefinition = new MINPageDefinition();
                this.pageDefinition.pageName = this.albumItem.getItemName();
            }
        }

        // Starts the map request as soon as the view exists; onResume repeats the request only
        // while the map is still null.
        setUpMapIfNeeded();

        // Starts a timed page-view event; onDetach ends it under the same name built from the page
        // name, so the two names must match.
        WeakHashMap<String, String> eventParameters = new WeakHashMap<String, String>();
        eventParameters.put("Page Name", this.pageDefinition.pageName);
        MINFlurryAgent.logEvent("Page View - " + this.pageDefinition.pageName, eventParameters, true);

        // A banner ad is requested for this page definition on every view creation.
        MINAdMobManager.getSharedInstance().loadBannerAd(this.pageDefinition);

        return pageView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        // Ends the timed event begun in onCreateView, using the same event name.
        super.onDetach();

        WeakHashMap<String, String> eventParameters = new WeakHashMap<String, String>();
        eventParameters.put("Page Name",  this.pageDefinition.pageName);
        MINFlurryAgent.endTimedEvent("Page View - " + this.pageDefinition.pageName, eventParameters);

        // An album item view turns the home button into back navigation, so the drawer indicator
        // is turned back on when the view leaves.
        if (this.albumItem != null) {
            MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // This is called before disposing of the fragment.
        if (MINMainActivity.getSharedInstance() != null) {
            (MINMainActivity.getSharedInstance()).setSupportProgressBarIndeterminateVisibility(false);
        }

        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation (int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // A zero resource id means no transition, and returning null keeps the default behaviour.
        if (nextAnim == 0) {
            anim = null;
        }
        else {
            anim = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Empty stub
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the transition into or out of this page ends, an open navigation drawer
                    // is closed.
                    if ((MINMainActivity.getSharedInstance()).drawerLayout.isDrawerOpen(Gravity.START)) {
                        (MINMainActivity.getSharedInstance()).drawerLayout.closeDrawer((MINMainActivity.getSharedInstance()).recyclerView);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Empty stub
                }
            });
        }
        return(anim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored before inflation; onPrepareOptionsMenu runs after this, so mMenu is
        // set by the time setOptionMenuItems uses it.
        this.mMenu = menu;
        inflater.inflate(R.menu.mapview_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu thisMenu) {
        // The map group is hidden while the drawer is open and shown again once it is closed.
        setOptionMenuItems();

        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();

        MenuItem mapTypeMenuItem = thisMenu.findItem(R.id.mapmenu_mapType);
        MenuItem mapPlacesMenuItem = thisMenu.findItem(R.id.mapmenu_places);
        MenuItem mapReloadMenuItem = thisMenu.findItem(R.id.mapmenu_reloadMap);

        // The three icons come from the current style template each time the menu is prepared.
        mapTypeMenuItem.setIcon(lAppConfig.getCurrentStyleTemplate().mapTypeButtonImage);
        mapPlacesMenuItem.setIcon(lAppConfig.getCurrentStyleTemplate().mapPlacesButtonImage);
        mapReloadMenuItem.setIcon(lAppConfig.getCurrentStyleTemplate().mapReloadButtonImage);

        super.onPrepareOptionsMenu(thisMenu);
    }

    private void setOptionMenuItems() {
        if (MINMainActivity.getSharedInstance().isDrawerOpen) {
            this.mMenu.setGroupVisible(R.id.option_group_mapview,false);
        }
        else {
            this.mMenu.setGroupVisible(R.id.option_group_mapview, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as back only for an album item view; for a page it does nothing here
                // and the event goes on to super.
                if (this.albumItem != null) {
                    (MINMainActivity.getSharedInstance()).drawerToggle.setDrawerIndicatorEnabled(true);
                    this.getActivity().onBackPressed();
                }
                break;
            case R.id.mapmenu_mapType:
                selectMapType();
                break;
            case R.id.mapmenu_places:
                selectPlaces();
                break;
            case R.id.mapmenu_reloadMap:
                // Reload reads the configuration again and resets the map, so a map type or place
                // filter chosen in the dialogs returns to its configured value.
                loadResults();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }

        // Handled items also return super's result rather than true.
        return super.onOptionsItemSelected(item);

    }

    private void setUpMapIfNeeded() {
        // When the map already exists, only the camera and map type are applied again; no searches
        // run and no markers are redrawn.
        if (googleMap == null) {

            FragmentManager fm                  = getChildFragmentManager();
            // A SupportMapFragment already in the child fragment manager is reused; a new one is
            // added only when none is found.
            SupportMapFragment supportMapFragment    = (SupportMapFragment) fm.findFragmentById(R.id.map);
            if (supportMapFragment == null) {
                supportMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, supportMapFragment).commit();
            }

            if (supportMapFragment != null) {
                // The map is delivered later to onMapReady on the main thread.
                supportMapFragment.getMapAsync(this);
            }
        }
        else {
            drawMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is stored first, because setUpMap and startLocationServices both read
        // this field.
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            setUpMap();
            // The map arrives after onResume asked for it, so the listeners and location updates
            // that need it are registered now.
            if (this.isResumed()) {
                startLocationServices();
            }
        }
    }

    private void setUpMap() {
        try {
            // The built-in location layer, its button and the compass are turned on before
            // anything is loaded.
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.googleMap.getUiSettings().setCompassEnabled(true);

            // The asset holds a JSON object whose "types" array lists the place type names in
            // dialog order.
            this.googlePlacesTypes = new ArrayList<String>();
            String jsonString = MINFileUtils.getStringFromInputStream(MINApplication.getAppContext().getResources().getAssets().open("googleMapPlacesTypes.json"));
            JSONObject jsonDoc = new JSONObject(jsonString);
            JSONArray jsonArray_types = jsonDoc.getJSONArray("types");
            for (int i = 0; i < jsonArray_types.length(); i++) {
                String type = jsonArray_types.getString(i);
                this.googlePlacesTypes.add(type);
            }

            // The maps library is initialized before loadPlacesTypesBitmaps calls
            // BitmapDescriptorFactory, which requires it.
            MapsInitializer.initialize(MINApplication.getAppContext());

            loadPlacesTypesBitmaps();

            this.locationManager = (LocationManager) MINMainActivity.getSharedInstance().getSystemService(Context.LOCATION_SERVICE);
            // Creating an empty criteria object
            Criteria criteria = new Criteria();
            // Getting the name of the provider that meets the criteria
            this.provider = this.locationManager.getBestProvider(criteria, false);

            // Seeds myLocation from the last known fix; a null fix is ignored by
            // onLocationChanged.
            this.onLocationChanged(locationManager.getLastKnownLocation(provider));

            MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
            // The custom marker is set only when the path is not blank, the file exists and
            // decoding gives a bitmap; otherwise the field keeps its previous value.
            if (! StringUtils.isNullOrBlank(lAppConfig.getCurrentStyleTemplate().mapCustomMarkerImagePath) ) {
                File markerImageFile = new File(lAppConfig.getCurrentStyleTemplate().mapCustomMarkerImagePath);
                if ( markerImageFile.exists() ) {
                    Bitmap markerBitmap = BitmapFactory.decodeFile(lAppConfig.getCurrentStyleTemplate().mapCustomMarkerImagePath);
                    if (markerBitmap != null) {
                        this.customMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap( markerBitmap );
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading runs whether or not the setup above finished.
        loadResults();
    }

    protected void startLocationServices() {
        // Does nothing before the map arrives; onMapReady calls this again once it does.
        if (this.googleMap != null) {
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setOnMapLoadedCallback(this);
            this.googleMap.setOnMyLocationButtonClickListener(this);

            // Location updates are started only together with the map listeners.
            enableLocationManagerUpdates(true);
        }
    }

    protected void stopLocationServices() {
        // Removes the marker-click and map-loaded listeners and stops location updates, while the
        // map they were set on is still known.
        if (this.googleMap != null) {
            this.googleMap.setOnMarkerClickListener(null);
            this.googleMap.setOnMapLoadedCallback(null);

            enableLocationManagerUpdates(false);
        }
    }

    protected void enableLocationManagerUpdates(final boolean enable) {
        if (this.locationManager != null) {
            // Both requests are posted to the main looper, so they run on a thread with a looper
            // and in the order they were posted; a stop issued after a start is applied after it.
            Handler locationManagerHandler = new Handler(MINApplication.getAppContext().getMainLooper());
            Runnable locationManagerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (enable) {
                        // Updates come at most every LOCATION_UPDATE_INTERVAL milliseconds and
                        // after a move of at least 1, delivered to onLocationChanged.
                        MINPageTypeMappingFragment.this.locationManager.requestLocationUpdates(MINPageTypeMappingFragment.this.provider, LOCATION_UPDATE_INTERVAL, 1, MINPageTypeMappingFragment.this);
                    }
                    else {
                        MINPageTypeMappingFragment.this.locationManager.removeUpdates(MINPageTypeMappingFragment.this);
                    }
                }
            };
            locationManagerHandler.post(locationManagerRunnable);
        }
    }

    protected void loadPlacesTypesBitmaps() {
        // Rebuilt from googlePlacesTypes on each setup. A type is looked up as a drawable of the
        // same name; an identifier of 0 means no such drawable, and that type gets the default
        // marker.
        this.placesIconDictionary = new HashMap<String, BitmapDescriptor>();

        for (String type:this.googlePlacesTypes) {
            int resourceID = getResources().getIdentifier(type, "drawable", MINApplication.getSharedInstance().getPackageName());
            if (resourceID != 0) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resourceID);
                if (bitmapDescriptor != null) {
                    this.placesIconDictionary.put(type, bitmapDescriptor);
                }
            }
        }
    }

    /**
     * true selects myLocation, which can still be null, and drawMap and searchForPlaces then skip
     * their work. The reference is taken as it is now, so later fixes do not move the center until
     * this is called again.
     */
    private void centerOnMe(boolean bCenterOnMe) {
        if (bCenterOnMe) {
            this.centerLocation = this.myLocation;
        }
        else {
            this.centerLocation = this.defaultLocation;
        }
    }

    public void selectPlaces() {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        // Offline, a toast is shown and no dialog opens.
        if (!lAppConfig.isNetworkReachable()) {
            Context context = MINApplication.getAppContext().getApplicationContext();
            CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        else {
            // Holds the checked positions as boxed integers, in the order they were checked.
            final List<Number> selectedItems = new ArrayList<Number>();

            // Initial checks follow googlePlacesTypes order; placesFilterArray must already be set
            // by loadResults.
            final boolean[] checkedItems = new boolean[this.googlePlacesTypes.size()];
            int typePosition = 0;
            for (String typeValue: this.googlePlacesTypes) {
                if (this.placesFilterArray.contains(typeValue)) {
                    checkedItems[typePosition] = true;
                    selectedItems.add(typePosition);
                }
                typePosition++;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
            builder.setTitle(R.string.select_places)
                    .setMultiChoiceItems(R.array.google_map_places, checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                // indexSelected is the position of the place type
                                // that the user clicked on.

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int indexSelected, boolean isChecked) {
                                    // The listener keeps selectedItems in step with each click, so
                                    // the OK handler reads the final choice.
                                    if (isChecked) {
                                        selectedItems.add(indexSelected);
                                    }
                                    else if (selectedItems.contains(indexSelected)) {
                                        // Removing Integer.valueOf(indexSelected) removes the
                                        // value and not the element at that index; with [2, 5]
                                        // checked, unchecking 5 removes the entry 5 instead of
                                        // trying index 5.
                                        selectedItems.remove(Integer.valueOf(indexSelected));
                                    }
                                }
                            })

                            // Set the action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Positions are turned back into type names through googlePlacesTypes;
                            // the new list replaces the old one, in check order.
                            MINPageTypeMappingFragment.this.placesFilterArray = new ArrayList<String>();
                            for(Number typeIndex: selectedItems) {
                                String typeValue = MINPageTypeMappingFragment.this.googlePlacesTypes.get(typeIndex.intValue());
                                MINPageTypeMappingFragment.this.placesFilterArray.add(typeValue);
                            }

                            // Reset redraws the map and runs the places search with the new
                            // filter.
                            resetMap();
                        }
                    })
                    .setNeutralButton(R.string.remove_all, new DialogInterface.OnClickListener() {
                        // Registers the neutral button so the dialog creates it; its click is
                        // taken over after show, because the default handler closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Overridden below
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            // getButton returns the button only after the dialog is shown, so show must come
            // first.
            final AlertDialog dialog = builder.create();
            dialog.show();
            Button removeAllButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            removeAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Uncheck every place type without closing the dialog.
                    selectedItems.clear();
                    // Both the array the dialog was built from and the visible list rows are
                    // cleared, so they stay in step.
                    for (int i=0; i<checkedItems.length; i++) {
                        checkedItems[i] = false;
                        ListView listView = dialog.getListView();
                        listView.setItemChecked(i, false);
                    }
                }
            });

        }
    }

    public void selectMapType() {
        // Stays -1 for an unknown type name, which opens the dialog with no item selected.
        int currentTypeIndex = -1;

        if (this.mapData.mapType.equals("MAP_TYPE_NORMAL")) {
            currentTypeIndex = 0;
        }
        else if (this.mapData.mapType.equals("MAP_TYPE_SATELLITE")) {
            currentTypeIndex = 1;
        }
        else if (this.mapData.mapType.equals("MAP_TYPE_TERRAIN")) {
            currentTypeIndex = 2;
        }
        else if (this.mapData.mapType.equals("MAP_TYPE_HYBRID")) {
            currentTypeIndex = 3;
        }

        final List<Number> selectedItems = new ArrayList<Number>();
        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
        builder.setTitle(R.string.select_map_type)
                .setSingleChoiceItems(R.array.google_map_types, currentTypeIndex,
                        new DialogInterface.OnClickListener() {
                            // A tap changes mapData.mapType at once; the map only shows it after
                            // OK, but a dismissed dialog leaves the change in mapData for the next
                            // drawMap.
                            public void onClick(DialogInterface dialog, int item) {
                            // The item parameter contains the index position
                            // of the map type that the user clicked on.
                            switch (item) {
                                case 0:
                                    MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_NORMAL";
                                    break;
                                case 1:
                                    MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_SATELLITE";
                                    break;
                                case 2:
                                    MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_TERRAIN";
                                    break;
                                case 3:
                                    MINPageTypeMappingFragment.this.mapData.mapType = "MAP_TYPE_HYBRID";
                                    break;
                                default:
                                    break;
                            }
                        }
                    })

                    // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // resetMap applies the new type through drawMap and also runs both
                        // searches and a full marker redraw.
                        resetMap();
                    }
                });
        builder.show();
    }

    private void setShareIntent(String urlString) {
        if (this.mShareActionProvider != null) {

            if ( MINMainActivity.getSharedInstance() != null ) {
            }
        }
    }

    /**
     * Expects googleMap to be set; offline, or without mapData or a center, the camera and type
     * are left as they are.
     */
    private void drawMap() {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        if (!lAppConfig.isNetworkReachable()) {
            return;
        }

        if (this.mapData != null && this.centerLocation != null) {
            LatLng latLng = new LatLng(this.centerLocation.getLatitude(), this.centerLocation.getLongitude());
            // The camera jumps to the center with the configured zoom, without animation.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, this.mapData.zoomFactor));

            // Maps the stored type name to the GoogleMap constant; any other name keeps the
            // current type.
            if (this.mapData.mapType.equals("MAP_TYPE_NORMAL")) {
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            else if (this.mapData.mapType.equals("MAP_TYPE_SATELLITE")) {
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            else if (this.mapData.mapType.equals("MAP_TYPE_TERRAIN")) {
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
            else if (this.mapData.mapType.equals("MAP_TYPE_HYBRID")) {
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }

    }

    private void updateMyLocation() {
        final Thread myLocationThread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        myLocationThread.start();
    }

    private void displayResultMarker(final MINGoogleMapResult mapResult) {

        // Zero coordinates with an address mean the address has not been converted yet, so the
        // result goes to the geocoding branch below.
        if ( mapResult.geometry != null && this.googleMap != null && !(mapResult.geometry.lat == 0D && mapResult.geometry.lng == 0D && ! mapResult.formattedAddress.isEmpty()) ) {
            final String title = mapResult.name;
            final LatLng latLng = new LatLng(mapResult.geometry.lat, mapResult.geometry.lng);
            Marker marker = null;

                // Every result marker uses the custom icon field, whether or not it was set.
                marker = this.googleMap.addMarker(new MarkerOptions().position(latLng).title(title).icon(this.customMarkerBitmapDescriptor));
            if (marker != null) {
                // The marker id is what onMarkerClick receives, so it keys the result for the
                // dialog.
                this.mapResultMarkerDictionary.put(marker.getId(), mapResult);
            }
        }
        else if ((mapResult.geometry == null || (mapResult.geometry.lat == 0D && mapResult.geometry.lng == 0D)) && ! mapResult.formattedAddress.isEmpty()) {

            // The address is converted asynchronously; the marker is added only when the reply
            // arrives.
            MINGoogleMapsUtils.getLatLngFromAddress(mapResult.formattedAddress, new AsyncGoogleMapsResponse() {
                @Override
                public void googleMapsCallUpdate(int status, String message) {

                }
                @Override
                public void googleMapsCallFinished(boolean success, String jsonString) {

                    if (!success) {
                        Log.d(MINPageTypeMappingFragment.this.TAG, "Unable to convert address to lat/lng <" + mapResult.formattedAddress);
                    }
                    else {

                        try {
                            JSONObject jsonDoc = new JSONObject(jsonString);
                            JSONArray jsonResultsArray = jsonDoc.getJSONArray(kResults);
                            if (jsonResultsArray != null && jsonResultsArray.length() > 0) {

                                // Only the first match is used, and its data is copied onto the
                                // original result object, so the list entry is the one that
                                // changes.
                                MINGoogleMapResult newMapResult = new MINGoogleMapResult(jsonResultsArray.getJSONObject(0));

                                mapResult.copyMapResultAfterAddressConversion(newMapResult);

                                // The map can have been dropped by onPause before the reply
                                // arrives, so it is checked again here.
                                if (mapResult != null && MINPageTypeMappingFragment.this.googleMap != null) {
                                    final String title = mapResult.name;
                                    final LatLng latLng = new LatLng(mapResult.geometry.lat, mapResult.geometry.lng);

                                    Marker marker = MINPageTypeMappingFragment.this.googleMap.addMarker(new MarkerOptions().position(latLng).title(title).icon(MINPageTypeMappingFragment.this.customMarkerBitmapDescriptor));

                                    if (marker != null) {
                                        MINPageTypeMappingFragment.this.mapResultMarkerDictionary.put(marker.getId(), mapResult);
                                    }
                                }
                                else {
                                    if (mapResult == null) Log.d(MINPageTypeMappingFragment.this.TAG, "Unable to add marker because mapResult == null");
                                    if (MINPageTypeMappingFragment.this.googleMap == null) Log.d(MINPageTypeMappingFragment.this.TAG, "Unable to add marker because googleMap == null");
                                }
                            } // else no results, nothing to do
                        } catch (JSONException e) {
                            // Not a big deal if we can't convert an address to lat/lng
                        }
                    }
                }
            });
        }
    }

    private void displayPlaceMarker(final MINGoogleMapPlacesResult placeResult) {
        // Place markers need both a geometry and a map; otherwise the place is silently skipped.
        if ( placeResult.geometry != null && this.googleMap != null ) {
            final LatLng latLng = new LatLng(placeResult.geometry.lat, placeResult.geometry.lng);
            String locTitle = placeResult.vicinity;

            BitmapDescriptor bitmapDescriptor = null;
            // The icon follows the first type of the place; places without types, or whose first
            // type has no drawable, get an azure default marker.
            if (placeResult.typesArray != null && !placeResult.typesArray.isEmpty()) {
                String type = placeResult.typesArray.get(0);
                bitmapDescriptor = this.placesIconDictionary.get(type);
            }
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
            }

            // The title is the place's vicinity, and the marker id is stored so a tap shows the
            // place dialog.
            Marker marker = this.googleMap.addMarker(new MarkerOptions().position(latLng).title(locTitle).icon(bitmapDescriptor));
            if (marker != null) {
                this.placesResultMarkerDictionary.put(marker.getId(), placeResult);
            }
        }
    }

    /**
     * Can be called from background threads; the redraw itself is handed to the UI thread, where
     * it clears the whole map and rebuilds it from the current lists.
     */
    private synchronized void addMarkersClearingExistingMarkers(final boolean clearMarkers) {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MINPageTypeMappingFragment.this.googleMap != null) {

                    // Clearing removes every marker and gives the redrawn ones new ids; the
                    // dictionaries keep their entries for the old ids.
                    MINPageTypeMappingFragment.this.googleMap.clear();

                    // Draw order is the configured results, then results from other album items,
                    // then places.
                    if ( MINPageTypeMappingFragment.this.mapData.configFileResultsArray != null ) {
                        for (MINGoogleMapResult mapResult: MINPageTypeMappingFragment.this.mapData.configFileResultsArray) {
                            displayResultMarker(mapResult);
                        }
                    }

                    if ( MINPageTypeMappingFragment.this.pageResultsArray != null ) {
                        for (MINGoogleMapResult mapResult: MINPageTypeMappingFragment.this.pageResultsArray) {
                            displayResultMarker(mapResult);
                        }
                    }

                    if ( MINPageTypeMappingFragment.this.placesResultsArray != null ) {
                        for (MINGoogleMapPlacesResult placeResult: MINPageTypeMappingFragment.this.placesResultsArray) {
                            displayPlaceMarker(placeResult);
                        }
                    }

                    updateMyLocation();
                }
            }
        });
    }

    /// Loads the map data from the album item, or else from the page's config file, and resets the map.
    public void loadResults() {

        if (this.albumItem != null) {
            // Remembers the shown item so its own results are not gathered a second time from the
            // GridView pages.
            this.albumItemGUIDOwner = this.albumItem.itemGUID;
            this.mapData = this.albumItem.mapData;
            // The configured radius replaces DEFAULT_RADIUS for the places search.
            this.currentRadius = this.mapData.radius;
            // The place filter is reset to the configured list, dropping any earlier dialog
            // choice.
            setDefaultPlaces(this.mapData);

            // A plain Location holds the configured center so it can be handled like a real fix.
            this.defaultLocation = new Location("");
            this.defaultLocation.setLatitude(this.mapData.centerLat);
            this.defaultLocation.setLongitude(this.mapData.centerLng);
            // useCurrentLocation picks myLocation, which may still be null and then stops drawing
            // and searching until a later reset.
            centerOnMe(this.mapData.useCurrentLocation);

            resetMap();
        }
        else {
            // The configuration file lives in the current market directory under the page's config
            // file name and is parsed fresh into a new MINMapData on every call.
            File metaDataFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, this.pageDefinition.pageConfigFileName);
            try {
                final JSONObject json = new JSONObject(LoadData.GetFileAsString(metaDataFile));

                this.mapData = new MINMapData(json);

                this.currentRadius = this.mapData.radius;
                setDefaultPlaces(this.mapData);

                this.defaultLocation = new Location("");
                this.defaultLocation.setLatitude(this.mapData.centerLat);
                this.defaultLocation.setLongitude(this.mapData.centerLng);
                centerOnMe(this.mapData.useCurrentLocation);

                resetMap();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void resetMap() {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        // Offline, a toast is the only effect; the map and markers are left as they were.
        if (!lAppConfig.isNetworkReachable()) {
            Context context = MINApplication.getAppContext().getApplicationContext();
            CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        else {
            // Order matters: the camera moves first, the places search starts on its own thread,
            // the page results are gathered synchronously, and the redraw then shows whatever is
            // ready; the places thread redraws again when its replies come in.
            this.drawMap();

            this.searchForPlaces();
            this.searchForPageResults();

            addMarkersClearingExistingMarkers(true);

        }
    }

    private void setDefaultPlaces(MINMapData mapData) {
        // A copy, so changes made through the places dialog do not alter the list in mapData.
        this.placesFilterArray = new ArrayList<String>();
        for (String place: mapData.placesFilterArray) {
            this.placesFilterArray.add(place);
        }
    }

    public void searchForPlaces() {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        // Without a network or a center no search starts, and placesResultsArray keeps what it
        // held before.
        if (!lAppConfig.isNetworkReachable() || this.centerLocation == null) {
            return;
        }

        // The search runs on a new thread so the request does not run on the thread that called
        // resetMap.
        final Thread mapsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Double centerLat = MINPageTypeMappingFragment.this.centerLocation.getLatitude();
                final Double centerLng = MINPageTypeMappingFragment.this.centerLocation.getLongitude();

                // A fresh list per search; later pages of the same search are appended to it.
                MINPageTypeMappingFragment.this.placesResultsArray = new ArrayList<MINGoogleMapPlacesResult>();

                // An empty filter, or a center at exactly (0, 0), sends no request; the redraw
                // with the empty list removes earlier place markers.
                if (MINPageTypeMappingFragment.this.placesFilterArray.isEmpty() || (centerLat == 0D && centerLng == 0D)) {
                    addMarkersClearingExistingMarkers(true);
                }
                else {

                    MINGoogleMapsUtils.searchPlaces(MINPageTypeMappingFragment.this.centerLocation, MINPageTypeMappingFragment.this.currentRadius, MINPageTypeMappingFragment.this.placesFilterArray, new AsyncGoogleMapsResponse() {
                       @Override
                       public void googleMapsCallUpdate(int status, String message) {

                       }

                       @Override
                       public void googleMapsCallFinished(boolean success, String jsonString) {

                           if (!success) {
                               final String errorString = "Error retrieving places";
                               Log.d(MINPageTypeMappingFragment.this.TAG, errorString);
                               addMarkersClearingExistingMarkers(false);

                           } else {

                               try {
                                   final JSONObject jsonSearchResults = new JSONObject(jsonString);
                                   // optString gives an empty string when a key is missing, so a
                                   // reply without a next page token counts as the last page.
                                   final String status = jsonSearchResults.optString("status");
                                   final String nextPageToken = jsonSearchResults.optString("next_page_token");

                                   // Check the response status.
                                   if (status.equals("OK")) {

                                       // Each entry of the reply's results array becomes one place
                                       // result added to placesResultsArray.
                                       final JSONArray jsonResultsArray = jsonSearchResults.getJSONArray("results");
                                       for (int i = 0; i < jsonResultsArray.length(); i++) {
                                           MINPageTypeMappingFragment.this.placesResultsArray.add(new MINGoogleMapPlacesResult(jsonResultsArray.getJSONObject(i)));
                                       }
                                       // The first page is drawn before any further page is
                                       // requested.
                                       addMarkersClearingExistingMarkers(true);

                                       if (!nextPageToken.isEmpty()) {
                                           // Further pages are fetched in a chain; its single
                                           // finished callback triggers one last redraw, whether
                                           // the chain succeeded or not.
                                           MINPageTypeMappingFragment.this.searchForAdditionalPlaces(nextPageToken, new AsyncMINMapsResponse() {
                                               @Override
                                               public void update(int statusCode, String message) {

                                               }

                                               @Override
                                               public void finished(boolean success, String errorMessage) {
                                                   addMarkersClearingExistingMarkers(false);
                                               }
                                           });
                                       }
                                   } else {
                                       final String errorString = "Error retrieving places";
                                       Log.d(MINPageTypeMappingFragment.this.TAG, errorString);
                                       // A status other than OK, such as an error status from the
                                       // service, leaves the list empty and redraws.
                                       addMarkersClearingExistingMarkers(false);
                                   }

                               } catch (JSONException e) {
                                   e.printStackTrace();
                                   e.toString();
                                   addMarkersClearingExistingMarkers(false);
                               }
                           }
                       }
                    });
                }
            }
        });
        mapsThread.start();
    }

    /**
     * Fetches one follow-up page per call and calls itself for the next, passing a callback that
     * forwards to the caller's. Example with three pages: page one is drawn by searchForPlaces,
     * page two here, and page three by the caller's finished callback once the chain ends.
     * Offline, nothing is requested and asyncMINMapsResponse is never called.
     */
    private void searchForAdditionalPlaces(final String pageToken, final AsyncMINMapsResponse asyncMINMapsResponse) {
        final MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        if (lAppConfig.isNetworkReachable()) {

            // Wait before requesting the next page of places.
            SystemClock.sleep(2000);

            MINGoogleMapsUtils.searchPlaces(pageToken, new AsyncGoogleMapsResponse() {
                @Override
                public void googleMapsCallUpdate(int status, String message) {
                    // Progress reports are passed straight up the chain to the caller's callback.
                    asyncMINMapsResponse.update(status, message);
                }

                @Override
                public void googleMapsCallFinished(boolean success, String jsonString) {

                    if (!success) {
                        final String errorString = "Error retrieving additional places";
                        Log.d(MINPageTypeMappingFragment.this.TAG, errorString);
                        asyncMINMapsResponse.finished(false, errorString);
                    }
                    else {
                        try {
                            JSONObject jsonSearchResults = new JSONObject(jsonString);
                            final String status = jsonSearchResults.optString("status");
                            final String nextPageToken = jsonSearchResults.optString("next_page_token");

                            // Only an OK status adds the results of this page; any other status
                            // ends the chain as a failure.
                            if (status.equals("OK")) {

                                final JSONArray jsonResultsArray = jsonSearchResults.getJSONArray("results");
                                for (int i = 0; i < jsonResultsArray.length(); i++) {
                                    MINPageTypeMappingFragment.this.placesResultsArray.add(new MINGoogleMapPlacesResult(jsonResultsArray.getJSONObject(i)));
                                }

                                // The last page ends the chain with success and leaves the redraw
                                // to the caller.
                                if (nextPageToken.isEmpty()) {
                                    // pagination ended
                                    asyncMINMapsResponse.finished(true, null);
                                } else {
                                    // Each page that still has a successor is drawn right away,
                                    // before the next one is fetched.
                                    addMarkersClearingExistingMarkers(false);
                                    MINPageTypeMappingFragment.this.searchForAdditionalPlaces(nextPageToken, new AsyncMINMapsResponse() {
                                        @Override
                                        public void update(int statusCode, String message) {
                                            asyncMINMapsResponse.update(statusCode, message);
                                        }

                                        @Override
                                        public void finished(boolean success, String errorMessage) {
                                            // The result of the deepest call is passed back up
                                            // through each level to the first caller.
                                            asyncMINMapsResponse.finished(success, errorMessage);
                                        }
                                    });
                                }
                            } else {
                                final String errorString = "Error retrieving additional places";
                                Log.d(MINPageTypeMappingFragment.this.TAG, errorString);
                                // The failure message goes to the caller, which still redraws the
                                // places gathered so far.
                                asyncMINMapsResponse.finished(false, errorString);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            final String errorString = e.toString();
                            Log.d(MINPageTypeMappingFragment.this.TAG, errorString);
                            asyncMINMapsResponse.finished(false, errorString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread and replaces pageResultsArray. Offline or without mapData it
     * returns early, and the previous list stays.
     */
    private void searchForPageResults() {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        if (!lAppConfig.isNetworkReachable() || this.mapData == null) {
            return;
        }

        this.pageResultsArray = new ArrayList<MINGoogleMapResult>();

            // loadAllPages takes every GridView page; otherwise only the page GUIDs listed in the
            // configuration are used.
            if (this.mapData.loadAllPages) {
                this.pageGUIDArray = new ArrayList<String>();

                for (MINPageDefinition pageDefinition: MINAppConfiguration.getSharedInstance().currentPageArray) {
                    if (pageDefinition.pageType.equals("GridView")) {
                            this.pageGUIDArray.add(pageDefinition.pageGUID);
                    }
                }
            }
            else {
                this.pageGUIDArray = this.mapData.pageGUIDArray;
            }

            // The loop walks the pages and tests each against the GUID list, so a GUID listed
            // twice still adds that page's results only once.
            for (MINPageDefinition pageDefinition: MINAppConfiguration.getSharedInstance().currentPageArray) {
                if (pageDefinition.pageType.equals("GridView")) {
                    if (this.pageGUIDArray.contains(pageDefinition.pageGUID)) {
                        final MINVolume volume = pageDefinition.getVolume();
                        for (MINAlbum album : volume.albumsArray) {
                            for (MINAlbumItem albumItem : album.albumItemsArray) {
                                // Only items whose own map data opts in with
                                // includeInMappingSearch contribute results.
                                if (albumItem.mapData != null && albumItem.mapData.includeInMappingSearch) {

                                    // Every item is taken when no item owns this map; otherwise
                                    // all items but the owner are taken, because the owner's
                                    // results are already drawn from mapData.
                                    boolean processItem = false;
                                    if (this.albumItemGUIDOwner == null) {
                                        processItem = true;
                                    }
                                    else if (this.albumItemGUIDOwner != null && ! this.albumItemGUIDOwner.equals(albumItem.itemGUID)) {
                                        processItem = true;
                                    }

                                    if (processItem && albumItem.mapData.configFileResultsArray != null && !albumItem.mapData.configFileResultsArray.isEmpty()) {
                                        final Iterator<MINGoogleMapResult> registeredResultsIterator = albumItem.mapData.configFileResultsArray.iterator();
                                        while (registeredResultsIterator.hasNext()) {
                                            MINGoogleMapResult result = registeredResultsIterator.next();
                                            // Each registered result is added as a new
                                            // MINGoogleMapResult filled by copyResult, and the
                                            // list is rebuilt on every reset.
                                            MINGoogleMapResult copyOfResult = new MINGoogleMapResult();
                                            copyOfResult.copyResult(result);

                                            MINPageTypeMappingFragment.this.pageResultsArray.add(copyOfResult);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MINAppConfiguration lAppConfig = MINAppConfiguration.getSharedInstance();
        if (!lAppConfig.isNetworkReachable()) {
            // Returning true here and at the end consumes the tap, so the map's default marker
            // behaviour does not run.
            return true;
        }

        // Place markers are checked first; a miss falls through to the result dictionary, and an
        // id found in neither does nothing.
        MINGoogleMapPlacesResult placesResult = this.placesResultMarkerDictionary.get(marker.getId());

        if (placesResult != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                    .setMessage(placesResult.name + "\n" + placesResult.vicinity + placesResult.formattedAddress)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK, do nothing
                        }
                    });
            builder.show();
        }
        else {
            MINGoogleMapResult mapResult = this.mapResultMarkerDictionary.get(marker.getId());
            if (mapResult != null) {
                String albumItemName = "";
                // A result tied to an album item shows that item's name and offers a View item
                // button; if the item is not found, the name stays empty.
                if (! StringUtils.isNullOrBlank(mapResult.albumItemGUID)) {
                    final MINAlbumItem albumItem = MINAppConfiguration.getSharedInstance().findAlbumItemByGUID(mapResult.albumItemGUID);
                    if (albumItem != null) {
                        albumItemName = albumItem.getItemName();
                    }

                    final String message = albumItemName + "\n" + mapResult.formattedAddress;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                            .setMessage(message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK, do nothing
                                }
                            })
                            .setNegativeButton(R.string.view_item, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // An item that is no longer found has nothing to open.
                                    if (albumItem == null) {
                                        return;
                                    }
                                    // Only an item whose file was downloaded is opened; the viewer
                                    // depends on its type, and any other type does nothing.
                                    if (albumItem.itemDownloadedFileSuccessfully) {
                                        if (albumItem.itemType.equals("TYPE_VIDEO")) {
                                            MINPageTypeGridFragment.launchVideoViewer(MINPageTypeMappingFragment.this, albumItem);
                                        }
                                        else if (albumItem.itemType.equals("TYPE_PHOTO")) {
                                            MINPageTypeGridFragment.launchPhotoViewer(MINPageTypeMappingFragment.this, albumItem, "", "");
                                        }
                                        else if (albumItem.itemType.equals("TYPE_PDF")) {
                                            MINPageTypeGridFragment.launchPDFViewer(MINPageTypeMappingFragment.this, albumItem);
                                        }
                                    }
                                    else {
                                        // An item not downloaded yet gets a notice dialog instead
                                        // of a viewer.
                                        final AlertDialog.Builder downloadFirstBuilder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                                .setMessage(R.string.download_file_first)
                                                .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User clicked continue, do nothing
                                                    }
                                                });
                                        downloadFirstBuilder.show();
                                    }
                                }
                            });

                    builder.show();
                }
                else {
                    // A result without an album item shows its name above its address, or only the
                    // address when it has no name.
                    if (mapResult.name != null) {
                        final String message = mapResult.name + "\n" + mapResult.formattedAddress;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setMessage(message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK, do nothing
                                    }
                                });
                        builder.show();
                    }
                    else  {
                        final String message = mapResult.formattedAddress;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setMessage(message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK, do nothing
                                    }
                                });
                        builder.show();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Centers on the latest fix and redraws; if no fix exists yet the center becomes null and
        // nothing is searched.
        centerOnMe(true);
        resetMap();
        // Returning false lets the map also run its own move to the user's location.
        return false;
    }

    @Override
    public void onMapLoaded() {

        int i = 0;
        i++;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored. A new fix is only stored, with no redraw, and centerLocation
        // keeps pointing at the earlier object until centerOnMe runs again.
        if (location != null) {
            this.myLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        int i = 0;
        i++;
    }

    @Override
    public void onProviderEnabled(String provider) {
        int i = 0;
        i++;
    }

    @Override
    public void onProviderDisabled(String provider) {
        int i = 0;
        i++;
    }
}
