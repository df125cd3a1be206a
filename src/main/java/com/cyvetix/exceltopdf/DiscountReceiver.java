/*
 * Gets the ordered discount broadcast and posts the notification it carries only while the result
 * code is still RESULT_OK and the offer has not been bought. "FC" is checked against fast
 * conversions, and any other non-null type against all conversions. A missing type shows nothing.
 * Each notification shown is also logged as a custom analytics event.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class DiscountReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context c, Intent i) {

        PersistantStorage ps = new PersistantStorage(c);

        if (getResultCode() == Activity.RESULT_OK) {
            // DiscountIntentService always sends 0, and the default is also 0, so a new discount
            // notification replaces one still on screen.
            int requestCode = i.getIntExtra(DiscountIntentService.DISCOUNT_NOTIFICATION_REQUEST, 0);

            boolean canShowNotification = false;

            String discountType = i.getStringExtra(DiscountIntentService.DISCOUNT_TYPE);
            if(discountType != null) {
                if (discountType.equals("FC")) {
                    if(!ps.areFastConversionsPurchased()) {
                        canShowNotification = true;
                        Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                                .putCustomAttribute("FC notifications", "Sent"));
                    }
                } else {
                    if(!ps.areAllConversionsPurchased()) {
                        canShowNotification = true;
                        Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                                .putCustomAttribute("BE notifications", "Sent"));
                    }
                }
            }

            if(canShowNotification) {
                Notification notification = i.getParcelableExtra(DiscountIntentService.DISCOUNT_NOTIFICATION);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
                notificationManager.notify(requestCode, notification);
            }
        }
    }
}
