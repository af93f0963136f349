/*
 * Wraps the fused location provider behind a GoogleApiClient, keeps the latest known location, and
 * forwards updates to registered listeners. onStart connects the client, and onConnected seeds
 * mLastLocation from a chain of fallbacks, then starts updates if anyone listens. Registering the
 * first listener, or resuming, starts updates; removing the last listener, or pausing, stops them.
 * onStop writes the last location to preferences and disconnects. A location chosen by the user
 * overrides the tracked one in getCurrentLatLng. mRequestingLocationUpdates tracks whether a
 * request is active and survives instance-state saving.
 */
package com.obnobex.wific.gps;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.obnobex.wific.Constants;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Our location manager wrapper.
 * supports LocationListeners
 */
public class EQLocationManager implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Bundle key under which onSaveInstanceState stores mRequestingLocationUpdates.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "location_updates";
 
    private final WificApp mApplication;
    private LocationManager mLocationManager;
    private WificActivity mActivity;

    private final GoogleApiClient mGoogleApiClient;
    private final LocationRequest mLocationRequest;
    private Location mLastLocation;
    /**
     * Copy-on-write, so adding or removing listeners never breaks an iteration that is already
     * running.
     */
    private CopyOnWriteArrayList<LocationListener> mLocationListeners;

    /**
     * True between a successful startLocationUpdates and the next stopLocationUpdates. It prevents
     * duplicate requests when listeners register.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Non-null when the user picked a location; it then wins over the tracked location in
     * getCurrentLatLng.
     */
    private LatLng userLatLng;

    public EQLocationManager(WificApp application) {
        mApplication = application;

        // Google API
        mGoogleApiClient = new GoogleApiClient.Builder(application.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationListeners = new CopyOnWriteArrayList<>();
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 10 seconds and accepts them as often as every 5 seconds, at
        // high accuracy.
        mLocationRequest.setInterval(10000L);
        mLocationRequest.setFastestInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mRequestingLocationUpdates = false;
        userLatLng = null;
    }

    public void setActivity(WificActivity activity) {
        mActivity = activity;
    }

    public boolean userSelectedLocation() {
        // return true if the user selected a custom location
        return (userLatLng != null);
    }

    public void setUserLocation(LatLng loc) {
        userLatLng = loc;
    }

    public Location getCurrentLocation() {
        return mLastLocation;
    }

    public boolean isGPSEnabled() {
        boolean value = false;
        // Checks only the GPS provider, so network-based location being on still gives false.
        LocationManager manager = (LocationManager)mApplication.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            value = true;
        }
        return value;
    }

    /**
     * Returns the age of the last fix in whole seconds, or -1 when there is none. Example: a fix
     * taken 65,400 ms ago gives 65400 / 1000 = 65.
     */
    public long getUpdateDurationAccordingLocation()
    {
        long nSec = -1;
        Location current = getCurrentLocation();
        if (current != null)
        {
            long fixtime = current.getTime() ; // time (es millis) when the fix occured
            long now = System.currentTimeMillis(); // current time in millis
            nSec = (now - fixtime) / 1000L ;
        }
        return nSec;
    }

    /**
     * The user-selected location wins; otherwise the last tracked location is converted, or null
     * when nothing is known yet.
     */
    public LatLng getCurrentLatLng() {
        // if user specified a location return it
        if (userLatLng != null) return userLatLng;

        Location current = mLastLocation;
        if (current == null)
            return null;
        else {
            return new LatLng(current.getLatitude(), current.getLongitude());
        }
    }

    public static LatLng convertToLatLng(Location current) {
        if (current == null)
            return null;

        return new LatLng(current.getLatitude(), current.getLongitude());
    }

    /**
     * Adding the same listener twice has no effect. If the client is not yet connected, updates
     * start later from onConnected.
     */
    public void registerLocationListener(LocationListener listener) {
        synchronized (this) {
            if (!mLocationListeners.contains(listener)) {
                mLocationListeners.add(listener);
                if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Removing the last listener stops the location request; unknown listeners are ignored.
     */
    public void unregisterLocationListener(LocationListener listener) {
        synchronized (this) {
            if (mLocationListeners.contains(listener)) {
                mLocationListeners.remove(listener);
                if (mLocationListeners.isEmpty()) {
                    stopLocationUpdates();
                }
            }
        }
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the stored one unchanged but is still forwarded to every
        // listener.
        if (location != null)
            mLastLocation = location;

        // avoid concurrent modifications of the array used to forward the events
        synchronized (this) {
            for (int i = 0; i < mLocationListeners.size(); i++) {
                LocationListener listener = mLocationListeners.get(i);
                listener.onLocationChanged(location);
            }
        }
    }

    /**
     * ConnectionCallbacks interface
     */

    @Override
    public void onConnectionSuspended(int cause) {
        // reconnect
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Without either location permission on Android M and later, it returns with mLastLocation
     * unchanged and requests no updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Location permission validation
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Take the last known location, falling back to the saved one,
        // the user-selected one and finally the default location.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation == null) {
            mLastLocation = getLastSavedLocation();
        }
        if (mLastLocation == null) {
            // mLastLocation is null here, so getCurrentLatLng can only return the user-selected
            // location. That location is wrapped in a Location under the provider name "current".
            LatLng loc = getCurrentLatLng();
            if (loc != null) {
                mLastLocation = new Location("current");
                mLastLocation.setLatitude(loc.latitude);
                mLastLocation.setLongitude(loc.longitude);
            }
        }
        // Ensures mLastLocation is non-null after any connection that passed the permission check,
        // using Constants.DEFAULT_LOCATION as the last resort.
        if (mLastLocation == null) {
            mLastLocation = new Location("default");
            mLastLocation.setLatitude(Constants.DEFAULT_LOCATION.latitude);
            mLastLocation.setLongitude(Constants.DEFAULT_LOCATION.longitude);
        }

        // Resume location updates if someone is listening.
        if (!mLocationListeners.isEmpty()) {
            startLocationUpdates();
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Location permission validation
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Without permission, the flag stays false, so a later register or resume tries again.
            return;
        }

        mRequestingLocationUpdates = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // removeLocationUpdates is called only on a connected client, but the flag is cleared
        // either way.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        mRequestingLocationUpdates = false;
    }

    /**
     * A stored time of 0 means nothing has been saved, so the method returns null. Otherwise it
     * rebuilds a Location from the stored float coordinates and fix time.
     */
    public Location getLastSavedLocation() {
        // load saved actual location (from prefs)
        Location loc = null;
        long time = mApplication.mPrefs.getLong(Constants.PREFS_LAST_SAVED_LOCATION_TIME, 0);
        if (time == 0) {
            loc = null;
        }
        else {
            float lat = mApplication.mPrefs.getFloat(Constants.PREFS_LAST_SAVED_LOCATION_LAT, 0);
            float lon = mApplication.mPrefs.getFloat(Constants.PREFS_LAST_SAVED_LOCATION_LON, 0);
            loc = new Location("last_saved");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            loc.setTime(time);
        }

        return loc;
    }

    /**
     * Coordinates are stored as floats, so the double latitude and longitude lose precision.
     * Returns false only for null input.
     */
    public boolean setLastSavedlocation(Location loc) {
        boolean bRes = false;

        if (loc == null) {
            return bRes;
        }

        long time = loc.getTime();

        // Default: prefs
        SharedPreferences.Editor editor = mApplication.mPrefs.edit();
        editor.putLong(Constants.PREFS_LAST_SAVED_LOCATION_TIME, time);
        editor.putFloat(Constants.PREFS_LAST_SAVED_LOCATION_LAT, (float)loc.getLatitude());
        editor.putFloat(Constants.PREFS_LAST_SAVED_LOCATION_LON, (float)loc.getLongitude());
        editor.commit();
        bRes = true;
        return bRes;
    }

    /**
     * The location is saved before disconnecting, so the next onResume or onConnected can fall
     * back to it.
     */
    public void onStop() {
        if (mLastLocation != null)
            setLastSavedlocation(mLastLocation);
        mGoogleApiClient.disconnect();
    }
    /**
     * The connection completes asynchronously in onConnected, which is where updates actually
     * start.
     */
    public void onStart() {
        mGoogleApiClient.connect();
    }

    public void onPause() {
        stopLocationUpdates();
    }

    /**
     * Falls back to the saved location if nothing is known yet. It restarts updates only when
     * connected, not already requesting, and at least one listener is registered.
     */
    public void onResume() {
        if (mLastLocation == null) {
            mLastLocation = getLastSavedLocation();
        }

        if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates && !mLocationListeners.isEmpty()) {
            startLocationUpdates();
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {     
        // Save whether location updates are requested.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
    }

    /**
     * Only overwrites the flag when the bundle holds the key; a null or unrelated bundle leaves it
     * unchanged.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        // Update the value of mRequestingLocationUpdates from the Bundle.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            mRequestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
        }
    }
}
