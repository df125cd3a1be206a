package com.cyvetix.exceltopdf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

public class AcceptFileActivity extends AppCompatActivity {

    private static final String TAG = "ConversionApp";
    private PersistantStorage mPersistantStorage;

    private ArrayList<FileItem> mFileItemsForUpload;
    private boolean mFileInProcess;
    private boolean mCancelled;
    private Intent mIntent;
    private boolean mImageToPDFConversion;
    private boolean mSubscribed;
    private Uri mUriForOneItem;
    private String mMimeType;
    private String mInputExtension;
    private String mFileDisplayName;
    private String mFilenameOriginal;

    private IabHelper mHelper;
    private boolean mConversionSelected = false;

    private AlertDialog mAlertDialogConversionsInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("AcceptFileActivity onCreate()");

        setContentView(R.layout.activity_accept_file);

        //Initialise help variables for subscription
        mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add("com.cyvetix.exceltopdf.lifetime");
        mAdditionalSkuList.add("com.cyvetix.exceltopdf.businessextension");
        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // Passing true asks the helper to fetch SKU details for
                        // mAdditionalSkuList. mGotInventoryListener reads the prices from those
                        // details.
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // Setup finishes asynchronously. The inventory query, and with it the stored purchase
        // flags, runs only when setup succeeds.
        mHelper.startSetup(mOnIabSetupFinishedListener);
        //Initialize persistent storage
        mPersistantStorage = new PersistantStorage(this);
        // The subscription flag is read once here and decides which stored conversion flags are
        // loaded.
        mSubscribed = mPersistantStorage.loadSubscribed();

        //Load lists with file items from persistant storage
        ConversionDataCenter.get(this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());
        //Get intent that was received
        mIntent = new Intent(getIntent());

        //If the user is not subscribed
        if (!mSubscribed) {
            mCancelled = mPersistantStorage.loadFileCanceled();
            mFileInProcess = mPersistantStorage.loadFileInProcess();
        }

        //If a file is uploading start MainActivity
        if (!mSubscribed && mFileInProcess && !mCancelled) {
            Toast.makeText(this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();
            Intent mainAcitivityIntent = new Intent(AcceptFileActivity.this, MainActivity.class);
            mainAcitivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainAcitivityIntent);
            finish();
            //From sdk version 23 on ask for read storage permission
        } else {
            // On API 23 and above the files are read only after the permission is granted. In that
            // case getMultipleUris runs from onRequestPermissionsResult, using the intent copy
            // kept in mIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
                } else {
                    //Get file uris from intent
                    getMultipleUris(mIntent);
                }
            } else {
                //Get file uris from intent
                getMultipleUris(mIntent);
            }
        }
    }

    //Needed for supporting Android SDK > 23
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, read the shared files
                    getMultipleUris(mIntent);
                } else {
                    // Permission denied, the files cannot be read
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This request code marks the purchase flow result. It is kept apart from the permission
     * request code.
     */
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A crop result always carries a single image. The upload list is replaced by this one
        // item, which points at the cropped output URI. mFilenameOriginal is restored over the
        // cropped file's own name so that the item keeps the name the user shared.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                //Get file item from selected uri
                FileItem fileItem = acceptFileOnActivityResult(resultUri);
                if (fileItem != null) {
                    if (mFilenameOriginal != null) {
                        fileItem.setFilename(mFilenameOriginal);
                    }
                    //Clear the uris list
                    mFileItemsForUpload.clear();
                    //Set the conversion type
                    if (mImageToPDFConversion) {
                        fileItem.setConversionType("2PDF");
                        fileItem.setLocalConversionType("IMAGE_TO_PDF");
                    } else {
                        fileItem.setConversionType("CC-IMG2DOC");
                        fileItem.setLocalConversionType("IMAGE_TO_WORD");
                    }
                    //Add item to uris to upload
                    mFileItemsForUpload.add(fileItem);
                    //Start the file upload
                    startFileUpload();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Starts the upload service
    public void startFileUpload() {
        // The upload is started only when a network is available. Both branches finish the
        // activity, so this method always ends this screen.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            if (mFileItemsForUpload != null) {
                //Store persistent flags
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);

                // Each item is added to four places: the in-memory full list, the in-memory
                // uploading list, and the persistent versions of both. UploadFileService is
                // started only after all of them are written.
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    //Add items to the lists of items in memory and in persistent storage
                    ConversionDataCenter.get(this)
                            .getFileItems()
                            .add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(this)
                            .getFileItemsUploading()
                            .add(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }
                //Start the upload service
                startService(UploadFileService.newIntent(AcceptFileActivity.this));
                //Start the MainActivity
                Intent mainAcitivityIntent = new Intent(AcceptFileActivity.this, MainActivity.class);
                mainAcitivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainAcitivityIntent);
            }
            //Finish the activity
            finish();
        } else {
            //If there is no internet connection notify the user
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            //Finish the activity
            finish();
        }
    }

    //Initializes a fileItem from the uri extracting info like filesize and name
    public FileItem acceptFileOnActivityResult(Uri uri) {
        // The method returns null when the URI is null, when there is no network, when the name or
        // type cannot be resolved, or when the format is not supported. Each of these cases shows
        // a toast first. It also overwrites the activity fields mMimeType, mInputExtension and
        // mFileDisplayName.
        FileItem fileItem = null;
        if (uri != null) {
            String displayName = null;
            //Check for internet connection
            if (Utils.isNetworkAvailableAndConnected(AcceptFileActivity.this)) {

                ContentResolver cR = getContentResolver();
                // The type is resolved in this order: the extension from the resolver's MIME type,
                // then the extension from the URI text, and finally the MIME type from that
                // extension. Each later step runs only when the earlier one left a value missing.
                mMimeType = cR.getType(uri);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                //Extract the extension
                mInputExtension = mime.getExtensionFromMimeType(mMimeType);

                //if extension is null, try again
                if (mInputExtension == null) {
                    mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                }

                //if mine type is null and extension is not, try getting mine type again
                if (mMimeType == null && mInputExtension != null) {
                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                }

                Cursor queryCursor = null;
                //Create the file item
                fileItem = new FileItem();
                // Status 1 is also the value restartConversionWithFastConverting assigns to a
                // restarted item. That method looks for items with status 2.
                fileItem.setFileStatus(1);
                fileItem.setMimeType(mMimeType);
                fileItem.setInputExtension(mInputExtension);

                //Set the conversion status
                fileItem.setConversionStatus("RUNNING");

                // A random UUID becomes the job id for a new item. A restarted item gets
                // Utils.getExtendedJobID instead.
                String jobId = UUID.randomUUID().toString();
                fileItem.setJobID(jobId);
                fileItem.setFileUri(uri.toString());
                try {
                    //Query the item to get the display name
                    queryCursor = this.getContentResolver().query(uri, null, null, null, null, null);
                    if (queryCursor != null && queryCursor.moveToFirst()) {
                        //Using MediaStore get display name
                        int columnIndexDisplayName = queryCursor
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        displayName = queryCursor.getString(columnIndexDisplayName);
                        mFileDisplayName = displayName;
                        fileItem.setFilename(mFileDisplayName);

                        //Using MediaStore get size
                        int sizeIndex = queryCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                        // The size is stored only when the provider fills the SIZE column.
                        // Otherwise the item keeps whatever FileSize defaults to.
                        if (!queryCursor.isNull(sizeIndex)) {
                            String fileSize = queryCursor.getString(sizeIndex);
                            fileItem.setFileSize(fileSize);
                        }

                        //If the extension is missing try to get extension from display name
                        if (mInputExtension == null || mInputExtension.equals("")) {
                            // The text after the last dot is taken, so "report.final.xls" gives
                            // "xls". A name with no dot leaves the extension unresolved.
                            if (mFileDisplayName.lastIndexOf('.') != -1) {
                                mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);

                                if (mMimeType == null) {
                                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                                    fileItem.setMimeType(mMimeType);
                                }
                            }
                        }
                    }

                } catch (Throwable th) {
                    //A failed query falls back to the handling below
                } finally {
                    // The finally block runs whether the query succeeded, returned null or threw.
                    // Only a null cursor switches to naming the file from the last URI path
                    // segment, so a query that throws before it returns also ends up here. A
                    // cursor with no rows is closed and leaves displayName null, and the item is
                    // then rejected below. For example, a URI ending in "/docs/Q3%20Budget.xlsx"
                    // gives the display name "Q3 Budget.xlsx" and the extension "xlsx".
                    if (queryCursor != null) {
                        queryCursor.close();
                    } else {
                        //If the system cannot determine the file name from the uri then form the file name from the uri
                        displayName = (uri.toString()).substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        mFileDisplayName = displayName;
                        //Check if the file display name contains period char '.'
                        if (mFileDisplayName != null) {
                            if (mFileDisplayName.contains(".")) {
                                //Extract the extension from the display name
                                mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);
                            }
                            //Set the display name to the fileItem
                            fileItem.setFilename(mFileDisplayName);
                        }
                    }
                    //If the extension could not be determined
                    if (displayName == null || ((mInputExtension == null && mMimeType == null) || mInputExtension.equals(""))) {
                        //Show dialog explaining that the system unable to determine file name or extension
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    //If the extension is missing try to determine the extension from file mime type
                    if (mInputExtension == null) {
                        mInputExtension = "mismatch";
                        if (mMimeType.equals("application/pdf")) {
                            mInputExtension = "pdf";
                        }
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                            mInputExtension = "docx";
                        }
                        if (mMimeType.equals("application/msword")) {
                            mInputExtension = "doc";
                        }
                        if (mMimeType.equals("application/vnd.ms-excel")) {
                            mInputExtension = "xls";
                        }
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                            mInputExtension = "xlsx";
                        }
                        if (mMimeType.equals("application/vnd.ms-powerpoint")) {
                            mInputExtension = "ppt";
                        }
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                            mInputExtension = "pptx";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.text")) {
                            mInputExtension = "odt";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.presentation")) {
                            mInputExtension = "odp";
                        }
                        if (mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) {
                            mInputExtension = "ods";
                        }
                        if (mMimeType.equals("text/plain")) {
                            mInputExtension = "txt";
                        }
                        if (mMimeType.equals("application/rtf")) {
                            mInputExtension = "rtf";
                        }
                        if (mMimeType.equals("message/rfc822")) {
                            mInputExtension = "mht";
                        }
                        if (mMimeType.equals("application/x-mspublisher")) {
                            mInputExtension = "pub";
                        }
                        if (mMimeType.equals("application/vnd.ms-xpsdocument")) {
                            mInputExtension = "xps";
                        }
                        if (mMimeType.equals("image/bmp")) {
                            mInputExtension = "bmp";
                        }
                        if (mMimeType.equals("image/jpeg")) {
                            mInputExtension = "jpg";
                        }
                        if (mMimeType.equals("image/gif")) {
                            mInputExtension = "gif";
                        }
                        if (mMimeType.equals("image/tiff")) {
                            mInputExtension = "tiff";
                        }
                        if (mMimeType.equals("image/png")) {
                            mInputExtension = "png";
                        }
                        if (mMimeType.equals("image/x-citrix-png")) {
                            mInputExtension = "png";
                        }
                        if (mMimeType.equals("image/x-png")) {
                            mInputExtension = "png";
                        }
                        fileItem.setInputExtension(mInputExtension);
                    }

                    //If the mine type is missing try to determine from file extension
                    if (mMimeType == null) {
                        mMimeType = "mismatch";
                        if (mInputExtension.equals("pdf")) {
                            mMimeType = "application/pdf";
                        }
                        if (mInputExtension.equals("docx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        }
                        if (mInputExtension.equals("doc")) {
                            mMimeType = "application/msword";
                        }
                        if (mInputExtension.equals("xls")) {
                            mMimeType = "application/vnd.ms-excel";
                        }
                        if (mInputExtension.equals("xlsx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        }
                        if (mInputExtension.equals("ppt")) {
                            mMimeType = "application/vnd.ms-powerpoint";
                        }
                        if (mInputExtension.equals("pptx")) {
                            mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        }
                        if (mInputExtension.equals("odt")) {
                            mMimeType = "application/vnd.oasis.opendocument.text";
                        }
                        if (mInputExtension.equals("odp")) {
                            mMimeType = "application/vnd.oasis.opendocument.presentation";
                        }
                        if (mInputExtension.equals("ods")) {
                            mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        }
                        if (mInputExtension.equals("txt")) {
                            mMimeType = "text/plain";
                        }
                        if (mInputExtension.equals("rtf")) {
                            mMimeType = "application/rtf";
                        }
                        if (mInputExtension.equals("mht")) {
                            mMimeType = "message/rfc822";
                        }
                        if (mInputExtension.equals("mhtml")) {
                            mMimeType = "message/rfc822";
                        }
                        if (mInputExtension.equals("pub")) {
                            mMimeType = "application/x-mspublisher";
                        }
                        if (mInputExtension.equals("xps")) {
                            mMimeType = "application/vnd.ms-xpsdocument";
                        }
                        if (mInputExtension.equals("bmp")) {
                            mMimeType = "image/bmp";
                        }
                        if (mInputExtension.equals("jpg")) {
                            mMimeType = "image/jpeg";
                        }
                        if (mInputExtension.equals("gif")) {
                            mMimeType = "image/gif";
                        }
                        if (mInputExtension.equals("tiff")) {
                            mMimeType = "image/tiff";
                        }
                        if (mInputExtension.equals("tif")) {
                            mMimeType = "image/tiff";
                        }
                        if (mInputExtension.equals("png")) {
                            mMimeType = "image/png";
                        }
                        fileItem.setMimeType(mMimeType);
                    }

                    //if the file format is supported, add it to the file upload items
                    if (isInputFileFormatSupported(mInputExtension)) {
                        //If the file display name does not contain extension append it
                        if (!mFileDisplayName.contains(".")) {
                            mFileDisplayName = mFileDisplayName + "." + mInputExtension;
                            fileItem.setFilename(mFileDisplayName);
                        }

                    } else {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                }
            } else {
                //No internet connection
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            // A null URI is reported to analytics as a failed conversion. The other rejection
            // paths only show a toast.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
        }

        return fileItem;
    }

    //Listener for query inventory request
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (inventory != null) {
                // If any lookup or setter throws, the exception is ignored and the remaining
                // prices are not updated. The free-conversions dialog shows a price only when one
                // was stored.
                try {
                    //Get sku details for the upgrade to fast conversions
                    SkuDetails skuFastConversionDetails = inventory.getSkuDetails("com.cyvetix.exceltopdf.lifetime");
                    //Get sku details for the upgrade to all conversions
                    SkuDetails skuAllConversionDetails = inventory.getSkuDetails("com.cyvetix.exceltopdf.businessextension");
                    //Store the prices along in an object
                    ConversionDataCenter.get(AcceptFileActivity.this).setFastConversionPrice(skuFastConversionDetails.getPrice());
                    ConversionDataCenter.get(AcceptFileActivity.this).setAllConversionsPrice(skuAllConversionDetails.getPrice());
                } catch (Exception ignored) {
                }
            }
            // Posting to the main looper keeps the toast on the UI thread, whichever thread
            // delivers this callback.
            if (result.isFailure()) {
                Handler mainHandler = new Handler(AcceptFileActivity.this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                    }
                };
                mainHandler.post(myRunnable);
            } else {
                //Determine if fast conversions have been purchased
                boolean mHasPremium = inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime_a")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime_b");

                if (mHasPremium) {
                    mPersistantStorage.storeFastConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeFastConversionsPurchase(false);
                }

                //Determine if all conversions have been purchased
                mHasPremium = inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension_a")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension_b");

                if (mHasPremium) {
                    mPersistantStorage.storeAllConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeAllConversionsPurchase(false);
                }
            }
        }
    };
    //Listener for purchase request
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                //Response 7: the item is already owned
                if (result.getResponse() == 7) {
                    Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.exceltopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                    itemPurchased("com.cyvetix.exceltopdf.lifetime");
                    //Restart the file that is waiting for fast conversion
                    restartConversionWithFastConverting();
                    //Start the uploading service
                    startFileUpload();
                } else {
                    // Any other failure clears the shared upload items in ConversionDataCenter.
                    ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
                }
                return;
            } else if (purchase.getSku().equals("com.cyvetix.exceltopdf.lifetime")) {
                Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.exceltopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                itemPurchased("com.cyvetix.exceltopdf.lifetime");
                //If the conversion immediate purchase is successful
                //Then restart the file that is waiting for fast conversion
                restartConversionWithFastConverting();
                //Start the uploading service
                startFileUpload();
                // The logged price and currency are fixed values. They are not the price read from
                // the inventory.
                Answers.getInstance().logPurchase((new PurchaseEvent())
                        .putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));
            } else {
                ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
            }
        }
    };


    //Listener initialised by onCreate, when finished it fires the query inventory request
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    //ArrayList of sku's containing fast conversion and all conversions sku
    private ArrayList<String> mAdditionalSkuList;


    //Callback handling immediate conversions purchase
    public void itemPurchased(String SKUItem) {
        // Only the fast-conversions SKU sets a stored flag here. Any other SKU is ignored.
        if (SKUItem.equals("com.cyvetix.exceltopdf.lifetime")) {
            mPersistantStorage.storeFastConversionsPurchase(true);
        }
    }

    public void showConvertDialog(String inputExtension) {
        // Without the all-conversions purchase only Excel files pass isInputFileFormatSupported.
        // Every item is therefore set to Excel-to-PDF before choosing between an immediate upload
        // and the free/paid dialog.
        if (mPersistantStorage.areAllConversionsPurchased()) {
            if (inputExtension.equals("jpg") || inputExtension.equals("jpg".toUpperCase())
                    || inputExtension.equals("png") || inputExtension.equals("png".toUpperCase())
                    || inputExtension.equals("jpeg") || inputExtension.equals("jpeg".toUpperCase())
                    || inputExtension.equals("gif") || inputExtension.equals("gif".toUpperCase())
                    || inputExtension.equals("tiff") || inputExtension.equals("tiff".toUpperCase())
                    || inputExtension.equals("tif") || inputExtension.equals("tif".toUpperCase())
                    ) {
                showImageConversionsDialog();
            } else if (inputExtension.equals("pdf") || inputExtension.equals("pdf".toUpperCase())) {
                showPDFtoConvertDialog();
            } else if (inputExtension.equals("pub") || inputExtension.equals("pub".toUpperCase())) {
                showPublisherConversionsDialog();
            } else if (inputExtension.equals("xps") || inputExtension.equals("xps".toUpperCase())) {
                showXPSConversionsDialog();
            } else {
                if (isInputFileFormatSupported(inputExtension)) {
                    showToPDFConvertDialog();
                }
            }
        } else {
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                mFileItemsForUpload.get(i).setConversionType("2PDF");
                mFileItemsForUpload.get(i).setLocalConversionType("XLS2PDF");
            }
            if (mPersistantStorage.areFastConversionsPurchased()) {
                startFileUpload();
            } else {
                //Show dialog with free and paid options for excel to pdf
                showFreeConversionsDialog();
            }
        }
    }

    //Function initializes mFileItemsForUpload ArrayList with possible multiple uris coming from intent clip data obj
    public void getMultipleUris(Intent intent) {
        //Initialize file items to upload ArrayList as null then as new ArrayList
        mFileItemsForUpload = null;
        // The list is rebuilt on every call, so items from an earlier intent never carry over.
        mFileItemsForUpload = new ArrayList<>();

        //If the intent is not null
        if (intent != null) {
            //Access multiple uris as content provider by calling getClipData() method on the intent
            ClipData clipData = intent.getClipData();
            //If clip data is not null (clip data is used when multiple are files send from one application
            //to another otherwise clip data is null and the uri is single)
            if (clipData != null) {
                //loop trough all files and initialize mFileItemsForUpload from them with acceptFileOnActivityResult,
                // passing it each file uri
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    //If only one uri is selected or shared
                    if (clipData.getItemCount() == 1) {
                        getOriginalFileName(uri);
                        mUriForOneItem = uri;
                    }

                    FileItem tempFileItem = acceptFileOnActivityResult(uri);
                    //If file type is supported and has been successfully initialised
                    // then add it to the mFileItemsForUpload list
                    if (tempFileItem != null) {
                        mFileItemsForUpload.add(tempFileItem);
                    }

                    //if the user is not subscribed only add first item
                    if (i == 0) {
                        if (!mPersistantStorage.loadSubscribed()) {
                            break;
                        }
                    }
                }
            }
            //Clip data is null therefore it is a single uri
            else {
                // Without clip data, the single file arrives as the intent data URI. That URI may
                // be null, which acceptFileOnActivityResult rejects with a toast.
                Uri uri = intent.getData();
                mUriForOneItem = uri;
                getOriginalFileName(uri);
                FileItem tempFileItem = acceptFileOnActivityResult(uri);
                //If file type is supported and has been successfully initialised
                // then add it to the mFileItemsForUpload list
                if (tempFileItem != null) {
                    mFileItemsForUpload.add(tempFileItem);
                }
            }
            //If there are more than 100 files
            if (mFileItemsForUpload.size() > 100) {
                //Show dialog explaining limitations
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();

            } else {
                //Check if all the files are of the same type
                //If items are greater than zero and first item files have extension different from "null"
                if ((mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null)) {

                    //Set initial type to first item type
                    String mType = mFileItemsForUpload.get(0).getInputExtension();
                    //In for loop check if all types are identical
                    for (int i = 1; i < mFileItemsForUpload.size(); i++) {

                        // A single mismatched extension rejects the whole batch.
                        if (!mType.equals(mFileItemsForUpload.get(i).getInputExtension())) {
                            //If even one is different display dialog explaining that the user can only convert files of same
                            // type and fire finish() on the activity
                            Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    }
                    //If all items are of same type show the corresponding conversions dialog or checks if the files requires
                    // subscription or free conversion
                    showConvertDialog(mType);
                } else {
                    //If the files are not supported
                    //Show dialog explaining limitations and finish the activity
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }


    //Returns if the input format is supported: excel files always, other known formats only when all conversions are purchased
    public boolean isInputFileFormatSupported(String inputExtension) {
        boolean supported = true;
        // Case is ignored here. "xlsx" and "xls" are always supported. Every other listed format
        // depends on the all-conversions purchase. Anything else, including "mismatch", is
        // unsupported.
        switch (inputExtension.toLowerCase()) {
            case "ppt":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pptx":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pps":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "odt":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "odp":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "ods":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "txt":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "log":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "rtf":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "mht":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "mhtml":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "xps":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "bmp":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "jpeg":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "jpg":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "gif":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "png":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "tiff":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "tif":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pdf":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pub":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "doc":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "docx":
                supported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "xlsx":
                break;
            case "xls":
                break;
            default:
                supported = false;
                break;
        }
        return supported;
    }

    //Shows conversion dialog when uploading file pdf file
    public void showPDFtoConvertDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.conversion_type_dialog, null);

        LinearLayout wordConversion = (LinearLayout) dialogLayout.findViewById(R.id.word_conversion);
        LinearLayout excelConversion = (LinearLayout) dialogLayout.findViewById(R.id.excel_conversion);
        LinearLayout powerpointConversion = (LinearLayout) dialogLayout.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageConversion = (LinearLayout) dialogLayout.findViewById(R.id.image_conversion);
        LinearLayout autocadConversion = (LinearLayout) dialogLayout.findViewById(R.id.autocad_conversion);
        LinearLayout textConversion = (LinearLayout) dialogLayout.findViewById(R.id.text_conversion);
        //Set mConversionSelected to false, expecting that the user will select any of the conversions
        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout).create();

        dialog.show();

        wordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        excelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        powerpointConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        imageConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        autocadConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();

            }
        });

        textConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the dialog without choosing an option, for example with back or an
                // outside tap, ends the activity.
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    //Shows conversion dialog for files converted to pdf
    public void showToPDFConvertDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout typeConversion = (LinearLayout) dialogLayout.findViewById(R.id.word_conversion);
        ImageView inputIcon = (ImageView) dialogLayout.findViewById(R.id.input_conversion_icon);
        ImageView checkIcon = (ImageView) dialogLayout.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView lockIcon = (ImageView) dialogLayout.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView conversionPriceText = (TextView) dialogLayout.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversionTypeText = (TextView) dialogLayout.findViewById(R.id.conversion_type_text);
        TextView conversionTypeSubtitle = (TextView) dialogLayout.findViewById(R.id.conversion_type_subtitle);
        //Set mConversionSelected to false, expecting that the user will select any of the conversions
        mConversionSelected = false;

        //Set input conversion icon and text
        inputIcon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversionTypeText.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), this));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout).create();

        dialog.show();
        //Show the check icon and hide the lock and price texts
        checkIcon.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.GONE);
        conversionPriceText.setVisibility(View.GONE);
        conversionTypeSubtitle.setText(getString(R.string.unlocked_conversion));

        typeConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss dialog
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    // The local conversion type of the first item is applied to every item, which
                    // works because all items share one extension.
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }
                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    //Shows conversion dialog when uploading pub file
    public void showPublisherConversionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pubToPDFLayout = (LinearLayout) dialogLayout.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordLayout = (LinearLayout) dialogLayout.findViewById(R.id.pub_to_word_conversion);

        //Set mConversionSelected to false, expecting that the user will select any of the conversions
        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout).create();

        dialog.show();


        pubToPDFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();

            }
        });

        pubToWordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    //Shows conversion dialog when uploading image (jpg, gif, png, tiff)
    public void showImageConversionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.conversion_type_dialog_for_image, null);

        LinearLayout pubToPDFLayout = (LinearLayout) dialogLayout.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordLayout = (LinearLayout) dialogLayout.findViewById(R.id.pub_to_word_conversion);

        //Set mConversionSelected to false, expecting that the user will select any of the conversions
        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout).create();

        dialog.show();

        pubToPDFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check to see if multiple images are selected
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                        mFileItemsForUpload.get(i).setConversionType("2PDF");
                        mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_PDF");
                    }
                    //Start the file upload
                    startFileUpload();
                    mConversionSelected = true;
                    //Dismiss dialog
                    dialog.dismiss();
                }
                //If there is only one item use fancy image crop view
                else {

                    //To keep the image orientation get uri inputstream
                    byte[] inputData = null;
                    int headerOrientation = 0;
                    try {
                        InputStream iStream = null;
                        // The whole image is read into memory so that its EXIF orientation can be
                        // passed to the cropper. Any read failure leaves the rotation at 0.
                        iStream = getContentResolver().openInputStream(mUriForOneItem);
                        inputData = getBytes(iStream);
                        iStream.close();
                        //Get header orientation from Exif class
                        headerOrientation = Exif.getOrientation(inputData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The crop result handler in onActivityResult reads this flag to choose the
                    // image-to-PDF conversion.
                    mImageToPDFConversion = true;
                    //Start Crop to crop the image and keep image orientation
                    CropImage.activity(mUriForOneItem).setGuidelines(CropImageView.Guidelines.ON).setAllowCounterRotation(true).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setInitialRotation(headerOrientation).start(AcceptFileActivity.this);
                }
            }
        });

        pubToWordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check to see if multiple images are selected
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                        mFileItemsForUpload.get(i).setConversionType("CC-IMG2DOC");
                        mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_WORD");
                    }
                    //Start the file upload
                    startFileUpload();
                    mConversionSelected = true;
                    //Dismiss dialog
                    dialog.dismiss();
                }
                //If there is only one item use fancy image crop view
                else {

                    //To keep the image orientation get uri inputstream
                    byte[] inputData = null;
                    int headerOrientation = 0;
                    try {
                        InputStream iStream = null;
                        iStream = getContentResolver().openInputStream(mUriForOneItem);
                        inputData = getBytes(iStream);
                        iStream.close();
                        //Get header orientation from Exif class
                        headerOrientation = Exif.getOrientation(inputData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // False makes the crop result handler choose the image-to-Word conversion.
                    mImageToPDFConversion = false;
                    //Start Crop to crop the image and keep image orientation
                    CropImage.activity(mUriForOneItem).setGuidelines(CropImageView.Guidelines.ON).setAllowCounterRotation(true).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setInitialRotation(headerOrientation).start(AcceptFileActivity.this);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    //Shows conversion dialog when uploading xps
    public void showXPSConversionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPDFLayout = (LinearLayout) dialogLayout.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWordLayout = (LinearLayout) dialogLayout.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcelLayout = (LinearLayout) dialogLayout.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerPointLayout = (LinearLayout) dialogLayout.findViewById(R.id.xps_to_powerpoint_conversion);

        //Set mConversionSelected to false, expecting that the user will select any of the conversions
        mConversionSelected = false;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout).create();

        dialog.show();


        xpsToPDFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();

            }
        });

        xpsToWordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        xpsToExcelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        xpsToPowerPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
                }

                //Start the file upload
                startFileUpload();
                mConversionSelected = true;
                //Dismiss dialog
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    //Show free excel conversions dialog
    public void showFreeConversionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.free_conversion_layout2, null);

        LinearLayout fastConversions = (LinearLayout) dialogLayout.findViewById(R.id.fast_conversions_layout);
        LinearLayout slowConversions = (LinearLayout) dialogLayout.findViewById(R.id.slow_conversions_layout);
        TextView mItemPriceTextView = (TextView) dialogLayout.findViewById(R.id.item_price_textview);
        TextView mItemFreeTextView = (TextView) dialogLayout.findViewById(R.id.item_free_textview);

        // The price is shown only after the inventory query has stored one. Before that, the price
        // and free labels keep their layout visibility.
        if (ConversionDataCenter.get(this).getFastConversionPrice() != null) {
            mItemPriceTextView.setVisibility(View.VISIBLE);
            mItemPriceTextView.setText("(" + ConversionDataCenter.get(this).getFastConversionPrice() + ")");
            mItemFreeTextView.setVisibility(View.VISIBLE);
        }

        // The dialog is kept in a field so that the click handlers can dismiss it.
        mAlertDialogConversionsInfo = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(dialogLayout)
                .create();

        mAlertDialogConversionsInfo.show();

        fastConversions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start the immediate conversions purchase flow
                try {
                    // A purchase is launched only after billing setup has finished. Otherwise
                    // setup is started again and the user is told the service is unavailable.
                    if (mHelper != null && mHelper.mSetupDone) {
                        mHelper.launchPurchaseFlow(AcceptFileActivity.this,
                                "com.cyvetix.exceltopdf.lifetime",
                                REQUEST_PURCHASE_FAST_CONVERSIONS,
                                mPurchaseFinishedListener, null);
                        //Answers
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        //Restart the setup
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                mAlertDialogConversionsInfo.dismiss();

            }
        });
        slowConversions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start the file upload
                startFileUpload();
            }
        });
    }

    /**
     * Reads all bytes from an input stream and returns them as a byte array.
     * A read error ends the read and returns the bytes read so far.
     *
     * @param in input stream to read from
     * @return byte array containing the stream contents, or null if memory ran out
     */
    public byte[] getBytes(InputStream in) throws IOException {
        byte[] result = null;
        boolean memorySuccess = true;
        // The stream is copied in 1 KB chunks. Running out of memory shows a toast, finishes the
        // activity and returns null, so callers must handle a null array.
        int bufferSize = 1024;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int count;
        try {
            byte[] buffer = new byte[bufferSize];
            while ((count = in.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
        } catch (OutOfMemoryError e) {
            memorySuccess = false;
            e.printStackTrace();
        } finally {
            if (memorySuccess) {
                // success
                result = byteArrayOutputStream.toByteArray(); // get total buffer
            } else {
                // failure
                System.gc();
                Toast.makeText(this, getResources().getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
                finish();
            }
            return result;
        }
    }

    //Restarts the file waiting for conversion after an immediate conversions purchase
    public void restartConversionWithFastConverting() {
        PersistantStorage persistantStorage = new PersistantStorage(this);
        ArrayList<FileItem> fileItems = persistantStorage.loadFileItems();
        FileItem fileItem = new FileItem();

        boolean found = false;
        int positionOfItemToDelete = -1;
        // Only the first matching item is restarted. The loop stops at the first match.
        for (int j = 0; j < fileItems.size(); j++) {
            if (fileItems.get(j).getFileStatus() == 2) {
                found = true;
                //Copy all properties of the waiting file item into the new one
                Utils.copyFileItem(fileItems.get(j), fileItem);
                positionOfItemToDelete = j;
                break;
            }
        }

        if (found) {

            //Set new file properties
            fileItem.setFileStatus(1);
            fileItem.setConversionStatus("RUNNING");
            fileItem.setDateInMillis(System.currentTimeMillis());
            // A restarted item always gets a new job id, so it is never sent under the id of the
            // item it replaces.
            String jobId = Utils.getExtendedJobID();
            fileItem.setJobID(jobId);
            //Delete the old file item from file items
            fileItems.remove(positionOfItemToDelete);
            //Insert the new file to file items
            fileItems.add(fileItem);
            //Store the file items to persistant memory
            persistantStorage.storeFileItems(fileItems);
            ArrayList<FileItem> emptyFileItems = new ArrayList<>();
            // The processing list is emptied before the restarted item is queued as uploading.
            persistantStorage.storeFileItemsProcessing(emptyFileItems);
            persistantStorage.insertFileItemUploading(fileItem);

            //start the uploading service
            startService(UploadFileService.newIntent(AcceptFileActivity.this));
        }
    }

    /**
     * This runs before acceptFileOnActivityResult for single-item shares and sets the same MIME
     * type and extension fields as a side effect. Its display name is saved in mFilenameOriginal,
     * and the crop result uses that name to restore the original file name.
     */
    public void getOriginalFileName(Uri uri) {
        String displayName = null;
        if (uri != null) {
            ContentResolver cR = getContentResolver();
            mMimeType = cR.getType(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            //Extract the extension
            mInputExtension = mime.getExtensionFromMimeType(mMimeType);

            //if extension is null, try again
            if (mInputExtension == null) {
                mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }

            //if mine type is null and extension is not, try getting mine type again
            if (mMimeType == null && mInputExtension != null) {
                mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
            }

            Cursor queryCursor = null;
            try {
                //Query the item to get the display name
                queryCursor = this.getContentResolver().query(uri, null, null, null, null, null);
                if (queryCursor != null && queryCursor.moveToFirst()) {
                    //Using MediaStore get display name
                    int columnIndexDisplayName = queryCursor
                            .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    displayName = queryCursor.getString(columnIndexDisplayName);
                }

            } catch (Exception ignored) {
            } finally {
                if (queryCursor != null) {
                    queryCursor.close();
                } else {
                    //If the system cannot determine the file name from the uri
                    //then form the file name from the the uri itself
                    displayName = (uri.toString()).substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                }
                mFileDisplayName = displayName;
                // mFilenameOriginal may be null when the provider returns a cursor with no rows.
                // In that case the crop result keeps the cropped file's name.
                mFilenameOriginal = mFileDisplayName;
            }
        }
    }

}
