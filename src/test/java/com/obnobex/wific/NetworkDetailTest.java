/*
 * Exercises a network's detail dialog end to end against the live backend: networks are created on
 * the server, scan results are faked through the shadow Wi-Fi manager, and the app is started on
 * the main screen. The helpers chain the UI steps: nearby opens the nearby list, details opens a
 * network's dialog from it and returns its first password row, modify goes on into the modify
 * dialog and presses one of its buttons, and enter types into a dialog field and saves. Server
 * state is read back through onServer. Because the app writes in the background, results are
 * polled with waitUntil instead of being checked once.
 */
package com.obnobex.wific;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A network's details and its changes. */
public class NetworkDetailTest extends AppTestCase {

    /**
     * Fetches the WCZ row by object id through the REST helper; once the row is deleted, the
     * answer carries an error key, which the owner test waits for.
     */
    private JSONObject onServer(String id) throws Exception {
        return server("GET", "classes/WCZ/" + id, null);
    }

    /**
     * Each call taps toggleButton1 again and rereads the list, which is why waitUntil can poll it
     * to see renames and removals arrive.
     */
    private List<String> nearby() {
        view(R.id.toggleButton1).performClick();
        idle();
        return listedTexts(R.id.wifiListView, R.id.textViewWName);
    }

    /** Opens the network's details from the nearby list; the first password's row. */
    private View details(String ssid) {
        nearby();
        tapRow(R.id.wifiListView, R.id.textViewWName, ssid);
        // populateItems makes the shadow list build its rows; without it getChildAt(0) would have
        // no child to return.
        ListView passwords = dialogView("wifi_detail_dialog", R.id.passListView);
        shadowOf(passwords).populateItems();
        return passwords.getChildAt(0);
    }

    private void tap(View view) {
        view.performClick();
        idle();
    }

    /** Opens the network's details, then Modify and its button. */
    private void modify(String ssid, int button) {
        details(ssid);
        tap(dialogView("wifi_detail_dialog", R.id.buttonModifyWifi));
        tap(dialogView("wifi_modify_dialog", button));
    }

    /** Types text into the dialog's field and taps its button; the latest toast. */
    private String enter(String dialog, int field, int button, String text) {
        ((EditText) dialogView(dialog, field)).setText(text);
        tap(dialogView(dialog, button));
        // Returns whatever toast is latest, which can be one shown earlier when the tap shows
        // none, so callers reset toasts where that matters.
        return ShadowToast.getTextOfLatestToast();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void detailsShowPasswordsConnectCopyRateOnceAndTechnical() throws Exception {
        // createNetwork returns the server object id, which onServer uses later to read the row
        // back.
        String id = createNetwork("n" + unique, "7a:" + unique, 100, false, false, null);
        // One WPA2 scan result whose SSID and BSSID match the created network, so the network
        // shows in the nearby list.
        shadowOf(app.mWifiManager).setScanResults(Arrays.asList(ShadowScanResult.newInstance("n" + unique, "7a:" + unique, "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        signUpUser();
        startAtMainScreen("n" + unique);
        View password = details("n" + unique);
        assertEquals("at n" + unique, ((TextView) dialogView("wifi_detail_dialog", R.id.textViewDWifiPlace)).getText().toString());
        assertEquals("pn" + unique, ((TextView) password.findViewById(R.id.textViewWIPass)).getText().toString());
        assertEquals("1", ((TextView) password.findViewById(R.id.textViewRatingPassword)).getText().toString());

        // The action button shows the connecting toast, copies the password and adds a
        // WifiConfiguration whose SSID and preSharedKey are both quoted, as that class expects for
        // WPA keys.
        tap(password.findViewById(R.id.buttonAction));
        assertEquals(activity.getString(R.string.connecting_to_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals("pn" + unique, clipboard());
        WifiConfiguration config = app.mWifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"n" + unique + "\" \"pn" + unique + "\"", config.SSID + " " + config.preSharedKey);

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("");
        tap(details("n" + unique).findViewById(R.id.textViewRatingPassword));
        assertEquals(activity.getString(R.string.password_copied), ShadowToast.getTextOfLatestToast());
        assertEquals("pn" + unique, clipboard());

        tap(details("n" + unique).findViewById(R.id.buttonPlus));
        assertEquals(activity.getString(R.string.post_rate_pass), ShadowToast.getTextOfLatestToast());
        // The vote reaches the server in the background, so plusu is polled until it reads 3.
        waitUntil("plus on the server", () -> onServer(id).getJSONArray("hesla").getJSONObject(0).getInt("plusu") == 3);
        // Toasts are reset so that a null latest toast proves the minus tap showed nothing; with
        // minusu still reading 1 at the end, a second vote on the same password is ignored.
        ShadowToast.reset();
        tap(details("n" + unique).findViewById(R.id.buttonMinus));
        assertNull(ShadowToast.getTextOfLatestToast());

        details("n" + unique);
        // Tapping the info area opens the technical dialog, which shows the network's BSSID.
        tap(dialogView("wifi_detail_dialog", R.id.layoutDInfo));
        assertEquals("7a:" + unique, ((TextView) dialogView("wifi_technical_detail_dialog", R.id.textViewTDBSSID)).getText().toString());
        assertEquals(1, onServer(id).getJSONArray("hesla").getJSONObject(0).getInt("minusu"));
    }

    @Test
    public void openNetworkConnectsWithoutPassword() throws Exception {
        createNetwork("o" + unique, "7b:" + unique, 100, true, false, null);
        shadowOf(app.mWifiManager).setScanResults(Arrays.asList(ShadowScanResult.newInstance("o" + unique, "7b:" + unique, "[ESS]", -50, 2412)));
        ParseUser user = signUpUser();
        // The flag is saved on the user before the app starts, so the started app reads it.
        user.put(Constants.USER_BOUGHT_FREE_SITE, true);
        user.save();
        startAtMainScreen("o" + unique);
        nearby();
        tapRow(R.id.wifiListView, R.id.textViewWName, "o" + unique);
        tap(dialogView("wifi_detail_dialog", R.id.buttonConnectNoPass));
        assertEquals(activity.getString(R.string.connecting_to_wifi), ShadowToast.getTextOfLatestToast());
        // An open network is configured by its quoted SSID alone, with no key.
        assertEquals("\"o" + unique + "\"", app.mWifiManager.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void modifyRenamesDescribesAndAddsPassword() throws Exception {
        String id = createNetwork("r" + unique, "8a:" + unique, 100, false, false, null);
        signUpUser();
        startAtMainScreen("r" + unique);
        modify("r" + unique, R.id.buttonWifiName);
        // The rename field starts filled with the current SSID.
        assertEquals("r" + unique, ((EditText) dialogView("wifi_rename_dialog", R.id.editTextWifiSSID)).getText().toString());
        // An empty name is refused with the empty_name toast.
        assertEquals(activity.getString(R.string.empty_name), enter("wifi_rename_dialog", R.id.editTextWifiSSID, R.id.buttonSaveWifiName, ""));
        enter("wifi_rename_dialog", R.id.editTextWifiSSID, R.id.buttonSaveWifiName, "s" + unique);
        waitUntil("renamed on the server", () -> onServer(id).getString("SSID").equals("s" + unique));
        // The new name must also reach the nearby list, which is reread on each poll.
        waitUntil("renamed nearby", () -> nearby().contains("s" + unique));

        modify("s" + unique, R.id.buttonWifiDesc);
        enter("desc_rename_dialog", R.id.editTextWifiSSID, R.id.buttonSaveWifiName, "by the river");
        waitUntil("described on the server", () -> onServer(id).getString("name").equals("by the river"));

        modify("s" + unique, R.id.buttonAddPass);
        // pr plus the suffix repeats the password the network already has, the same pattern as pn
        // for the n network above, so the dialog answers pass_exists.
        assertEquals(activity.getString(R.string.pass_exists), enter("wifi_add_password_dialog", R.id.editTextWifiPass, R.id.buttonAPSave, "pr" + unique));
        modify("s" + unique, R.id.buttonAddPass);
        assertEquals(activity.getString(R.string.pass_added), enter("wifi_add_password_dialog", R.id.editTextWifiPass, R.id.buttonAPSave, "second"));
        waitUntil("password on the server", () -> onServer(id).getJSONArray("hesla").length() == 2);
        // The new password is appended after the existing one, at index 1 of hesla.
        assertEquals("second", onServer(id).getJSONArray("hesla").getJSONObject(1).getString("heslo"));
    }

    /**
     * reason is the item's index in the delete dialog's list; the tests use 5, 2 and 0.
     */
    private void suggestDeletion(String ssid, int reason) {
        modify(ssid, R.id.buttonDeleteWifi);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason);
        idle();
    }

    @Test
    public void suggestDeletionCountsAndProviderReasonOpensEmail() throws Exception {
        String d = createNetwork("d" + unique, "9a:" + unique, 100, false, false, null);
        String e = createNetwork("e" + unique, "9b:" + unique, 200, false, false, null);
        signUpUser();
        startAtMainScreen("e" + unique);
        // Reason 5 only counts the request on the server, and the network also drops out of the
        // nearby list.
        suggestDeletion("d" + unique, 5); // fake or scam
        assertEquals(activity.getString(R.string.deletion_suggested), ShadowToast.getTextOfLatestToast());
        waitUntil("suggestion on the server", () -> onServer(d).getInt("pocetPozadavkuNaSmazani") == 1);
        waitUntil("gone nearby", () -> !nearby().contains("d" + unique));

        suggestDeletion("e" + unique, 2);
        // Reason 2 starts a chooser whose EXTRA_INTENT holds the mail intent, so its body is read
        // from there and must carry the BSSID.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("9b:" + unique));
        waitUntil("suggestion on the server", () -> onServer(e).getInt("pocetPozadavkuNaSmazani") == 1);
    }

    @Test
    public void ownerMovesNetworkOnMapAndDeletesIt() throws Exception {
        // The signed-up user's id is passed to createNetwork, so this user owns the network and it
        // is listed behind toggleButton4.
        String id = createNetwork("o" + unique, "9c:" + unique, 100, false, false, signUpUser().getObjectId());
        startAtMainScreen("o" + unique);
        tap(view(R.id.toggleButton4));
        tapRow(R.id.myWifiListView, R.id.textViewWDistance, "o" + unique);
        tap(dialogView("wifi_detail_dialog", R.id.buttonModifyWifi));
        tap(dialogView("wifi_modify_dialog", R.id.buttonWifiChangePosition));
        waitUntil("map", () -> map() != null && !map().getMarkers().isEmpty());
        assertEquals(activity.getString(R.string.change_position_message), ShadowToast.getTextOfLatestToast());
        // 500 / 111195.0 degrees of latitude is about 500 m north, since one degree of latitude is
        // about 111195 m; after the long click, the server latitude must equal this camera target.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 500 / 111195.0, LON), 16));
        mapView().getView().performLongClick();
        // Compared within 1e-9 degrees because the latitude passes through double arithmetic and
        // the server.
        waitUntil("moved on the server", () -> Math.abs(onServer(id).getJSONObject("GeoPoint").getDouble("latitude") - (LAT + 500 / 111195.0)) < 1e-9);

        // For the owner, reason 0 deletes the network outright: the WCZ row goes and a DELETED row
        // with its BSSID appears.
        suggestDeletion("o" + unique, 0);
        // Finds DELETED rows with this BSSID through a JSON where clause, URL-encoded into the
        // path.
        String deleted = "classes/DELETED?where=" + URLEncoder.encode(new JSONObject().put("BSSID", "9c:" + unique).toString(), "UTF-8");
        try {
            waitUntil("deleted on the server", () -> onServer(id).has("error") && server("GET", deleted, null).getJSONArray("results").length() == 1);
        } finally {
            JSONArray rows = server("GET", deleted, null).getJSONArray("results");
            for (int i = 0; i < rows.length(); i++)
                server("DELETE", "classes/DELETED/" + rows.getJSONObject(i).getString("objectId"), null);
        }
    }
}
