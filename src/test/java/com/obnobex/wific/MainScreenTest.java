/*
 * Drives the main screen end to end under Robolectric. Each test creates server networks at set
 * distances north of LAT/LON, signs up a user and starts at the main screen. It then reads the
 * nearby list, the map's markers, the add form and the my-networks list through inherited view
 * helpers. north turns metres into coordinates, deviceFix sets the device's position through the
 * shadow LocationManager, and connectWifi fakes the connected network so the add tab can be
 * driven. save, onServer and deleteAdded drive the add form and check and clean up the WCZ class
 * on the server; every created name carries the unique suffix, so mine can pick this run's rows
 * out of shared lists.
 */
package com.obnobex.wific;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnobex.wific.gps.EQLocationManager;
import com.parse.ParseConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The nearby list, the map, adding the connected network, my networks, location. */
public class MainScreenTest extends AppTestCase {

    /**
     * Converts a distance north into a point on LAT/LON's meridian at about 111195 m per degree of
     * latitude, so north(100) lies about 0.000899 degrees north of LAT. Longitude stays LON, which
     * makes every distance between such points a pure north-south one.
     */
    private static LatLng north(double metres) {
        return new LatLng(LAT + metres / 111195.0, LON);
    }

    /** The rows of this test's networks. */
    private List<String> mine(int listId, int textId) {
        List<String> rows = listedTexts(listId, textId);
        // Rows of networks from other runs can share the list, so only texts ending with this
        // run's unique suffix are kept; the remaining rows keep the list's own order, which lets
        // callers assert that order.
        rows.removeIf(s -> !s.endsWith(unique));
        return rows;
    }

    private String detailSsid() {
        TextView ssid = dialogView("wifi_detail_dialog", R.id.textViewDWifiName);
        // Null when no SSID view is found in the wifi_detail_dialog; tests compare against the
        // SSID they tapped to check which network's details opened.
        return ssid == null ? null : ssid.getText().toString();
    }

    /** The distance the nearby list shows for ssid, its rows made afresh. */
    private String listedDistance(String ssid) {
        // Toggling the list tab rebuilds its rows, so the distance read afterwards reflects the
        // latest location rather than a stale row.
        view(R.id.toggleButton1).performClick();
        idle();
        // indexOf gives -1 when the SSID isn't listed, and null is then returned instead of a
        // child view being read; otherwise the row index is used as the ListView child index.
        int row = listedTexts(R.id.wifiListView, R.id.textViewWName).indexOf(ssid);
        return row < 0 ? null : ((TextView) ((ListView) view(R.id.wifiListView)).getChildAt(row).findViewById(R.id.textViewWDistance)).getText().toString();
    }

    private Marker markerAt(double metresNorth) {
        // Markers are matched by position rather than title, within 1e-9 degrees of
        // north(metresNorth) and LON; null is returned when no marker is there, which tests use to
        // assert that a marker is absent.
        for (Marker m : map().getMarkers())
            if (Math.abs(m.getPosition().latitude - north(metresNorth).latitude) < 1e-9 && Math.abs(m.getPosition().longitude - LON) < 1e-9)
                return m;
        return null;
    }

    private void longPressMapAt(double metresNorth) {
        // The camera is centred on the target at zoom 15 and the map view is then long-pressed, so
        // the press lands on the camera's target; the tests treat this as picking the user's
        // location at that point.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(north(metresNorth), 15));
        mapView().getView().performLongClick();
    }

    /** The device's GPS fix metresNorth of LAT/LON, ageMs old. */
    private void deviceFix(double metresNorth, long ageMs) {
        // The fix is dated ageMs in the past by wall-clock time while its elapsed-realtime stamp
        // is current. addNetworkMistakes passes 600000, a ten-minute-old fix that the add tab
        // answers with its no-GPS message, and 0 for a fresh fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(north(metresNorth).latitude);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the last known location and a live update carry the same fix, so code that reads
        // the last known location and a registered listener agree; idle then lets the main looper
        // deliver it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    /**
     * Networks are created at 8000, 150, 200, 300 and 100 m, and only near and mid are listed,
     * nearest first: the 8000 m one is out of range, and the ones created with the open and extra
     * flags are left out.
     */
    @Test
    public void nearbyNetworksNearestFirstWithinDistanceAndProducts() throws Exception {
        createNetwork("far" + unique, "0a:" + unique, 8000, false, false, null);
        createNetwork("open" + unique, "0b:" + unique, 150, true, false, null);
        createNetwork("extra" + unique, "0c:" + unique, 200, false, true, null);
        createNetwork("mid" + unique, "0d:" + unique, 300, false, false, null);
        createNetwork("near" + unique, "0e:" + unique, 100, false, false, null);
        signUpUser();
        startAtMainScreen("mid" + unique);
        assertEquals(Arrays.asList("near" + unique, "mid" + unique), mine(R.id.wifiListView, R.id.textViewWName));
        // The list shows "100 m" for the network created 100 m north of the starting position.
        assertEquals("100 m", listedDistance("near" + unique));
        tapRow(R.id.wifiListView, R.id.textViewWName, "near" + unique);
        assertEquals("near" + unique, detailSsid());
    }

    @Test
    public void mapCentresNetworkShowsMarkersAndLongPressMovesUser() throws Exception {
        createNetwork("far" + unique, "1a:" + unique, 8000, false, false, null);
        createNetwork("near" + unique, "1b:" + unique, 100, false, false, null);
        signUpUser();
        startAtMainScreen("near" + unique);
        tapRow(R.id.wifiListView, R.id.textViewWName, "near" + unique);
        dialogView("wifi_detail_dialog", R.id.buttonShowOnMap).performClick();
        // The map and its markers appear asynchronously after Show on map, hence the wait for both
        // the map and the near marker.
        waitUntil("near marker", () -> map() != null && markerAt(100) != null);
        // Show on map centres the camera on the chosen network's latitude.
        assertEquals(north(100).latitude, map().getCameraPosition().target.latitude, 1e-9);
        // The 8000 m network is too far from the user to get a marker.
        assertNull(markerAt(8000));
        Marker near = markerAt(100);
        // The info window's content is built by the app's adapter, so the SSID is read from the
        // view it returns; clicking that window then opens the same network's details.
        assertEquals("near" + unique, ((TextView) map().getInfoWindowAdapter().getInfoContents(near).findViewById(R.id.tvMarkerSSID)).getText().toString());
        map().getOnInfoWindowClickListener().onInfoWindowClick(near);
        idle();
        assertEquals("near" + unique, detailSsid());

        // Long-pressing 8000 m north moves the user there: the far network gains a marker, the
        // near one loses its marker, and the second marker is titled as the user's location.
        longPressMapAt(8000);
        waitUntil("far marker", () -> markerAt(8000) != null);
        assertNull(markerAt(100));
        assertEquals(activity.getString(R.string.user_location), map().getMarkers().get(1).getTitle());
    }

    @Test
    public void clusteredMapItemOpensDetails() throws Exception {
        createNetwork("near" + unique, "2a:" + unique, 100, false, false, null);
        createNetwork("mid" + unique, "2b:" + unique, 300, false, false, null);
        signUpUser();
        // Clustering is switched on in preferences before the app starts; a click on a clustered
        // item still opens that network's details.
        app.mPrefs.edit().putBoolean("prefs_enable_clustering", true).commit();
        startAtMainScreen("mid" + unique);
        view(R.id.toggleButton2).performClick();
        waitUntil("clustered markers", () -> map() != null && markerAt(100) != null && markerAt(300) != null);
        map().getOnMarkerClickListener().onMarkerClick(markerAt(300));
        idle();
        assertEquals("mid" + unique, detailSsid());
    }

    /**
     * Fakes the connection for both services the app may read: WifiManager's connection info
     * carries ssid and bssid, and ConnectivityManager reports a CONNECTED TYPE_WIFI network.
     */
    private void connectWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.mWifiManager).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Opens the add tab; its message. */
    private String addTab() {
        view(R.id.toggleButton3).performClick();
        idle();
        // The message text tells which case the add tab is in: no connection, no GPS, already
        // exists or added.
        return ((TextView) view(R.id.textViewAddWifi)).getText().toString();
    }

    /** Fills the add form and taps Save; the latest toast. */
    private String save(String desc, String pass, boolean providerBox) {
        ((EditText) view(R.id.editTextWDesc)).setText(desc);
        ((CheckBox) view(R.id.checkBoxWPass)).setChecked(pass != null);
        ((EditText) view(R.id.editTextWPass)).setText(pass);
        ((CheckBox) view(R.id.checkBoxWConfirmProvider)).setChecked(providerBox);
        view(R.id.buttonWSave).performClick();
        // The toast read may be left over from an earlier action, which is why addNetworkMistakes
        // resets toasts before the save it checks.
        return ShadowToast.getTextOfLatestToast();
    }

    private JSONArray onServer(String ssid) throws Exception {
        // Queries the WCZ class for rows whose SSID equals ssid, with the where clause sent as
        // URL-encoded JSON.
        return server("GET", "classes/WCZ?where=" + URLEncoder.encode(new JSONObject().put("SSID", ssid).toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** Deletes the networks the app saved on the server under ssid. */
    private void deleteAdded(String ssid) throws Exception {
        JSONArray added = onServer(ssid);
        for (int i = 0; i < added.length(); i++)
            server("DELETE", "classes/WCZ/" + added.getJSONObject(i).getString("objectId"), null);
    }

    /** The device's geocoder: the Czech Republic everywhere; it notes a lookup on the main thread. */
    @Implements(Geocoder.class)
    public static class CzechGeocoder {
        /**
         * Null until the first lookup, then sticky: once any lookup runs on the main thread it
         * stays TRUE, so FALSE at the end means that lookups happened and none of them ran there.
         */
        static volatile Boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread = onMainThread == Boolean.TRUE || Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.US);
            // Every position resolves to country code cz.
            address.setCountryCode("cz");
            return Arrays.asList(address);
        }
    }

    /**
     * The country of a new network is looked up off the main thread. A save the server refuses
     * (the session is gone) is told, and the form shows again for the network, not remembered as added.
     */
    @Test
    @Config(shadows = CzechGeocoder.class)
    public void addConnectedNetworkSavedOnServerAndLocally() throws Exception {
        // The flag is static and outlives a test, so it is cleared before this test's lookups.
        CzechGeocoder.onMainThread = null;
        createNetwork("known" + unique, "3a:" + unique, 200, false, false, null);
        String me = signUpUser().getObjectId();
        startAtMainScreen("known" + unique);
        connectWifi("new" + unique, "3b:" + unique);
        addTab();
        // The add form is prefilled with the connected network's SSID.
        assertEquals("new" + unique, ((EditText) view(R.id.editTextWName)).getText().toString());
        try {
            save("cafe", "secret", true);
            waitUntil("saved on the server", () -> onServer("new" + unique).length() == 1);
            JSONObject saved = onServer("new" + unique).getJSONObject(0);
            // BSSID, name and the first password are checked in one assertion, each separated by a
            // space.
            assertEquals("3b:" + unique + " cafe secret", saved.getString("BSSID") + " " + saved.getString("name") + " "
                    + saved.getJSONArray("hesla").getJSONObject(0).getString("heslo"));
            assertEquals(activity.getString(R.string.wifi_net_added), ((TextView) view(R.id.textViewAddWifi)).getText().toString());
            waitUntil("listed nearby", () -> listedDistance("new" + unique) != null);
        } finally {
            // Cleanup runs even when an assertion fails, so the saved network doesn't leak into
            // later runs.
            deleteAdded("new" + unique);
        }
        connectWifi("known" + unique, "3a:" + unique);
        assertEquals(activity.getString(R.string.add_wifi_already_exists), addTab());
        // A different BSSID with a known SSID is still refused as already existing.
        connectWifi("known" + unique, "3c:" + unique);
        assertEquals(activity.getString(R.string.add_wifi_already_exists), addTab());
        assertEquals(Boolean.FALSE, CzechGeocoder.onMainThread);

        connectWifi("lost" + unique, "3d:" + unique);
        addTab();
        // Deleting every server session of this user invalidates the token the app holds, so the
        // next save is refused by the server.
        JSONArray sessions = server("GET", "sessions?where=" + URLEncoder.encode(new JSONObject().put("user", new JSONObject()
                .put("__type", "Pointer").put("className", "_User").put("objectId", me)).toString(), "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < sessions.length(); i++)
            server("DELETE", "sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        save("cafe", "secret", true);
        // After the refusal the add form becomes visible again, and the server's message is shown
        // as a toast.
        waitUntil("the form again", () -> view(R.id.ll_add_net).getVisibility() == View.VISIBLE);
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast());
        addTab();
        assertEquals(View.VISIBLE, view(R.id.ll_add_net).getVisibility());
        // Opening the add tab again still shows the form, and nothing was stored on the server.
        assertEquals(0, onServer("lost" + unique).length());
    }

    @Test
    public void addNetworkMistakes() throws Exception {
        createNetwork("known" + unique, "4a:" + unique, 200, false, false, null);
        // A ten-minute-old fix gives the device a position that the add tab treats as no GPS.
        deviceFix(0, 600000);
        signUpUser();
        startAtMainScreen("known" + unique);
        // Before connectWifi there is no connected network, so the add tab shows its no-connection
        // message.
        assertEquals(activity.getString(R.string.add_wifi_no_connection), addTab());
        connectWifi("fb" + unique + "x", "4b:" + unique);
        assertEquals(activity.getString(R.string.add_wifi_no_gps), addTab());
        deviceFix(0, 0);
        addTab();
        assertFalse(view(R.id.buttonWSave).isEnabled());
        assertEquals(activity.getString(R.string.empty_network_desc), save("", "secret", true));
        assertEquals(activity.getString(R.string.empty_pass), save("cafe", "", true));
        // A null password unchecks the password box, so Save asks for confirmation; the negative
        // button turns that down.
        save("cafe", null, true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_pass_confirmation), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The config fetched at start-up has to be in preferences before the server's config
        // changes; ParseConfig.get then fetches the changed values.
        waitUntil("config fetched at start", () -> app.mPrefs.contains(Constants.PREFS_ALLOWED_DELETE_REQUEST_COUNT));
        // The SSID prefix matches "fb"+unique+"x". The BSSID prefix is given in upper case while
        // the connected BSSID is lower case with ":01" appended, so the refusal shows a prefix
        // match that ignores case.
        server("PUT", "config", new JSONObject().put("params", new JSONObject()
                .put(Constants.CONFIG_FORBIDDEN_SSID_PREFIX, new JSONArray().put("fb" + unique))
                .put(Constants.CONFIG_FORBIDDEN_BSSID_PREFIX, new JSONArray().put("4C:" + unique.toUpperCase()))));
        try {
            ParseConfig.get();
            assertEquals(activity.getString(R.string.is_forbidden), save("cafe", "secret", true));
            connectWifi("ok" + unique, "4c:" + unique + ":01");
            addTab();
            // Cleared so the forbidden toast checked next can only come from this save.
            ShadowToast.reset();
            assertEquals(activity.getString(R.string.is_forbidden), save("cafe", "secret", true));
            idle();
            // Neither forbidden network reached the server.
            assertEquals(0, onServer("fb" + unique + "x").length() + onServer("ok" + unique).length());
        } finally {
            // A Delete operation removes both keys from the server config again.
            JSONObject delete = new JSONObject().put("__op", "Delete");
            server("PUT", "config", new JSONObject().put("params", new JSONObject()
                    .put(Constants.CONFIG_FORBIDDEN_SSID_PREFIX, delete).put(Constants.CONFIG_FORBIDDEN_BSSID_PREFIX, delete)));
            deleteAdded("fb" + unique + "x");
            deleteAdded("ok" + unique);
        }
    }

    @Test
    public void myNetworksListsTheUsersOwn() throws Exception {
        String me = signUpUser().getObjectId();
        // Only this network is created with the signed-up user's id as owner.
        createNetwork("mine" + unique, "5a:" + unique, 100, false, false, me);
        createNetwork("other" + unique, "5b:" + unique, 150, false, false, null);
        startAtMainScreen("other" + unique);
        view(R.id.toggleButton4).performClick();
        idle();
        // In my-networks rows the distance view shows the SSID, and the name view shows "at "
        // followed by the SSID.
        assertEquals(Arrays.asList("mine" + unique), mine(R.id.myWifiListView, R.id.textViewWDistance));
        assertEquals(Arrays.asList("at mine" + unique), mine(R.id.myWifiListView, R.id.textViewWName));
        tapRow(R.id.myWifiListView, R.id.textViewWDistance, "mine" + unique);
        assertEquals("mine" + unique, detailSsid());
    }

    @Test
    public void locationFromDevicePickedOnMapWinsKeptOnStop() throws Exception {
        // Networks lie at 1100, 6100 and -900 m, so a device at 1000 m is 100 m from a and one at
        // -1000 m is 100 m from c.
        createNetwork("a" + unique, "6a:" + unique, 1100, false, false, null);
        createNetwork("b" + unique, "6b:" + unique, 6100, false, false, null);
        createNetwork("c" + unique, "6c:" + unique, -900, false, false, null);
        deviceFix(1000, 0);
        signUpUser();
        startAtMainScreen("a" + unique);
        assertEquals("100 m", listedDistance("a" + unique));
        // The device fix taken at 1000 m still places the user after the pause, stop, restart and
        // resume cycle.
        controller.pause().stop().restart().resume(); // the user leaves the app and comes back
        idle();
        // A new device fix at -1000 m is followed once the app is back in the foreground.
        deviceFix(-1000, 0);
        waitUntil("the device's new place", () -> "100 m".equals(listedDistance("c" + unique)));

        view(R.id.toggleButton2).performClick();
        waitUntil("map", () -> map() != null && markerAt(1100) != null);
        // Picking a location 6000 m north puts b, at 6100 m, on the map.
        longPressMapAt(6000);
        waitUntil("picked location's networks", () -> markerAt(6100) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); // the app's update interval
        // Even after the interval and a new device fix at 1000 m, b is listed at 100 m, so the
        // picked location stays in force.
        deviceFix(1000, 0);
        assertEquals("100 m", listedDistance("b" + unique));

        controller.pause().stop();
        // A fresh EQLocationManager resumed after the stop starts at north(1000), within 1e-5
        // degrees (about a metre).
        EQLocationManager nextStart = new EQLocationManager(app);
        nextStart.onResume();
        assertEquals(north(1000).latitude, nextStart.getCurrentLocation().getLatitude(), 1e-5);
    }
}
