package com.cyvetix.exceltopdf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

//receiver which registers for boot action from OS
//checks if there are pending tasks in progress because of restart and activates services if any

public class StartupReceiver extends BroadcastReceiver {
    /**
     * Only an unordered set of pending lists is resumed here; the alarm replays polling without
     * waking the device.
     */
    private static final String TAG = "ConversionApp";

    private static final int RETRY_INTERVAL = 15 * 1000;
    private static final int ONE_HOUR = 60 * 60000;

    @Override
    public void onReceive(Context context, Intent intent) {
        PersistantStorage persistantStorage = new PersistantStorage(context);

        ArrayList<FileItem> filesInProcess = persistantStorage.loadFileItemsProcessing();
        ArrayList<FileItem> filesUploading = persistantStorage.loadFileItemsUploading();
        ArrayList<FileItem> filesDownloading = persistantStorage.loadFileItemsDownloading();

        //resume checking for task status if some tasks were being processed
        if(filesInProcess != null && filesInProcess.size() > 0) {
            // Request code 0 with no flags yields the same PendingIntent each time, so a repeated
            // boot re-registers the one alarm rather than stacking duplicates.
            Intent pollIntent = NoPlayPollService.newIntent(context);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, pollIntent,0);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // First poll fires at once, then about every 15 s (inexact, so batched by the OS).
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), RETRY_INTERVAL, pendingIntent);
        }

        //resume sending files if some of them were already uploading
        if(filesUploading != null && filesUploading.size() > 0) {
            context.startService(UploadFileService.newIntent(context));
        }

        //resume downloading files if some of them were already downloading
        if(filesDownloading != null && filesDownloading.size() > 0) {
            context.startService(DownloadFileService.newIntent(context));
        }
    }
}
