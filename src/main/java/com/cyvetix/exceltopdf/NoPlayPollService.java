/*
 * Runs as a background worker that checks the server status of each conversion job in the
 * processing store and moves it to its next state. When a network is connected, it asks SoapHelper
 * for the statuses and drops jobs that the main store marks cancelled or no longer holds. It fails
 * jobs that have run too long, hands finished jobs to DownloadFileService under a renamed output
 * file, and fails jobs the server reports as failed. Each failure goes out as an ordered broadcast
 * that carries a ready-built notification, and outcomes are logged to Answers. With nothing left
 * to process it cancels the matching service alarm; offline, it posts a one-time
 * connection-required notice instead.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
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

/**
 * As an IntentService, each start intent is queued and handled one at a time on a single worker
 * thread, so onHandleIntent never runs twice at once and may block on network and storage calls.
 */
public class NoPlayPollService extends IntentService {

    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "ConversionApp";
    // stuck-conversion thresholds, in minutes
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    /**
     * Both thresholds are 179 minutes and both are compared with >=, so subscribers and free users
     * see a job failed after the same elapsed time.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;

    /**
     * Action of the ordered broadcast that showBackgroundNotification sends for every failed job;
     * the built Notification travels in its extras.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Action of the ordered broadcast that showNetworkNotification sends when the device is
     * offline with jobs pending.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Sent as a plain broadcast once a finished job has been moved to the downloading store.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.exceltopdf.ACTION_REFRESH_UI";

    /**
     * Fixed REQUEST_CODE extra for the network notice, whereas failure notices pass the loop index
     * i.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * Given as the receiver permission on every broadcast here, so only receivers holding this
     * permission get them.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.exceltopdf.PRIVATE";

    /**
     * Explicit intent for this service with no action or extras; the alarm cleanup below builds
     * its PendingIntent from this same intent so that it matches.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    /**
     * Takes no arguments so the platform can create the service from its manifest entry.
     */
    public NoPlayPollService() {
        super(TAG);
        // With redelivery on, an intent whose handling is cut short by the process being killed is
        // delivered again after restart, so an interrupted poll runs again.
        setIntentRedelivery(true);
    }

    /**
     * Called on the worker thread for each queued intent; it reads all job state from storage, so
     * the intent's contents are never used.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Fabric is set up at the start of each run, before Crashlytics.log and the Answers calls
        // below use it.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("NoPlayPollService started");

        // The processing list is loaded once, before the network check, because both the online
        // and the offline branch decide on its size.
        PersistantStorage ps = new PersistantStorage(this);
        SoapHelper sh = new SoapHelper(this);
        ArrayList<FileItem> fileItemsInProcess = ps.loadFileItemsProcessing();
        // Offline, no server call is made and the processing store is left as it is; only the
        // one-time notice below may be shown.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            // An empty processing list means nothing is waiting, so the else branch cancels the
            // polling alarm instead.
            if (fileItemsInProcess.size()>0){
                // The returned count is compared with the number of jobs sent; the loop below
                // reads each job's getConversionStatus afterwards.
                int statusCount = sh.checkMobileStatutes(fileItemsInProcess);
                // The batch is handled only when the count equals the list size; otherwise nothing
                // happens in this run and every job stays in the processing store for a later one.
                if (fileItemsInProcess.size() == statusCount) {
                    // Each job is settled on its own, and every branch that settles it removes it
                    // from the processing store, so that later runs skip it.
                    for (int i=0; i<fileItemsInProcess.size(); i++) {

                        fileItemsInProcess.get(i).setConversionStatus(fileItemsInProcess.get(i).getConversionStatus());
                        // The main list is reloaded from storage for every job, so a cancellation
                        // stored while the server was queried is still seen.
                        ArrayList<FileItem> checkForCancelledStatus = ps.loadFileItems();
                        boolean cancelled = false;
                        boolean exists = false;
                        // Every entry with the same job ID is checked, so if there are duplicates,
                        // any one of them with status 7 marks the job cancelled.
                        for (int j=0; j<checkForCancelledStatus.size(); j++) {
                            if (fileItemsInProcess.get(i).getJobID().equals(checkForCancelledStatus.get(j).getJobID())) {
                                exists = true;
                                // File status 7 is the value this service treats as a
                                // cancellation.
                                if (checkForCancelledStatus.get(j).getFileStatus() == 7) {
                                    cancelled = true;
                                }
                            }
                        }

                        // A job with no entry left in the main list is handled like a cancelled
                        // one, since there is no record to update.
                        if (!exists) {
                            cancelled = true;
                        }

                        // Cancelled jobs are just removed from the processing store, with no
                        // notification and no Answers event.
                        if (cancelled) {
                            ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                        } else if (fileItemsInProcess.get(i).getConversionStatus().equals("RUNNING")) {
                            // Check for stuck conversion
                            Long conversionTime = System.currentTimeMillis() - fileItemsInProcess.get(i).getConversionStartedAt();
                            // Integer division turns the elapsed milliseconds into whole minutes:
                            // 10,800,000 ms gives 10,800 s and then 180 min, which is at least
                            // 179, so the job counts as stuck; 10,739,999 ms gives 178 min and the
                            // job keeps waiting.
                            conversionTime = conversionTime / 1000;
                            conversionTime = conversionTime / 60;
                            // The first stuck check applies only when storage says the user is not
                            // subscribed; the second covers subscribers.
                            if ((ps.loadSubscribed()==false) && (conversionTime>=CONVERSION_STUCK_CHECK_TIME_FREE_USER))   {
                                // The loop index becomes the REQUEST_CODE extra of the broadcast,
                                // so two jobs failed in the same run carry different codes.
                                int requestCode = i;
                                Intent notificationIntent = new Intent(this, MainActivity.class);

                                // Request code 0 with FLAG_UPDATE_CURRENT makes every MainActivity
                                // PendingIntent built here the same pending intent, with its
                                // extras replaced by the newest ones; this intent has no extras.
                                PendingIntent contentIntent = PendingIntent.getActivity(
                                        this,
                                        0,
                                        notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );

                                // The notification is only built here; posting it is left to
                                // whichever receiver handles the ordered broadcast.
                                Notification n  = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                                        .setColor(getResources().getColor(R.color.red))
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                        .setTicker(getString(R.string.conversion_failed_c))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setContentTitle(getString(R.string.conversion_failed_c))
                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();


                                // Sent before the storage changes, so the notice goes out even if
                                // a later storage call throws.
                                showBackgroundNotification(requestCode, n);

                                // store output file Item
                                fileItemsInProcess.get(i).setFileStatus(5);

                                // delete from processing files
                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                // update completed items

                                ps.updateFileItem(fileItemsInProcess.get(i));
                                // get file ready to send to server
                                ps.storeFileInProcess(false);

                                // Logs the failure reason, then a separate Conversions event
                                // tagged with the user type read again from storage.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Conversion stuck"));
                                if(ps.loadSubscribed()){
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users","Paying"));
                                }else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users","Free"));
                                }
                            }

                            // Same steps as the free-user branch; with equal thresholds, exactly
                            // one of the two checks can apply to a given subscription flag.
                            if ((ps.loadSubscribed()==true) && (conversionTime>=CONVERSION_STUCK_CHECK_TIME_PAYING_USER)) {
                                int requestCode = i;
                                Intent notificationIntent = new Intent(this, MainActivity.class);

                                PendingIntent contentIntent = PendingIntent.getActivity(
                                        this,
                                        0,
                                        notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );

                                Notification n  = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                                        .setColor(getResources().getColor(R.color.red))
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                        .setTicker(getString(R.string.conversion_failed_c))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setContentTitle(getString(R.string.conversion_failed_c))
                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();


                                showBackgroundNotification(requestCode, n);

                                // store output file Item
                                fileItemsInProcess.get(i).setFileStatus(5);

                                // delete from processing files
                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                // update completed items
                                ps.updateFileItem(fileItemsInProcess.get(i));
                                // get file ready to send to server
                                ps.storeFileInProcess(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Conversion stuck"));
                                if(ps.loadSubscribed()){
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users","Paying"));
                                }else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users","Free"));
                                }
                            }
                        } else {
                            // FULL and TRIAL are both success statuses; any status other than
                            // RUNNING, FULL, TRIAL or FAILED leaves the job in the processing
                            // store untouched.
                            if (fileItemsInProcess.get(i).getConversionStatus().equals("FULL") || fileItemsInProcess.get(i).getConversionStatus().equals("TRIAL")) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));
                                // From API 23 storage access is a runtime permission, so it has to
                                // be checked before writing; below that it is granted at install,
                                // and the else branch further down skips the check.
                                if (Build.VERSION.SDK_INT >= 23){
                                // Without WRITE_EXTERNAL_STORAGE the job is failed with reason
                                // "Storage permission" in the else branch below.
                                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    //set output filename
                                    String filename = fileItemsInProcess.get(i).getFilename().replaceFirst("\\.[^.]*$", "");
                                    // The extension is cut at the last dot. For example,
                                    // "report.v2.xlsx" becomes "report.v2" followed by the output
                                    // extension, and a name with no dot is kept whole.
                                    filename = filename + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));

                                    String fName;
                                    // A null result is treated as a failure and handled in the
                                    // else branch below with the storage_not_available title.
                                    fName = Utils.checkForNameCollision(filename, fileItemsInProcess.get(i), this);
                                    // On success the job takes the collision-free name and file
                                    // status 3, then moves from the processing store to the
                                    // downloading store.
                                    if (fName != null){
                                        fileItemsInProcess.get(i).setFilename(fName);
                                        fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                        fileItemsInProcess.get(i).setFileStatus(3);
                                        long sys_time = System.currentTimeMillis();
                                        // The start time is read from the stored main entry for
                                        // this job ID; if no entry is found, no timing is logged
                                        // and the download start time is not set.
                                        FileItem it = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), ps.loadFileItems());
                                        if (it!=null) {
                                            // Reported in whole seconds: a job started 95,000 ms
                                            // before sys_time is logged as 95.
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time",(sys_time-it.getConversionStartedAt())/1000));
                                            fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // insert the new file in the db
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        // delete from db
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        // All storage writes come before the broadcast and the
                                        // service start, so the UI refresh and DownloadFileService
                                        // read the item in its new place.
                                        ps.insertFileItemDownloading(fileItemsInProcess.get(i));
                                        // refresh UI
                                        Crashlytics.log("NoPlayPollService converted file:"+fileItemsInProcess.get(i).getFilename());
                                        // Only receivers holding PERM_PRIVATE get the refresh.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        // start DownloadFileService
                                        startService(DownloadFileService.newIntent(this));

                                    } else {
                                        // onHandleIntent runs on a worker thread without a looper,
                                        // so the toast is posted to the main looper to be shown
                                        // there.
                                        Handler handler = new Handler(getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        handler.post(myRunnable);
                                        // The failure steps below match the stuck-job branch,
                                        // except for the notification title and the logged reason.
                                        int requestCode = i;
                                        Intent notificationIntent = new Intent(this, MainActivity.class);

                                        PendingIntent contentIntent = PendingIntent.getActivity(
                                                this,
                                                0,
                                                notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                        );

                                        // The title is storage_not_available rather than
                                        // conversion_failed_c, while the ticker still uses
                                        // conversion_failed_c.
                                        Notification n  = new NotificationCompat.Builder(this)
                                                .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                .setColor(getResources().getColor(R.color.red))
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                .setTicker(getString(R.string.conversion_failed_c))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(contentIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        showBackgroundNotification(requestCode, n);
                                        // Status 5 is the value written on every failure path
                                        // before the main entry is updated.
                                        fileItemsInProcess.get(i).setFileStatus(5);

                                        // delete from processing files
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        // update completed items
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        // get file ready to send to server
                                        ps.storeFileInProcess(false);

                                        // Logged with reason "Storage not available" and no
                                        // user-type event, unlike the stuck-job branches.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Storage not available"));


                                    }

                                } else {
                                    // Permission denied: the same toast and failure steps as a
                                    // name failure, but with the conversion_failed_c title and
                                    // reason "Storage permission".
                                    Handler handler = new Handler(getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(myRunnable);
                                    int requestCode = i;
                                    Intent notificationIntent = new Intent(this, MainActivity.class);

                                    PendingIntent contentIntent = PendingIntent.getActivity(
                                            this,
                                            0,
                                            notificationIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    );

                                    // Same content as the stuck-job notice, so the user sees a
                                    // generic failure rather than the permission cause.
                                    Notification n  = new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.ic_error_white_24dp)
                                            .setColor(getResources().getColor(R.color.red))
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                            .setTicker(getString(R.string.conversion_failed_c))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setContentTitle(getString(R.string.conversion_failed_c))
                                            .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(requestCode, n);
                                    fileItemsInProcess.get(i).setFileStatus(5);

                                    // delete from processing files
                                    ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                    // update completed items
                                    ps.updateFileItem(fileItemsInProcess.get(i));
                                    // get file ready to send to server
                                    ps.storeFileInProcess(false);
                                    // This branch logs no "Server output" event, unlike the
                                    // success and FAILED paths.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Storage permission"));

                                }
                                }else{
                                    //set output filename
                                    String filename = fileItemsInProcess.get(i).getFilename().replaceFirst("\\.[^.]*$", "");
                                    // Below API 23 the output name is built the same way, and the
                                    // steps that follow repeat the permission-granted path above.
                                    filename = filename + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));

                                    String fName;
                                    // A null name again leads to the storage_not_available failure
                                    // steps below.
                                    fName = Utils.checkForNameCollision(filename, fileItemsInProcess.get(i), this);
                                    // Same move as above: rename, status 3, processing store to
                                    // downloading store, refresh broadcast, then
                                    // DownloadFileService.
                                    if (fName != null){
                                        fileItemsInProcess.get(i).setFilename(fName);
                                        fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                        fileItemsInProcess.get(i).setFileStatus(3);
                                        long sys_time = System.currentTimeMillis();
                                        FileItem it = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), ps.loadFileItems());
                                        if (it!=null) {
                                            // Elapsed time since the stored start, in whole
                                            // seconds, as in the API 23 path.
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time",(sys_time-it.getConversionStartedAt())/1000));
                                            fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // insert the new file in the db
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        // delete from db
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        // The downloading entry is inserted after the processing
                                        // entry is deleted, so at no point is the job in both
                                        // stores.
                                        ps.insertFileItemDownloading(fileItemsInProcess.get(i));
                                        // refresh UI
                                        Crashlytics.log("NoPlayPollService converted file:"+fileItemsInProcess.get(i).getFilename());
                                        // Sent only after the storage writes above, as in the API
                                        // 23 path.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        // start DownloadFileService
                                        startService(DownloadFileService.newIntent(this));

                                    } else {
                                        // Toast and notice are built as in the API 23 name-failure
                                        // branch.
                                        Handler handler = new Handler(getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        handler.post(myRunnable);
                                        int requestCode = i;
                                        Intent notificationIntent = new Intent(this, MainActivity.class);

                                        PendingIntent contentIntent = PendingIntent.getActivity(
                                                this,
                                                0,
                                                notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                        );

                                        // Title storage_not_available, as in the matching API 23
                                        // branch.
                                        Notification n  = new NotificationCompat.Builder(this)
                                                .setSmallIcon(R.drawable.ic_error_white_24dp)
                                                .setColor(getResources().getColor(R.color.red))
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                .setTicker(getString(R.string.conversion_failed_c))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(contentIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        // The REQUEST_CODE extra is again the loop index i.
                                        showBackgroundNotification(requestCode, n);
                                        fileItemsInProcess.get(i).setFileStatus(5);

                                        // delete from processing files
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        // update completed items
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        // get file ready to send to server
                                        ps.storeFileInProcess(false);

                                        // Same reason string as the API 23 name-failure branch, so
                                        // Answers counts both under one reason.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Storage not available"));


                                    }
                                }
                            } else if (fileItemsInProcess.get(i).getConversionStatus().equals("FAILED")) {
                                // conversion failed
                                int requestCode = i;
                                // A server-reported failure gets the same notice and storage steps
                                // as a stuck job, with a different logged reason.
                                Intent notificationIntent = new Intent(this, MainActivity.class);

                                PendingIntent contentIntent = PendingIntent.getActivity(
                                        this,
                                        0,
                                        notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );

                                // Same notification content as the stuck-job notice.
                                Notification n  = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                                        .setColor(getResources().getColor(R.color.red))
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                        .setTicker(getString(R.string.conversion_failed_c))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setContentTitle(getString(R.string.conversion_failed_c))
                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();


                                // Sent before the status and storage changes below.
                                showBackgroundNotification(requestCode, n);

                                // store output file Item
                                fileItemsInProcess.get(i).setFileStatus(5);

                                // delete from processing files
                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                // update completed items
                                ps.updateFileItem(fileItemsInProcess.get(i));
                                // get file ready to send to server
                                ps.storeFileInProcess(false);

                                // Two separate Conversions events are logged: one with the failure
                                // reason, one marking the server output as failed.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason","Conversion"));
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));
                            }

                        }
                    }
                }

            }else{
                // With nothing left to process, the repeating poll is stopped.
                Intent i = NoPlayPollService.newIntent(this);
                // Flag 0 returns the existing pending intent for this service intent with request
                // code 0 if there is one, or creates a new one, so the cancel below reaches an
                // alarm registered with the same pair.
                PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // Cancelling the alarm removes every alarm whose PendingIntent matches; pi.cancel
                // then voids the pending intent itself.
                alarmManager.cancel(pi);
                pi.cancel();
            }
        } else {

            // Shown only while the stored flag is false, and the flag is set to true right after,
            // so repeated offline runs do not notify again.
            if (fileItemsInProcess.size() > 0 && ps.loadNetworkNotificationShown()==false) {
                Intent intent2 = new Intent(this, MainActivity.class);
                // The NETWORK_NOTIFICATION extra reaches MainActivity when the user taps the
                // notice.
                intent2.putExtra("NETWORK_NOTIFICATION", true);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent2,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Unlike the failure notices, this one has no color or large icon and uses
                // notification_icon as its small icon.
                Notification n  = new NotificationCompat.Builder(this)
                        .setTicker(getString(R.string.connection_required))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getString(R.string.connection_required))
                        .setContentText(getString(R.string.network_connection_dialog_text))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();

                // Uses the fixed code 11 instead of a loop index.
                showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, n);
                // Stored after the broadcast is sent, so a crash in between lets the notice be
                // sent again on a later run.
                ps.storeNetowrkNotificationShown(true);
            }
        }
    }

    /**
     * Wraps a built notification in an ordered broadcast, so receivers get it one at a time in
     * priority order and each can change the result code or abort before later ones see it.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status","failed");
        // Starts with result code RESULT_OK and no final result receiver, and only PERM_PRIVATE
        // holders are delivered to.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered broadcast as showBackgroundNotification, but with the network action and
     * without the intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        // Like the failure notice, this starts with RESULT_OK and no final receiver, so the
        // outcome is left entirely to the receivers.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
}
