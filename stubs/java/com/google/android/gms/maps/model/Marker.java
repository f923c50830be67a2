/*
 * Stand-in for the Google Maps Android API (not the real library): a plain map that keeps its
 * markers, camera and map type, draws the markers as dots around the camera target and hands
 * taps on them to the marker click listener.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
