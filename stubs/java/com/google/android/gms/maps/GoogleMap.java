/*
 * Stand-in for the Google Maps Android API (not the real library): a plain map that keeps its
 * markers, camera and map type, draws the markers as dots around the camera target and hands
 * taps on them to the marker click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, camera and map type in memory and paints them on the one View made by createView:
 * a flat colour per map type and a red titled dot per marker, with no map tiles and, unlike Google
 * Maps, no pan or zoom gestures.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private View view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag, unlike Google Maps, which draws the location layer and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        redraw();
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null && view != null && view.getWidth() > 0) {
            callback.onMapLoaded();
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** Screen x, y of a position: Web Mercator at the camera zoom, centred on the camera target. */
    private float[] toScreen(LatLng position) {
        double scale = 256 * Math.pow(2, cameraZoom) / 360;
        float x = (float) (view.getWidth() / 2 + (position.longitude - cameraTarget.longitude) * scale);
        float y = (float) (view.getHeight() / 2 - (mercatorY(position.latitude) - mercatorY(cameraTarget.latitude)) * scale);
        return new float[]{x, y};
    }

    private static double mercatorY(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    View createView(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private boolean loaded;

            @Override
            protected void onDraw(Canvas canvas) {
                int[] backgrounds = {Color.rgb(232, 234, 237), Color.rgb(46, 74, 46), Color.rgb(214, 200, 170), Color.rgb(70, 90, 70)};
                canvas.drawColor(backgrounds[(mapType - 1) & 3]);
                paint.setTextSize(28);
                for (Marker marker : markers) {
                    float[] point = toScreen(marker.getPosition());
                    paint.setColor(Color.RED);
                    canvas.drawCircle(point[0], point[1], 12, paint);
                    if (marker.getTitle() != null) {
                        paint.setColor(Color.BLACK);
                        canvas.drawText(marker.getTitle(), point[0] + 16, point[1] + 10, paint);
                    }
                }
                if (!loaded && mapLoadedCallback != null) {
                    loaded = true;
                    mapLoadedCallback.onMapLoaded();
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && markerClickListener != null) {
                    for (Marker marker : markers) {
                        float[] point = toScreen(marker.getPosition());
                        if (Math.hypot(point[0] - event.getX(), point[1] - event.getY()) < 40) {
                            // The result is ignored: on false Google Maps would move the camera to
                            // the marker and open its info window, which this stub never does.
                            markerClickListener.onMarkerClick(marker);
                            break;
                        }
                    }
                }
                return true;
            }
        };
        return view;
    }
}
