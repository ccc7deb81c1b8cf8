/*
 * Stand-in for the Google Play in-app billing service interface (IInAppBillingService), written
 * for this app's callers (WebAuthenticatorActivity). Only the interface is here; it holds no
 * billing logic.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Returns the items owned by the user. The bundle holds "RESPONSE_CODE" (0 means OK) and
     * "INAPP_PURCHASE_ITEM_LIST" (the owned product ids).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Returns a bundle holding "RESPONSE_CODE" and "BUY_INTENT", a PendingIntent that starts the
     * purchase of the given product.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Base class of an in-process implementation. An instance is its own binder, so a service can
     * return it from onBind and the bound client gets it back through asInterface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process implementation behind the binder, or null when the binder is null
         * or belongs to another process (calls across processes are not supported here).
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
