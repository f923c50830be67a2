/*
 * Stand-in for the Google Maps Android API (not the real library): a plain map that keeps its
 * markers, camera and map type, draws the markers as dots around the camera target and hands
 * taps on them to the marker click listener.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
