/*
 * Builds and broadcasts a promotional notification for one of two discount types, "FC" or "BE",
 * when an alarm starts this service. The static setters store the type in PersistantStorage and
 * schedule that alarm. onHandleIntent reads the type only when the alarm fires, builds a
 * notification whose tap opens MainActivity with the type as an extra, and records the fired flag
 * and start time. It then sends the notification in an ordered broadcast open only to holders of
 * DownloadFileService.PERM_PRIVATE. Both setters use the same PendingIntent, so only one discount
 * alarm can be pending at a time.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

public class DiscountIntentService extends IntentService {


    public static final String ACTION_DISCOUNT_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION";
    public static final String DISCOUNT_NOTIFICATION_REQUEST = "discount_notification_request";
    public static final String DISCOUNT_NOTIFICATION = "discount_notification";
    public static final String DISCOUNT_TYPE = "discount_type";



    public DiscountIntentService(){
        super("DiscountService");
        // If the process is killed before onHandleIntent returns, the intent is delivered again,
        // so the offer is still built and broadcast.
        setIntentRedelivery(true);

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        PersistantStorage ps = new PersistantStorage(this);

        String notificationTitle = getResources().getString(R.string.todays_special_offer);
        String notificationSubtitle;

        // Any stored type other than "FC" gets this second subtitle and, further down, the type
        // "BE".
        if(ps.getAppDiscountType().equals("FC")){
            notificationSubtitle = getResources().getString(R.string.are_u_in_a_hurry) + " "
                    + getResources().getString(R.string.then_check_out_offer);
        }
        else{
            notificationSubtitle = getResources().getString(R.string.have_more_work_to_do) + " "
                    + getResources().getString(R.string.then_check_out_offer);
        }


        Intent startMainActivityIntent = new Intent(this, MainActivity.class);
        startMainActivityIntent.putExtra( DISCOUNT_NOTIFICATION, true);
        if(ps.getAppDiscountType().equals("FC")) {
            startMainActivityIntent.putExtra( DISCOUNT_TYPE, "FC");
        }
        else{
            startMainActivityIntent.putExtra( DISCOUNT_TYPE, "BE");
        }
        // This intent has the same target and request code as the failure notifications'
        // PendingIntents in DownloadFileService and the poll services, so they all share one.
        // FLAG_UPDATE_CURRENT gives all of them the extras of whichever was built last.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationSubtitle)
                .setColor(getResources().getColor(R.color.red))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(notificationIntent)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        Notification notification = builder.build();


        Intent i = new Intent(ACTION_DISCOUNT_NOTIFICATION);
        if(ps.getAppDiscountType().equals("FC")) {
            i.putExtra(DISCOUNT_TYPE, "FC");
        }
        else{
            i.putExtra(DISCOUNT_TYPE, "BE");
        }
        // These are stored before the broadcast goes out. They stay recorded even when
        // DiscountReceiver decides not to show the notification.
        ps.storeAppDiscountFired(true);
        ps.storeDiscountStartedTime(System.currentTimeMillis());
        i.putExtra(DISCOUNT_NOTIFICATION_REQUEST, 0);
        i.putExtra(DISCOUNT_NOTIFICATION, notification);
        // DiscountReceiver checks for the starting result RESULT_OK; a receiver earlier in the
        // ordered chain can change it and so suppress the notification.
        sendOrderedBroadcast(i, DownloadFileService.PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);


    }


    public static Intent getIntent(Context context){
        return new Intent(context, DiscountIntentService.class);
    }


    /**
     * The type is read only when the alarm fires, so a later setBEDiscountNotification call
     * overwrites it. Example: remainingTimeInSec = 90 gives elapsedRealtime() + 90000 ms.
     * ELAPSED_REALTIME does not wake the device, so a sleeping device gets the alarm when it next
     * wakes.
     */
    public static void setFCDiscountNotification(Context context, long remainingTimeInSec){
        PersistantStorage ps = new PersistantStorage(context);
        ps.storeAppDiscountType("FC");
        Intent i = DiscountIntentService.getIntent(context);
        // Same component, request code 0 and flags 0 as in setBEDiscountNotification, so both
        // calls yield one PendingIntent, and AlarmManager.set replaces any alarm already set for
        // it.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + remainingTimeInSec * 1000, pi);
    }

    /**
     * Unlike the FC path, the fired flag and start time are stored here when scheduling and again
     * when the service runs. The trigger time is the current elapsedRealtime, so the alarm is due
     * at once.
     */
    public static void setBEDiscountNotification(Context context){
        PersistantStorage ps = new PersistantStorage(context);
        ps.storeAppDiscountFired(true);
        ps.storeDiscountStartedTime(System.currentTimeMillis());
        ps.storeAppDiscountType("BE");
        Intent i = DiscountIntentService.getIntent(context);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), pi);
    }
}
