/*
 * Stand-in for the store's in-app billing service (Google Play's, which the app binds with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), which cannot be
 * had here. It answers for a user who has not paid: getPurchases gives RESPONSE_CODE 0 and no owned
 * item, and the buy intent opens BuyActivity, whose result comes back cancelled with RESPONSE_CODE 1
 * and no purchase data. Only a test's own call to markOwned makes an item owned.
 * Binding it is the host's part; under Robolectric a test hands onBind's binder to
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent for the app's bind intent.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends Service {

    private final ArrayList<String> owned = new ArrayList<String>();

    /** For a test only: the item counts as owned from now on, as after a purchase. */
    public void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            Intent buy = new Intent(BillingService.this, BuyActivity.class);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    };

    /** The store's purchase screen: the user does not pay, so it comes back cancelled. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
