/*
 * Drives the SupportedConversions screen through Robolectric. The first test opens it from
 * MainActivity's menu, then changes the price in ConversionDataCenter and the purchase state in
 * PersistantStorage. After each change it sends the screen through pause, stop, restart and resume
 * and expects the offers to be redrawn; every offer shown must start PurchasesActivity. The second
 * test sends the notification broadcast that DownloadFileService hands on and expects a
 * notification to be posted only once the screen is stopped.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportedConversionsTest extends AppTestCase {

    @Test
    public void eachPurchaseStateShowsTheNextOfferWhichOpensPurchases() {
        PersistantStorage storage = new PersistantStorage(mApp);
        // setup takes MainActivity through create, start and resume, so its menu can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_supported_conversions);
        // The screen is built from the intent that MainActivity started, so it gets whatever
        // extras the menu click sends.
        ActivityController<SupportedConversions> controller =
                Robolectric.buildActivity(SupportedConversions.class, shadowOf(main).getNextStartedActivity()).setup();
        SupportedConversions screen = controller.get();
        // With nothing bought and no price known, the single-conversion offer shows with its
        // shopping icon and lock, while the price, the pack offer and the pack labels stay hidden.
        assertShown(screen, View.VISIBLE, R.id.pdf_to_word_offer, R.id.pdf_to_word_offer_shopping_icon, R.id.pdf_to_word_conversion_lock);
        assertShown(screen, View.GONE, R.id.pdf_to_word_offer_price, R.id.all_conversinos_pack_offer, R.id.all_conversions_labels);
        assertText(screen, R.string.locked_conversion, R.id.pdf_to_word_conversion_subtitle);

        // PurchasesActivity learns the price; the screen shows it when the user comes back.
        ConversionDataCenter.get(mApp).setFastConversionPrice("€4.99");
        // The price is only checked after leaving and coming back, so the screen is expected to
        // read it in those callbacks.
        controller.pause().stop().restart().resume();
        assertEquals("€4.99", ((TextView) screen.findViewById(R.id.pdf_to_word_offer_price)).getText().toString());
        assertOpensPurchases(screen, R.id.pdf_to_word_offer);

        // The purchase goes straight into storage, and the next return to the screen must show the
        // check mark and offer the pack instead.
        storage.storeFastConversionsPurchase(true);
        controller.pause().stop().restart().resume();
        assertShown(screen, View.VISIBLE, R.id.all_conversinos_pack_offer, R.id.pdf_to_word_conversion_check);
        assertShown(screen, View.GONE, R.id.pdf_to_word_offer, R.id.pdf_to_word_conversion_lock, R.id.all_conversions_labels);
        assertText(screen, R.string.unlocked_conversion, R.id.pdf_to_word_conversion_subtitle);
        assertOpensPurchases(screen, R.id.all_conversinos_pack_offer);

        // With the pack bought, no offer is left and only the labels show.
        storage.storeAllConversionsPurchase(true);
        controller.pause().stop().restart().resume();
        assertShown(screen, View.VISIBLE, R.id.all_conversions_labels);
        assertShown(screen, View.GONE, R.id.pdf_to_word_offer, R.id.all_conversinos_pack_offer);
    }

    @Test
    public void visibleScreenHoldsBackTheNotificationBroadcast() {
        // The controller leaves the screen resumed, in the foreground.
        ActivityController<SupportedConversions> controller = Robolectric.buildActivity(SupportedConversions.class).setup();
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        sendNotification();
        // While the screen is resumed, the broadcast must end without any notification being
        // posted.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        controller.pause().stop();
        sendNotification();
        // Once the screen is stopped, the same broadcast is posted under id 3, the REQUEST_CODE
        // extra, with the title it was built with.
        assertEquals(mApp.getString(R.string.conversion_complete),
                shadowOf(notificationManager).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    // As DownloadFileService hands a notification on.
    private void sendNotification() {
        // The extras carry the id 3 and the built notification; the second test looks the posted
        // notification up by that id.
        Intent intent = new Intent(DownloadFileService.ACTION_SHOW_NOTIFICATION);
        intent.putExtra("REQUEST_CODE", 3);
        intent.putExtra("NOTIFICATION", new NotificationCompat.Builder(mApp).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mApp.getString(R.string.conversion_complete)).build());
        // The broadcast is sent ordered with PERM_PRIVATE, so only receivers holding that
        // permission get it, one after another, starting from RESULT_OK.
        mApp.sendOrderedBroadcast(intent, DownloadFileService.PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
        // Robolectric delivers broadcasts on the main looper, so idling it runs every receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each view's resource entry name is the failure message, so a failing check names the view.
     */
    private static void assertShown(Activity activity, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibility, activity.findViewById(id).getVisibility());
        }
    }

    private static void assertText(Activity activity, int stringId, int viewId) {
        assertEquals(activity.getString(stringId), ((TextView) activity.findViewById(viewId)).getText().toString());
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call sees only what this click
     * started.
     */
    private static void assertOpensPurchases(Activity activity, int offerId) {
        activity.findViewById(offerId).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
