// Stand-in for Play services' GoogleMap: draws nothing; keeps what is added to it (polylines,
// circles, markers) and its camera, and hands back a blank bitmap for a snapshot.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Fragment fragment;
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean myLocationEnabled;

    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        // No main-thread check here; the library throws when map methods are called off the main
        // thread.
        View view = fragment.getView();
        cameraPosition = update.apply(cameraPosition, view == null ? 0 : view.getWidth(),
                view == null ? 0 : view.getHeight());
    }

    /** Lands at once: there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; the library throws SecurityException when no location permission is
        // granted.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The map counts as loaded once its view is attached and laid out (View.post runs then). */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        fragment.getView().post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** A blank bitmap of the map view's size (256 x 256 before layout), from the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View view = fragment.getView();
                boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
                callback.onSnapshotReady(Bitmap.createBitmap(laidOut ? view.getWidth() : 256,
                        laidOut ? view.getHeight() : 256, Bitmap.Config.ARGB_8888));
            }
        });
    }

    /** The stand-in's own accessor (not in the released API): the polylines on the map, in order. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** The stand-in's own accessor (not in the released API): the circles on the map, in order. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The stand-in's own accessor (not in the released API): the markers on the map, in order. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
