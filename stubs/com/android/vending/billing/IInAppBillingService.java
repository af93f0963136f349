// Stands in for the AIDL interface of the Play Store's in-app billing service (version 3 API):
// the calls a client makes on the bound service, with the Bundles and response codes the real
// service answers. Stub.asInterface hands a client the service a binder carries in this process;
// for any other binder (none here, as no Play Store is installed) it hands out the store
// stand-in, UnpaidBillingService, which answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof IInAppBillingService) {
                    return (IInAppBillingService) iin;
                }
            }
            return new UnpaidBillingService();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
