/*
 * Holds shared in-memory state for one process in a single instance: file lists, price strings and
 * numbers, upload and download progress, and cancel flags. Four file lists (all, in process,
 * uploading, downloading) are filled from PersistantStorage on their first read and then served
 * from memory. Their setters swap only the cached list, storeFileItems writes only to storage, and
 * updateArrays reloads all four caches. The other values are never passed to storage, so callers
 * set and read them directly, as DownloadFileService does with the download percent.
 */
package com.cyvetix.exceltopdf;

import android.content.Context;

import java.util.ArrayList;

public class ConversionDataCenter {


    /**
     * Created by the first get call; after that only setInstance changes it.
     */
    private static ConversionDataCenter sConversionDataCenter;

    /**
     * Built once in the constructor; every load and store in this class goes through it.
     */
    private PersistantStorage mPersistantStorage;

    /**
     * A null list here means not loaded yet, so the matching getter reads storage on its next
     * call.
     */
    private ArrayList<FileItem> mFileItems;
    private ArrayList<FileItem> mFileItemsInProcess;
    private FileItem mSelectedFileItemForUpload;
    private ArrayList<FileItem> mFileItemsUploading;
    private ArrayList<FileItem> mFileItemsDownloading;
    private ArrayList<FileChooserItem> mFileChooserItems;

    /**
     * Each price has a display string and a numeric field, and they are set separately; setting
     * one leaves the other unchanged.
     */
    private String mFastConversionPrice;
    private String mAllConversionsPrice;

    private long mFastConversionPriceNumeric;
    private long mAllConversionsPriceNumeric;

    private String mFastConversionsPromoPrice;
    private long mFastConversionsPromoPriceNumeric;
    private int mDiscountPercentForFastConversionsPromo;


    private boolean mFilePickerActivityFound;

    private ArrayList<FileItem> mUploadFileItems;


    /**
     * Whatever int a caller sets is returned as is, in or out of 0 to 100. DownloadFileService
     * resets the download percent to 0 before each file.
     */
    private int mDownloadPercent;
    private int mUploadPercent;

    private boolean mDownloadCanceled;
    private boolean mUploadCanceled;







    private ConversionDataCenter(Context context){
        mPersistantStorage = new PersistantStorage(context);
    }

    public static ConversionDataCenter get(Context context){
        if(sConversionDataCenter == null){
            // The application context is kept instead of the caller's, so the instance does not
            // hold on to an Activity or Service that passes itself in. Later calls ignore their
            // argument and return the existing instance.
            sConversionDataCenter = new ConversionDataCenter(context.getApplicationContext());
        }
        return sConversionDataCenter;
    }

    /**
     * Replaces what get returns. Passing null makes the next get build a new instance that reloads
     * its lists from storage.
     */
    public static void setInstance(ConversionDataCenter conversionDataCenter){
        sConversionDataCenter = conversionDataCenter;
    }




    public ArrayList<FileItem> getFileItems() {
        // Loads only while the cache is null. Example: getFileItems, then storeFileItems(newList),
        // then getFileItems again returns the first cached list, not newList, until setFileItems
        // or updateArrays runs.
        if(mFileItems == null){
            mFileItems = mPersistantStorage.loadFileItems();
        }
        return mFileItems;
    }

    /**
     * Nothing is written to storage. Passing null makes the next getFileItems reload from storage.
     */
    public void setFileItems(ArrayList<FileItem> fileItems) {
        this.mFileItems = fileItems;
    }

    /**
     * mFileItems is left as it is, so the cached list and storage can differ afterwards.
     */
    public void storeFileItems(ArrayList<FileItem> fileItems){
        mPersistantStorage.storeFileItems(fileItems);
    }

    /**
     * Reads storage and returns a new list on every call, leaving the cache alone.
     */
    public ArrayList<FileItem> loadFileItems(){
        return mPersistantStorage.loadFileItems();
    }


    public ArrayList<FileItem> getFileItemsInProcess() {
        if(mFileItemsInProcess == null){
            mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        }
        return mFileItemsInProcess;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> fileItemsInProcess) {
        this.mFileItemsInProcess = fileItemsInProcess;
    }


    public FileItem getSelectedFileItemForUpload() {
        return mSelectedFileItemForUpload;
    }

    public void setSelectedFileItemForUpload(FileItem selectedFileItemForUpload) {
        this.mSelectedFileItemForUpload = selectedFileItemForUpload;
    }

    public ArrayList<FileItem> getFileItemsUploading() {
        if(mFileItemsUploading == null){
            mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        }
        return mFileItemsUploading;
    }

    public void setFileItemsUploading(ArrayList<FileItem> fileItemsUploading) {
        this.mFileItemsUploading = fileItemsUploading;
    }

    public ArrayList<FileItem> getFileItemsDownloading() {
        if(mFileItemsDownloading == null){
            mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
        }
        return mFileItemsDownloading;
    }

    public void setFileItemsDownloading(ArrayList<FileItem> fileItemsDownloading) {
        this.mFileItemsDownloading = fileItemsDownloading;
    }


    /**
     * Any list set through a setter but never stored is dropped here.
     */
    public void updateArrays(){
        mFileItems = mPersistantStorage.loadFileItems();
        mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
    }

    public ArrayList<FileChooserItem> getFileChooserItems() {
        return mFileChooserItems;
    }

    public void setFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
        this.mFileChooserItems = fileChooserItems;
    }

    public String getFastConversionPrice(){
        return mFastConversionPrice;
    }

    public void setFastConversionPrice(String price){
        mFastConversionPrice = price;
    }

    public String getAllConversionsPrice(){
        return mAllConversionsPrice;
    }

    public void setAllConversionsPrice(String price){
        mAllConversionsPrice = price;
    }

    public boolean isFilePickerActivityFound() {
        return mFilePickerActivityFound;
    }

    public void setFilePickerActivityFound(boolean filePickerActivityFound) {
        this.mFilePickerActivityFound = filePickerActivityFound;
    }

    /**
     * Unlike the four cached lists, this one has no storage behind it and stays null until
     * setUploadFileItems runs.
     */
    public ArrayList<FileItem> getUploadFileItems() {
        return mUploadFileItems;
    }

    public void setUploadFileItems(ArrayList<FileItem> uploadFileItems) {
        this.mUploadFileItems = uploadFileItems;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        this.mDownloadPercent = downloadPercent;
    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public void setUploadPercent(int uploadPercent) {
        this.mUploadPercent = uploadPercent;
    }



    public boolean isDownloadCanceled() {
        return mDownloadCanceled;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        this.mDownloadCanceled = downloadCanceled;
    }

    public boolean isUploadCanceled() {
        return mUploadCanceled;
    }

    public void setUploadCanceled(boolean uploadCanceled) {
        this.mUploadCanceled = uploadCanceled;
    }

    public String getFastConversionsPromoPrice() {
        return mFastConversionsPromoPrice;
    }

    public void setFastConversionsPromoPrice(String fastConversionsPromoPrice) {
        this.mFastConversionsPromoPrice = fastConversionsPromoPrice;
    }

    public long getFastConversionPriceNumeric() {
        return mFastConversionPriceNumeric;
    }

    public void setFastConversionPriceNumeric(long price) {
        this.mFastConversionPriceNumeric = price;
    }

    public long getAllConversionsPriceNumeric() {
        return mAllConversionsPriceNumeric;
    }

    public void setAllConversionsPriceNumeric(long allConversionsPriceNumeric) {
        this.mAllConversionsPriceNumeric = allConversionsPriceNumeric;
    }

    public long getFastConversionsPromoPriceNumeric() {
        return mFastConversionsPromoPriceNumeric;
    }

    public void setFastConversionsPromoPriceNumeric(long fastConversionsPromoPriceNumeric) {
        this.mFastConversionsPromoPriceNumeric = fastConversionsPromoPriceNumeric;
    }

    public int getDiscountPercentForFastConversionsPromo() {
        return mDiscountPercentForFastConversionsPromo;
    }

    public void setDiscountPercentForFastConversionsPromo(int discountPercentForFastConversionsPromo) {
        this.mDiscountPercentForFastConversionsPromo = discountPercentForFastConversionsPromo;
    }


}
