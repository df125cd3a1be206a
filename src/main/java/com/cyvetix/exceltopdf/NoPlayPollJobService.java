/*
 * Polls a server for the status of file conversions the app has stored as in process, each time
 * the JobScheduler runs this job. onStartJob hands the job parameters to an AsyncTask. The task
 * loads the in-process items from PersistantStorage and, when a network is connected, asks
 * SoapHelper for their statuses. When the returned count matches the number of items, each item is
 * handled in turn: cancelled ones are dropped, ones that ran too long or that the server reports
 * as failed are marked failed, and finished ones move to the downloading set before
 * DownloadFileService is started. Notifications are not posted here but sent as ordered broadcasts
 * limited to PERM_PRIVATE holders. Each path ends in jobFinished, asking for a reschedule while
 * in-process items remain or the network was missing.
 */
package com.cyvetix.exceltopdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

// JobScheduler based poller (API level 21+) that checks the conversion status of files in process
@TargetApi(21)
public class NoPlayPollJobService extends JobService {

    private static final String TAG = "ConversionApp";
    /**
     * Permission that receivers must hold to get the broadcasts sent by this service; it is passed
     * to every sendBroadcast and sendOrderedBroadcast call here.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.exceltopdf.PRIVATE";
    /**
     * Action of the ordered broadcast that carries a conversion failure Notification and its
     * request code; see showBackgroundNotification.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Action of the ordered broadcast that carries the one-time connection-required notification.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Sent after a finished conversion has been moved to the downloading set, so listeners can
     * reload their lists.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.exceltopdf.ACTION_REFRESH_UI";
    /**
     * Request code sent with the network notification; the failure notifications use the item's
     * index in the polled list instead.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;
    /**
     * Minutes a RUNNING conversion may last for a subscribed user before it is treated as stuck
     * and failed; compared with the whole minutes elapsed since getConversionStartedAt.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * Same limit for users without a subscription: a conversion started 180 minutes ago has
     * reached it, while one started 178 minutes ago keeps running.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;

    /**
     * Task created on each onStartJob; the field holds the most recent one.
     */
    PollTask mPollTask;

    /**
     * Returns true because the work goes on in the PollTask worker thread; the JobScheduler keeps
     * the job active until doInBackground calls jobFinished on one of its paths.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // A new task is needed on each start, since an AsyncTask instance can be executed only
        // once.
        mPollTask = new PollTask();
        mPollTask.execute(params);
        return true;
    }

    /**
     * Returning false tells the JobScheduler not to reschedule a job it stops before jobFinished
     * is called; the running PollTask is not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Wraps a built Notification in an ordered broadcast instead of posting it, so receivers
     * holding PERM_PRIVATE get it in priority order. The intent_status extra is always "failed",
     * and every caller here sends a failure notification.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        // The initial result code is RESULT_OK, and a receiver may change it before later ones
        // run; no result receiver is passed, so the final result is not read back here.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered broadcast as showBackgroundNotification, but with its own action and without
     * the intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Runs the whole poll off the main thread and reports completion only through jobFinished, so
     * each branch of doInBackground ends in one of those calls.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(JobParameters... params) {

            // Only the first parameter is used; onStartJob always passes exactly one.
            JobParameters jobParams = params[0];

            // Crashlytics is initialised on every run, before its log call below.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            // Both helpers are built on the service context and live only for this run.
            PersistantStorage persistantStorage = new PersistantStorage(NoPlayPollJobService.this);
            SoapHelper soapHelper = new SoapHelper(NoPlayPollJobService.this);

            // Items waiting for a server result; an empty list ends the job at once without a
            // reschedule.
            ArrayList<FileItem> fileItemsInProcess = persistantStorage.loadFileItemsProcessing();
            if (fileItemsInProcess.size() > 0) {
                // Without a connection no status is requested and the items stay untouched; the
                // else branch handles the retry.
                if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                    // Each item's conversion status is read after this call. Only when the count
                    // equals the list size is the list handled; otherwise nothing below runs and
                    // the job is rescheduled because the processing list is still non-empty.
                    int statusCount = soapHelper.checkMobileStatutes(fileItemsInProcess);
                    if (fileItemsInProcess.size() == statusCount) {
                        // Items are handled in list order. A removed item leaves storage but stays
                        // in this in-memory list, so indexes do not shift during the loop.
                        for (int i = 0; i < fileItemsInProcess.size(); i++) {

                            // The full item list is read again for every item, so a cancellation
                            // stored while earlier items were being handled is still seen for
                            // later ones.
                            ArrayList<FileItem> checkForCancelledStatus = persistantStorage.loadFileItems();

                            boolean cancelled = false;
                            boolean found = false;
                            // Scans every entry without stopping at the first match; an item
                            // counts as cancelled if any entry with its job ID has status 7.
                            for (int j = 0; j < checkForCancelledStatus.size(); j++) {
                                if (fileItemsInProcess.get(i).getJobID().equals(checkForCancelledStatus.get(j).getJobID())) {
                                    found = true;
                                    // 7 = cancelled
                                    if (checkForCancelledStatus.get(j).getFileStatus() == 7) {
                                        cancelled = true;
                                    }
                                }
                            }

                            // An item whose job ID no longer appears in the full list is treated
                            // like a cancelled one.
                            if (!found) {
                                cancelled = true;
                            }

                            // Cancelled items are only removed from processing; no notification,
                            // status change or event follows.
                            if (cancelled) {
                                persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                            } else {

                                // Status strings are matched exactly. Any status other than
                                // RUNNING, FULL, TRIAL or FAILED leaves the item in processing
                                // untouched, so it is polled again on the next run.
                                if (fileItemsInProcess.get(i).getConversionStatus().equals("RUNNING")) {
                                    // Whole minutes since the conversion started, truncated by the
                                    // long divisions: 3,659,999 ms gives 3,659 s and then 60
                                    // minutes, one short of the paying-user limit.
                                    Long timeInMinutes = (((System.currentTimeMillis() - fileItemsInProcess.get(i).getConversionStartedAt()) / 1000) / 60);
                                    // Free-user limit; each of the two limit checks calls
                                    // loadSubscribed on its own.
                                    if (!persistantStorage.loadSubscribed() && timeInMinutes >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                        // The item's position in this run's list becomes the
                                        // request code carried by the broadcast.
                                        int requestCode = i;
                                        //if failed
                                        PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                        // Tapping opens MainActivity. Every PendingIntent here
                                        // uses request code 0 with FLAG_UPDATE_CURRENT, so the
                                        // system keeps one matching PendingIntent and updates its
                                        // extras instead of adding another.
                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                .setColor(getResources().getColor(R.color.red))
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                .setTicker(getString(R.string.conversion_failed_c))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setContentTitle(getString(R.string.conversion_failed_c))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();

                                        // The notification reaches the user only through receivers
                                        // of the ordered broadcast, not through a direct post from
                                        // this service.
                                        showBackgroundNotification(requestCode, notification);

                                        // 5 = failed
                                        fileItemsInProcess.get(i).setFileStatus(5);
                                        // Status 5 is set on the in-memory item first, so
                                        // updateFileItem stores the failed status, while
                                        // deleteFileItemProcessing takes the item out of the
                                        // polled set so later runs no longer load it.
                                        persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                        // Stores false through storeFileInProcess once an item has
                                        // failed.
                                        persistantStorage.storeFileInProcess(false);

                                        // Two separate Conversions events are logged: one with the
                                        // failure reason and one with the kind of user.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Conversion stuck"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                    // Paying-user limit: a conversion started 120 minutes ago
                                    // fails here for a subscriber, but keeps running for a free
                                    // user because 120 is under 179.
                                    if ((persistantStorage.loadSubscribed() && timeInMinutes >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER)) {
                                        // Same failure handling as the free-user branch above;
                                        // only the limit that triggered it differs.
                                        int requestCode = i;
                                        //if failed
                                        PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                .setColor(getResources().getColor(R.color.red))
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                .setTicker(getString(R.string.conversion_failed_c))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setContentTitle(getString(R.string.conversion_failed_c))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();

                                        showBackgroundNotification(requestCode, notification);

                                        // Marked failed in memory before the stored record is
                                        // updated, as in the branch above.
                                        fileItemsInProcess.get(i).setFileStatus(5);
                                        persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                        persistantStorage.storeFileInProcess(false);

                                        // Logs the same stuck-conversion events as the free-user
                                        // branch.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Conversion stuck"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else if (fileItemsInProcess.get(i).getConversionStatus().equals("FULL") || fileItemsInProcess.get(i).getConversionStatus().equals("TRIAL")){
                                    // A FULL or TRIAL result counts as a server success and is
                                    // logged before any local check, so it is logged even when the
                                    // item later fails on storage.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Success"));

                                    // From API 23 storage access is a runtime permission and is
                                    // checked here; below that it is granted at install time, so
                                    // the else branch renames without a check.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Marshmallow+
                                        switch (ContextCompat.checkSelfPermission(NoPlayPollJobService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            case PackageManager.PERMISSION_GRANTED:
                                                // The extension after the last '.' is dropped, if
                                                // there is one. For example, "report.xlsx" becomes
                                                // "report" followed by whatever getOutputExtenstion
                                                // returns.
                                                String fileWithOutExtension = fileItemsInProcess.get(i).getFilename().replaceFirst("\\.[^.]*$", "");
                                                // Only the last extension goes, so "archive.tar.gz"
                                                // becomes "archive.tar" before the result of
                                                // getOutputExtenstion is appended.
                                                String fileNameWithNewExtension = fileWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));
                                                // checkForNameCollision returns the name to store,
                                                // or null, which this branch handles as storage not
                                                // being available.
                                                String filename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), NoPlayPollJobService.this);

                                                if (filename != null) {

                                                    // The new name is set on the item before it is
                                                    // stored, logged and handed on for download.
                                                    fileItemsInProcess.get(i).setFilename(filename);
                                                    fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                                    // 3 = completed
                                                    fileItemsInProcess.get(i).setFileStatus(3);

                                                    // End time for the conversion-time event.
                                                    long time2 = System.currentTimeMillis();
                                                    // The start time comes from the full stored list,
                                                    // looked up by job ID, not from the processing copy;
                                                    // when no entry is found no time is logged and
                                                    // downloadStartedAt is not set here.
                                                    FileItem fileItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), persistantStorage.loadFileItems());
                                                    if (fileItem != null) {
                                                        // Logged in whole seconds: a start 95,400 ms before
                                                        // time2 is reported as 95.
                                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                                .putCustomAttribute("Conversion time", (time2 - fileItem.getConversionStartedAt()) / 1000));
                                                        fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                    }

                                                    // Order: the full record is updated with status 3
                                                    // and the new name, the item then moves from the
                                                    // processing set to the downloading set, and only
                                                    // after that is DownloadFileService started.
                                                    persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                                    persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                    persistantStorage.insertFileItemDownloading(fileItemsInProcess.get(i));

                                                    Crashlytics.log("PollService converted file:" + fileItemsInProcess.get(i).getFilename());

                                                    // Listeners holding PERM_PRIVATE are told to refresh
                                                    // after the stores have changed.
                                                    sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                                    // Started once for each finished item, each time
                                                    // with the intent built by
                                                    // DownloadFileService.newIntent.
                                                    startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                                } else {
                                                    // A Toast needs a thread with a Looper, and
                                                    // doInBackground runs on an AsyncTask worker thread,
                                                    // so the toast is posted to the main looper.
                                                    Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());
                                                    final Runnable myRunnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                        }
                                                    };

                                                    mainHandler.post(myRunnable);

                                                    // Failure path for a null name: the same broadcast
                                                    // as the stuck cases, but titled
                                                    // storage_not_available, and the event reason is
                                                    // "Storage not available".
                                                    int requestCode = i;
                                                    PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                            .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                            .setColor(getResources().getColor(R.color.red))
                                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                            .setTicker(getString(R.string.conversion_failed_c))
                                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                            .setContentTitle(getString(R.string.storage_not_available))
                                                            .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                            .setContentIntent(pi)
                                                            .setAutoCancel(true)
                                                            .build();

                                                    showBackgroundNotification(requestCode, notification);

                                                    // The failed status is stored and the item leaves
                                                    // processing, as in the other failure paths.
                                                    fileItemsInProcess.get(i).setFileStatus(5);
                                                    persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                    persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                                    persistantStorage.storeFileInProcess(false);

                                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                            .putCustomAttribute("Output", "Fail")
                                                            .putCustomAttribute("Failure reason", "Storage not available"));
                                                }
                                                break;
                                            // Any result other than PERMISSION_GRANTED fails the
                                            // item; no permission request is made from this job.
                                            default:
                                                // Posted to the main looper for the same reason as
                                                // in the granted branch.
                                                Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());

                                                final Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                    }
                                                };

                                                mainHandler.post(myRunnable);

                                                int requestCode = i;
                                                //if failed
                                                PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                        .setColor(getResources().getColor(R.color.red))
                                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                        .setTicker(getString(R.string.conversion_failed_c))
                                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                        .setContentTitle(getString(R.string.conversion_failed_c))
                                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(pi)
                                                        .setAutoCancel(true)
                                                        .build();

                                                // Uses the generic conversion-failed title; the
                                                // event reason "Storage permission" tells it apart
                                                // from the null-name case.
                                                showBackgroundNotification(requestCode, notification);

                                                fileItemsInProcess.get(i).setFileStatus(5);
                                                persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                                persistantStorage.storeFileInProcess(false);

                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Output", "Fail")
                                                        .putCustomAttribute("Failure reason", "Storage permission"));
                                                break;
                                        }
                                    } else {
                                        // Same renaming as the API 23+ path.
                                        String fileWithOutExtension = fileItemsInProcess.get(i).getFilename().replaceFirst("\\.[^.]*$", "");
                                        String fileNameWithNewExtension = fileWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));
                                        // Below API 23 the same null check on the
                                        // checkForNameCollision result decides between completing
                                        // and failing the item.
                                        String filename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), NoPlayPollJobService.this);

                                        if (filename != null) {

                                            fileItemsInProcess.get(i).setFilename(filename);
                                            fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                            fileItemsInProcess.get(i).setFileStatus(3);

                                            // Conversion time is measured and logged the same way
                                            // as in the API 23+ branch.
                                            long time2 = System.currentTimeMillis();
                                            FileItem fileItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), persistantStorage.loadFileItems());
                                            if (fileItem != null) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time", (time2 - fileItem.getConversionStartedAt()) / 1000));
                                                fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            }

                                            // Same update, move and start order as the API 23+
                                            // branch.
                                            persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                            persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                            persistantStorage.insertFileItemDownloading(fileItemsInProcess.get(i));

                                            Crashlytics.log("PollService converted file:" + fileItemsInProcess.get(i).getFilename());

                                            sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                            startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                        } else {
                                            // Posted to the main looper because this still runs on
                                            // the worker thread.
                                            Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());
                                            final Runnable myRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                }
                                            };

                                            mainHandler.post(myRunnable);

                                            int requestCode = i;
                                            PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                    .setColor(getResources().getColor(R.color.red))
                                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                    .setTicker(getString(R.string.conversion_failed_c))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pi)
                                                    .setAutoCancel(true)
                                                    .build();

                                            showBackgroundNotification(requestCode, notification);

                                            // Failure is stored the same way as for a null name on
                                            // API 23+.
                                            fileItemsInProcess.get(i).setFileStatus(5);
                                            persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                            persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                            persistantStorage.storeFileInProcess(false);

                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));
                                        }
                                    }
                                } else if (fileItemsInProcess.get(i).getConversionStatus().equals("FAILED")) {
                                    // A FAILED status from the server fails the item at once,
                                    // however long it ran.
                                    int requestCode = i;
                                    //if failed
                                    PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setSmallIcon(R.drawable.ic_error_white_24dp)
                                            .setColor(getResources().getColor(R.color.red))
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                            .setTicker(getString(R.string.conversion_failed_c))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setContentTitle(getString(R.string.conversion_failed_c))
                                            .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(requestCode, notification);

                                    fileItemsInProcess.get(i).setFileStatus(5);
                                    // The item leaves the processing set here, so it no longer
                                    // keeps the job rescheduling.
                                    persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                    persistantStorage.updateFileItem(fileItemsInProcess.get(i));
                                    persistantStorage.storeFileInProcess(false);

                                    // Two events: one with failure reason "Conversion" for the
                                    // outcome, and one recording the server result as Fail.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion"));

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Fail"));
                                }
                            }
                        }
                    }
                    // Items still RUNNING stay in processing, so the job asks to run again.
                    jobFinished(jobParams, persistantStorage.loadFileItemsProcessing().size() > 0);
                } else { //if network is not available

                    // With no network, the stored flag limits the notice to a single one; this
                    // code only ever stores true into it.
                    if (!persistantStorage.loadNetworkNotificationShown()) { // notify user only once
                        // Tapping opens MainActivity with the NETWORK_NOTIFICATION extra set to
                        // true.
                        Intent intent1 = new Intent(NoPlayPollJobService.this, MainActivity.class);
                        intent1.putExtra("NETWORK_NOTIFICATION", true);
                        // Extras are not part of PendingIntent matching, so with request code 0
                        // and FLAG_UPDATE_CURRENT this updates the extras of a matching existing
                        // PendingIntent.
                        PendingIntent pi = PendingIntent.getActivity(NoPlayPollJobService.this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.connection_required))
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .build();

                        // Sent as its own ordered broadcast with the fixed request code 11 rather
                        // than an item index.
                        showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);

                        // Stored after the broadcast is sent, so later runs without a network do
                        // not repeat the notice.
                        persistantStorage.storeNetowrkNotificationShown(true);
                    }
                    // Always asks for a reschedule, so the poll is retried on a later run whether
                    // or not the notice was sent this time.
                    jobFinished(jobParams, true);
                }
            } else {
                // Nothing is in process, so the job ends without asking for a reschedule.
                jobFinished(jobParams, false);
            }
            // The task's result is unused; completion is reported only through jobFinished.
            return null;
        }
    }
}
