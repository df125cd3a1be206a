/*
 * Keeps lists of FileItem records in an SQLite database of four tables with identical columns: a
 * main table plus uploading, processing and downloading tables. One shared instance, returned by
 * getInstance, opens the database on first use, and onCreate builds all four tables when the file
 * is first made. Each table has its own group of methods: a row-count emptiness check, a bulk
 * store that replaces the table's rows with a list, a load that turns every row back into a new
 * FileItem, and single-row insert, update and delete calls that mostly match rows by job ID. Every
 * data method is synchronized on the shared instance, so calls from different threads run one at a
 * time. The processing loader also passes what it reads to ConversionDataCenter.
 */
package com.cyvetix.exceltopdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents SQLite database which is used to store all users files in table_files.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "ConversionApp";
    /**
     * Name of the database file that SQLiteOpenHelper opens or creates in the app's private
     * database directory.
     */
    private static final String DB_NAME = "db.files";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it runs
     * onUpgrade, which as written leaves the tables as they are, so a column added to onCreate
     * would appear only in databases created from scratch.
     */
    private static final int DB_VERSION = 1;
    /**
     * Main table; the load, store, update, insert and delete calls without a status word in their
     * names work on it.
     */
    private static final String TABLE_FILES = "table_files";
    private static final String COLUMN_FILE_NAME = "file_name";
    private static final String COLUMN_FILE_SIZE = "file_size";
    private static final String COLUMN_FILE_DATE = "file_date";
    private static final String COLUMN_FILE_PATH = "file_path";
    private static final String COLUMN_FILE_URL = "file_url";
    /**
     * Declared integer, and read back with getInt when rows are loaded.
     */
    private static final String COLUMN_FILE_STATUS = "file_status";
    /**
     * Most update and delete calls pick rows by this column. The schema does not make it unique,
     * so every row with a matching value is affected.
     */
    private static final String COLUMN_JOB_ID = "job_id";
    /**
     * Declared text, so SQLite's text affinity stores a number written here as text; the fixed 4
     * that insertFileInTableFile writes comes back from getString as "4".
     */
    private static final String COLUMN_CONVERSION_STATUS = "conversion_status";
    /**
     * Holds milliseconds since the epoch; insertFileInTableFile fills it from File.lastModified.
     */
    private static final String COLUMN_FILE_DATE_IN_MILLIS = "file_date_in_millis";
    /**
     * This and the next two start-time columns default to 0 in every table, so a row inserted
     * without them reads back as 0.
     */
    private static final String COLUMN_UPLOAD_STARTED_AT = "upload_started_at";
    private static final String COLUMN_DOWNLOAD_STARTED_AT = "download_started_at";
    private static final String COLUMN_CONVERSION_STARTED_AT = "conversion_started_at";
    /**
     * The SQL name of this column is column_conversion_type, unlike the plain names of the other
     * columns, so any raw SQL must use that exact string.
     */
    private static final String COLUMN_CONVERSION_TYPE = "column_conversion_type";
    /**
     * insertFileInTableFile writes the same type string into this column and the conversion type
     * column above.
     */
    private static final String COLUMN_LOCAL_CONVERSION_TYPE = "local_conversion_type";
    private static final String COLUMN_FILE_INPUT_EXTENSION = "file_input_extension";

    /**
     * The three status tables below share the main table's column list exactly, so one FileItem
     * maps to a row in any of them without conversion.
     */
    private static final String TABLE_FILES_UPLOADING = "table_files_uploading";
    private static final String TABLE_FILES_PROCESSING = "table_files_processing";
    private static final String TABLE_FILES_DOWNLOADING = "table_files_downloading";

    /**
     * Created on the first getInstance call and then shared by every caller for the life of the
     * process.
     */
    private static DatabaseHelper mInstance = null;
    /**
     * Holds the application context passed in by getInstance; loadFileItemsFromTableProcessing
     * uses it to reach ConversionDataCenter.
     */
    private Context mContext;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private DatabaseHelper(Context context) {
        // Passing null as the cursor factory gives the platform's default cursors. The database
        // file is not opened or created here but on the first getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Only the first call builds the helper; later calls return the same object and ignore their
     * ctx argument.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // Keeping the application context rather than the caller's context means the
            // long-lived singleton does not hold on to an Activity.
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * SQLiteOpenHelper runs this once, inside the first getWritableDatabase call, when the
     * database file does not exist yet. It creates four tables with the same column list. Every
     * load method reads columns by name from each table, so a column added to one create statement
     * must be added to all four and to each ContentValues block.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _id column is the only unique key, so nothing stops two rows from having the same
        // name or job ID.
        String createQuery = "create table " + TABLE_FILES + " (_id integer primary key autoincrement, "
                + COLUMN_FILE_NAME + " text, "
                + COLUMN_FILE_SIZE + " text, "
                + COLUMN_FILE_INPUT_EXTENSION + " text, "
                + COLUMN_FILE_DATE + " text, "
                + COLUMN_FILE_PATH + " text, "
                + COLUMN_JOB_ID + " text, "
                + COLUMN_FILE_STATUS + " integer, "
                + COLUMN_CONVERSION_STATUS + " text, "
                + COLUMN_FILE_URL + " text, "
                + COLUMN_CONVERSION_TYPE + " text, "
                + COLUMN_LOCAL_CONVERSION_TYPE + " text, "
                + COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, "
                + COLUMN_UPLOAD_STARTED_AT + " integer default 0, "
                + COLUMN_CONVERSION_STARTED_AT + " integer default 0, "
                + COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)";

        // The main table must exist before any other method runs; all of them call
        // getWritableDatabase, which triggers this method on a fresh install.
        db.execSQL(createQuery);
        /** Creates three additional tables in which selected files will be stored according to their status */
        String createUploadingQuery = "create table " + TABLE_FILES_UPLOADING + " (_id integer primary key autoincrement, "
                + COLUMN_FILE_NAME + " text, "
                + COLUMN_FILE_SIZE + " text, "
                + COLUMN_FILE_INPUT_EXTENSION + " text, "
                + COLUMN_FILE_DATE + " text, "
                + COLUMN_FILE_PATH + " text, "
                + COLUMN_JOB_ID + " text, "
                + COLUMN_FILE_STATUS + " integer, "
                + COLUMN_CONVERSION_STATUS + " text, "
                + COLUMN_FILE_URL + " text, "
                + COLUMN_CONVERSION_TYPE + " text, "
                + COLUMN_LOCAL_CONVERSION_TYPE + " text, "
                + COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, "
                + COLUMN_UPLOAD_STARTED_AT + " integer default 0, "
                + COLUMN_CONVERSION_STARTED_AT + " integer default 0, "
                + COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)";

        // Uploading table, filled by storeFileItemsToTableFilesUploading and
        // insertFileItemInTableFileUploading.
        db.execSQL(createUploadingQuery);

        String createDownloadingQuery = "create table " + TABLE_FILES_DOWNLOADING + " (_id integer primary key autoincrement, "
                + COLUMN_FILE_NAME + " text, "
                + COLUMN_FILE_SIZE + " text, "
                + COLUMN_FILE_INPUT_EXTENSION + " text, "
                + COLUMN_FILE_DATE + " text, "
                + COLUMN_FILE_PATH + " text, "
                + COLUMN_JOB_ID + " text, "
                + COLUMN_FILE_STATUS + " integer, "
                + COLUMN_CONVERSION_STATUS + " text, "
                + COLUMN_FILE_URL + " text, "
                + COLUMN_CONVERSION_TYPE + " text, "
                + COLUMN_LOCAL_CONVERSION_TYPE + " text, "
                + COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, "
                + COLUMN_UPLOAD_STARTED_AT + " integer default 0, "
                + COLUMN_CONVERSION_STARTED_AT + " integer default 0, "
                + COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)";

        // Downloading table; it is created before the processing table, but the two do not depend
        // on each other.
        db.execSQL(createDownloadingQuery);

        String createProcessingQuery = "create table " + TABLE_FILES_PROCESSING + " (_id integer primary key autoincrement, "
                + COLUMN_FILE_NAME + " text, "
                + COLUMN_FILE_SIZE + " text, "
                + COLUMN_FILE_INPUT_EXTENSION + " text, "
                + COLUMN_FILE_DATE + " text, "
                + COLUMN_FILE_PATH + " text, "
                + COLUMN_JOB_ID + " text, "
                + COLUMN_FILE_STATUS + " integer, "
                + COLUMN_CONVERSION_STATUS + " text, "
                + COLUMN_FILE_URL + " text, "
                + COLUMN_CONVERSION_TYPE + " text, "
                + COLUMN_LOCAL_CONVERSION_TYPE + " text, "
                + COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, "
                + COLUMN_UPLOAD_STARTED_AT + " integer default 0, "
                + COLUMN_CONVERSION_STARTED_AT + " integer default 0, "
                + COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)";

        // Processing table, the only one whose loader also passes its rows on to
        // ConversionDataCenter.
        db.execSQL(createProcessingQuery);
    }

    /**
     * Runs when DB_VERSION is higher than the version stored in the file; the empty body keeps
     * existing tables and rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Counts the rows of the main table and returns true only when the count is 0. It is called
     * from loadFileItemsFromTableFiles while that method already holds this object's monitor; Java
     * monitors are re-entrant, so the nested call does not block.
     */
    public synchronized boolean isTableFilesEmpty() {
        boolean res = false;
        // Gets the writable database even for a read, so the first call on a new install also
        // creates the tables through onCreate.
        SQLiteDatabase db = getWritableDatabase();
        // A count(*) query always returns exactly one row, so moveToFirst succeeds and getInt(0)
        // reads the total.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_FILES, null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        // The cursor is closed in both branches before the result is returned.
        if(icount == 0) {
            cursor.close();
            res = true;
        } else {
            cursor.close();
        }

        return res;
    }

    /**
     * Replaces the main table's contents with the given list. A null or empty list returns at once
     * and leaves the old rows in place, so this cannot be used to clear the table. For example, a
     * table holding three rows and a list of two ends up with exactly those two rows.
     */
    public synchronized void storeFileItemsToTableFiles(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row, which gives the replace behaviour.
            db.delete(TABLE_FILES, null, null);

            // Rows are inserted in list order, and _id keeps growing across calls because of
            // autoincrement.
            for(int i = 0; i < list.size(); i++) {
                // A new ContentValues is made for each item, so values from the previous item
                // never carry over into the next row.
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                db.insert(TABLE_FILES, null, cv);
            }
        }
    }

    /**
     * Returns a new list with one FileItem per row of the main table. An empty table gives an
     * empty list, never null. The query has no ORDER BY, so the order is whatever SQLite returns.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableFiles() {
        ArrayList<FileItem> res = new ArrayList<FileItem>();

        // When the count is 0, the SELECT is skipped and the empty list is returned.
        if(!isTableFilesEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            // SELECT * is read by column name with getColumnIndex, so the column order in the
            // create statement does not matter.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FILES, null);
            cursor.moveToFirst();

            // Walks the cursor from the first row until isAfterLast is true, adding one filled
            // FileItem per step.
            while (!cursor.isAfterLast()) {
                FileItem item = new FileItem();
                item.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                item.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                item.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                item.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                // File status is read with getInt to match its integer column, and conversion
                // status is read as a string to match its text column.
                item.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                item.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                item.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                // The four millisecond values are read with getLong, so timestamps above the int
                // range are kept whole.
                item.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                item.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                item.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                item.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                item.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
                item.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
                item.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));
                res.add(item);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return res;
    }

    /**
     * Rewrites every column of each main-table row whose job_id equals the item's job ID. If no
     * row matches, nothing is inserted and the call changes nothing; if two rows share the ID,
     * both get the same values.
     */
    public synchronized void updateFileItemInTableFiles(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            // The row count returned by update is ignored, so callers cannot tell whether a row
            // was found.
            db.update(TABLE_FILES, cv,  COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }

    /**
     * Matches rows by oldJobID and writes the item's values, including its new job ID, so a row
     * can be given a new ID. For example, a row made by insertFileInTableFile has job_id " ";
     * calling this with oldJobID " " and an item whose job ID is "J1" sets it to "J1", along with
     * every other row that still had " ".
     */
    public synchronized void updateFileItemInTableFiles(FileItem item, String oldJobID) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            // The where argument is the old ID, not item.getJobID(), which is what lets the job_id
            // column itself change.
            db.update(TABLE_FILES, cv,  COLUMN_JOB_ID + " = ?", new String[]{oldJobID});
        }
    }

    /**
     * Matches rows by their current file name instead of job ID, for rows whose job ID cannot be
     * relied on yet. Every row whose name equals oldFileName is overwritten, and the item's own
     * file name may differ, which renames the row.
     */
    public synchronized void updateFileItemWithoutJobIdInTableFiles(FileItem item, String oldFileName) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            // If two files with the same name are listed, both rows get the item's values.
            db.update(TABLE_FILES, cv,  COLUMN_FILE_NAME + " = ?", new String[]{oldFileName});
        }
    }

    /**
     * Appends one main-table row built from the item. It does not check for an existing row with
     * the same name or job ID, so calling it twice leaves two rows.
     */
    public synchronized void insertFileItemInTableFile(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            db.insert(TABLE_FILES, null, cv);
        }
    }

    /**
     * Removes main-table rows only when both file name and job ID match the item. A row with the
     * same name but a different job ID, or the reverse, is kept.
     */
    public synchronized void deleteFileItemInTableFiles(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            // Both values are bound as parameters in the same order as the two placeholders: name
            // first, then job ID.
            db.delete(TABLE_FILES, COLUMN_FILE_NAME + " = ? AND " + COLUMN_JOB_ID + " = ?", new String[]{item.getFilename(), item.getJobID()});
        }
    }

    /**
     * Removes every main-table row whose job ID equals the item's, whatever its name. An item with
     * job ID " " would remove every row created by insertFileInTableFile, since all of them hold
     * that value.
     */
    public synchronized void deleteFileItemWithJobIdInTableFiles(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            // Only the job ID takes part in the match; none of the item's other fields affect
            // which rows are deleted.
            db.delete(TABLE_FILES, COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }

    /**
     * Adds a main-table row built directly from a file on disk, with type written to both
     * conversion type columns. Only names that contain a dot are accepted: "sheet.xlsx" and
     * ".hidden" pass, "notes" is skipped, and a null file adds nothing.
     */
    public synchronized void insertFileInTableFile(File item, String type) {
        if(item != null && item.getName().contains(".")) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getName());
            // The byte length goes through Utils.getReadableSize for display; File.length gives 0
            // for a file that does not exist.
            cv.put(COLUMN_FILE_SIZE, Utils.getReadableSize(item.length()));
            // The same fixed value 4 goes into the file status column and the conversion status
            // column, the second of which stores it as text.
            cv.put(COLUMN_FILE_STATUS, 4);
            // The readable date and the millisecond column further down both come from
            // lastModified, so they always describe the same moment; a missing file gives 0 for
            // both.
            cv.put(COLUMN_FILE_DATE, Utils.getReadableDate(new Date(item.lastModified())));
            // Job ID and URL are set to a single space, so every row made here shares the same job
            // ID, and updates or deletes keyed on " " reach all of them.
            cv.put(COLUMN_JOB_ID, " ");
            cv.put(COLUMN_FILE_PATH, item.getPath());
            cv.put(COLUMN_CONVERSION_STATUS, 4);
            cv.put(COLUMN_FILE_URL, " ");
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.lastModified());
            // No upload, conversion or download has started for a local file, so all three start
            // times are written as 0.
            cv.put(COLUMN_UPLOAD_STARTED_AT, 0);
            cv.put(COLUMN_CONVERSION_STARTED_AT, 0);
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, 0);
            cv.put(COLUMN_CONVERSION_TYPE, type);
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, type);
            // The input extension is stored as an empty string rather than being taken from the
            // file name.
            cv.put(COLUMN_FILE_INPUT_EXTENSION, "");

            db.insert(TABLE_FILES, null, cv);
        }
    }

    /**
     * Same count(*) check as isTableFilesEmpty, run against the uploading table; true only when it
     * has no rows.
     */
    public synchronized boolean isTableFilesUploadingEmpty() {
        boolean res = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_FILES_UPLOADING, null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        if(icount == 0) {
            cursor.close();
            res = true;
        } else {
            cursor.close();
        }

        return res;
    }

    /**
     * Replace-all store for the uploading table; as with the main table, a null or empty list
     * leaves the existing rows untouched.
     */
    public synchronized void storeFileItemsToTableFilesUploading(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            SQLiteDatabase db = getWritableDatabase();
            // Clears the uploading table before the loop, so only the rows from this list remain.
            db.delete(TABLE_FILES_UPLOADING, null, null);

            for(int i = 0; i < list.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                db.insert(TABLE_FILES_UPLOADING, null, cv);
            }
        }
    }

    /**
     * Rebuilds FileItems from every uploading-table row, giving an empty list when the table has
     * no rows.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableUploading() {
        ArrayList<FileItem> res = new ArrayList<FileItem>();

        // The emptiness check runs inside this synchronized method, which already holds the same
        // re-entrant monitor.
        if(!isTableFilesUploadingEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FILES_UPLOADING, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                FileItem item = new FileItem();
                item.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                item.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                item.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                item.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                item.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                item.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                item.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                item.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                item.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                item.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                item.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                item.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
                item.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
                item.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));
                res.add(item);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return res;
    }

    /**
     * Overwrites each uploading-table row whose job ID equals the item's. There is no old-ID form
     * for this table, so the job ID written is always the one matched on.
     */
    public synchronized void updateFileItemInTableFilesUploading(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            db.update(TABLE_FILES_UPLOADING, cv,  COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }

    /**
     * Deletes every uploading-table row whose job ID matches the item's, regardless of the other
     * fields.
     */
    public synchronized void deleteFileItemInTableFilesUploading(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            db.delete(TABLE_FILES_UPLOADING, COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }

    /**
     * Appends the item to the uploading table without checking for an existing row with the same
     * job ID.
     */
    public synchronized void insertFileItemInTableFileUploading(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            db.insert(TABLE_FILES_UPLOADING, null, cv);
        }
    }

    /**
     * Row-count emptiness check for the processing table, used by loadFileItemsFromTableProcessing
     * before it queries.
     */
    public synchronized boolean isTableFilesProcessingEmpty() {
        boolean res = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_FILES_PROCESSING, null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        if(icount == 0) {
            cursor.close();
            res = true;
        } else {
            cursor.close();
        }

        return res;
    }

    /**
     * Replaces the processing table's rows with the list; a null or empty list does nothing.
     */
    public synchronized void storeFileItemsToTableFilesProcessing(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_FILES_PROCESSING, null, null);

            for(int i = 0; i < list.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                db.insert(TABLE_FILES_PROCESSING, null, cv);
            }
        }
    }

    /**
     * Reads every processing-table row into new FileItems. When there was at least one row, it
     * also hands the list to ConversionDataCenter before returning it; for an empty table it
     * returns an empty list and makes no call to ConversionDataCenter.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableProcessing() {
        ArrayList<FileItem> res = new ArrayList<FileItem>();

        if(!isTableFilesProcessingEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FILES_PROCESSING, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                FileItem item = new FileItem();
                item.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                item.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                item.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                item.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                item.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                item.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                item.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                item.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                item.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                item.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                item.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                item.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
                item.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
                item.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));
                res.add(item);
                cursor.moveToNext();
            }

            cursor.close();
            // Runs after the cursor is closed and only on the non-empty branch, passing the same
            // list object that this method returns.
            ConversionDataCenter.get(mContext).setFileItemsInProcess(res);
        }

        return res;
    }

    /**
     * Updates processing-table rows one item at a time, each matched by that item's own job ID. An
     * item with no matching row is not inserted, and a null or empty list does nothing.
     */
    public synchronized void updateFileItemsInTableFilesProcessing(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            for(int i = 0; i < list.size(); i++) {
                // The database is fetched on every pass of the loop; each pass runs its own update
                // statement.
                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                // Each item's current job ID is both written and matched, so this cannot change an
                // ID; use the single-item form with oldJobID for that.
                db.update(TABLE_FILES_PROCESSING, cv,  COLUMN_JOB_ID + " = ?", new String[]{list.get(i).getJobID()});
            }
        }
    }

    /**
     * Processing-table counterpart of the old-ID update on the main table: rows are found by
     * oldJobID and receive the item's values, including its new job ID.
     */
    public synchronized void updateFileItemInTableFilesProcessing(FileItem item, String oldJobID) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            // Every processing row holding oldJobID is rewritten; if none match, nothing is added.
            db.update(TABLE_FILES_PROCESSING, cv,  COLUMN_JOB_ID + " = ?", new String[]{oldJobID});
        }
    }

    /**
     * Appends the item to the processing table with no duplicate check.
     */
    public synchronized void insertFileItemInTableFilesProcessing(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            db.insert(TABLE_FILES_PROCESSING, null, cv);
        }
    }

    /**
     * Deletes processing-table rows by job ID alone, so all rows that share it are removed
     * together.
     */
    public synchronized void deleteFileItemInTableFilesProcessing(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            db.delete(TABLE_FILES_PROCESSING, COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }

    /**
     * Row-count check for the downloading table; it closes the cursor before returning either
     * result.
     */
    public synchronized boolean isTableFilesDownloadingEmpty() {
        boolean res = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_FILES_DOWNLOADING, null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        if(icount == 0) {
            cursor.close();
            res = true;
        } else {
            cursor.close();
        }

        return res;
    }

    /**
     * Replace-all store for the downloading table; an empty or null list keeps the current rows.
     */
    public synchronized void storeFileItemsToTableFilesDownloading(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            SQLiteDatabase db = getWritableDatabase();
            // Deleting all rows first means items missing from the new list disappear from the
            // table.
            db.delete(TABLE_FILES_DOWNLOADING, null, null);

            for(int i = 0; i < list.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                db.insert(TABLE_FILES_DOWNLOADING, null, cv);
            }
        }
    }

    /**
     * Turns each downloading-table row into a FileItem, reading columns by name, and returns an
     * empty list when the table is empty.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableDownloading() {
        ArrayList<FileItem> res = new ArrayList<FileItem>();

        if(!isTableFilesDownloadingEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FILES_DOWNLOADING, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                FileItem item = new FileItem();
                item.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                item.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                item.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                item.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                item.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                item.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                item.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                item.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                item.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                item.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                item.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                item.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
                item.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
                item.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));
                res.add(item);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return res;
    }

    /**
     * Updates downloading-table rows one item at a time, matching each row on that item's job ID;
     * items with no matching row are skipped without an insert.
     */
    public synchronized void updateFileItemsInTableFilesDownloading(ArrayList<FileItem> list) {
        if(list != null && list.size() != 0) {
            for(int i = 0; i < list.size(); i++ ) {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_FILE_NAME, list.get(i).getFilename());
                cv.put(COLUMN_FILE_SIZE, list.get(i).getFileSize());
                cv.put(COLUMN_FILE_STATUS, list.get(i).getFileStatus());
                cv.put(COLUMN_FILE_DATE, list.get(i).getFileDate());
                cv.put(COLUMN_JOB_ID, list.get(i).getJobID());
                cv.put(COLUMN_FILE_PATH, list.get(i).getFileUri());
                cv.put(COLUMN_FILE_URL, list.get(i).getUrl());
                cv.put(COLUMN_CONVERSION_STATUS, list.get(i).getConversionStatus());
                cv.put(COLUMN_FILE_DATE_IN_MILLIS, list.get(i).getDateInMillis());
                cv.put(COLUMN_UPLOAD_STARTED_AT, list.get(i).getUploadStartedAt());
                cv.put(COLUMN_CONVERSION_STARTED_AT, list.get(i).getConversionStartedAt());
                cv.put(COLUMN_DOWNLOAD_STARTED_AT, list.get(i).getDownloadStartedAt());
                cv.put(COLUMN_CONVERSION_TYPE, list.get(i).getConversionType());
                cv.put(COLUMN_LOCAL_CONVERSION_TYPE, list.get(i).getLocalConversionType());
                cv.put(COLUMN_FILE_INPUT_EXTENSION, list.get(i).getInputExtension());
                // Matching on the same job ID that is written means an item's ID never changes
                // through this method.
                db.update(TABLE_FILES_DOWNLOADING, cv,  COLUMN_JOB_ID + " = ?", new String[]{list.get(i).getJobID()});
            }
        }
    }

    /**
     * Appends the item to the downloading table; a second call with the same item adds a second
     * row.
     */
    public synchronized void insertFileItemInTableFilesDownloading(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());

            db.insert(TABLE_FILES_DOWNLOADING, null, cv);
        }
    }

    /**
     * Removes all downloading-table rows whose job ID matches the item's; a null item does
     * nothing.
     */
    public synchronized void deleteFileItemInTableFilesDownload(FileItem item) {
        if(item != null) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FILE_NAME, item.getFilename());
            cv.put(COLUMN_FILE_SIZE, item.getFileSize());
            cv.put(COLUMN_FILE_STATUS, item.getFileStatus());
            cv.put(COLUMN_FILE_DATE, item.getFileDate());
            cv.put(COLUMN_JOB_ID, item.getJobID());
            cv.put(COLUMN_FILE_PATH, item.getFileUri());
            cv.put(COLUMN_CONVERSION_STATUS, item.getConversionStatus());
            cv.put(COLUMN_FILE_URL, item.getUrl());
            cv.put(COLUMN_FILE_DATE_IN_MILLIS, item.getDateInMillis());
            cv.put(COLUMN_UPLOAD_STARTED_AT, item.getUploadStartedAt());
            cv.put(COLUMN_CONVERSION_STARTED_AT, item.getConversionStartedAt());
            cv.put(COLUMN_DOWNLOAD_STARTED_AT, item.getDownloadStartedAt());
            cv.put(COLUMN_CONVERSION_TYPE, item.getConversionType());
            cv.put(COLUMN_LOCAL_CONVERSION_TYPE, item.getLocalConversionType());
            cv.put(COLUMN_FILE_INPUT_EXTENSION, item.getInputExtension());
            // Only the job ID is bound in the where clause, so rows with other names but the same
            // ID are deleted too.
            db.delete(TABLE_FILES_DOWNLOADING, COLUMN_JOB_ID + " = ?", new String[]{item.getJobID()});
        }
    }
}
