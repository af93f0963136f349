// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// no fused location provider here; LocationServices.FusedLocationApi implements it on the
// device's android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location API, reached through {@link LocationServices#FusedLocationApi}. Each
 * method needs a connected client. (The real requestLocationUpdates and removeLocationUpdates
 * return a PendingResult, which the app does not use; here they return nothing.)
 */
public interface FusedLocationProviderApi {

    /** The newest last-known location among the device's providers, or null. */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Forwards the device's location updates to the listener on the main thread, until
     * removeLocationUpdates or the client's disconnect. Replaces an earlier request of the same
     * listener.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
