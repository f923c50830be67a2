/*
 * Stand-in for the Google Maps Android API (not the real library): a plain map that keeps its
 * markers, camera and map type, draws the markers as dots around the camera target and hands
 * taps on them to the marker click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** Nothing to set up for the plain map; 0 means success. */
    public static int initialize(Context context) {
        return 0;
    }
}
