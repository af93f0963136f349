// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.Projection,
// what the map's view shows for the camera at the time GoogleMap.getProjection was called.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is a square around the camera target, 360 / 2^zoom degrees on each side
 * (a 256 dp wide view, as one map tile is at zoom 0); latitudes are clamped at the poles.
 */
public final class Projection {
    private final VisibleRegion mVisibleRegion;

    Projection(CameraPosition camera) {
        double half = 180.0 / Math.pow(2.0, camera.zoom);
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
        LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
        mVisibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
