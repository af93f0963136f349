// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.model.VisibleRegion,
// the part of the earth the map's view shows (only its bounding rectangle here).
package com.google.android.gms.maps.model;

/**
 * The smallest rectangle that holds what the map's view shows. Made by the map's Projection.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
