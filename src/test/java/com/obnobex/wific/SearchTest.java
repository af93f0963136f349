/*
 * Drives the search screen against networks stored on the server and against faked Wi-Fi scans.
 * search types the query, taps start and polls until the start button is enabled again, which
 * marks a finished search. found reads the result list and drops SSIDs that do not end in this
 * run's unique suffix, so other data on the server does not matter. history reopens the search
 * screen and reads the chips in llLastSearch, and deleteChip long-presses a chip and picks an item
 * in the dialog that follows.
 */
package com.obnobex.wific;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestCase {

    private void search(String text) throws Exception {
        ((EditText) view(R.id.editTextSearch)).setText(text);
        view(R.id.buttonStartSearch).performClick();
        // The start button stays disabled while a search runs, so its return marks the end.
        waitUntil("search done", () -> view(R.id.buttonStartSearch).isEnabled());
    }

    /** The history the search screen shows when opened again. */
    private List<String> history() {
        // Reopening the screen rebuilds the chip row from the stored history.
        view(R.id.imageButtonSearch).performClick();
        idle();
        List<String> shown = new ArrayList<>();
        ViewGroup chips = view(R.id.llLastSearch);
        for (int i = 0; i < chips.getChildCount(); i++)
            shown.add(((TextView) chips.getChildAt(i)).getText().toString());
        return shown;
    }

    private void deleteChip(String text) {
        ViewGroup chips = view(R.id.llLastSearch);
        for (int i = 0; i < chips.getChildCount(); i++)
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(text))
                chips.getChildAt(i).performLongClick();
        idle();
        // Item 1 of the long-press dialog removes the chip.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }

    private List<String> found() {
        List<String> ssids = listedTexts(R.id.listViewSearchResult, R.id.textViewSSSID);
        ssids.removeIf(s -> !s.endsWith(unique));
        return ssids;
    }

    @Test
    public void searchByNamePartOrBssidAndScanAround() throws Exception {
        createNetwork("Cafe" + unique, "ca:" + unique, 100, false, false, null);
        createNetwork("bar" + unique, "ba:" + unique, 200, false, false, null);
        signUpUser();
        startAtMainScreen("bar" + unique);
        view(R.id.imageButtonSearch).performClick();
        idle();
        // Matching ignores case and accepts part of the name: aFE plus the uppercased suffix finds
        // Cafe plus the suffix.
        search("aFE" + unique.toUpperCase());
        assertEquals(Arrays.asList("Cafe" + unique), found());
        // A network's BSSID finds it as well.
        search("ba:" + unique);
        assertEquals(Arrays.asList("bar" + unique), found());
        search("nothing" + unique);
        assertEquals(View.VISIBLE, view(R.id.textViewNoResults).getVisibility());
        // An empty query starts a scan; with null scan results the broadcast ends that scan with
        // nothing found, and the start button must still come back.
        shadowOf(app.mWifiManager).setScanResults(null);
        ((EditText) view(R.id.editTextSearch)).setText("");
        view(R.id.buttonStartSearch).performClick();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // a scan that ends with no results
        waitUntil("search given back", () -> view(R.id.buttonStartSearch).isEnabled());

        // The second result has an empty SSID but the BSSID of the Cafe network.
        shadowOf(app.mWifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("bar" + unique, "ba:" + unique, "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("", "ca:" + unique, "[WPA2-PSK-CCMP]", -60, 2412)));
        search("");
        // The toast reports 1 network, though both known networks end up listed.
        assertEquals(String.format(activity.getString(R.string.nets_scanned), 1), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("bar" + unique, "Cafe" + unique), found());
        // Tapping a result opens that network's detail dialog.
        tapRow(R.id.listViewSearchResult, R.id.textViewSSSID, "Cafe" + unique);
        assertEquals("Cafe" + unique, ((TextView) dialogView("wifi_detail_dialog", R.id.textViewDWifiName)).getText().toString());
    }

    /** On a high-density screen too, the history chips' text has the size of text_size_small. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void historyKeepsSixNewestFirstAndDeletes() throws Exception {
        createNetwork("h" + unique, "aa:" + unique, 100, false, false, null);
        signUpUser();
        startAtMainScreen("h" + unique);
        view(R.id.imageButtonSearch).performClick();
        idle();
        // Seven searches, a to g; only the six newest are kept, newest first, so a drops out.
        for (String s : Arrays.asList("a", "b", "c", "d", "e", "f", "g"))
            search(s);
        assertEquals(Arrays.asList("g", "f", "e", "d", "c", "b"), history());
        assertEquals(activity.getResources().getDimension(R.dimen.text_size_small),
                ((TextView) ((ViewGroup) view(R.id.llLastSearch)).getChildAt(0)).getTextSize(), 0.01);
        // Searching c again moves it to the front instead of adding a duplicate.
        search("c");
        assertEquals(Arrays.asList("c", "g", "f", "e", "d", "b"), history());
        ((ViewGroup) view(R.id.llLastSearch)).getChildAt(2).performClick();
        // Tapping the third chip, f, fills the field, runs that search and moves f to the front.
        waitUntil("search done", () -> view(R.id.buttonStartSearch).isEnabled());
        assertEquals("f", ((EditText) view(R.id.editTextSearch)).getText().toString());
        assertEquals(Arrays.asList("f", "c", "g", "e", "d", "b"), history());
        deleteChip("e");
        deleteChip("b");
        assertEquals(Arrays.asList("f", "c", "g", "d"), history());
        search("h");
        // After two deletions there is room, so h is added without dropping anything, giving five
        // chips.
        assertEquals(Arrays.asList("h", "f", "c", "g", "d"), history());
    }
}
