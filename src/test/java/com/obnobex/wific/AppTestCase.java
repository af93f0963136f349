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
    public void resetParse() {
        ParseTestReset.reset();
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
}
