// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.model.CameraPosition,
// where the map's camera points (no tilt or bearing here).
package com.google.android.gms.maps.model;

/**
 * The point at the centre of the map's view and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
