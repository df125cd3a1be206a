// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): with(Context, Kit...) only. There is no
// Fabric service here, so starting the kits only notes them in the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
