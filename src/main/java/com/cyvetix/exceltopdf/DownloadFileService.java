/*
 * Fetches converted files for each job in the stored downloading list, one at a time on the
 * IntentService worker thread. A download is tried only when the network is up and, from Android M
 * on, write-external-storage permission is granted. Afterwards the stored file list is read again
 * to see whether the job was deleted or set to status 9 meanwhile. If not, the result is written
 * into the matching stored item and the job leaves the downloading list. A success or failure
 * notification then goes out as an ordered broadcast guarded by PERM_PRIVATE. onTaskRemoved uses
 * mDownloadingFileIndex to mark a job that was cut off mid-download.
 */
package com.cyvetix.exceltopdf;

import android.Manifest;
import android.app.Activity;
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class DownloadFileService extends IntentService {

    private static final String TAG = "PDF to Word";

    /**
     * Receivers must hold this permission to get the ordered broadcasts sent here and from
     * DiscountIntentService.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.exceltopdf.PRIVATE";
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.exceltopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Reset to false before each job; only the check after a download sets it, from the job's
     * state in a newly loaded list.
     */
    private boolean mCancelled;
    /**
     * Holds the index of the matching item in fileItems and is used as the notification id. If no
     * stored item matches, it keeps the value from an earlier job, or 0 for the first.
     */
    private int mRequestCode;
    /**
     * Position in mDownloadingFileItems, the list onHandleIntent loaded, of the file being fetched,
     * or -1 when none is in progress. onTaskRemoved reads both: the stored list loses each file
     * that is done.
     */
    private int mDownloadingFileIndex = -1;
    private ArrayList<FileItem> mDownloadingFileItems;

    public DownloadFileService(){
        super("PDF to Word");
        // The jobs come from the stored downloading list, not from the intent. After a redelivery,
        // any jobs still stored there are processed again.
        setIntentRedelivery(true);

    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Sets up crash reporting before the Crashlytics.log calls below.
        Fabric.with(this, new Crashlytics());

        PersistantStorage persistantStorage = new PersistantStorage(this);

        SoapHelper soapHelper = new SoapHelper(this);

        // Both lists are loaded once. fileItems is a snapshot whose entries are written back one
        // at a time through updateFileItem.
        ArrayList<FileItem> downloadingFileItems = persistantStorage.loadFileItemsDownloading();
        mDownloadingFileItems = downloadingFileItems;
        ArrayList<FileItem> fileItems = persistantStorage.loadFileItems();
        if(downloadingFileItems.size() > 0){
            for(int i=0;i<downloadingFileItems.size();i++) {

                // Shared progress starts from 0 for every file, not just the first.
                ConversionDataCenter.get(this).setDownloadPercent(0);

                // Both stay false when offline or when write permission is denied, so such a
                // file counts as a failed download below, whatever the file before it was.
                boolean downloadStatus = false;
                mCancelled = false;

                if(Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

                    // The runtime check only applies from Android M; older versions grant the
                    // permission at install, so the else branch downloads without asking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // Toasts need a thread with a Looper, and onHandleIntent runs on a
                            // worker thread, so the message is posted to the main looper.
                            Handler mainHandler = new Handler(getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(DownloadFileService.this, DownloadFileService.this.getString(R.string.permission_denied_download), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            };
                            mainHandler.post(myRunnable);
                        } else {
                            Crashlytics.log("DownloadFileService starting download, filename:" + downloadingFileItems.get(i).getFilename());
                            // Setting the index only around downloadFile lets onTaskRemoved fail
                            // exactly this job if the task is removed during the call. A removal
                            // between jobs does nothing.
                            mDownloadingFileIndex = i;
                            downloadStatus = soapHelper.downloadFile(downloadingFileItems.get(i));
                            mDownloadingFileIndex = -1;
                            Crashlytics.log("DownloadFileService download of: " + downloadingFileItems.get(i).getFilename() + " | status: " + downloadStatus);

                            //check if user chose to cancel download
                            mCancelled = false;
                            // Loaded again rather than taken from the fileItems snapshot, so a
                            // delete or status change made during the download is seen. Example:
                            // the job was deleted, no job ID matches, found stays false, and the
                            // job counts as cancelled.
                            ArrayList<FileItem> fileItemArrayList = persistantStorage.loadFileItems();
                            boolean found = false;
                            for (int j = 0; j < fileItemArrayList.size(); j++) {
                                if (downloadingFileItems.get(i).getJobID().equals(fileItemArrayList.get(j).getJobID())) {
                                    found = true;
                                    if (fileItemArrayList.get(j).getFileStatus() == 9) {
                                        mCancelled = true;
                                    }
                                }
                            }
                            //if element not found in array it is deleted
                            if (!found) {
                                mCancelled = true;
                            }
                        }
                    }
                    else{
                        // Same steps as the permission-granted branch above, for versions without
                        // a runtime check.
                        Crashlytics.log("DownloadFileService starting download, filename:" + downloadingFileItems.get(i).getFilename());
                        mDownloadingFileIndex = i;
                        downloadStatus = soapHelper.downloadFile(downloadingFileItems.get(i));
                        mDownloadingFileIndex = -1;
                        Crashlytics.log("DownloadFileService download of: " + downloadingFileItems.get(i).getFilename() + " | status: " + downloadStatus);

                        //check if user chose to cancel download
                        mCancelled = false;
                        ArrayList<FileItem> fileItemArrayList = persistantStorage.loadFileItems();
                        boolean found = false;
                        for (int j = 0; j < fileItemArrayList.size(); j++) {
                            if (downloadingFileItems.get(i).getJobID().equals(fileItemArrayList.get(j).getJobID())) {
                                found = true;
                                if (fileItemArrayList.get(j).getFileStatus() == 9) {
                                    mCancelled = true;
                                }
                            }
                        }
                        //if element not found in array it is deleted
                        if (!found) {
                            mCancelled = true;
                        }
                    }
                }

                // A cancelled job only leaves the downloading list. It gets no status write, no
                // notification, no counter change and no storeFileInProcess call.
                if(!mCancelled) {
                    // update the stored file item with the download result
                    for (int j = 0; j < fileItems.size(); j++) {
                        // Matched by job ID, with a break at the first match, so only one stored
                        // item gets the result.
                        if (fileItems.get(j).getJobID().equals(downloadingFileItems.get(i).getJobID())) {
                            if (downloadStatus) {
                                fileItems.get(j).setFileStatus(4);
                                fileItems.get(j).setFileDate(downloadingFileItems.get(i).getFileDate());
                                fileItems.get(j).setFileSize(downloadingFileItems.get(i).getFileSize());
                                fileItems.get(j).setFileUri(downloadingFileItems.get(i).getFileUri());

                                long downloadEndedAt = System.currentTimeMillis();
                                // The start time comes from a new load, not from the snapshot.
                                // Example: started at 10,000 ms and ended at 75,500 ms gives
                                // 65,500 / 1000 = 65 seconds, since long division drops the
                                // remainder. Nothing is logged if the job is no longer stored.
                                FileItem confirmedFileItem = Utils.findFileItemByJobIdInArray(fileItems.get(j).getJobID(), persistantStorage.loadFileItems() );
                                if(confirmedFileItem != null) {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Download time (sec)", (downloadEndedAt - confirmedFileItem.getDownloadStartedAt()) / 1000));
                                }

                            } else {
                                fileItems.get(j).setFileStatus(9);
                            }
                            // A later result for the same stored position reuses this id and
                            // replaces this notification.
                            mRequestCode = j;
                            persistantStorage.updateFileItem(fileItems.get(j));
                            break;
                        }
                    }
                    // The job is removed here and in the cancelled branch, so a later run will not
                    // fetch it again.
                    persistantStorage.deleteFileItemDownloading(downloadingFileItems.get(i));

                    if (downloadStatus) {
                        //show the notification

                        //create the on click intent if the user clicks on notification
                        Intent startMainActivityIntent = new Intent(DownloadFileService.this, MainActivity.class);
                        startMainActivityIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);
                        // Request code 1 keeps this extra: the other MainActivity notifications
                        // here and in DiscountIntentService share code 0, and FLAG_UPDATE_CURRENT
                        // gives them all the extras of the latest one.
                        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadFileService.this, 1, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification =
                                new NotificationCompat.Builder(DownloadFileService.this)
                                        .setSmallIcon(R.drawable.ic_check_circle_white_24dp)
                                        .setColor(getResources().getColor(R.color.light_green))
                                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                                        .setTicker(getString(R.string.conversion_complete))
                                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                        .setContentTitle(getString(R.string.conversion_complete))
                                        .setContentText(downloadingFileItems.get(i).getFilename() + " " + getString(R.string.is_ready))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true)
                                        .build();


                        Crashlytics.log("DownloadFileService send notification for successful download, filename" + downloadingFileItems.get(i).getFilename());

                        showBackgroundNotification(mRequestCode, notification);


                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));

                        // The count grows only while fast conversions are bought; otherwise it
                        // stays as it is.
                        if(persistantStorage.areFastConversionsPurchased()){
                            persistantStorage.storeNumOfConversions(persistantStorage.getNumOfConversions() + 1);
                        }

                        // BE promo
                        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                        FirebaseRemoteConfigSettings configSettings =
                                new FirebaseRemoteConfigSettings.Builder().build();
                        mFirebaseRemoteConfig.setConfigSettings(configSettings);
                        // The count must equal the configured number exactly. Example: with
                        // be_promotion on and the number 3, the success that takes the count from
                        // 2 to 3 schedules the offer, and one at 4 does not. If the count is not
                        // growing, each success at that count matches again. Nothing is scheduled
                        // once all conversions are bought.
                        long numOfConversionsBeforeBEPromo = mFirebaseRemoteConfig.getLong("be_promotion_num_of_conversions");
                        if(mFirebaseRemoteConfig.getBoolean("be_promotion") && persistantStorage.getNumOfConversions() == numOfConversionsBeforeBEPromo
                                && !persistantStorage.areAllConversionsPurchased()){
                            DiscountIntentService.setBEDiscountNotification(DownloadFileService.this);
                        }



                    } else {

                        //create the on click intent if the user clicks on notification
                        Intent startMainActivityIntent = new Intent(DownloadFileService.this, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadFileService.this, 0, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(DownloadFileService.this)
                                .setSmallIcon(R.drawable.ic_error_white_24dp)
                                .setColor(getResources().getColor(R.color.red))
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                                .setTicker(getString(R.string.download_failed_c))
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentTitle(getString(R.string.download_failed_c))
                                .setContentText(downloadingFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_download))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();


                        Crashlytics.log("DownloadFileService send notification for failed download, filename" + downloadingFileItems.get(i).getFilename());

                        showBackgroundNotificationDownloadFailed(mRequestCode, notification);


                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Download")
                        );
                    }

                    // Reached for successes and failures alike, but not for cancelled jobs.
                    persistantStorage.storeFileInProcess(false);
                }
                else{

                    persistantStorage.deleteFileItemDownloading(downloadingFileItems.get(i));
                }

            }
        }
    }

    /**
     * Sets the job caught mid-download to status 9, stores it, and removes it from the downloading
     * list so later runs skip it. Any exception is swallowed, and stopSelf runs either way.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (mDownloadingFileIndex != -1) {
                PersistantStorage persistantStorage = new PersistantStorage(this);
                mDownloadingFileItems.get(mDownloadingFileIndex).setFileStatus(9);
                persistantStorage.updateFileItem(mDownloadingFileItems.get(mDownloadingFileIndex));
                persistantStorage.deleteFileItemDownloading(mDownloadingFileItems.get(mDownloadingFileIndex));
                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed")
                );
            }
        }catch (Exception e){
        } finally {
            stopSelf();
        }

    }



    /**
     * Sends the notification and its id as an ordered broadcast, starting with result RESULT_OK
     * and open only to PERM_PRIVATE holders; a receiver for ACTION_SHOW_NOTIFICATION does the
     * posting.
     */
    void showBackgroundNotification(int requestCode, Notification notification){
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }


    /**
     * Same as showBackgroundNotification except for the "intent_status" extra set to "failed",
     * which lets a receiver tell failures from successes.
     */
    void showBackgroundNotificationDownloadFailed(int requestCode, Notification notification){
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }




}
