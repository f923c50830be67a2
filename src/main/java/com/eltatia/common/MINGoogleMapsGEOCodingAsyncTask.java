/*
 * Sends an address to the Google geocoding web service on a background thread and hands the raw
 * response text to a delegate on the main thread. The constructor stores the address and the
 * delegate. doInBackground performs the GET and records mJsonString and mSuccess, and
 * onPostExecute passes these on, so the returned Boolean is not used.
 */
package com.eltatia.common;

import android.os.AsyncTask;

import com.modere.shifting_retail_usa.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MINGoogleMapsGEOCodingAsyncTask extends AsyncTask<String, Void, Boolean> {

    private final String TAG = getClass().getSimpleName();

    public AsyncGoogleMapsResponse delegate = null;

    protected String mJsonString = "";
    protected String mAddress;
    protected boolean mSuccess = false;

    public MINGoogleMapsGEOCodingAsyncTask(String address, AsyncGoogleMapsResponse response) {
        mAddress = address;
        delegate = response;
    }


    @Override
    protected Boolean doInBackground(String... params) {
        // The task must be started with execute() and no arguments. Any argument makes it return
        // at once without a request, so the delegate receives false and "".
        if (params.length != 0) {
            return false;
        }

        String address = mAddress;
        try {
            // UTF-8 encoding keeps spaces and commas in the address valid inside the query string.
            address = URLEncoder.encode(address, "utf-8");
            String url = MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_api_url) + "geocode/json?address=" + address + "&sensor=false";
            URL geocodeURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) geocodeURL.openConnection();
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            int timeoutConnection = 5000;
            int timeoutSocket = 5000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);

            // A non-200 reply still sets mSuccess. The error stream's body, if any, becomes
            // mJsonString, so the delegate has to read the status inside the JSON itself.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream instream = conn.getInputStream();
                mJsonString = StringUtils.convertStreamToString(instream);
                instream.close();
            } else {
                InputStream instream = conn.getErrorStream();
                if (instream != null) {
                    mJsonString = StringUtils.convertStreamToString(instream);
                    instream.close();
                }
            }
            mSuccess = true;
        } catch (UnsupportedEncodingException une) {
            une.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            mJsonString = ioe.toString();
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
