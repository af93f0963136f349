/*
 * Tests the settings screen with the device placed in Germany. The @Before sets the location to
 * Berlin and the SIM country to de, signs up a user, stores one local network, starts the app,
 * waits for the main screen and opens settings through toggleButton5. The tests then work the
 * screen's controls and check the effects in shared preferences, on the server user and in the
 * local database helper. checkOnly taps the country boxes, found by their tags, until only the
 * wanted country, or none, is checked.
 */
package com.obnobex.wific;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
public class SettingsTest extends AppTestCase {
    private static final double BERLIN_LAT = 52.52;
    private static final double BERLIN_LON = 13.405;

    private ParseUser user;

    @Before
    public void inGermanyAtSettings() throws Exception {
        // The settings reach the server user through an eventual save, which the first test checks
        // at its end.
        allowSaveEventually();
        setDeviceLocation(BERLIN_LAT, BERLIN_LON);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        user = signUpUser();
        putLocalNetwork("o" + unique, "s" + unique, "b" + unique, BERLIN_LAT, BERLIN_LON);
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        view(R.id.toggleButton5).performClick();
        // The settings views exist only once the screen has been built.
        waitUntil("settings", () -> view(R.id.buttonSDownloadNow) != null);
    }

    @Test
    public void distanceCountriesClusteringDownloadNowVersionMarket() throws Exception {
        String ssid = "de" + unique;
        // A network 0.001 degree of latitude north of Berlin, about 110 m, is posted to the WDE
        // class so the download has a row to bring in.
        postNetwork("WDE", networkRow(ssid, BERLIN_LAT + 0.001, BERLIN_LON, System.currentTimeMillis()));
        assertEquals(app.getString(R.string.app_name) + " v1.0", ((TextView) view(R.id.textViewSVersion)).getText().toString());

        ((SeekBar) view(R.id.seekBarSDistance)).setProgress(9);
        assertEquals("10 " + app.getString(R.string.km), ((TextView) view(R.id.textViewSDistance)).getText().toString());
        CheckBox clustering = view(R.id.chbEnableClustering);
        clustering.performClick();
        assertTrue(app.mPrefs.getBoolean("prefs_enable_clustering", false));
        checkOnly("DE");

        Button download = view(R.id.buttonSDownloadNow);
        ProgressBar progress = view(R.id.progressBarS1);
        TextView info = view(R.id.textViewSDBInfo);
        download.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // During the download the button is disabled and the progress bar shows until it ends.
        assertFalse(download.isEnabled());
        waitUntil("download done", () -> download.isEnabled() && progress.getVisibility() == View.GONE);
        // The last update time is stored under the key followed by WDE, one entry per class.
        assertTrue(app.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + "WDE", 0) > 0);
        assertTrue(info.getText().toString().startsWith(app.getString(R.string.last_local_db_update)));
        // newwifi is read inside the poll, so the expected toast uses the count the helper holds
        // when it is compared.
        waitUntil("update-done toast", () -> String.format(app.getString(R.string.update_done_with_data2),
                app.mParseDBHelper.newwifi).equals(ShadowToast.getTextOfLatestToast()));
        // The posted network is now in the local database exactly once.
        assertEquals(1, app.mParseDBHelper.getNetworksWithSSID(ssid).size());

        view(R.id.buttonMarket).performClick();
        idle();
        assertEquals(app.getString(R.string.market_c), ((TextView) view(R.id.textViewMainTitle)).getText().toString());
        // Leaving the settings screen keeps the distance, on the device and with the countries on the user.
        assertEquals(10, app.mPrefs.getInt("prefs_dist", 5));
        waitUntil("settings saved on the server user", () -> {
            JSONObject u = server("GET", "users/" + user.getObjectId(), null);
            // countries is compared as its JSON text, a one-element array.
            return u.optInt("zobrazovatDoVzdalenosti") == 10 && "[\"DE\"]".equals(String.valueOf(u.optJSONArray("countries")));
        });
    }

    /** Download now needs a checked country, and only one update runs at a time. */
    @Test
    public void downloadNowNeedsACountryAndOneUpdateAtATime() throws Exception {
        Button download = view(R.id.buttonSDownloadNow);
        // With no box checked, the tap is refused with a toast, no update starts and the button
        // stays enabled.
        checkOnly(null);
        download.performClick();
        assertEquals(app.getString(R.string.check_at_least_one), ShadowToast.getTextOfLatestToast());
        assertFalse(app.mParseDBHelper.IsUpdateStarted());
        assertTrue(download.isEnabled());

        checkOnly("DE");
        download.performClick();
        // A second tap that reaches the button while that update runs.
        download.performClick();
        // The second tap is refused with update_already_started while the first update still runs.
        assertEquals(app.getString(R.string.update_already_started), ShadowToast.getTextOfLatestToast());
        waitUntil("the update ends", () -> !app.mParseDBHelper.IsUpdateStarted() && download.isEnabled());
    }

    /** Taps the country boxes so that only country (or none) is checked. */
    private void checkOnly(String country) {
        LinearLayout countries = view(R.id.llAvailableCountries);
        for (int i = 0; i < countries.getChildCount(); i++) {
            CheckBox box = (CheckBox) countries.getChildAt(i);
            // A box is tapped only when its state differs from whether its tag equals country;
            // with null, equals is false for every box, so every checked box is cleared.
            if (box.isChecked() != box.getTag().equals(country))
                box.performClick();
        }
    }
}
