// Stand-in for IabHelper of the Play in-app billing helper classes (kept in the app's package). There
// is no store on this device and nothing is paid: setup succeeds, the inventory holds no purchase
// and no price, and a purchase flow ends unpaid with response 1 (user cancelled). Only a SKU that a
// test marks owned with markOwnedForTest is in the inventory, and its purchase flow answers 7 (item
// already owned), as the store does. Every answer is posted to the main looper, as the real helper
// delivers it.
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> sOwnedForTest = Collections.synchronizedSet(new HashSet<String>());

    public boolean mSetupDone = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // The key only verifies signed purchase data from the store, which never comes here.
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test-only: makes the store report the SKU as bought on this account. */
    public static void markOwnedForTest(String sku) {
        sOwnedForTest.add(sku);
    }

    /** Test-only: forgets every SKU marked by markOwnedForTest. */
    public static void resetForTest() {
        sOwnedForTest.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (sOwnedForTest) {
            for (String sku : sOwnedForTest) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final int response = sOwnedForTest.contains(sku)
                ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED;
        Log.d(TAG, "Purchase flow for " + sku + " answered " + response);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(response), null);
            }
        });
    }

    // No store screen is ever started for a result, so no activity result belongs to the helper.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
