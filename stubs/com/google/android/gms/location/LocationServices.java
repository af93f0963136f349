// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: no fused
// location provider here; FusedLocationApi hands on to the device's LocationManager (the
// client's Context gives it), so the app's location is the device's as the host gives it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The location API to build a {@link GoogleApiClient} with, and its fused location provider.
 */
public final class LocationServices {
    private static final String TAG = "LocationServices";

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocationApi();

    private LocationServices() {
    }

    /**
     * The fused location provider, made of the device's LocationManager. Its registry holds
     * the app's listeners and clients only weakly, so that it keeps no app alive.
     */
    private static final class DeviceLocationApi implements FusedLocationProviderApi {
        /** The framework listener registered for each app listener. */
        private final Map<LocationListener, Forwarder> mRequests =
                new WeakHashMap<LocationListener, Forwarder>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = connectedLocationManager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    continue;
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (location != null && (newest == null || isNewer(location, newest))) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, LocationListener listener) {
            LocationManager manager = connectedLocationManager(client);
            removeLocationUpdates(client, listener);
            Forwarder forwarder = new Forwarder(this, client, listener);
            boolean registered = false;
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                try {
                    manager.requestLocationUpdates(provider, request.minUpdateTime(), 0f,
                            forwarder, Looper.getMainLooper());
                    registered = true;
                } catch (SecurityException e) {
                    Log.w(TAG, "No permission for provider " + provider);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Provider " + provider + " refused: " + e.getMessage());
                }
            }
            if (registered) {
                mRequests.put(listener, forwarder);
            }
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            LocationManager manager = connectedLocationManager(client);
            Forwarder forwarder = mRequests.remove(listener);
            if (forwarder != null) {
                manager.removeUpdates(forwarder);
            }
        }

        /** Ends a request whose client has disconnected, or whose listener is gone. */
        synchronized void drop(Forwarder forwarder, GoogleApiClient client,
                LocationListener listener) {
            if (listener != null && mRequests.get(listener) == forwarder) {
                mRequests.remove(listener);
            }
            if (client != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }

        private static LocationManager connectedLocationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return locationManager(client);
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        private static boolean isNewer(Location a, Location b) {
            if (a.getElapsedRealtimeNanos() != 0 && b.getElapsedRealtimeNanos() != 0) {
                return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
            }
            return a.getTime() > b.getTime();
        }
    }

    /**
     * A framework listener handing each location on to one app listener while its client is
     * connected; once the client has disconnected it unregisters itself.
     */
    private static final class Forwarder implements android.location.LocationListener {
        private final DeviceLocationApi mApi;
        private final WeakReference<GoogleApiClient> mClient;
        private final WeakReference<LocationListener> mListener;

        Forwarder(DeviceLocationApi api, GoogleApiClient client, LocationListener listener) {
            mApi = api;
            mClient = new WeakReference<GoogleApiClient>(client);
            mListener = new WeakReference<LocationListener>(listener);
        }

        @Override
        public void onLocationChanged(Location location) {
            GoogleApiClient client = mClient.get();
            LocationListener listener = mListener.get();
            if (client == null || listener == null || !client.isConnected()) {
                mApi.drop(this, client, listener);
                return;
            }
            listener.onLocationChanged(location);
        }
    }
}
