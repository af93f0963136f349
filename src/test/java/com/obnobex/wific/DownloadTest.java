package com.obnobex.wific;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local database of the networks of the user's countries, and the start from it. */
public class DownloadTest extends AppTestCase {
    private static final double VIENNA_LAT = 48.2082;
    private static final double VIENNA_LON = 16.3738;

    @Before
    public void inAustria() {
        allowSaveEventually();
        setDeviceLocation(VIENNA_LAT, VIENNA_LON);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
    }

    /**
     * Holding the helper's lock (updateNewNetworksTable is synchronized) keeps the download
     * from storing its first page until the download screen has been looked at.
     */
    @Test
    public void firstDownloadFillsTheLocalDatabaseThenMainScreen() throws Exception {
        String ssid = "at" + unique;
        postNetwork("WAT", networkRow(ssid, VIENNA_LAT + 0.001, VIENNA_LON, System.currentTimeMillis()));
        signUpUser();
        TextView progress;
        synchronized (app.mParseDBHelper) {
            startApp();
            progress = downloadScreenProgress();
            assertEquals(app.getString(R.string.initializing), progress.getText().toString());
        }
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        assertTrue(progress.getText().toString(), progress.getText().toString()
                .matches(app.getString(R.string.downloading_local_db).replace("%d", "[1-9][0-9]*")));
        assertTrue(app.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE, 0) > 0);
        waitForUpdateDoneToast();
        assertEquals(1, app.mParseDBHelper.getNetworksWithSSID(ssid).size());
    }

    /**
     * A download stopped as WificActivity.onDestroy
     * stops it (finishUpdate) keeps its page staged, no watermark, and ends on the Wi-Fi screen,
     * whose button checks the connection again.
     */
    @Test
    public void stoppedDownloadShowsWifiScreenWhichTriesAgain() throws Exception {
        String ssid = "at" + unique;
        postNetwork("WAT", networkRow(ssid, VIENNA_LAT, VIENNA_LON, System.currentTimeMillis()));
        signUpUser();
        synchronized (app.mParseDBHelper) {
            startApp();
            downloadScreenProgress();
            Thread download = app.mParseDBHelper.getUpdateThread();
            waitUntil("download waiting to store its page", () -> download.getState() == Thread.State.BLOCKED
                    && download.getStackTrace()[0].getMethodName().equals("updateNewNetworksTable"));
            app.mParseDBHelper.finishUpdate(null, false, false, 0);
        }
        waitForScreen(FragmentsID.FRAGMENT_WIFI);
        assertTrue(app.mParseDBHelper.hasPendingNetworks());
        assertFalse(app.mPrefs.contains(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + "WAT"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Button tryAgain = view(R.id.buttonWifiTryAgain);
        assertEquals(app.getString(R.string.download), tryAgain.getText().toString());
        tryAgain.performClick();
        idle();
        assertEquals(FragmentsID.FRAGMENT_WIFI, screen());
        assertEquals(app.getString(R.string.try_again), tryAgain.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.textViewDownloading).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        tryAgain.performClick();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        waitForUpdateDoneToast();
        assertEquals(1, app.mParseDBHelper.getNetworksWithSSID(ssid).size());
    }

    /** With a local database the start computes the nearby networks and shows them. */
    @Test
    public void startWithLocalDatabaseShowsNearbyNetworks() throws Exception {
        String ssid = "near" + unique;
        signUpUser();
        putLocalNetwork("o" + unique, ssid, "b" + unique, VIENNA_LAT + 0.001, VIENNA_LON);
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        waitUntil("nearby list", () -> {
            ListView list = view(R.id.wifiListView);
            return list != null && list.getAdapter().getCount() == 1
                    && ssid.equals(((WifiItem) list.getAdapter().getItem(0)).ssid);
        });
    }

    /** The server config forces a newer version; the screen's button opens the store page. */
    @Test
    public void forcedUpdateScreenOpensStorePage() throws Exception {
        signUpUser();
        putLocalNetwork("o" + unique, "s" + unique, "b" + unique, VIENNA_LAT, VIENNA_LON);
        waitUntil("the app's config fetch", () -> app.mPrefs.contains(Constants.PREFS_ALLOWED_DELETE_REQUEST_COUNT));
        // Other tests share the server: the forcing config is there only while this app fetches it.
        JSONObject old = server("GET", "config", null).getJSONObject("params");
        server("PUT", "config", new JSONObject().put("params", new JSONObject()
                .put("androidForcingUpdate", true).put("androidForcingUpdateLastVersion", 99)));
        try {
            ParseConfig.get();
        } finally {
            JSONObject restore = new JSONObject();
            for (String key : new String[]{"androidForcingUpdate", "androidForcingUpdateLastVersion"})
                restore.put(key, old.has(key) ? old.get(key) : new JSONObject().put("__op", "Delete"));
            server("PUT", "config", new JSONObject().put("params", restore));
        }
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_FORCE_UPDATE);
        view(R.id.buttonGoToStore).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.obnobex.wific", store.getDataString());
    }

    /** From the fifth start the like prompt, and on the next start the rate prompt; both kept on the user. */
    @Test
    public void likeThenRatePromptsAfterEnoughStarts() throws Exception {
        ParseUser user = signUpUser();
        putLocalNetwork("o" + unique, "s" + unique, "b" + unique, VIENNA_LAT, VIENNA_LON);
        app.mPrefs.edit().putInt(Constants.PREFS_RUN_APP, 8).commit();
        newProcess();
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_LIKE);
        view(R.id.buttonLRCancel).performClick();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);

        controller.pause().stop().destroy();
        newProcess();
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_RATE);
        view(R.id.buttonLRAction).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.obnobex.wific",
                shadowOf(activity).getNextStartedActivity().getDataString());
        waitUntil("both prompts kept on the server user", () -> {
            JSONObject u = server("GET", "users/" + user.getObjectId(), null);
            return u.optBoolean("bylVyzvanLajkovat") && u.optBoolean("bylVyzvanOhodnotitVerzi");
        });
    }

    /**
     * On Wi-Fi the main screen updates the stale country (never updated), moves the staged
     * rows into the local database with a toast, and removes the networks listed in DELETED, past
     * its first 100 entries too.
     */
    @Test
    public void backgroundUpdateOnWifi() throws Exception {
        String ssid = "at" + unique;
        String goneBssid = "gone" + unique;
        signUpUser();
        app.mPrefs.edit().putString("prefs_last_countries", "AT").commit();
        putLocalNetwork("gone" + unique, "gone" + unique, goneBssid, VIENNA_LAT, VIENNA_LON);
        postNetwork("WAT", networkRow(ssid, VIENNA_LAT + 0.001, VIENNA_LON, System.currentTimeMillis()));
        for (int i = 0; i < 100; i++)
            postNetwork("DELETED", new JSONObject().put("BSSID", "other" + i + unique));
        postNetwork("DELETED", new JSONObject().put("BSSID", goneBssid));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        waitForUpdateDoneToast();
        assertEquals(1, app.mParseDBHelper.getNetworksWithSSID(ssid).size());
        assertTrue(app.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + "WAT", 0) > 0);
        waitUntil("deleted network removed", () -> app.mPrefs.contains(Constants.PREFS_KEY_LAST_DELETED));
        assertTrue(app.mParseDBHelper.getNetworksWithBSSID(goneBssid).isEmpty());
    }

    /** The download screen's progress text, once its view is there. */
    private TextView downloadScreenProgress() throws Exception {
        waitUntil("download screen", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("wific_download_db");
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag("wific_download_db").getView()
                .findViewById(R.id.textViewProgress);
    }

    /** Waits for the toast that ends moving the staged rows into the local database. */
    private void waitForUpdateDoneToast() throws Exception {
        waitUntil("update-done toast", () -> app.mParseDBHelper.newwifi > 0 && String.format(
                app.getString(R.string.update_done_with_data2), app.mParseDBHelper.newwifi).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The like and rate prompts are offered once per app process (WificActivity.MARKET_ACTION_AVAILABLE). */
    private static void newProcess() throws Exception {
        Field f = WificActivity.class.getDeclaredField("MARKET_ACTION_AVAILABLE");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }
}
