/*
 * Wraps IabHelper to sell two one-time in-app products and reflect their ownership in the app's
 * WificProduct. The constructor builds the helper and starts asynchronous setup. On success, the
 * setup listener queries the inventory for both ids, caches their prices, and passes ownership
 * flags to setInAppProducts. runBuyingProcess launches the purchase flow; its listener updates the
 * product and sends analytics events. handleResultBuyingProcess forwards the activity result to
 * the helper. releaseService disposes of the helper and nulls mHelper, which every pending
 * callback checks before doing anything.
 */
package com.obnobex.wific.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnobex.wific.Constants;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingHelper {
    private WificActivity    mActivity;
    private WificApp         mApp;

    /**
     * Set to null by releaseService; each asynchronous callback checks it first so that a released
     * helper ends the work.
     */
    private IabHelper        mHelper;
    /**
     * Stays null until an inventory query succeeds; after that it holds one price string per
     * product id that returned details.
     */
    private ArrayList<String>   mInAppProductsPrice = null;
    /**
     * Set when a purchase is launched and read by the purchase listener when the store reports the
     * item as already owned.
     */
    private String              mLastSku = null;

    /**
     * setActivity runs before the helper is built because it fills mActivity and mApp, which the
     * setup callbacks read.
     */
    public BillingHelper(Activity activity) {
        setActivity(activity);
        String base64EncodedPublicKey = getEncodedPublicKey();
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        initHelper();
    }

    /**
     * The cast requires a WificActivity; any other Activity throws ClassCastException here. The
     * method can be called again later to point the callbacks at a new activity instance.
     */
    public void setActivity(Activity activity) {
        mActivity = (WificActivity) activity;
        mApp = (WificApp)mActivity.getApplication();
    }

    private String getEncodedPublicKey() {
        // base64-encoded RSA public key from Google Play licensing and in-app billing
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    private void initHelper() {
        if (mHelper != null) {
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(false);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // 7: item already owned
                        if (result.getResponse() == 7) {
                            // In the already-owned case, ownership comes from the stored
                            // "prefs_last_sku" value. The purchase path in this class resets that
                            // value to an empty string, which matches neither id, so both flags
                            // end up false.
                            if (mApp != null) {
                                String lastsku = mApp.mPrefs.getString("prefs_last_sku","");
                                if (mApp.mProduct != null && lastsku != null) {
                                    mApp.mProduct.setInAppProducts(
                                            mActivity,
                                            lastsku.equals("wific_free_wifi"),
                                            lastsku.equals("wific_extended_wifi"),
                                            true
                                    );
                                    // Only notifies an activity that is still alive, because the
                                    // callback can arrive after it has started finishing.
                                    if (mActivity != null && !mActivity.isFinishing()) {
                                        mActivity.productAlreadyOwned();
                                    }
                                }
                            }
                        } else {
                            // Oh noes, there was a problem.
                            Log.d("Wific", "Problem setting up In-app Billing: " + result);
                        }
                    } else {
                        // Hooray, IAB is fully set up!
                        if (mHelper != null) {
                            Log.d("Wific", "Setup successful. Querying inventory.");

                            // These two ids are the ones whose details and purchases are
                            // requested. Passing true asks the helper to include product details,
                            // which is where the prices come from.
                            final ArrayList<String> skuList = new ArrayList<>();
                            skuList.add("wific_free_wifi");
                            skuList.add("wific_extended_wifi");

                            // load the price of each product and check if they're owned by the user
                            mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    Log.d("Wific", "Query inventory finished.");

                                    // Have we been disposed of in the meantime? If so, quit.
                                    if (mHelper == null) {
                                        return;
                                    }

                                    // Is it a failure?
                                    if (result.isFailure()) {
                                        Log.d("Wific", "Failed to query inventory: " + result);
                                        return;
                                    }

                                    // Returns before the prices are stored, so mInAppProductsPrice
                                    // keeps its earlier value when the activity is finishing.
                                    if (mActivity == null || mActivity.isFinishing())
                                        return;

                                    // get sku (products) price's
                                    ArrayList<String> inAppProductsPriceList = new ArrayList<String>();
                                    List<String> inAppProductDetails = getInAppDetails();
                                    boolean bInvAvailable = (inventory != null) & (inventory.mSkuMap != null);
                                    if (bInvAvailable) {
                                        // Prices are appended in the order of
                                        // Constants.INAPP_WIFIC_SKU, and ids without details are
                                        // skipped. For example, if both ids return details, the
                                        // list is [price of first id, price of second id].
                                        for (int s = 0; s < inAppProductDetails.size(); s++) {
                                            SkuDetails skuDetails = inventory.getSkuDetails(inAppProductDetails.get(s));
                                            if (skuDetails != null) {
                                                inAppProductsPriceList.add(skuDetails.getPrice());
                                            }
                                        }
                                    }
                                    // Replaces the cache as a whole rather than merging into it,
                                    // so callers holding the previous list keep the old values.
                                    mInAppProductsPrice = inAppProductsPriceList;

                                    // A null Purchase means the user does not own that product;
                                    // only non-null purchases that pass verifyDeveloperPayload set
                                    // a flag.
                                    Purchase premiumFreeNets = inventory.getPurchase("wific_free_wifi");
                                    Purchase premiumExtraNets = inventory.getPurchase("wific_extended_wifi");

                                    WificProduct product = mActivity.getProduct();
                                    if (product != null) {
                                        product.setInAppProducts(
                                                mActivity,
                                                premiumFreeNets != null &&
                                                        verifyDeveloperPayload(premiumFreeNets),
                                                premiumExtraNets != null &&
                                                        verifyDeveloperPayload(premiumExtraNets),
                                                true);

                                        if (premiumFreeNets != null &&
                                                verifyDeveloperPayload(premiumFreeNets)) {
                                            Log.d("Wific", "User acquired free nets");
                                        }
                                        if (premiumExtraNets != null &&
                                                verifyDeveloperPayload(premiumExtraNets)) {
                                            Log.d("Wific", "User acquired extra nets");
                                        }
                                        setWaitScreen(false);
                                        Log.d("Wific", "Initial inventory query finished; enabling main UI.");
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a new mutable list on each call, so callers can change it without touching the
     * constant array.
     */
    protected List<String>  getInAppDetails() {
        List<String> inAppList = new ArrayList<>();
        inAppList.addAll(Arrays.asList(Constants.INAPP_WIFIC_SKU));
        return inAppList;
    }

    /**
     * Returns the cached list itself, or null before the first successful inventory query.
     */
    public List<String> getAvailablePrices() {
        return mInAppProductsPrice;
    }

    /**
     * Maps the first product id to index 0 and the second to index 1 of the cached prices.
     * Example: with ["1.99","3.99"], "wific_extended_wifi" gives "3.99". Null input, any other id,
     * or fewer than two cached prices gives null.
     */
    public String getAvailablePrice(String inappProduct) {
        String inAppPrice = null;
        if (inappProduct != null && mInAppProductsPrice != null && mInAppProductsPrice.size() >= 2) {
            if (inappProduct.equals("wific_free_wifi")) {
                inAppPrice = mInAppProductsPrice.get(0);
            } else if (inappProduct.equals("wific_extended_wifi")) {
                inAppPrice = mInAppProductsPrice.get(1);
            }
        }
        return (inAppPrice);
    }

    private void setWaitScreen(boolean set) {
    }

    boolean verifyDeveloperPayload(Purchase p) {
        // developer payload is not verified
        return true;
    }

    /**
     * After this call, runBuyingProcess returns 2 and pending listeners return at their mHelper
     * null check.
     */
    public void releaseService() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Returns 0 when the flow was launched, 2 when the helper has been released, and 3 when the
     * helper is disposed or setup has not finished. A purchase started right after construction
     * therefore gets 3 until the asynchronous setup completes.
     */
    public int runBuyingProcess(final WificActivity activity, String productId) {
        int nStat = 0;

        if (mHelper == null) {
            nStat = 2;
        } else {
            // Stored before launching so the listener can tell which product an already-owned
            // error refers to.
            mLastSku = productId;
            // launch the purchase UI flow.
            // If helper is disposing/disposed we'll end here
            if (mHelper != null && !mHelper.mDisposed && mHelper.mSetupDone) {
                // The request code 10001 identifies this purchase; the resulting activity result
                // has to be passed on through handleResultBuyingProcess to reach this listener.
                mHelper.launchPurchaseFlow(
                        activity,
                        productId,
                        10001,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                Log.d("Wific", "Purchase finished: " + result + ", purchase: " + purchase);
                                // if we were disposed of in the meantime, quit.
                                if (mHelper == null)
                                    return;

                                // The product is looked up from the activity passed in, not from
                                // mActivity, so the result lands on the activity that started the
                                // purchase.
                                WificProduct product = activity.getProduct();

                                // On failure, only the already-owned case changes state. It grants
                                // the product named by mLastSku and records a "repurchase" event;
                                // every other failure just logs and returns.
                                if (result.isFailure()) {
                                    Log.d("Wific", "Error purchasing: " + result);

                                    // 7: item already owned
                                    if (result.getResponse() == 7 &&
                                            mLastSku != null) {
                                        if (mLastSku.equals("wific_free_wifi")) {
                                            product.setInAppProducts(activity, true, false, false);
                                            ((WificApp)activity.getApplication()).sendEvent(
                                                    "market",
                                                    "repurchase",
                                                    "free", 0L);
                                        } else if (mLastSku.equals("wific_extended_wifi")) {
                                            product.setInAppProducts(activity, false, true, false);
                                            ((WificApp)activity.getApplication()).sendEvent(
                                                    "market",
                                                    "repurchase",
                                                    "extra", 0L);
                                        }
                                        // Both the in-memory id and the stored "prefs_last_sku"
                                        // are cleared, so a later already-owned result is not
                                        // matched to this product.
                                        mLastSku = null;

                                        if (activity != null) {
                                            SharedPreferences pref = ((WificApp)activity.getApplication()).mPrefs;
                                            pref.edit().putString("prefs_last_sku", "").commit();
                                        }
                                    }

                                    setWaitScreen(false);
                                    return;
                                }
                                if (!verifyDeveloperPayload(purchase)) {
                                    Log.d("Wific", "Error purchasing. Authenticity verification failed.");
                                    setWaitScreen(false);
                                    return;
                                }

                                Log.d("Wific", "Purchase successful.");

                                boolean bPremium = false;
                                boolean bXtra = false;

                                if (product != null) {
                                    // A purchase whose id matches neither product sets no flag, so
                                    // no product update or event follows.
                                    if (purchase.getSku().equals("wific_free_wifi")) {
                                        // bought free nets
                                        Log.d("Wific", "Purchase is premium upgrade (free nets).");
                                        Log.d("Wific", "Thank you for upgrading to premium!");
                                        bPremium = true;
                                        setWaitScreen(false);
                                    } else if (purchase.getSku().equals("wific_extended_wifi")) {
                                        // bought extra nets
                                        Log.d("Wific", "Purchase is premium upgrade (extra nets).");
                                        bXtra = true;
                                        setWaitScreen(false);
                                    }

                                    // Sets the flag for the bought product only, leaving the other
                                    // flag false in this call, and sends one "purchase" event per
                                    // flag.
                                    if (bPremium || bXtra) {
                                        product.setInAppProducts(activity, bPremium, bXtra, false);
                                        if (bPremium) {
                                            ((WificApp) activity.getApplication()).sendEvent(
                                                    "market",
                                                    "purchase",
                                                    "free", 0L);
                                        }
                                        if (bXtra) {
                                            ((WificApp) activity.getApplication()).sendEvent(
                                                    "market",
                                                    "purchase",
                                                    "extra", 0L);
                                        }
                                    }
                                }
                            }
                        }
                );
            } else {
                nStat = 3;
            }
        }

        return  nStat;
    }

    /**
     * Returns false when there is no data or the helper was released; otherwise returns whatever
     * the helper's handleActivityResult reports.
     */
    public boolean handleResultBuyingProcess(int requestCode, int resultCode, Intent data) {
        boolean bRes = false;
        if (data != null && mHelper != null) {
            bRes = mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return bRes;
    }
}
