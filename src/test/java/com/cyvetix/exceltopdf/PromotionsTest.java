/*
 * Checks the two promotions the app drives from Firebase Remote Config values. The
 * fast-conversions offer must be scheduled by a DiscountIntentService alarm at the configured
 * trigger time after a slow conversion, open the purchase screen, and stay active for the
 * configured number of minutes. The pack offer must appear once the configured count of fast
 * conversions is reached. Helpers set config defaults and find the discount alarm and offer
 * notification by component and title.
 */
package com.cyvetix.exceltopdf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromotionsTest extends AppTestCase {
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    public void freeUploadWithPromotionOnOffersFastConversionsAtTheTriggerTime() throws Exception {
        PersistantStorage storage = new PersistantStorage(mApp);
        convertSlowly("plain.xlsx");
        // With no promotion keys set, a slow conversion schedules no discount alarm.
        assertNull(discountAlarm());
        // The first conversion is allowed to finish before the promotion is switched on.
        Device.run(2 * 60 * 60 * 1000L);

        // Trigger time is in seconds and expiry in minutes: the offer comes after 600 seconds and
        // lasts 120 minutes.
        setRemoteValues("fc_promotion", true, "fc_promotion_condition", "a",
                "fc_promotion_a_trigger_time", 600, "fc_promotion_a_expire_time", 120);
        convertSlowly("promo.xlsx");
        // 600 seconds become 600,000 ms past the current elapsed realtime, which has not moved
        // since the upload.
        assertEquals(SystemClock.elapsedRealtime() + 600 * 1000, discountAlarm().getTriggerAtMs());

        Device.run(600 * 1000);
        assertTrue(storage.isAppDiscountFired());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(offer().contentIntent).getSavedIntent()).setup().get();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The offer lasts 120 whole minutes; moving its start back stands for the time passed.
        SupportedConversions screen = Robolectric.buildActivity(SupportedConversions.class).setup().get();
        long fired = storage.getDiscountStartedTime();
        // 119 minutes 30 seconds after the start the offer still holds; at exactly 120 minutes it
        // has ended, so the end is exclusive.
        storage.storeDiscountStartedTime(fired - 119 * 60 * 1000L - 30 * 1000L);
        assertTrue(screen.isFCPromoActive());
        storage.storeDiscountStartedTime(fired - 120 * 60 * 1000L);
        assertFalse(screen.isFCPromoActive());

        notificationManager().cancelAll();
        storage.storeFastConversionsPurchase(true);
        // Once fast conversions are bought, a fresh run of the discount service must post no
        // offer.
        Device.runService(DiscountIntentService.getIntent(mApp));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(offer());
    }

    @Test
    public void packOfferFollowsTheConfiguredNumberOfFastConversions() throws Exception {
        // With the lifetime SKU owned and fast conversions stored, a share converts with no dialog
        // click.
        IabHelper.markOwnedForTest("com.cyvetix.exceltopdf.lifetime");
        new PersistantStorage(mApp).storeFastConversionsPurchase(true);
        setRemoteValues("be_promotion", true, "be_promotion_num_of_conversions", 2);

        share(makeWorkbook("first.xlsx"), XLSX);
        Device.run(60 * 1000);
        // One conversion, short of the configured two, must leave no offer.
        assertEquals(4, new PersistantStorage(mApp).loadFileItems().get(0).getFileStatus());
        assertNull(offer());

        share(makeWorkbook("second.xlsx"), XLSX);
        Device.run(60 * 1000);
        // The offer text joins the two strings with a single space.
        assertEquals(mApp.getString(R.string.have_more_work_to_do) + " " + mApp.getString(R.string.then_check_out_offer),
                offer().extras.getString(Notification.EXTRA_TEXT));
    }

    private void convertSlowly(String name) throws Exception {
        share(makeWorkbook(name), XLSX);
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();
        Device.run(0);
    }

    /**
     * Takes alternating key and value arguments, so the count must be even, and sets them as
     * Remote Config defaults.
     */
    private static void setRemoteValues(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaults(values);
    }

    private ScheduledAlarm discountAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the component of the intent saved in their PendingIntent.
            if (DiscountIntentService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification offer() {
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // The offer notification is told apart from others only by its title.
            if (mApp.getString(R.string.todays_special_offer).equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
