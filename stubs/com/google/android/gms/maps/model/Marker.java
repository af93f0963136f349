// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.model.Marker,
// a marker placed on the map by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map: what the renderer would draw (position, title, snippet, icon) and whether
 * its info window is open. Only one marker of a map has its info window open at a time. Two
 * markers are equal only when they are the same object.
 */
public final class Marker {
    private final String mId;
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which has already put it in mapMarkers, the list of its map's
     * markers; remove() takes it out again.
     */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mId = id;
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** The image the map would draw for this marker; null for the default marker image. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Takes the marker off its map; nothing happens when it is already off. */
    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }

    /** Opens this marker's info window and closes any other of the map; only while on the map. */
    public void showInfoWindow() {
        if (!mMapMarkers.contains(this)) {
            return;
        }
        for (Marker marker : mMapMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + mId + " at " + mPosition + ", title=" + mTitle + ", snippet=" + mSnippet
                + ", icon=" + mIcon + "}";
    }
}
