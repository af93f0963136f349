// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.GoogleMap.
// Nothing is drawn; the map keeps what it would show (markers, camera) and the listeners the
// app set, so that a test can read the one and call the other in the renderer's place.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. Its camera starts over 0,0 at zoom 2 and zoom levels
 * are kept within 2..21, as on the real map. Every camera move tells the camera-idle listener,
 * on the main thread once the moves made before have run (moves in a row are told once), as the
 * renderer does when the camera comes to rest. A long press on the fragment's view tells the
 * map-long-click listener the camera target.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId = 0;
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean mCameraIdlePending = false;
    private boolean mMyLocationEnabled = false;

    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapLongClickListener mOnMapLongClickListener;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** True when the click was handled; false lets the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to use the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the default contents (title and snippet). */
        View getInfoContents(Marker marker);
    }

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /** Whether the map would show the user's location. */
    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The markers on the map now, in the order they were added: a copy, so a test can go
     * through it while listeners it calls change the map.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /** Removes every marker from the map; the listeners stay. */
    public void clear() {
        for (Marker marker : new ArrayList<Marker>(mMarkers)) {
            marker.remove();
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.mPosition;
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = CameraPosition.fromLatLngZoom(position.target, zoom);
        if (!mCameraIdlePending) {
            mCameraIdlePending = true;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraIdlePending = false;
                    if (mOnCameraIdleListener != null) {
                        mOnCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /** What the map's view shows for the camera as it is now. */
    public Projection getProjection() {
        return new Projection(mCamera);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** The listener a click on a marker goes to, or null. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** The listener a click on an open info window goes to, or null. */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** The adapter that makes the view of an info window, or null for the default window. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    /** A long press on the map's view: tells the long-click listener the camera target. */
    boolean onLongPress() {
        if (mOnMapLongClickListener == null) {
            return false;
        }
        mOnMapLongClickListener.onMapLongClick(mCamera.target);
        return true;
    }
}
