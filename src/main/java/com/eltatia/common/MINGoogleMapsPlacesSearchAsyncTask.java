/*
 * Runs a Google Places nearby search on a background thread and passes the raw JSON reply to a
 * delegate on the main thread. One constructor builds a first-page query from a location, radius
 * and place types; the other builds a follow-up query from a next-page token. Both constructors
 * append the server key read from resources. doInBackground fetches mSearchURL and sets
 * mJsonString and mSuccess, which onPostExecute forwards; the returned Boolean is not used.
 */
package com.eltatia.common;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.modere.shifting_retail_usa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MINGoogleMapsPlacesSearchAsyncTask extends AsyncTask<String, Void, Boolean> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Radius used when the caller passes 0.
     */
    public static final int DEFAULT_RADIUS = 5000;

    public AsyncGoogleMapsResponse delegate = null;

    protected String mJsonString = "";
    protected String mSearchURL;
    protected String mKey;
    protected String mNextPageToken;
    protected boolean mSuccess = false;

    public MINGoogleMapsPlacesSearchAsyncTask(Location location, int radius, List<String> placeTypes, AsyncGoogleMapsResponse response) {
        mKey = MINApplication.getSharedInstance().getResources().getString(R.string.google_server_key);

        if (radius == 0) {
            radius = DEFAULT_RADIUS;
        }
        // Example: a location at 10.5, -20.25 with radius 0 and types "cafe" and "bakery" gives
        // location=10.5,-20.25&radius=5000&types=cafe|bakery followed by &key= and the server key.
        // Types are appended unencoded, and an empty list leaves types= with no value.
        StringBuilder searchURLBuilder = new StringBuilder(MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_api_url) + "place/nearbysearch/json?");
        searchURLBuilder.append("location=" + location.getLatitude() + "," + location.getLongitude());
        searchURLBuilder.append("&radius=" + radius);
        searchURLBuilder.append("&types=");
        int placeTypeCount = 0;
        for (String placeType : placeTypes) {
            if (placeTypeCount != 0) {
                searchURLBuilder.append("|");
            }
            searchURLBuilder.append(placeType);
            placeTypeCount++;
        }
        searchURLBuilder.append("&key=" + mKey);
        mSearchURL = searchURLBuilder.toString();

        delegate = response;
    }

    public MINGoogleMapsPlacesSearchAsyncTask(String nextPageToken, AsyncGoogleMapsResponse response) {
        mKey = MINApplication.getSharedInstance().getResources().getString(R.string.google_server_key);

        // Only the token and the key are sent; no location, radius or types go with this request.
        String pageToken = "pagetoken=" + nextPageToken;
        String keyStr = "&key=" + mKey;
        mSearchURL = MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_api_url) + "place/nearbysearch/json?" + pageToken + keyStr;
        mNextPageToken = nextPageToken;

        delegate = response;
    }

    /**
     * The varargs are ignored; everything comes from mSearchURL.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mSearchURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // HttpURLConnection throws from getInputStream on an error status, so only a readable
            // reply sets mSuccess. readLine drops line breaks, which the JSON does not need.
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            mJsonString = sb.toString();
            mSuccess = true;
            br.close();
        } catch (Exception e) {
            // On any failure mJsonString stays "" and mSuccess stays false.
            Log.d("Background Task", e.toString());
        } finally {
            // Cleanup runs on success and on failure alike. The null checks cover a failure that
            // happens before the connection or the stream exists.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (iStream != null) {
                    iStream.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (delegate != null) {
            delegate.googleMapsCallFinished(mSuccess, mJsonString);
        }
    }
}
