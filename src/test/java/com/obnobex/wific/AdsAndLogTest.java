/*
 * Checks when the main screen shows the ad banner and when the app writes its debug log file.
 * Tests seed the start counter, the user's purchases and badges, or the Logger switch. They then
 * start or restart the app at the main screen and inspect the adNestView container or the external
 * Wific/Log directory.
 */
package com.obnobex.wific;

import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.obnobex.wific.log.Logger;
import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseUser;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad banner and the debug log file. */
public class AdsAndLogTest extends AppTestCase {

    @Test
    public void bannerFromTheFifthStart() throws Exception {
        signUpUser();
        app.mPrefs.edit().putInt(Constants.PREFS_ADS_RUN_APP, 3).commit(); // three starts before
        // With three starts recorded, this fourth start must still show no banner.
        startAtMain();
        assertNoBanner();

        // The fifth start brings the banner, shown asynchronously, hence the wait.
        restartAtMain();
        final LinearLayout ads = view(R.id.adNestView);
        waitUntil("banner shown", () -> ads.getVisibility() == View.VISIBLE);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void noBannerOnceAProductOrTheBeginnerBadgeRemovesIt() throws Exception {
        ParseUser user = signUpUser();
        user.put(Constants.USER_BOUGHT_EXTRA_SITE, true);
        user.save();
        // A high start count rules out the count as the reason no banner shows; only the bought
        // product can be.
        app.mPrefs.edit().putInt(Constants.PREFS_ADS_RUN_APP, 9).commit();
        startAtMain();
        assertNoBanner();

        // no product any more (also on this device), but the three beginner badges
        user.put(Constants.USER_BOUGHT_EXTRA_SITE, false);
        user.addAll(Constants.USER_BADGES, Arrays.asList("SberacSiti1", "LovecPripojeni1", "Pomocnik1"));
        user.save();
        // Clears the device's own record of the product too, so only the badges can explain the
        // missing banner.
        app.mPrefs.edit().putBoolean(Constants.PREFS_KEY_PRODUCT_EXTENDED_SITES, false).commit();
        restartAtMain();
        assertNoBanner();
        assertFalse(app.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS)); // the badge removed it
    }

    @Test
    public void debugLogFileOnceEnabled() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Wific/Log");
        signUpUser();
        startAtMain();
        view(R.id.toggleButton2).performClick(); // the map screen logs its creation
        idle();
        // With logging off, even creating the map screen must not create the log directory.
        assertFalse(dir.exists());

        Logger.setEnabled(true);
        try {
            view(R.id.toggleButton1).performClick();
            idle();
            view(R.id.toggleButton2).performClick();
            idle();
        } finally {
            Logger.setEnabled(false);
        }
        File[] files = dir.listFiles();
        // All entries of this run land in one file named with the date.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("Wific_v__\\d{4}_\\d\\d_\\d\\d\\.log"));
        String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" : Logging enabled.\n"));
        assertTrue(log, log.contains(" : MapFragment onCreateView\n"));
        // The disable in finally leaves no entry of its own in the file.
        assertFalse(log, log.contains("Logging disabled."));
    }

    private void startAtMain() throws Exception {
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
    }

    /** The user leaves the app and starts it again. */
    private void restartAtMain() throws Exception {
        controller.pause().stop().destroy();
        startAtMain();
    }

    /**
     * Idles first so any pending banner work has run before the container is checked for being
     * hidden and empty.
     */
    private void assertNoBanner() {
        LinearLayout ads = view(R.id.adNestView);
        idle();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
