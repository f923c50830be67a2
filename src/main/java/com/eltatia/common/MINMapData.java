/*
 * Holds map settings read from a JSON object and rebuilds a matching JSON object from them. Both
 * constructors call fromDictionary, which reads the top-level values with defaults and then runs
 * three private parsers for the nested config-file results, page GUID and places blocks.
 * toDictionary writes the same keys back and always emits all three nested blocks, using empty
 * arrays where a list is null. When an owner GUID is given before parsing, it is copied into each
 * config-file result.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINMapData
{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Applied only when the places block exists but has no Radius key; if the whole block is
     * missing, radius keeps its earlier value, which is 0 on a new instance.
     */
    public static final int DEFAULT_RADIUS = 5000;


    public static final String kIncludeInMappingSearch = "IncludeInMappingSearch";
    public static final String kUseCurrentLocation = "UseCurrentLocation";
    public static final String kCenterLat = "CenterLat";
    public static final String kCenterLng = "CenterLng";
    public static final String kCenterAddress = "CenterAddress";
    public static final String kZoomFactor = "ZoomFactor";
    public static final String kMapType = "MapType";

    public static final String kGEOResults_ConfigFile = "GEOResults_ConfigFile";
    public static final String kResults = "results";

    public static final String kGEOResults_Page = "GEOResults_Page";
    public static final String kLoadAllPages = "LoadAllPages";
    public static final String kPageGUIDS = "PageGUIDS";

    public static final String kGEOResults_Places = "GEOResults_Places";
    public static final String kRadius = "Radius";
    public static final String kPlacesFilter = "PlacesFilter";

    //MAP TYPE
    public static final String kMap_Type_Normal = "MAP_TYPE_NORMAL";
    public static final String kMap_Type_Hybrid = "MAP_TYPE_HYBRID";
    public static final String kMap_Type_Satellite = "MAP_TYPE_SATELLITE";
    public static final String kMap_Type_Terrain = "MAP_TYPE_TERRAIN";



    public boolean includeInMappingSearch;

    public boolean useCurrentLocation;
    /**
     * fromDictionary always assigns a boxed optDouble result here, so after parsing this holds 0.0
     * rather than null when the key is missing.
     */
    public Double centerLat; // nullable
    public Double centerLng; // nullable
    public String centerAddress;
    public int zoomFactor;
    public String mapType;

    // results Config
    public List<MINGoogleMapResult> configFileResultsArray;

    // results Page
    public boolean loadAllPages;
    public List<String> pageGUIDArray;    // only used if loadAllPages == false

    // results Places
    public int radius;
    public List<String> placesFilterArray;


    /**
     * When non-null during parsing, it overwrites albumItemGUID on every config-file result; only
     * the two-argument constructor sets it before fromDictionary runs.
     */
    public String albumItemGUIDOwner;

    /**
     * Static, so one lock is shared by every instance and toDictionary calls on different objects
     * run one at a time; parsing does not take this lock.
     */
    private static final Object saveToFileSyncObject = new Object();



    public MINMapData(JSONObject dict)
    {
        fromDictionary(dict);
    }


    public MINMapData(JSONObject dict, String inAlbumItemGUIDOwner)
    {

        // Must be set before fromDictionary, because parseConfigFileResults reads it while
        // building each result.
        albumItemGUIDOwner = inAlbumItemGUIDOwner;

        fromDictionary(dict);
    }


    /**
     * Can be called again to reload an existing object: the scalars are always overwritten, but
     * the page fields change only when a GEOResults_Page object is present.
     */
    public void fromDictionary(JSONObject dict)
    {

        includeInMappingSearch = dict.optBoolean(kIncludeInMappingSearch, false);
        useCurrentLocation = dict.optBoolean(kUseCurrentLocation, false);

        centerLat = dict.optDouble(kCenterLat, 0.0);
        centerLng = dict.optDouble(kCenterLng, 0.0);
        centerAddress = dict.optString(kCenterAddress, "");
        // Missing zoom defaults to 12 and missing map type to the normal type constant.
        zoomFactor = dict.optInt(kZoomFactor, 12);
        mapType = dict.optString(kMapType, kMap_Type_Normal);

        // parse results config file
        parseConfigFileResults(dict);

        // parse results page
        parsePageResults(dict);

        // parse result places
        parsePlacesResults(dict);

    } // end fromDictionary(JSONObject dict)




    private void parseConfigFileResults(JSONObject dict)
    {
        try
        {
            // The list is created before any lookup, so a missing block or results array leaves an
            // empty list rather than null. A bad entry stops the loop but keeps the results
            // already added: if the third entry is not an object, the list ends with two.
            configFileResultsArray = new ArrayList<MINGoogleMapResult>();

            JSONObject jsonResults_ConfigFile = dict.getJSONObject(kGEOResults_ConfigFile);
            JSONArray jsonResults = jsonResults_ConfigFile.getJSONArray(kResults);

            for (int i = 0; i < jsonResults.length(); i++)
            {
                JSONObject jsonResult = jsonResults.getJSONObject(i);

                MINGoogleMapResult addressResult = new MINGoogleMapResult(jsonResult);

                if (albumItemGUIDOwner != null)
                {
                    addressResult.albumItemGUID = albumItemGUIDOwner;
                } // end If

                configFileResultsArray.add(addressResult);
            } // end for
        }// end try
        catch (JSONException e) { }
    } // parseConfigFileResults



    private void parsePageResults(JSONObject dict)
    {
        try
        {
            // If this block is missing, the exception fires before the list is created, so
            // pageGUIDArray and loadAllPages keep their earlier values (null and false on a new
            // instance).
            JSONObject jsonResults_Page = dict.getJSONObject(kGEOResults_Page);

            // With no default given, a missing key reads as false, so the GUID list is then
            // required.
            this.loadAllPages = jsonResults_Page.optBoolean(kLoadAllPages);

            pageGUIDArray = new ArrayList<String>();

            // When loadAllPages is true, any GUIDs in the JSON are ignored and the list stays
            // empty, so toDictionary writes back an empty PageGUIDS array.
            if (this.loadAllPages == false)
            {
                JSONArray jsonArrayPageGUIDS = jsonResults_Page.getJSONArray(kPageGUIDS);

                for (int i = 0; i < jsonArrayPageGUIDS.length(); i++)
                {
                    String pageGUID = jsonArrayPageGUIDS.getString(i);
                    pageGUIDArray.add(pageGUID);
                } // end for
            } // end If
        } catch (JSONException e) { }
    } // parsePageResults



    private void parsePlacesResults(JSONObject dict)
    {
        try
        {
            // Created first so a missing places block still yields an empty filter list; the
            // radius is left untouched in that case.
            placesFilterArray = new ArrayList<String>();

            JSONObject jsonResults_Places = dict.getJSONObject(kGEOResults_Places);

            // Example: {"PlacesFilter":[]} with no Radius gives radius 5000 and an empty filter
            // list.
            radius = jsonResults_Places.optInt(kRadius, DEFAULT_RADIUS);

            // Filter array
            JSONArray jsonPlacesFilter = jsonResults_Places.getJSONArray(kPlacesFilter);
            for (int f = 0; f < jsonPlacesFilter.length(); f++)
            {
                String placeFilterValue = jsonPlacesFilter.getString(f);
                placesFilterArray.add(placeFilterValue);
            } // end for f
        } catch (JSONException e) { }
    } // parsePlacesResults




    /**
     * Each nested block is rebuilt from the current fields, so a parse followed by this call
     * returns the three nested blocks even if the input lacked them.
     */
    public JSONObject toDictionary()
    {
        JSONObject dict = null;

        synchronized (saveToFileSyncObject)
        {
            try
            {
                dict = new JSONObject();

                dict.put(kIncludeInMappingSearch, includeInMappingSearch);

                dict.put(kUseCurrentLocation, useCurrentLocation);
                dict.put(kCenterLat, centerLat);
                dict.put(kCenterLng, centerLng);

                dict.put(kCenterAddress, centerAddress);
                dict.put(kZoomFactor, zoomFactor);
                dict.put(kMapType, mapType);

                // build configFileResults
                JSONObject jsonResults_ConfigFile = new JSONObject();
                JSONArray jsonConfigFileResults = new JSONArray();

                // A null list is written as an empty array, which parses back as an empty list,
                // not null.
                if (configFileResultsArray != null)
                {
                    for (MINGoogleMapResult result : configFileResultsArray)
                    {
                        jsonConfigFileResults.put(result.toDictionary());
                    } // end for
                } // end If

                jsonResults_ConfigFile.put(kResults, jsonConfigFileResults);

                dict.put(kGEOResults_ConfigFile, jsonResults_ConfigFile);

                //----------- Build PageGUIDArray ------------------------------------------------

                JSONObject jsonResults_Page = new JSONObject();
                // The flag is written alongside the GUID array whatever its value, so both keys
                // are always present in the page block.
                jsonResults_Page.put(kLoadAllPages, loadAllPages);

                JSONArray jsonPageGUIDSArray = new JSONArray();

                if (pageGUIDArray != null)
                {
                    for (String pageGUID : pageGUIDArray)
                    {
                        jsonPageGUIDSArray.put(pageGUID);
                    }
                } // end If

                jsonResults_Page.put(kPageGUIDS, jsonPageGUIDSArray);

                dict.put(kGEOResults_Page, jsonResults_Page);


                // ====== Finish GooglePlaces block -- Build PlacesFilterArray ==================
                JSONObject jsonResults_Places = new JSONObject();
                jsonResults_Places.put(kRadius, radius);

                JSONArray jsonPlacesFilterArray = new JSONArray();

                if (placesFilterArray != null)
                {
                    for (String placesValue : placesFilterArray)
                    {
                        jsonPlacesFilterArray.put(placesValue);
                    }
                } // end If

                jsonResults_Places.put(kPlacesFilter, jsonPlacesFilterArray);

                dict.put(kGEOResults_Places, jsonResults_Places);
            } // end try
            catch (JSONException e)
            {
                // Any failed put discards the partly built object, so callers get null instead of
                // an incomplete dictionary.
                return null;
            }
        } // end synchronized

        return dict;
    } // end toDictionary()



} // end MINMapData
