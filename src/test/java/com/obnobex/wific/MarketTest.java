/*
 * Drives the market screen, opened from the fifth tab, through both of its products. With no
 * billing service set up by the test, the store shows no prices and refuses to buy, and a code
 * from the REDEEM class turns a product on instead. The code then moves to REDEEM_USED with the
 * user's email, and the product flag is saved on the user. PaidBillingService, bound under the
 * Play Store billing component, prices both SKUs, reports one as owned and lets the other be
 * bought through an activity result. Dialogs are looked up by fragment tag, and each action is
 * followed by idle so the main looper runs it.
 */
package com.obnobex.wific;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market's two products, buying through Play billing, redeeming a code. */
public class MarketTest extends AppTestCase {

    @Test
    public void unpaidStoreSellsNothingAndACodeTurnsAProductOn() throws Exception {
        allowSaveEventually(); // the used code is saved eventually
        ParseUser user = signUpUser();
        String code = "c" + unique;
        // This REDEEM row grants only the free-networks product: freeSite true, extraSite false.
        String redeemId = server("POST", "classes/REDEEM", new JSONObject().put("code", code)
                .put("freeSite", true).put("extraSite", false)).getString("objectId");
        // Query for this code's REDEEM_USED rows, used both to wait for the move and for cleanup.
        final String used = "classes/REDEEM_USED?where=" + URLEncoder.encode(new JSONObject().put("code", code).toString(), "UTF-8");
        try {
            startApp();
            waitForScreen(FragmentsID.FRAGMENT_MAIN);
            openMarket();
            // The free-networks product is the one selected when the market opens.
            assertEquals(app.getString(R.string.market_free_nets_title), text(R.id.textViewMarketProduct));
            assertEquals("", text(R.id.prize_free_nets)); // the stand-in store offers no prices
            view(R.id.ll_extra_nets_layout).performClick();
            assertEquals(app.getString(R.string.market_extra_nets_title), text(R.id.textViewMarketProduct));
            view(R.id.buttonBuyAction).performClick();
            idle();
            // the store refuses the purchase: no store screen, back on the main screen, still for sale
            assertNull(shadowOf(activity).getLastIntentSenderRequest());
            // Nor is a not-prepared toast shown, so the refusal leaves no message.
            assertFalse(ShadowToast.showedToast(app.getString(R.string.gp_not_prepared)));
            assertEquals(FragmentsID.FRAGMENT_MAIN, screen());
            openMarket();
            // After the refusal the product can still be bought.
            assertTrue(view(R.id.buttonBuyAction).isEnabled());

            view(R.id.buttonRedeemCode).performClick();
            idle();
            DialogFragment redeem = dialog("redeem_dialog");
            String unknownCode = app.getString(R.string.market_redeem_code_empty);
            // An empty code is answered at once with the unknown-code toast, without a wait.
            redeem(redeem, "");
            assertTrue(ShadowToast.showedToast(unknownCode));
            ShadowToast.reset();
            // An unknown code needs a server round trip, hence the wait; the redeem dialog stays
            // open afterwards.
            redeem(redeem, "x" + unique);
            waitUntil("unknown code told", () -> ShadowToast.showedToast(unknownCode));
            assertTrue(redeem.isAdded());

            // A known code closes the redeem dialog and opens the post-market dialog.
            redeem(redeem, code);
            waitUntil("thanks for the product", () -> dialog("post_market_dialog") != null);
            assertFalse(redeem.isAdded());
            dialog("post_market_dialog").getDialog().findViewById(R.id.buttonPostMarketClose).performClick();
            openMarket();
            view(R.id.ll_free_nets_layout).performClick();
            // The redeemed product shows as activated and can no longer be bought.
            assertEquals(app.getString(R.string.market_product_activated), text(R.id.prize_free_nets));
            assertFalse(view(R.id.buttonBuyAction).isEnabled());

            // The move is complete when one REDEEM_USED row exists and fetching the REDEEM row
            // returns an error.
            waitUntil("code moved to REDEEM_USED", () -> server("GET", used, null).getJSONArray("results").length() == 1
                    && server("GET", "classes/REDEEM/" + redeemId, null).has("error"));
            JSONObject row = server("GET", used, null).getJSONArray("results").getJSONObject(0);
            assertEquals(user.getEmail(), row.getString("email"));
            assertTrue(row.getBoolean("freeSite"));
            assertFalse(row.getBoolean("extraSite"));
            waitUntil("product kept on the user", () -> server("GET", "users/" + user.getObjectId(), null).optBoolean(Constants.USER_BOUGHT_FREE_SITE));
        } finally {
            // Cleanup covers the code in either class, whichever state the test stopped in.
            server("DELETE", "classes/REDEEM/" + redeemId, null);
            JSONArray rows = server("GET", used, null).getJSONArray("results");
            for (int i = 0; i < rows.length(); i++)
                server("DELETE", "classes/REDEEM_USED/" + rows.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Billing paid: the store says the user owns the extended networks and sells the open ones. */
    @Test
    public void paidStoreGrantsOwnedAndBoughtProducts() throws Exception {
        // Binding to the Play billing component now yields PaidBillingService, so the app talks to
        // it as its store.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PaidBillingService(Constants.SKU_EXTRA_NETS));
        ParseUser user = signUpUser();
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        openMarket();
        // The price comes from the service's DETAILS_LIST; the extended networks show as activated
        // because getPurchases reports them owned.
        assertEquals("1,99 €", text(R.id.prize_free_nets));
        assertEquals(app.getString(R.string.market_product_activated), text(R.id.prize_extra_nets));

        view(R.id.buttonBuyAction).performClick();
        idle();
        ShadowActivity.IntentSenderRequest store = shadowOf(activity).getLastIntentSenderRequest();
        // Buying starts the BUY_INTENT for a result, and the recorded request carries code 10001.
        assertEquals(10001, store.requestCode);
        // RESPONSE_CODE 0 with the free-networks purchase JSON is handed back as the store's
        // result for that request.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PaidBillingService.purchase(Constants.SKU_FREE_NETS))
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
        shadowOf(activity).callOnActivityResult(store.requestCode, Activity.RESULT_OK, bought);
        idle();
        dialog("post_market_dialog").getDialog().findViewById(R.id.buttonPostMarketClose).performClick();
        openMarket();
        view(R.id.ll_free_nets_layout).performClick();
        // After purchase both the buy button and the price label read as activated.
        assertEquals(app.getString(R.string.market_product_activated), text(R.id.buttonBuyAction));
        assertEquals(app.getString(R.string.market_product_activated), text(R.id.prize_free_nets));
        waitUntil("purchase kept on the user", () -> server("GET", "users/" + user.getObjectId(), null).optBoolean(Constants.USER_BOUGHT_FREE_SITE));
    }

    private void openMarket() {
        view(R.id.toggleButton5).performClick();
        idle();
        view(R.id.buttonMarket).performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void redeem(DialogFragment redeem, String code) {
        ((EditText) redeem.getDialog().findViewById(R.id.editTextRedeemCode)).setText(code);
        redeem.getDialog().findViewById(R.id.buttonRedeemAction).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A Play Store billing service that answers paid: both products priced, one owned, purchases allowed. */
    static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * The one SKU getPurchases reports, in each of its three lists.
         */
        private final String owned;

        PaidBillingService(String ownedSku) {
            owned = ownedSku;
        }

        static String purchase(String sku) {
            // Purchase JSON holding productId, purchase token "t"+sku and an empty
            // developerPayload; the same form serves getPurchases and the activity result.
            return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t" + sku + "\",\"developerPayload\":\"\"}";
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK response, so every call answers success.
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Prices for both SKUs, so the market can show a price for each.
            b.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList(
                    "{\"productId\":\"" + Constants.SKU_FREE_NETS + "\",\"price\":\"1,99 €\"}",
                    "{\"productId\":\"" + Constants.SKU_EXTRA_NETS + "\",\"price\":\"2,99 €\"}")));
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The PendingIntent the app launches for a result; the shadow activity records that
            // request.
            b.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), android.app.PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Item, data and signature lists are parallel, one entry each for the owned SKU.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(owned)));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchase(owned))));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("signature")));
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Consuming always succeeds.
            return 0;
        }
    }
}
