// Stand-in for Google Play services' com.google.android.gms.location.LocationListener: no fused
// location provider here; LocationServices.FusedLocationApi forwards the device's locations.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Hears the locations requested with
 * {@link FusedLocationProviderApi#requestLocationUpdates}, on the main thread.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
