/*
 * Drives the running app through its screens with simulated location services and the back key,
 * and checks which screen each step lands on. The helpers wrap the shadow location manager: one
 * switches the GPS and network providers together, another builds GPS fixes of a chosen age.
 * Clicks and back presses are followed by idle(), so queued work finishes before each assertion. A
 * user signed up inside a test is kept in a field, so the @After hook can delete it from the
 * server even when the test fails partway.
 */
package com.obnobex.wific;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GPS screen and the back key. */
public class NavigationTest extends AppTestCase {

    /**
     * Set only by tests that sign up and null otherwise, so deleteUser skips the server call when
     * there is no user.
     */
    private ParseUser user;

    @After
    public void deleteUser() throws Exception {
        // Null when the test failed before signing up, for example while the app was starting.
        if (user != null)
            server("DELETE", "users/" + user.getObjectId(), null);
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS-provider location at the shared test coordinates, timestamped age milliseconds
     * in the past: fix(600000) is ten minutes old and fix(0) is current.
     */
    private Location fix(long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    /**
     * Both providers change together, so the app sees location services as wholly on or wholly
     * off.
     */
    private void locationServices(boolean on) {
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * idle() runs the main looper's queued work, so the screen or dialog the click starts exists
     * before the next check.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /** A start with a local database goes through the GPS screen, which waits for a fresh fix. */
    @Test
    public void gpsScreenShowsLocationServicesAndOkGoesOn() throws Exception {
        user = signUpUser();
        putLocalNetwork("o" + unique, "s" + unique, "b" + unique, LAT, LON);
        // With this as the only known fix and the providers off, the start stops on the GPS screen
        // instead of going on to the main screen.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(600000)); // too old
        locationServices(false);
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_GPS);
        assertEquals(View.VISIBLE, view(R.id.llGPSOff).getVisibility());
        assertEquals(View.GONE, view(R.id.llGPSOn).getVisibility());
        click(R.id.buttonOpenGps);
        // Robolectric records started activities instead of launching them, so the button must
        // have asked for the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        locationServices(true);
        // Enabling the providers alone changes nothing on screen; checkGPS is called directly so
        // the screen reads the provider state again.
        activity.checkGPS();
        idle();
        assertEquals(FragmentsID.FRAGMENT_GPS, screen());
        assertEquals(View.GONE, view(R.id.llGPSOff).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llGPSOn).getVisibility());
        click(R.id.buttonGPSOk);
        assertEquals(FragmentsID.FRAGMENT_MAIN, screen());

        // waiting for a fix: a fresh one goes on by itself
        activity.checkGPS();
        idle();
        // Only the stale fix is known, so a new check returns to the GPS screen and waits there.
        assertEquals(FragmentsID.FRAGMENT_GPS, screen());
        // simulateLocation hands a current fix to registered listeners, and the app leaves the GPS
        // screen without any tap.
        locations().simulateLocation(fix(0));
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
    }

    private void assertMainTitle(int title) {
        assertEquals(activity.getString(title), ((TextView) view(R.id.textViewMainTitle)).getText().toString());
    }

    @Test
    public void backKeyGoesWhereEachScreenSays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // as a device does for the manifest's
        startApp();
        click(R.id.buttonLogin);
        back();
        assertEquals(FragmentsID.FRAGMENT_INITIAL, screen());
        click(R.id.buttonSignin);
        back();
        assertEquals(FragmentsID.FRAGMENT_INITIAL, screen());
        click(R.id.buttonLogin);
        // Reset password is opened directly over the login screen, so back must return to login
        // rather than to the initial screen.
        activity.showFragment(FragmentsID.FRAGMENT_RESET_PASSWORD);
        idle();
        back();
        assertEquals(FragmentsID.FRAGMENT_LOGIN, screen());

        user = signUpUser();
        activity.checkGPS(); // a fresh fix: on to the main screen
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        // Badges and search only swap the main title inside the main screen, so back restores the
        // closest-wifi title and the screen stays FRAGMENT_MAIN.
        click(R.id.imageButtonBadges);
        assertMainTitle(R.string.badges_c);
        back();
        assertEquals(FragmentsID.FRAGMENT_MAIN, screen());
        assertMainTitle(R.string.closest_wifi_label_c);
        click(R.id.imageButtonSearch);
        assertMainTitle(R.string.search_c);
        back();
        assertMainTitle(R.string.closest_wifi_label_c);
        activity.showFragment(FragmentsID.FRAGMENT_LIKE);
        idle();
        back();
        assertEquals(FragmentsID.FRAGMENT_MAIN, screen());
        // Every back press so far moved between screens, so the activity must still be alive.
        assertFalse(activity.isFinishing());

        back(); // the main screen itself: the app closes
        assertTrue(activity.isFinishing());
    }
}
