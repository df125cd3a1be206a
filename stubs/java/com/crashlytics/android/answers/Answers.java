// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers): getInstance(), logCustom
// and logPurchase. Events go to android.util.Log, as there is no analytics service here.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, event.toString());
    }
}
