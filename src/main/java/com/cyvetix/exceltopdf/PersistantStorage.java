package com.cyvetix.exceltopdf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * What must outlive the process: the four conversion lists live in DatabaseHelper's tables, the
 * flags in one SharedPreferences file. Every instance over the same context sees the same data,
 * so services and activities may each make their own.
 */
public class PersistantStorage {

    private static final String TAG = "ConversionApp";
    private static final String PREFS_NAME = "conversion_prefs";

    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_FILE_IN_PROCESS = "file_in_process";
    private static final String KEY_FILE_CANCELED = "file_canceled";
    private static final String KEY_FAST_CONVERSIONS_PURCHASED = "fast_conversions_purchased";
    private static final String KEY_ALL_CONVERSIONS_PURCHASED = "all_conversions_purchased";
    private static final String KEY_APP_DISCOUNT_TYPE = "app_discount_type";
    private static final String KEY_APP_DISCOUNT_FIRED = "app_discount_fired";
    private static final String KEY_DISCOUNT_STARTED_TIME = "discount_started_time";
    private static final String KEY_NUM_OF_CONVERSIONS = "num_of_conversions";
    private static final String KEY_PLAY_SERVICES_AVAILABLE = "play_services_available";
    private static final String KEY_NETWORK_NOTIFICATION_SHOWN = "network_notification_shown";

    private DatabaseHelper mDatabaseHelper;
    private SharedPreferences mPreferences;

    public PersistantStorage(Context context) {
        mDatabaseHelper = DatabaseHelper.getInstance(context);
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<FileItem> loadFileItems() {
        return mDatabaseHelper.loadFileItemsFromTableFiles();
    }

    public void storeFileItems(ArrayList<FileItem> fileItems) {
        mDatabaseHelper.storeFileItemsToTableFiles(fileItems);
    }

    public void insertFileItem(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFile(fileItem);
    }

    public void updateFileItem(FileItem fileItem) {
        mDatabaseHelper.updateFileItemInTableFiles(fileItem);
    }

    public ArrayList<FileItem> loadFileItemsUploading() {
        return mDatabaseHelper.loadFileItemsFromTableUploading();
    }

    public void insertFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFileUploading(fileItem);
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesUploading(fileItem);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return mDatabaseHelper.loadFileItemsFromTableProcessing();
    }

    public void storeFileItemsProcessing(ArrayList<FileItem> fileItems) {
        mDatabaseHelper.storeFileItemsToTableFilesProcessing(fileItems);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesProcessing(fileItem);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesProcessing(fileItem);
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return mDatabaseHelper.loadFileItemsFromTableDownloading();
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesDownloading(fileItem);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesDownload(fileItem);
    }

    public boolean loadSubscribed() {
        return mPreferences.getBoolean(KEY_SUBSCRIBED, false);
    }

    public boolean loadFileInProcess() {
        return mPreferences.getBoolean(KEY_FILE_IN_PROCESS, false);
    }

    public void storeFileInProcess(boolean fileInProcess) {
        mPreferences.edit().putBoolean(KEY_FILE_IN_PROCESS, fileInProcess).apply();
    }

    public boolean loadFileCanceled() {
        return mPreferences.getBoolean(KEY_FILE_CANCELED, false);
    }

    public void storeFileCanceled(boolean fileCanceled) {
        mPreferences.edit().putBoolean(KEY_FILE_CANCELED, fileCanceled).apply();
    }

    public boolean areFastConversionsPurchased() {
        return mPreferences.getBoolean(KEY_FAST_CONVERSIONS_PURCHASED, false);
    }

    public void storeFastConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_FAST_CONVERSIONS_PURCHASED, purchased).apply();
    }

    public boolean areAllConversionsPurchased() {
        return mPreferences.getBoolean(KEY_ALL_CONVERSIONS_PURCHASED, false);
    }

    public void storeAllConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_ALL_CONVERSIONS_PURCHASED, purchased).apply();
    }

    /**
     * "" rather than null until a type is stored, because callers compare it with equals.
     */
    public String getAppDiscountType() {
        return mPreferences.getString(KEY_APP_DISCOUNT_TYPE, "");
    }

    public void storeAppDiscountType(String discountType) {
        mPreferences.edit().putString(KEY_APP_DISCOUNT_TYPE, discountType).apply();
    }

    public boolean isAppDiscountFired() {
        return mPreferences.getBoolean(KEY_APP_DISCOUNT_FIRED, false);
    }

    public void storeAppDiscountFired(boolean fired) {
        mPreferences.edit().putBoolean(KEY_APP_DISCOUNT_FIRED, fired).apply();
    }

    public long getDiscountStartedTime() {
        return mPreferences.getLong(KEY_DISCOUNT_STARTED_TIME, 0);
    }

    public void storeDiscountStartedTime(long startedTime) {
        mPreferences.edit().putLong(KEY_DISCOUNT_STARTED_TIME, startedTime).apply();
    }

    public int getNumOfConversions() {
        return mPreferences.getInt(KEY_NUM_OF_CONVERSIONS, 0);
    }

    public void storeNumOfConversions(int numOfConversions) {
        mPreferences.edit().putInt(KEY_NUM_OF_CONVERSIONS, numOfConversions).apply();
    }

    /**
     * False unless stored: without Play services UploadFileService polls through NoPlayPollService
     * and NoPlayPollJobService.
     */
    public boolean loadPlayServicesAvailable() {
        return mPreferences.getBoolean(KEY_PLAY_SERVICES_AVAILABLE, false);
    }

    public boolean loadNetworkNotificationShown() {
        return mPreferences.getBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storeNetowrkNotificationShown(boolean shown) {
        mPreferences.edit().putBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, shown).apply();
    }
}
