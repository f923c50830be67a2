/*
 * Static entry points for address and place lookups. getLatLngFromAddress and both searchPlaces
 * overloads start one of the async tasks and relay its callbacks to the caller's
 * AsyncGoogleMapsResponse on the main thread. getAddressFromLatLng instead asks the platform
 * Geocoder synchronously and returns its first match.
 */
package com.eltatia.common;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class MINGoogleMapsUtils {
    public MINGoogleMapsUtils() {

    }

    public static void getLatLngFromAddress(String address, final AsyncGoogleMapsResponse asyncGoogleMapsResponse) {
        // A null or blank address is answered at once, on the calling thread, with false and a
        // message, and no task is started.
        if(StringUtils.isNullOrBlank(address)) {
            asyncGoogleMapsResponse.googleMapsCallFinished(false, "Address empty or null");
        } else {
            // The wrapper only forwards both callbacks to the caller's response.
            MINGoogleMapsGEOCodingAsyncTask getLatLngFromAddressAsyncTask = new MINGoogleMapsGEOCodingAsyncTask(address, new AsyncGoogleMapsResponse() {
                @Override
                public void googleMapsCallUpdate(int status, String result) {
                    asyncGoogleMapsResponse.googleMapsCallUpdate(status, result);
                }

                @Override
                public void googleMapsCallFinished(boolean callSuccess, String result) {
                    asyncGoogleMapsResponse.googleMapsCallFinished(callSuccess, result);
                }
            });
            // execute() is called with no arguments because the geocoding task does nothing when
            // it is given any.
            getLatLngFromAddressAsyncTask.execute();
        }
    }

    /**
     * Geocoder.getFromLocation blocks until it answers, so this belongs off the main thread. It
     * asks for at most one result. An empty list makes get(0) throw, and the catch turns that into
     * a null return, as it does for a null location or a geocoder failure, so callers must handle
     * null.
     */
    public static Address getAddressFromLatLng(Location location) {
        Geocoder geocoder = new Geocoder(MINApplication.getAppContext(), Locale.getDefault());

        Address returnedAddress = null;

        try {
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null) {
                returnedAddress = addresses.get(0);
            } else {
                Log.w("My Current loction address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loction address", "Canont get Address!");
        }
        return returnedAddress;
    }

    /**
     * Starts a first-page search; a radius of 0 becomes the task's default of 5000.
     */
    public static void searchPlaces(Location location, int radius, List<String> placeTypes, final AsyncGoogleMapsResponse asyncGoogleMapsResponse) {
        MINGoogleMapsPlacesSearchAsyncTask placesSearchAsyncTask = new MINGoogleMapsPlacesSearchAsyncTask(location, radius, placeTypes, new AsyncGoogleMapsResponse() {
            @Override
            public void googleMapsCallUpdate(int status, String result) {
                asyncGoogleMapsResponse.googleMapsCallUpdate(status, result);
            }

            @Override
            public void googleMapsCallFinished(boolean callSuccess, String result) {
                asyncGoogleMapsResponse.googleMapsCallFinished(callSuccess, result);
            }
        });
        placesSearchAsyncTask.execute();
    }

    /**
     * Fetches the next page of an earlier search, given the next-page token taken from that
     * search's JSON reply.
     */
    public static void searchPlaces(String nextPageToken, final AsyncGoogleMapsResponse asyncGoogleMapsResponse) {
        MINGoogleMapsPlacesSearchAsyncTask placesSearchAsyncTask = new MINGoogleMapsPlacesSearchAsyncTask(nextPageToken, new AsyncGoogleMapsResponse() {
            @Override
            public void googleMapsCallUpdate(int status, String result) {
                asyncGoogleMapsResponse.googleMapsCallUpdate(status, result);
            }

            @Override
            public void googleMapsCallFinished(boolean callSuccess, String result) {
                asyncGoogleMapsResponse.googleMapsCallFinished(callSuccess, result);
            }
        });
        placesSearchAsyncTask.execute();
    }
}
