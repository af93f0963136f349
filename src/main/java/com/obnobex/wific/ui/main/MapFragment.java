/*
 * Shows the networks held in the local database on a map, either as individual markers with custom
 * info windows or grouped by a cluster manager, depending on a clustering preference. onResume
 * asks for the map each time; onMapReady runs initMap once per map instance, which sets UI
 * options, location permission and listeners, then calls refreshMarkers to rebuild markers and
 * place the camera from the arguments, the current location or a default. Arguments read in
 * onCreateView can put the fragment in change-position mode, where the next long press saves a new
 * geopoint for one network; otherwise a long press sets the user location and reloads nearby
 * networks on a worker thread. In non-clustered mode extraMarkerInfo maps marker ids to network
 * object ids, and refreshMarkers, getInfoContents and onInfoWindowClick share it under the
 * fragment's lock. The zoom is saved on pause and reused when centering on the current location.
 */
package com.obnobex.wific.ui.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.ParseDBHelper;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;
import com.obnobex.wific.log.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment is its own listener for both the map and the cluster manager; which set is wired
 * depends on mbClusteringEnabled when initMap runs (see setUpMapListeners).
 */
public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener,
                                                     OnMapReadyCallback,
                                                     ClusterManager.OnClusterClickListener<WifiItem>, ClusterManager.OnClusterInfoWindowClickListener<WifiItem>,
                                                     ClusterManager.OnClusterItemClickListener<WifiItem>, ClusterManager.OnClusterItemInfoWindowClickListener<WifiItem>,
                                                     GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    /**
     * Last marker whose info contents were built in getInfoContents; getInfoWindow uses it to
     * re-show a window that is already open.
     */
    protected Marker marker;

    /**
     * Does nothing if the map is not ready yet or neither location permission is granted; unlike
     * initMap it never asks for permission, so it can enable the layer once a request has been
     * granted.
     */
    public void setMyLocationEnabled(boolean bShow) {
        if (mMap != null) {
            // Either location permission is enough to show the user's location
            if ( (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                 (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
                mMap.setMyLocationEnabled(bShow);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // onResume calls getMapAsync on every resume, so this guard keeps initMap, and the
        // listener and clustering setup, to one run per map; a recreated view brings a new map.
        if (mMap != googleMap) {
            mMap = googleMap;
            initMap();
        }
    }

    /**
     * Saves the zoom so refreshMarkers can reuse it when it centers on the current location;
     * commit writes it synchronously before the fragment pauses.
     */
    @Override
    public void onPause() {
        if (mMap != null) {
            ((WificApp)getActivity().getApplication()).mPrefs.edit().putFloat(Constants.PREFS_LAST_ZOOM,
                    mMap.getCameraPosition().zoom).commit();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is requested on every resume, but onMapReady only initializes a new map
        // instance, so a plain resume does not rebuild the markers.
        setUpMap();
    }
    private void setUpMap() {
        // Expects the layout to hold a SupportMapFragment with id map as a child; getMapAsync
        // delivers onMapReady on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private UiSettings mUiSettings;
    private GoogleMap mMap;
    private ClusterManager<WifiItem> mClusterManager;
    private WificActivity mActivity;

    private Bundle mBundle;

    /**
     * Networks from the last refreshMarkers call; after the first refresh it is never null,
     * because a null result becomes an empty list. getWifiItem and getItem search it.
     */
    private ArrayList<WifiItem> mWifiList = null;
    /**
     * Marker id to network objectID for non-clustered markers; an empty value marks the
     * user-selected location. refreshMarkers replaces the whole map under the fragment lock.
     */
    private HashMap<String, String> extraMarkerInfo = new HashMap<String, String>();

    private LinearLayout map_layout = null;
    /**
     * Camera target from the arguments; refreshMarkers uses it once and then sets it to null, and
     * a change-position long press sets it again.
     */
    private LatLng mDefaultPosition = null;
    private float mDefaultZoom = Constants.DEFAULT_ZOOM;
    /**
     * True when the fragment is opened to move a network; the first long press clears it.
     */
    private boolean mChangePosition = false;
    /**
     * mWifiID and mWifiCountry name the network to show or move; both uses need a non-empty id and
     * a country of exactly two characters.
     */
    private String mWifiID = null;
    private String mWifiCountry = null;
    /**
     * Network loaded locally for mWifiID; getWifiItem returns it instead of searching mWifiList.
     */
    private WifiItem mUserWifi;

    private SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs the host to be a WificActivity; this reference is kept for the click
        // handlers and onDestroy.
        mActivity = (WificActivity) getActivity();

        Logger.log("MapFragment onCreateView");
        Bundle args = getArguments();
        if (args != null) {
            // Both coordinates are needed; with only one, refreshMarkers falls back to the current
            // or default location.
            if (args.containsKey(Constants.ARG_LATITUDE) && args.containsKey(Constants.ARG_LONGTITUDE)) {
                mDefaultPosition = new LatLng(args.getDouble(Constants.ARG_LATITUDE), args.getDouble(Constants.ARG_LONGTITUDE));
            }

            if (args.containsKey(Constants.ARG_ZOOM)) {
                mDefaultZoom = args.getFloat(Constants.ARG_ZOOM);
            }

            if ((args.containsKey(Constants.KEY_CHANGE_POSITION)) &&
                (args.getBoolean(Constants.KEY_CHANGE_POSITION, false) == true)) {
                mChangePosition = true;
            }

            if (args.containsKey(Constants.ARG_WIFI_ID)) {
                mWifiID = args.getString(Constants.ARG_WIFI_ID);
            }

            if (args.containsKey(Constants.ARG_WIFI_COUNTRY)) {
                mWifiCountry = args.getString(Constants.ARG_WIFI_COUNTRY);
            }
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Registers this fragment with the activity; onDestroy clears the registration.
        mActivity.setMapFragment(this);

        // The relocation instruction shows every time; the general hint shows only once, since its
        // preference key is written right after it is shown.
        if (mChangePosition) {
            Toast toast = Toast.makeText(mActivity, getString(R.string.change_position_message), Toast.LENGTH_LONG);
            toast.show();
        }
        else if (!mActivity.mApplication.mPrefs.contains(Constants.KEY_SHOW_ON_MAP_INFO)) {
            Toast toast = Toast.makeText(mActivity, getString(R.string.show_on_map_info), Toast.LENGTH_LONG);
            toast.show();

            mActivity.mApplication.mPrefs.edit().putBoolean(Constants.KEY_SHOW_ON_MAP_INFO, true).commit();
        }

        return rootView;
    }

    /**
     * Runs once per map instance from onMapReady, after mMap is set.
     */
    private void initMap() {

        mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        mUiSettings.setTiltGesturesEnabled(true);
        mUiSettings.setRotateGesturesEnabled(true);

        // Show current location
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mMap.setMyLocationEnabled(true);
        }
        else {
            // Without permission the map starts without the location layer; setMyLocationEnabled
            // can turn it on later.
            ActivityCompat
                    .requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                         Manifest.permission.ACCESS_COARSE_LOCATION},
                            Constants.activityRequestPermission);
        }

        // Set listeners for interesting events
        mMap.setOnMapLongClickListener(this);

        // Read clustering preference
        mbClusteringEnabled = getContext().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(Constants.PREFS_ENABLE_CLUSTERING, false);

        // The clustering flag is read before wiring listeners and stays fixed for this map
        // instance, because initMap runs once per map.
        setUpMapListeners();
        refreshMarkers();
    }

    private void setUpMapListeners() {
        // The cluster manager takes camera-idle, marker-click and info-window-click events from
        // the map and passes them to this fragment's cluster callbacks.
        if (isClusteringEnabled() == true) {
            // Initialize the manager with the context and the map.
            mClusterManager = new ClusterManager<WifiItem>(getActivity(), mMap);
            mClusterManager.setRenderer(new WifiRenderer(getContext(), getContext().getResources(), mMap, mClusterManager));

            // Point the map's listeners at the listeners implemented by the cluster
            // manager.
            mMap.setOnCameraIdleListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setOnInfoWindowClickListener(mClusterManager);

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        }
        else {
            // Non-clustered mode: this fragment handles marker clicks, builds info windows and
            // opens details on a window click; camera-idle is detached.
            mMap.setOnCameraIdleListener(null);
            mMap.setOnMarkerClickListener(this);
            mMap.setInfoWindowAdapter(this);
            mMap.setOnInfoWindowClickListener(this);
        }
    }

    /**
     * Read from the shared preferences in initMap; false when the key is missing.
     */
    private boolean mbClusteringEnabled;
    private boolean isClusteringEnabled() { return mbClusteringEnabled; }



    /**
     * Reloads the networks, rebuilds every marker or cluster item, then moves the camera. Returns
     * with nothing changed if the activity is missing or finishing or the map is not ready.
     */
    public void refreshMarkers() {
        synchronized (this) {
            Logger.log("refresh markers");

            if ( (mActivity == null) || (mActivity.isFinishing()) || (mMap == null) ) {
                // quick exit
                return;
            }

            ArrayList<WifiItem> wifiList = mActivity.mApplication.mParseDBHelper.getCloseWifiList(0);
            // A null list becomes an empty one, so the loops and lookups below need no null check.
            mWifiList = (wifiList == null) ? new ArrayList<WifiItem>() : wifiList;

            // clear removes every marker, including the user-location and target-network markers,
            // so they are added again below.
            mMap.clear();

            if (isClusteringEnabled() == false) {
                // One descriptor per icon resource is built per refresh and shared by all markers,
                // indexed by getResourceMapMarkerIndex.
                BitmapDescriptor[] bds = new BitmapDescriptor[3];
                for (int i = 0; i < WifiItem.MARKER_IDS.length; i++) {
                    bds[i] = BitmapDescriptorFactory.fromResource(WifiItem.MARKER_IDS[i]);
                }

                Marker marker;
                WifiItem item;
                synchronized (this) {
                    // A new map is built because marker ids from the cleared map no longer apply.
                    extraMarkerInfo = new HashMap<String, String>();
                    for (int i = 0; i < mWifiList.size(); i++) {
                        item = mWifiList.get(i);

                        // Create marker
                        marker = mMap.addMarker(new MarkerOptions()
                                .position(item.getLatLng())
                                .icon(bds[item.getResourceMapMarkerIndex()]));

                        // Add extra info + id to retrieve
                        extraMarkerInfo.put(marker.getId(), item.objectID);
                    }
                }

                // Add the location selected by the user
                if (mActivity.mApplication.getLocationManager().userSelectedLocation()) {
                    LatLng latlng = mActivity.mApplication.getLocationManager().getCurrentLatLng();

                    // Create marker
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(getString(R.string.user_location))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinblue)));

                    // Empty id marks the user selected location
                    extraMarkerInfo.put(marker.getId(), "");
                }
            }
            else {
                // Clustering implementation
                mClusterManager.clearItems();
                // In clustered mode the items go to the cluster manager, whose renderer draws
                // them; extraMarkerInfo is not updated and no user-location marker is added.
                mClusterManager.addItems(mWifiList);
                mClusterManager.cluster();
           }

            // The argument position wins over the current location only once: it is cleared at the
            // end of this branch, so the next refresh follows the current location.
            if (mDefaultPosition != null) {
                // Move the camera instantly to mDefaultPosition with a zoom of mDefaultZoom.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultPosition, mDefaultZoom));

                // With a valid id and country, the network is loaded from the local database in a
                // callback and added as an extra cluster item or marker after the list.
                if ((mWifiID != null) && (!mWifiID.isEmpty()) && (mWifiCountry != null) && (mWifiCountry.length() == 2)) {
                    WificApp app = (WificApp) getActivity().getApplication();
                    app.mParseDBHelper.getLocalNetwork(mWifiID, new ParseDBHelper.GetLocalObjectListener() {
                        @Override
                        public void done(WifiItem net) {
                            if (net != null) {
                                // Kept so getWifiItem returns it for the marker whose id equals
                                // mWifiID.
                                mUserWifi = net;
                                if (isClusteringEnabled()) {
                                    mClusterManager.addItem(mUserWifi);
                                } else {
                                    LatLng latlng = new LatLng(net.geopoint.getLatitude(), net.geopoint.getLongitude());
                                    // Snippet example: a distance of 0.25 gives Math.round(250.0)
                                    // = 250, which Double.toString turns into "250.0m".
                                    Marker marker = mMap.addMarker(new MarkerOptions()
                                            .position(latlng)
                                            .title(net.getMapMarkerTitle())
                                            .snippet(Double.toString(Math.round(net.distance * 1000)) + "m")
                                            .icon(BitmapDescriptorFactory.fromResource(WifiItem.MARKER_IDS[net.getResourceMapMarkerIndex()])));

                                    // Add extra info + id to retrieve
                                    extraMarkerInfo.put(marker.getId(), net.objectID);
                                }
                            }
                        }
                    });
                }

                mDefaultPosition = null;
            }
            else {
                LatLng latlng = mActivity.mApplication.getLocationManager().getCurrentLatLng();
                if (latlng != null) {
                    // Zoom saved in onPause, or mDefaultZoom if none has been saved yet.
                    float zoom = ((WificApp) getActivity().getApplication()).mPrefs.getFloat(Constants.PREFS_LAST_ZOOM, mDefaultZoom);
                    // Move the camera instantly to current position with last zoom
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
                } else {
                    // Move the camera instantly to the default location with zoom
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DEFAULT_LOCATION, Constants.DEFAULT_ZOOM));
                }
            }
        }
    }

    /**
     * Moves the camera to the acquired position, keeping the current zoom
     * @param latlng - ignored if null
     */
    public void onPositionAcquired(LatLng latlng) {
        if ( (latlng != null) && (mMap != null) ) {
            // move the camera to latlng
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, mMap.getCameraPosition().zoom));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBundle = savedInstanceState;
        // onCreate runs before onCreateView, so the mode starts false and only the arguments can
        // turn it on.
        mChangePosition = false;
    }

    @Override
    public void onDestroy() {
        // Clears the registration made in onCreateView.
        mActivity.setMapFragment(null);

        super.onDestroy();
    }

    /**
     * A long press either moves mWifiID's network, when mChangePosition is set, or sets the user
     * location and reloads nearby networks. A progress dialog that cannot be cancelled stays up
     * until that work ends.
     */
    @Override
    public synchronized void onMapLongClick(final LatLng latlng) {
        // If we have something to do
        if (latlng != null) {
            // Show progress
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.wait));
            progress.setCancelable(false);
            progress.show();

            // Cleared at once, so only the first long press moves the network, even when the
            // checks below fail.
            if (mChangePosition) {
                mChangePosition = false;

                if ((mWifiID == null) || mWifiID.isEmpty() || (latlng == null) || (mWifiCountry == null) || (mWifiCountry.length() != 2)) {
                    // Error, exit everything
                    progress.dismiss();
                } else {
                    final WificApp app = (WificApp) getActivity().getApplication();
                    // Fetches the network object, stores the new geopoint and saves it, updates
                    // the local database and counts the user's activity.
                    app.mParseDBHelper.getNetwork(mWifiCountry, mWifiID, new ParseDBHelper.GetParseObjectListener() {
                        @Override
                        public void done(ParseObject net) {
                            if (net != null) {
                                // Update position
                                net.put(Constants.NET_GEOPOINT, new ParseGeoPoint(latlng.latitude, latlng.longitude));
                                ParseDBHelper.parseSaveNet(net, true);

                                // Update local database
                                app.mParseDBHelper.updateLocalDBEntry(net, (WificActivity) getActivity(), false);

                                // Increment user activity
                                WificApp.incrementUserActivity(ParseUser.getCurrentUser());

                                // In clustered mode the old item for this network is taken out of
                                // the cluster manager.
                                if (mClusterManager != null) {
                                    WifiItem item = getItem(mWifiList, mWifiID);
                                    if (item != null) {
                                        mClusterManager.removeItem(item);
                                    }
                                }
                            }

                            // Set even when net is null; the camera moves here on the next
                            // refreshMarkers call, which this callback does not make itself.
                            mDefaultPosition = latlng;

                            progress.dismiss();
                        }
                    });
                }
            } else {
                // Otherwise the network query runs on a worker thread, and the lists are refreshed
                // and the dialog dismissed back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WificActivity activity = (WificActivity) getActivity();
                        // getActivity returns null once the fragment is detached, so the thread
                        // stops early then.
                        if ((activity == null) || (activity.isFinishing())) {
                            return;
                        }

                        activity.mApplication.getLocationManager().setUserLocation(latlng);

                        // Start refreshing wifi networks
                        activity.mApplication.mParseDBHelper.getCloseToWifiList(activity.getCurrentGeoPoint(),
                                activity.getWifiMaxDistance(),
                                activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
                                activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));

                        // Refresh lists on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.refreshAdapters(null);
                                progress.dismiss();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Linear search by objectID; returns null for a null list, a null id or no match. Only the
     * relocation callback uses it.
     */
    private WifiItem getItem(ArrayList<WifiItem> list, String id) {
        if (list != null) {
            for (int i=0; i<list.size(); i++)
                if (id != null && id.equals(list.get(i).objectID))
                    return list.get(i);

            return null;
        }
        else
            return null;
    }

    /**
     * Returning false keeps the map's default behaviour: it centers on the marker and opens its
     * info window, which goes through getInfoWindow and getInfoContents.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Re-show the open info window; returning null falls back to getInfoContents
        if (this.marker != null && this.marker.isInfoWindowShown()) {
            this.marker.hideInfoWindow();
            this.marker.showInfoWindow();
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Remembered so getInfoWindow can refresh this window later.
        this.marker = marker;
        View info;

        String id;
        synchronized (this) {
            // Read under the lock because refreshMarkers replaces extraMarkerInfo under the same
            // lock.
            id = extraMarkerInfo.get(marker.getId());
        }
        // A null id (marker not in the map) and an empty id (user location) both reach the else
        // branch and show the user-selected label.
        if ((id != null) && !id.isEmpty()) {
            // marker from list
            WifiItem item = getWifiItem(id);
            // The id may name a network that is no longer in mWifiList; an empty text view is
            // shown then.
            if (item == null) {
                info = new TextView(getActivity());
                ((TextView)info).setText("");
            }
            else {
                info = getActivity().getLayoutInflater().inflate(R.layout.ll_marker, null);

                TextView tvSSID = (TextView) info.findViewById(R.id.tvMarkerSSID);
                TextView tvDesc = (TextView) info.findViewById(R.id.tvMarkerDesc);
                TextView tvSnippet = (TextView) info.findViewById(R.id.tvMarkerSnippet);

                if ((item.ssid == null) || (item.ssid.isEmpty())) {
                    tvSSID.setVisibility(View.GONE);
                } else {
                    tvSSID.setText(item.ssid);
                    tvSSID.setVisibility(View.VISIBLE);
                }

                tvDesc.setText(item.name);

                // Pattern "#" prints no decimals, for example 250.4 becomes "250"; getDistanceText
                // decides the rest of the text.
                DecimalFormat formatter = new DecimalFormat("#");
                tvSnippet.setText(item.getDistanceText(formatter));
            }
        }
        else {
            // user selected location
            TextView tv = new TextView(getActivity());
            tv.setText(getString(R.string.user_selected_location));
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled twice.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_smaller));
            info = tv;
        }

        return info;
    }

    /**
     * For mWifiID it returns mUserWifi, which stays null until the local load finishes; for any
     * other id it searches mWifiList in order. Returns null when objid is null or nothing matches.
     */
    private WifiItem getWifiItem(String objid) {
        WifiItem item = null;

        if (objid != null) {
            if ((mWifiID == null) || !objid.equals(mWifiID)) {
                for (int i = 0; i < mWifiList.size(); i++) {
                    if (mWifiList.get(i).objectID.equals(objid)) {
                        item = mWifiList.get(i);
                        break;
                    }
                }
            } else {
                if (mUserWifi != null) {
                    item = mUserWifi;
                }
            }
        }

        return item;
    }

    @Override
    public boolean onClusterClick(Cluster<WifiItem> cluster) {
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<WifiItem> cluster) {
    }

    /**
     * Opening the details and returning true consumes the click, so no info window opens for an
     * item; a null item is left to default handling.
     */
    @Override
    public boolean onClusterItemClick(WifiItem wifiItem) {
        boolean res = false;
        if (wifiItem != null) {
            mActivity.showWifiDetails(wifiItem, false, true);
            res = true;
        }
        return res;
    }

    @Override
    public void onClusterItemInfoWindowClick(WifiItem wifiItem) {
    }

    /**
     * Wired only in non-clustered mode; empty ids (user location) and unknown marker ids are
     * ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if ((mWifiList != null) && (marker != null)) {
            String objid;
            synchronized (this) {
                objid = extraMarkerInfo.get(marker.getId());
            }
            if ((objid != null) && (!objid.isEmpty())) {
                WifiItem item = getWifiItem(objid);
                if (item != null) {
                    mActivity.showWifiDetails(item, false, true);
                }
            }
        }
    }
}
