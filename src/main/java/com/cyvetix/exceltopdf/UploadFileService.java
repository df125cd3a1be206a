/*
 * Uploads every file queued in persistent storage, then moves each successful upload into the
 * conversion stage and arranges how the app will later check its result. onHandleIntent reads the
 * uploading and processing lists from PersistantStorage and calls SoapHelper.uploadFile for each
 * queued item in turn. On success the stored item gets status 2, moves from the uploading list to
 * the processing list and a UI refresh is broadcast. Polling is then scheduled through
 * AlarmManager or JobScheduler, with delays chosen from Play Services availability, purchases and
 * API level. Failed uploads get status 8 and a "failed" broadcast, and mUploadingFileIndex with
 * mFileItemsUploading lets onTaskRemoved do the same for the file in flight.
 */
package com.cyvetix.exceltopdf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * IntentService runs onHandleIntent on one worker thread and queues further intents, so each call
 * walks the whole uploading list before the next one starts.
 */
public class UploadFileService extends IntentService {
    private static final String TAG = "ConversionApp";
    /**
     * First poll delay for paid users in milliseconds, 7 seconds; plus 1000 it also gives the job
     * deadline of 8 seconds.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK = 7000;
    /**
     * First poll delay for free users, 3,600,000 ms or one hour.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK_FREE = 3600000;
    /**
     * Repeat interval of free-user polling alarms, 15 seconds.
     */
    private static final int RETRY_INTERVAL = 15000;
    /**
     * Repeat interval of paid polling alarms and the linear backoff step of paid jobs, 4 seconds.
     */
    private static final int RETRY_INTERVAL_PAID = 4000;
    /**
     * Delay before the first stuck-conversion check, 10,800,000 ms or three hours.
     */
    private static final int STUCK_CONVERSION_CHECK_TIME = 10800000;
    /**
     * Repeat interval of the stuck-conversion alarm, 600,000 ms or ten minutes.
     */
    private static final int RETRY_INTERVAL_STUCK_CONVERSIONS = 600000;
    /**
     * Position in mFileItemsUploading of the file being uploaded, or -1 when none is; written on
     * the worker thread and read by onTaskRemoved.
     */
    private int mUploadingFileIndex = -1;
    /**
     * The list loaded by the latest onHandleIntent, kept so onTaskRemoved can reach the item at
     * mUploadingFileIndex.
     */
    private ArrayList<FileItem> mFileItemsUploading;

    /**
     * The "intent_status" extra of these broadcasts carries conversion_start,
     * slow_conversion_start or failed.
     */
    public static final String ACTION_REFRESH_UI =
            "com.cyvetix.exceltopdf.ACTION_REFRESH_UI";

    /**
     * Passed to sendBroadcast so only receivers holding this permission get the refresh
     * broadcasts.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.exceltopdf.PRIVATE";

    /**
     * The intent carries no extras; the service works only from the stored lists.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    public UploadFileService() {
        super(TAG);
        // With redelivery, if the process dies during a run the system restarts the service with
        // the last intent, so files still listed as uploading get another pass.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Crashlytics is set up first because the Crashlytics.log and Answers calls below depend
        // on it.
        Fabric.with(this, new Crashlytics());
        PersistantStorage storage = new PersistantStorage(this);

        SoapHelper soapHelper = new SoapHelper(getApplicationContext());

        // Read once per run, so items inserted during this run are not in it and the check before
        // insertFileItemProcessing sees only what existed at the start.
        ArrayList<FileItem> fileItemsInProcess = storage.loadFileItemsProcessing();

        final ArrayList<FileItem> fileItemsUploading = storage.loadFileItemsUploading();
        mFileItemsUploading = fileItemsUploading;

        // With an empty list the method does nothing.
        if (fileItemsUploading.size() > 0) {

            for (int i = 0; i < fileItemsUploading.size(); i++) {
                // Resets the shared progress so the UI does not show the previous file's
                // percentage.
                ConversionDataCenter.get(this).setUploadPercent(0);

                Crashlytics.log("UploadFileService uploading file, filename: " + fileItemsUploading.get(i).getFilename());
                Crashlytics.log("UploadFileService uploading file, filesize: " + fileItemsUploading.get(i).getFileSize());

                // When no stored item matches the job ID this is null; timing and status updates
                // are then skipped but the upload still goes ahead.
                FileItem storedFileItem = Utils.findFileItemByJobIdInArray(
                        fileItemsUploading.get(i).getJobID(),
                        storage.loadFileItems()
                );

                // Stamping only a zero start time means a retried file keeps its first start, so
                // the logged upload time covers every attempt.
                if (storedFileItem != null && storedFileItem.getUploadStartedAt() == 0) {
                    storedFileItem.setUploadStartedAt(System.currentTimeMillis());
                    storage.updateFileItem(storedFileItem);
                }

                String pushNotificationId = FirebaseInstanceId.getInstance().getToken();

                // Set just before the network call so onTaskRemoved marks this file if the task is
                // removed during the upload.
                mUploadingFileIndex = i;

                // A null URI short-circuits the upload and takes the failure branch.
                if (fileItemsUploading.get(i).getFileUri() != null
                        && soapHelper.uploadFile(fileItemsUploading.get(i), pushNotificationId)) {

                    Crashlytics.log("UploadFileService upload complete, filename: " + fileItemsUploading.get(i).getFilename());

                    boolean found = false;
                    boolean statusCheckFailed = false;

                    // Storage is read again after the upload so a status written while the network
                    // call ran is seen here.
                    ArrayList<FileItem> checkForCancelledStatus = storage.loadFileItems();

                    for (int j = 0; j < checkForCancelledStatus.size(); j++) {
                        if (fileItemsUploading.get(i).getJobID().equals(checkForCancelledStatus.get(j).getJobID())) {
                            found = true;

                            // Status 8, the value the failure branch writes, stops the job from
                            // advancing.
                            if (checkForCancelledStatus.get(j).getFileStatus() == 8) {
                                statusCheckFailed = true;
                            }
                        }
                    }

                    // An item no longer in storage counts as cancelled
                    if (!found) {
                        statusCheckFailed = true;
                    }

                    if (!statusCheckFailed) {
                        if (storedFileItem != null) {
                            long currentTime = System.currentTimeMillis();

                            // Integer division truncates: a start at 1,000,000 ms and a current
                            // time of 1,045,500 ms log 45 seconds.
                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                    .putCustomAttribute("Upload time (sec)", (currentTime - storedFileItem.getUploadStartedAt())/1000));

                            storedFileItem.setConversionStartedAt(currentTime);
                            // The uploading copy gets the time too because the processing insert
                            // and the request code below read it from this copy; with no stored
                            // item it keeps its earlier value.
                            fileItemsUploading.get(i).setConversionStartedAt(currentTime);
                            // Status 2 marks the stored item as past the upload.
                            storedFileItem.setFileStatus(2);

                            storage.updateFileItem(storedFileItem);
                        }

                        // Skipping items already present avoids a duplicate processing entry when
                        // a file is handled again.
                        if (!Utils.isFileItemInArray(fileItemsInProcess, fileItemsUploading.get(i))) {
                            storage.insertFileItemProcessing(fileItemsUploading.get(i));
                        }

                        String jobID = fileItemsUploading.get(i).getJobID();
                        // The cast keeps only the low 32 bits of the millisecond time, so the code
                        // differs per start time and can be negative.
                        int requestCode = (int)fileItemsUploading.get(i).getConversionStartedAt();

                        // Removing the item before scheduling means a redelivered intent will not
                        // upload it again.
                        storage.deleteFileItemUploading(fileItemsUploading.get(i));

                        Intent pushBroadcastIntent = new Intent(ACTION_REFRESH_UI);
                        pushBroadcastIntent.putExtra("intent_status", "conversion_start");

                        sendBroadcast(pushBroadcastIntent, PERM_PRIVATE);

                        // With Play Services, schedule a check for stuck conversions
                        if (storage.loadPlayServicesAvailable()) {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "Yes"));

                            Intent i2 = NoPlayPollService.newIntent(this);
                            i2.putExtra("INTENT_ID", jobID);
                            // A request code derived from the job's start time, with
                            // FLAG_UPDATE_CURRENT, gives each job its own PendingIntent, so alarms
                            // for different jobs do not replace each other; INTENT_ID names the
                            // job to check.
                            PendingIntent pi2 = PendingIntent.getService(this, requestCode + 1, i2, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                            // ELAPSED_REALTIME alarms do not wake the device; this one first fires
                            // after three hours and then roughly every ten minutes.
                            alarmManager.setInexactRepeating(
                                    AlarmManager.ELAPSED_REALTIME,
                                    SystemClock.elapsedRealtime() + STUCK_CONVERSION_CHECK_TIME,
                                    RETRY_INTERVAL_STUCK_CONVERSIONS,
                                    pi2
                            );

                            // Start polling for Non-FCM conversion if user purchased fast conversions
                            if (storage.areFastConversionsPurchased() || storage.areAllConversionsPurchased()) {
                                // JobScheduler exists only from Lollipop, so older devices poll
                                // with an alarm.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Intent i1 = NoPlayPollService.newIntent(this);
                                    // Request code 0 and the same intent yield the same
                                    // PendingIntent on each call, so scheduling again replaces the
                                    // one polling alarm instead of adding one per file.
                                    PendingIntent pi = PendingIntent.getService(this, 0, i1, 0);

                                    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                    manager.setInexactRepeating(
                                            AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK,
                                            RETRY_INTERVAL_PAID,
                                            pi
                                    );
                                } else {
                                    JobScheduler jobScheduler =
                                            (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

                                    // Job ID 1 is fixed, so scheduling again replaces any pending
                                    // job with that ID; latency 7 s and deadline 8 s make it run
                                    // within that second, and a reschedule backs off linearly by 4
                                    // s.
                                    JobInfo myJobInfo = new JobInfo.Builder(
                                            1,
                                            new ComponentName(this, NoPlayPollJobService.class)
                                    )
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                            .setMinimumLatency(WAIT_BEFORE_FIRST_CHECK)
                                            .setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000)
                                            .setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR)
                                            .setPersisted(true)
                                            .build();

                                    jobScheduler.schedule(myJobInfo);
                                }
                            }
                        } else { // Start polling for Non-FCM conversion if Play Services does not exist
                            // Without Play Services the app relies wholly on polling, chosen here
                            // by API level and purchases.
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "No"));

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                Intent i1 = NoPlayPollService.newIntent(this);
                                PendingIntent pi = PendingIntent.getService(this, 0, i1, 0);

                                AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                // Neither purchase means a free user, who waits an hour before the
                                // first poll.
                                if (!storage.areFastConversionsPurchased() && !storage.areAllConversionsPurchased()) {

                                    // Free user
                                    manager.setInexactRepeating(
                                            AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE,
                                            RETRY_INTERVAL,
                                            pi
                                    );

                                } else {

                                    // Paid user
                                    manager.setInexactRepeating(
                                            AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK,
                                            RETRY_INTERVAL_PAID,
                                            pi
                                    );
                                }
                            } else {

                                // From Lollipop, free users still get an hourly-start alarm; only
                                // paid users get a job.
                                if (!storage.areFastConversionsPurchased() && !storage.areAllConversionsPurchased()) {

                                    Intent i1 = NoPlayPollService.newIntent(this);
                                    PendingIntent pi = PendingIntent.getService(this, 0, i1, 0);

                                    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                    // Free user
                                    manager.setInexactRepeating(
                                            AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE,
                                            RETRY_INTERVAL,
                                            pi
                                    );

                                } else {

                                    // Paid user
                                    JobScheduler jobScheduler =
                                            (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

                                    // Here the job ID is the loop index, so the file at position 0
                                    // gets ID 0 and position 1 gets ID 1, and a later run reuses
                                    // IDs from 0; NETWORK_TYPE_ANY makes the job wait for a
                                    // connection.
                                    JobInfo myJobInfo = new JobInfo.Builder(
                                            i,
                                            new ComponentName(this, NoPlayPollJobService.class)
                                    )
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                            .setMinimumLatency(WAIT_BEFORE_FIRST_CHECK)
                                            .setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000)
                                            .setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR)
                                            .setPersisted(true)
                                            .build();

                                    jobScheduler.schedule(myJobInfo);
                                }
                            }
                        }

                        // Only free users get the slow-conversion notice and the possible discount
                        // notification.
                        if (!storage.areFastConversionsPurchased() && !storage.areAllConversionsPurchased()) {
                            Intent pushBroadcastIntentFC = new Intent(ACTION_REFRESH_UI);
                            pushBroadcastIntentFC.putExtra("intent_status", "slow_conversion_start");

                            sendBroadcast(pushBroadcastIntentFC, PERM_PRIVATE);

                            // Schedule the fast conversion discount notification when the promotion is on
                            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                            // A builder with no options gives default settings.
                            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
                            mFirebaseRemoteConfig.setConfigSettings(configSettings);

                            boolean isPromoEnabled = mFirebaseRemoteConfig.getBoolean("fc_promotion");

                            // The notification is scheduled only when the promotion flag is on,
                            // the discount has not fired yet and fast conversions are not bought.
                            if (!storage.isAppDiscountFired() && isPromoEnabled && !storage.areFastConversionsPurchased()) {
                                long notificationTime;
                                String firedNotificationType = mFirebaseRemoteConfig.getString("fc_promotion_condition");
                                // The value "a" selects the a trigger time; any other value
                                // selects the b trigger time.
                                if (firedNotificationType.equals("a")) {
                                    notificationTime = mFirebaseRemoteConfig.getLong("fc_promotion_a_trigger_time");
                                } else {
                                    notificationTime = mFirebaseRemoteConfig.getLong("fc_promotion_b_trigger_time");
                                }

                                // The trigger time is passed on exactly as read from the remote
                                // config.
                                DiscountIntentService.setFCDiscountNotification(
                                        UploadFileService.this,
                                        notificationTime
                                );
                            }
                        }
                    } else {
                        // A cancelled or vanished item just leaves the uploading list, with no
                        // processing entry, polling or broadcast.
                        storage.deleteFileItemUploading(fileItemsUploading.get(i));
                    }
                } else {
                    // Reached when the URI is null or uploadFile returns false; the item is saved
                    // with the failure status and dropped from the uploading list.
                    fileItemsUploading.get(i).setFileStatus(8); // Update to the storage
                    storage.updateFileItem(fileItemsUploading.get(i));
                    storage.deleteFileItemUploading(fileItemsUploading.get(i));

                    Intent pushBroadcastIntent = new Intent(ACTION_REFRESH_UI);
                    pushBroadcastIntent.putExtra("intent_status", "failed");

                    sendBroadcast(pushBroadcastIntent, UploadFileService.PERM_PRIVATE);

                    // Clears the stored in-process flag, as onTaskRemoved also does.
                    storage.storeFileInProcess(false);

                    // Only the null-URI case is logged to Answers; a false return from uploadFile
                    // is not.
                    if (fileItemsUploading.get(i).getFileUri() == null) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                    }
                }

                // Reset after every file, whichever branch ran, so removing the task between files
                // changes nothing.
                mUploadingFileIndex = -1;
            }
        }
    }

    /**
     * Runs when the user removes the app's task and marks the file in flight as failed like the
     * failure branch, but sends no broadcast.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // -1 means no upload is running. onTaskRemoved runs on the main thread while
            // onHandleIntent runs on the worker thread, and the index points into the list that
            // onHandleIntent loaded, as earlier files have left the stored one meanwhile.
            if (mUploadingFileIndex != -1) {
                PersistantStorage persistantStorage = new PersistantStorage(this);

                // Status 8 is the same value the failure branch in onHandleIntent writes.
                mFileItemsUploading.get(mUploadingFileIndex).setFileStatus(8); // Update to the storage
                persistantStorage.updateFileItem(mFileItemsUploading.get(mUploadingFileIndex));
                persistantStorage.deleteFileItemUploading(mFileItemsUploading.get(mUploadingFileIndex));
                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception ex) {
            // Any exception is swallowed here; the finally block still runs.
            return;
        } finally {
            // Runs on every path, including the return in catch and when no file was in flight.
            stopSelf();
        }
    }
}
