// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): the kit and log(String).
// The breadcrumbs go to android.util.Log, as no crash report is ever sent from here.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
