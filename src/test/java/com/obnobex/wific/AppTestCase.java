package com.obnobex.wific;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the device as Robolectric gives it (permissions, a location fix, a
 * Czech SIM), the real backend of server/ reached with its master key, and waiting on the main
 * looper while the app's background work finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final double LAT = 50.083087;
    protected static final double LON = 14.415196;

    protected WificApp app;
    protected ActivityController<WificActivity> controller;
    protected WificActivity activity;
    /** Makes names of this test's users and networks its own. */
    protected final String unique = Long.toString(System.nanoTime(), 36);

    @Before
    public void setUpDevice() {
        app = (WificApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setDeviceLocation(LAT, LON);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("cz");
    }

    @After
    public void resetParse() throws Exception {
        waitForAppThreads();
        ParseTestReset.reset();
    }

    /**
     * Grants ACCESS_NETWORK_STATE, as a device does for the manifest's, and lets the app's
     * saveEventually calls (user saves, REDEEM_USED...) reach the server.
     */
    protected void allowSaveEventually() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestReset.restartEventuallyQueue();
    }

    protected void setDeviceLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts WificActivity as the launcher would, and lets it settle. */
    protected WificActivity startApp() {
        controller = Robolectric.buildActivity(WificActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper, letting 50 ms pass. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds; fails after 30 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    protected FragmentsID screen() {
        return activity.getEQFragmentManager().getLastFragmentID();
    }

    protected void waitForScreen(final FragmentsID id) throws Exception {
        waitUntil("screen " + id, new Callable<Boolean>() {
            public Boolean call() {
                return screen() == id;
            }
        });
    }

    /** The shown top-level fragment's view. */
    protected View screenView() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        return f.getView();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Signs a new user up on the server and makes it the app's current user. */
    protected ParseUser signUpUser() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("u" + unique);
        user.setPassword("p" + unique);
        user.setEmail(unique + "@wific.example");
        user.put(Constants.USER_AGREE_EULA, true);
        user.put(Constants.USER_CAN_EDIT, true);
        user.signUp();
        return user;
    }

    /** Networks the test put into WCZ with createNetwork; deleted after it. */
    private final java.util.List<String> createdNetworks = new java.util.ArrayList<>();

    /**
     * Puts a network into WCZ on the server (as the app saves one), metresNorth of LAT/LON, with
     * the password "p" + ssid rated +2 -1 unless noPass; ownerId may be null. Deleted after the test.
     */
    protected String createNetwork(String ssid, String bssid, double metresNorth, boolean noPass, boolean extra, String ownerId) throws Exception {
        JSONObject net = new JSONObject().put("SSID", ssid).put("BSSID", bssid).put("name", "at " + ssid)
                .put("GeoPoint", new JSONObject().put("__type", "GeoPoint").put("latitude", LAT + metresNorth / 111195.0).put("longitude", LON))
                .put("bezhesla", noPass).put("jeExtraSit", extra).put("country", "CZ").put("uzivatelska", true)
                .put("pocetPozadavkuNaSmazani", 0).put("userId", ownerId == null ? JSONObject.NULL : ownerId)
                .put("lastUpdate", new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().toString()));
        if (!noPass)
            net.put("hesla", new org.json.JSONArray().put(new JSONObject().put("heslo", "p" + ssid).put("plusu", 2).put("minusu", 1)));
        String id = server("POST", "classes/WCZ", net).getString("objectId");
        createdNetworks.add(id);
        return id;
    }

    @After
    public void deleteCreatedNetworks() throws Exception {
        if (!createdNetworks.isEmpty())
            waitForAppThreads();
        for (String id : createdNetworks)
            server("DELETE", "classes/WCZ/" + id, null);
    }

    /**
     * Starts the app for the signed-up user (Wi-Fi permissions granted, as a device does for the
     * manifest's, and saveEventually working) and waits for the main screen's nearby list to show ssid.
     */
    protected void startAtMainScreen(final String ssid) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        allowSaveEventually();
        startApp();
        waitUntil("nearby list with " + ssid, () -> screen() == FragmentsID.FRAGMENT_MAIN && listedTexts(R.id.wifiListView, R.id.textViewWName).contains(ssid));
    }

    /** The texts of the views textId in the rows a list view shows now. */
    protected java.util.List<String> listedTexts(int listId, int textId) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        android.widget.ListView list = view(listId);
        if (list != null) {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++)
                texts.add(((android.widget.TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row of the list view listId whose view textId shows text. */
    protected void tapRow(int listId, int textId, String text) {
        int row = listedTexts(listId, textId).indexOf(text);
        ((android.widget.ListView) view(listId)).getChildAt(row).performClick();
        idle();
    }

    /** The view id of the dialog fragment shown with tag, or null while none is. */
    protected <T extends View> T dialogView(String tag, int id) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.getView() == null ? null : (T) dialog.getView().findViewById(id);
    }

    /** The map fragment of the map tab shown now. */
    protected com.google.android.gms.maps.SupportMapFragment mapView() {
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentById(R.id.container);
        return (com.google.android.gms.maps.SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map);
    }

    /** The map of the map tab shown now, or null before it is ready. */
    protected com.google.android.gms.maps.GoogleMap map() {
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        mapView().getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** A call to the backend with its master key; the server address is the app's own setting. */
    protected static JSONObject server(String method, String path, JSONObject body) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", RuntimeEnvironment.getApplication().getString(R.string.parse_application_id));
        c.setRequestProperty("X-Parse-Master-Key", "wificMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return new JSONObject(buf.toString("UTF-8"));
    }

    /** Rows the test put into a W<country> class with postNetwork ("classes/W../id"); deleted after it. */
    private final java.util.List<String> postedRows = new java.util.ArrayList<>();

    /** A network row with the fields ParseDBHelper reads, at lat/lon, changed at lastUpdate (ms). */
    protected static JSONObject networkRow(String ssid, double lat, double lon, long lastUpdate) throws Exception {
        return new JSONObject().put("SSID", ssid).put("BSSID", "b" + ssid).put("name", "at " + ssid)
                .put("GeoPoint", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon))
                .put("hesla", new org.json.JSONArray().put(new JSONObject().put("heslo", "p" + ssid).put("plusu", 0).put("minusu", 0)))
                .put("bezhesla", false).put("jeExtraSit", false).put("uzivatelska", true).put("pocetPozadavkuNaSmazani", 0)
                .put("lastUpdate", new JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(lastUpdate).toString()));
    }

    /** Puts row into the class cls on the server; deleted after the test. Returns its objectId. */
    protected String postNetwork(String cls, JSONObject row) throws Exception {
        String id = server("POST", "classes/" + cls, row).getString("objectId");
        postedRows.add("classes/" + cls + "/" + id);
        return id;
    }

    @After
    public void deletePostedRows() throws Exception {
        for (String path : postedRows)
            server("DELETE", path, null);
    }

    /**
     * Puts a network into the app's local database and marks the first download as done, so a
     * start goes on from the local database (WificActivity.checkLocalDB) to the main screen.
     */
    protected void putLocalNetwork(String objectId, String ssid, String bssid, double lat, double lon) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("object_id", objectId);
        v.put("bssid", bssid);
        v.put("ssid", ssid);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("hesla", "");
        v.put("name", "");
        v.put("last_update", 1);
        v.put("created_at", new java.util.Date().toString());
        v.put("updated_at", new java.util.Date().toString());
        android.database.sqlite.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        try {
            db.insert("networks", null, v);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        app.mPrefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE, System.currentTimeMillis()).commit();
    }

    /**
     * Waits until no other thread runs the app's code, so that none outlives its test: the next
     * test's app gets a new DatabaseManager, which a late close would close under it.
     */
    protected static void waitForAppThreads() throws Exception {
        waitUntil("the app's background threads", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey() != Thread.currentThread() && java.util.Arrays.stream(t.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.obnobex.wific."))));
    }
}
