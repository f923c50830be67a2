/*
 * Holds one place result in the shape of a Google geocoding response, and converts it to and from
 * org.json objects. fromDictionary fills the fields and the nested AddressComponent and Geometry
 * objects from a JSON object. toDictionary writes them back under the same k-prefixed keys, so the
 * two methods form a round trip. Both copy methods reuse that round trip: they serialize another
 * result and parse it into this one. Parsing swallows JSON errors section by section, so a result
 * can end up partly filled instead of failing.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINGoogleMapResult {

    private final String TAG = getClass().getSimpleName();

    /**
     * These keys are read by fromDictionary and written by toDictionary. kAlbumItemGUID sits
     * beside the response fields so that its value also survives the round trip.
     */
    public static final String kResults = "results";
    public static final String kName = "name";
    public static final String kLong_Name = "long_name";
    public static final String kShort_Name = "short_name";
    public static final String kFormatted_Address = "formatted_address";
    public static final String kAddress_Components = "address_components";
    public static final String kGeometry = "geometry";
    public static final String kTypes = "types";
    public static final String kLocation = "location";
    public static final String kLat = "lat";
    public static final String kLng = "lng";
    public static final String kLocation_Type = "location_type";
    public static final String kViewport = "viewport";
    public static final String kNortheast = "northeast";
    public static final String kSouthwest = "southwest";

    public static final String kAlbumItemGUID = "AlbumItemGUID";

    public String name;
    public String formattedAddress;
    public List<AddressComponent> addressComponentsArray;
    public List<String> typesArray;
    public Geometry geometry;
    public String albumItemGUID;

    /**
     * This is a non-static inner class, so each instance needs an enclosing MINGoogleMapResult, as
     * in outer.new AddressComponent(json). The outer fromDictionary creates them through the
     * current result.
     */
    public class AddressComponent {
        public String longName;
        public String shortName;
        public List<String> typesArray;

        public AddressComponent(JSONObject jsonObject) throws JSONException {
            fromDictionary(jsonObject);
        }

        /**
         * typesArray gets an empty list before the types array is fetched, so a missing types key
         * leaves an empty list rather than null. optString gives "" for a missing name.
         */
        public void fromDictionary(JSONObject jsonDictionary) {
            try {
                longName = jsonDictionary.optString(kLong_Name);
                shortName = jsonDictionary.optString(kShort_Name);
                typesArray = new ArrayList<String>();
                JSONArray jsonArray_types = jsonDictionary.getJSONArray(kTypes);
                for (int index = 0; index < jsonArray_types.length(); index++) {
                    String typeValue = jsonArray_types.getString(index);
                    typesArray.add(typeValue);
                }
            } catch (JSONException je) {

            }
        }

        /**
         * For an instance built by the constructor, typesArray is non-null because fromDictionary
         * assigns it before anything can throw, so this loop needs no null check.
         */
        public JSONObject toDictionary() {
            JSONObject jsonDictionary = new JSONObject();
            try {
                jsonDictionary.put(kLong_Name, this.longName);
                jsonDictionary.put(kShort_Name, this.shortName);
                JSONArray jsonArray_types = new JSONArray();
                for (String typeString : this.typesArray) {
                    jsonArray_types.put(typeString);
                }

                jsonDictionary.put(kTypes, jsonArray_types);
            } catch (JSONException je) {

            }
            return jsonDictionary;
        }
    }

    /**
     * Flattens the location and the viewport's two corners into separate Double fields. The
     * no-argument constructor leaves every field null.
     */
    public class Geometry {
        public Double lat;
        public Double lng;
        public String locationType;
        public Double viewportNortheastLat;
        public Double viewportNortheastLng;
        public Double viewportSouthwestLat;
        public Double viewportSouthwestLng;

        public Geometry() throws JSONException {

        }

        public Geometry(JSONObject jsonObject) throws JSONException {
            fromDictionary(jsonObject);
        }

        /**
         * Sections are read in order. A missing location leaves all six coordinates null. A
         * missing viewport keeps lat and lng but leaves the four corner fields null. optDouble
         * gives NaN for a missing or non-numeric lat or lng.
         */
        public void fromDictionary(JSONObject jsonDictionary) {
            try {
                locationType = jsonDictionary.optString(kLocation_Type);
                JSONObject locationDictionary = jsonDictionary.getJSONObject(kLocation);
                lat = locationDictionary.optDouble(kLat);
                lng = locationDictionary.optDouble(kLng);
                JSONObject viewportDictionary = jsonDictionary.getJSONObject(kViewport);
                JSONObject northeastDictionary = viewportDictionary.getJSONObject(kNortheast);
                viewportNortheastLat = northeastDictionary.optDouble(kLat);
                viewportNortheastLng = northeastDictionary.optDouble(kLng);
                JSONObject southwestDictionary = viewportDictionary.getJSONObject(kSouthwest);
                viewportSouthwestLat = southwestDictionary.optDouble(kLat);
                viewportSouthwestLng = southwestDictionary.optDouble(kLng);
            } catch (JSONException je) {
            }
        }

        /**
         * org.json drops a key whose value is null and rejects NaN with a JSONException. That
         * exception is caught here, so a NaN lat returns an object holding only location_type,
         * because location is put only after its lat and lng.
         */
        public JSONObject toDictionary() {
            JSONObject jsonDictionary = new JSONObject();
            try {
                jsonDictionary.put(kLocation_Type, locationType);
                JSONObject locationObject = new JSONObject();
                locationObject.put(kLat, lat);
                locationObject.put(kLng, lng);
                jsonDictionary.put(kLocation, locationObject);
                JSONObject viewportObject = new JSONObject();
                JSONObject northeastObject = new JSONObject();
                northeastObject.put(kLat, viewportNortheastLat);
                northeastObject.put(kLng, viewportNortheastLng);
                viewportObject.put(kNortheast, northeastObject);
                JSONObject southwestObject = new JSONObject();
                southwestObject.put(kLat, viewportSouthwestLat);
                southwestObject.put(kLng, viewportSouthwestLng);
                viewportObject.put(kSouthwest, southwestObject);
                jsonDictionary.put(kViewport, viewportObject);
            } catch (JSONException je) {

            }
            return jsonDictionary;
        }
    }

    public MINGoogleMapResult() {

    }

    public MINGoogleMapResult(JSONObject jsonObject) throws JSONException {
        fromDictionary(jsonObject);
    }

    /**
     * The two lists and geometry each have their own try block, so one missing or malformed
     * section does not stop the others. The strings come from optString and become "" when absent.
     * For example, a null name that toDictionary leaves out comes back as "".
     */
    public void fromDictionary(JSONObject jsonDictionary) {

        name = jsonDictionary.optString(kName);
        formattedAddress = jsonDictionary.optString(kFormatted_Address);
        albumItemGUID = jsonDictionary.optString(kAlbumItemGUID);

        try {
            // The list is assigned before the lookup, so a missing address_components key yields
            // an empty list. An element that is not an object stops the loop, keeping the entries
            // added before it.
            addressComponentsArray = new ArrayList<AddressComponent>();
            JSONArray jsonArray_address_components = jsonDictionary.getJSONArray(kAddress_Components);
            for (int i = 0; i < jsonArray_address_components.length(); i++) {
                addressComponentsArray.add(new AddressComponent(jsonArray_address_components.getJSONObject(i)));
            }
        } catch (JSONException je) {
        }

        try {
            // Unlike the lists, geometry is replaced only when the key exists. Without the key,
            // the field keeps its earlier value, which matters when fromDictionary runs on an
            // already filled result through the copy methods.
            geometry = new Geometry(jsonDictionary.getJSONObject(kGeometry));
        } catch (JSONException je) {
        }

        try {
            typesArray = new ArrayList<String>();
            JSONArray jsonArray_types = jsonDictionary.getJSONArray(kTypes);
            for (int i = 0; i < jsonArray_types.length(); i++) {
                String typeValue = jsonArray_types.getString(i);
                typesArray.add(typeValue);
            }
        } catch (JSONException je) {
        }
    }

    /**
     * Null lists and a null geometry are left out rather than written as empty values. Null
     * strings are dropped by org.json itself.
     */
    public JSONObject toDictionary() throws JSONException {
        JSONObject jsonDictionary = new JSONObject();
        try {
            jsonDictionary.put(kName, name);
            jsonDictionary.put(kFormatted_Address, formattedAddress);
            jsonDictionary.put(kAlbumItemGUID, albumItemGUID);
            if(addressComponentsArray != null) {
                JSONArray jsonArray_address_components = new JSONArray();
                for (AddressComponent addressComponent : addressComponentsArray) {
                    jsonArray_address_components.put(addressComponent.toDictionary());
                }
                jsonDictionary.put(kAddress_Components, jsonArray_address_components);
            }
            if(geometry != null) {
                jsonDictionary.put(kGeometry, geometry.toDictionary());
            }
            if(typesArray != null) {
                JSONArray jsonArray_types = new JSONArray();
                for (String typeString : this.typesArray) {
                    jsonArray_types.put(typeString);
                }

                jsonDictionary.put(kTypes, jsonArray_types);
            }
        } catch (JSONException je) {

        }
        return jsonDictionary;
    }

    /**
     * The copy goes by value through JSON, so this object shares no lists or nested objects with
     * newResult afterwards. If newResult has no geometry, this object keeps its old one.
     */
    public void copyResult(MINGoogleMapResult newResult) {
        try {
            JSONObject jsonObject = newResult.toDictionary();
            fromDictionary(jsonObject);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Takes every field from newResult except name and albumItemGUID. Those two are saved first
     * and restored after the parse overwrites them. For example, a result named A copied from one
     * named B keeps A but gets B's address, components, types and geometry.
     */
    public void copyMapResultAfterAddressConversion(MINGoogleMapResult newResult) {
        try {
            String name = this.name;
            String albumItemGUID = this.albumItemGUID;
            JSONObject jsonObject = newResult.toDictionary();
            fromDictionary(jsonObject);
            this.name = name;
            this.albumItemGUID = albumItemGUID;
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
