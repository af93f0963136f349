/*
 * Wraps the billing service's binder calls in a small state machine. startSetup binds and sets
 * mSetupDone only once isBillingSupported answers OK, and only then do queryInventory and
 * launchPurchaseFlow call mService. An inventory query pages through getPurchases by continuation
 * token and then, if asked, fetches details for the owned SKUs and any extra ones, all into one
 * Inventory. A purchase spans two calls: launchPurchaseFlow stores the request code and listener,
 * and the activity must pass its activity result to handleActivityResult, which reports once. Once
 * dispose unbinds, drops queued main-thread work and marks the helper disposed, every later call
 * fails or does nothing.
 */
package com.obnobex.wific.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (version 3 API) for the app's in-app
 * products: it binds the service, checks that billing is supported, queries the products' details
 * and the user's purchases, and runs the purchase flow.
 *
 * Results reach the listeners on the main thread. Purchase signatures are not verified: the app
 * has no public key (BillingHelper gives a placeholder), so a purchase is whatever the bound
 * billing service reports.
 */
public class IabHelper {
    /**
     * Response code 0, success; the helper also uses it for the results it builds itself when
     * nothing went wrong.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // the helper's own errors
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes share IabResult's response field with codes passed straight through from the
     * service, as in a refused buy intent or a failed getPurchases.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_INVALID_STATE = -1008;

    /**
     * Every service call passes API version 3 and item type "inapp", so subscriptions are never
     * queried or bought here.
     */
    private static final int    API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /**
     * mSetupDone is set only after isBillingSupported answers OK and is cleared by a disconnect or
     * dispose; each method that calls the service checks it first. mDisposed is never reset once
     * true.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;

    private boolean               mDebugLog = false;
    private Context               mContext;
    private String                mPackageName;
    /**
     * Setup failures and inventory queries are posted through this handler, and dispose clears
     * everything still queued on it.
     */
    private final Handler         mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection     mServiceConn;
    private IInAppBillingService  mService;

    /**
     * Request code and listener of the purchase flow that awaits its activity result; a non-null
     * mPurchaseListener is what marks a flow as pending.
     */
    private int                          mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * @param base64PublicKey the app's key for signature checks; kept by the caller only, as this
     *                        helper does not verify signatures (see the class comment)
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // that created it.
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products with API version 3.
     * The listener learns the outcome once the service is connected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The mServiceConn test catches a second startSetup while the first still waits for its
        // connection, before mSetupDone is set.
        if (mDisposed || mSetupDone || mServiceConn != null) {
            deliverSetup(listener, new IabResult(IABHELPER_INVALID_STATE,
                    mDisposed ? "IAB helper was disposed of." : "IAB helper is already set up."));
            return;
        }

        logDebug("Starting in-app billing setup.");
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after dispose is ignored, and its listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // This binder call runs in onServiceConnected, on the main thread; a non-zero
                    // answer leaves mSetupDone false, so later queries and purchases fail with
                    // IABHELPER_INVALID_STATE.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        mSetupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing.");
                }
                if (listener != null) {
                    // Called directly rather than posted, as onServiceConnected already runs on
                    // the main thread.
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // A disconnect resets the setup state but keeps mServiceConn, so startSetup
                // refuses to run again while the binding is still registered.
                mService = null;
                mSetupDone = false;
            }
        };

        // setPackage makes the intent explicit and limits the bind to the Play Store package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException from bindService and a false return are both reported as billing
            // unavailable, response 3.
            bound = mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (bound) {
            // The connection is kept only when binding succeeded, so dispose unbinds only a
            // connection that was bound.
            mServiceConn = conn;
        } else {
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Posted rather than called, so the listener runs on the main thread and only after startSetup
     * has returned, even for failures found at once.
     */
    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Unbinds the billing service. A disposed helper calls no listener any more.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // unbindService throws IllegalArgumentException for a connection that is no longer
        // registered; it is caught so that dispose still finishes clearing the state below.
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        // Drops setup results and inventory queries already queued, so none of their listeners
        // runs after dispose.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Queries the user's purchases and, if querySkuDetails, the details (prices) of the owned
     * products and of moreSkus. The work runs on the main thread after this call returns; the
     * listener gets the inventory, or null with a failed result.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                Inventory inventory = new Inventory();
                // queryInventory fills this inventory in place; on failure the listener gets null,
                // so partly filled data never reaches it.
                IabResult result = queryInventory(querySkuDetails, moreSkus, inventory);
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv) {
        // Checked when the posted job runs, not when it was queued, so a query queued before setup
        // finished still fails if the connection has not come by then.
        if (!mSetupDone || mService == null) {
            return new IabResult(IABHELPER_INVALID_STATE, "IAB helper is not set up.");
        }
        try {
            int response = queryPurchases(inv);
            // Purchases come first because the details request starts from the SKUs the user owns.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(inv, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // getPurchases answers in pages: a null token asks for the first page, and each page's
        // INAPP_CONTINUATION_TOKEN asks for the next, until a page brings none.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP,
                    continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + response);
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The lists must line up index by index, since purchase i pairs data i with signature
            // i; any mismatch fails the whole query with IABHELPER_BAD_RESPONSE.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || purchaseDataList == null
                    || signatureList == null || signatureList.size() != purchaseDataList.size()) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Example: owned {a} with moreSkus [a, b] gives [a, b], as contains() keeps duplicates
        // out; with nothing owned and moreSkus null or empty, no request is sent and the step
        // counts as success.
        ArrayList<String> skuList = new ArrayList<>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        // All SKUs go to the service in a single getSkuDetails request.
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("getSkuDetails() failed: " + response);
            return response;
        }
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
            return IABHELPER_BAD_RESPONSE;
        }
        // A SKU absent from the answer gets no entry in mSkuMap; an unreadable JSON string throws
        // JSONException, which queryInventory turns into IABHELPER_BAD_RESPONSE.
        for (String json : detailsList) {
            SkuDetails details = new SkuDetails(json);
            inv.mSkuMap.put(details.getSku(), details);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the billing service to buy sku and starts the store's purchase screen. Its outcome
     * comes back through handleActivityResult, with requestCode; a refusal by the service (such
     * as response 7, item already owned) reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        IabResult result;
        if (mDisposed || !mSetupDone || mService == null) {
            result = new IabResult(IABHELPER_INVALID_STATE, "IAB helper is not set up.");
        } else {
            try {
                logDebug("Constructing buy intent for " + sku);
                // The last argument is the developer payload, sent empty.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku,
                        ITEM_TYPE_INAPP, "");
                // getResponseCodeFromBundle maps a null bundle to IABHELPER_BAD_RESPONSE, and the
                // null check on the next line keeps that bundle from being read.
                int response = getResponseCodeFromBundle(buyIntentBundle);
                PendingIntent pendingIntent = buyIntentBundle == null ? null
                        : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    logError("Unable to buy item, error response: " + response);
                    result = new IabResult(response, "Unable to buy item");
                } else if (pendingIntent == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the response.");
                } else {
                    // Stored before the screen starts so handleActivityResult can match the
                    // result; a second flow started before the first returns overwrites both.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // Returns without calling the listener; handleActivityResult calls it later.
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                // The listener was already stored, so it is cleared here; otherwise an activity
                // result with the same request code could call it again after the failure reported
                // below.
                mPurchaseListener = null;
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "Remote exception while starting purchase flow");
            }
        }
        // Every failure path ends here and reports at once, on the caller's thread, with a null
        // purchase.
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Hands the store's purchase screen result to the purchase flow's listener. Returns false
     * (not handled) unless a purchase flow with this requestCode is waiting for its result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other activities, or results with no flow waiting, pass through with false,
        // so the caller handles them itself.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any outcome is known, so each flow reports at most once, even when
        // parsing fails below.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // After dispose the result counts as handled, but no listener is called.
        if (mDisposed) {
            return true;
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Both the activity result and the service's code must be OK for a purchase. Example:
            // RESULT_OK with response 7 gives "Problem purchasing item." carrying 7, while
            // RESULT_CANCELED gives IABHELPER_USER_CANCELLED whatever the response.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        purchase = new Purchase(purchaseData, dataSignature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    private int getResponseCodeFromBundle(Bundle b) {
        if (b == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        return responseCodeOf(b.get("RESPONSE_CODE"));
    }

    private int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        // An intent with no extras at all reads as success, the same as a missing RESPONSE_CODE.
        return extras == null ? BILLING_RESPONSE_RESULT_OK : responseCodeOf(extras.get("RESPONSE_CODE"));
    }

    /**
     * Integer and Long are both accepted, a Long narrowed to int by the cast; any other type gives
     * IABHELPER_BAD_RESPONSE.
     */
    private int responseCodeOf(Object o) {
        if (o == null) {
            // the service leaves the code out on success
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Debug messages appear only after enableDebugLogging(true), while logError always logs.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
