package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Last step of the ACTION_SHOW_NOTIFICATION and ACTION_SHOW_NETWORK_NOTIFICATION broadcasts. It
 * runs at low priority, so a visible screen that has already shown the news can cancel the result
 * first; only a result still RESULT_OK is posted.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context c, Intent i) {
        if (getResultCode() == Activity.RESULT_OK) {
            int requestCode = i.getIntExtra("REQUEST_CODE", 0);
            Notification notification = i.getParcelableExtra("NOTIFICATION");
            NotificationManagerCompat.from(c).notify(requestCode, notification);
        }
    }
}
