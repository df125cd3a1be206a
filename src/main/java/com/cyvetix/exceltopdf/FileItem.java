package com.cyvetix.exceltopdf;

import java.util.Comparator;

/**
 * Plain holder for one conversion, as the lists and DatabaseHelper's tables keep it. No setter
 * validates its input, and every String field stays null and every number 0 until set.
 */
public class FileItem {
	/**
	 * Orders by file name, case ignored, for Utils.sortByName.
	 */
	public static final Comparator<FileItem> FILENAME_ORDER = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem first, FileItem second) {
			return String.valueOf(first.getFilename()).compareToIgnoreCase(String.valueOf(second.getFilename()));
		}
	};

	/**
	 * Puts the newest conversion first, for Utils.sortByDate.
	 */
	public static final Comparator<FileItem> FILEDATE_ORDER = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem first, FileItem second) {
			return Long.compare(second.getDateInMillis(), first.getDateInMillis());
		}
	};

	private int mFileStatus;
	private String mUrl;
	private String mConversionStatus;
	private String mFileUri;
	/**
	 * Date and size are stored as ready-made strings; nothing here parses or formats them.
	 */
	private String mFileDate;
	private String mFileSize;
	private String mJobID;
	private String mFilename;
	private long mDateInMillis;
	private long mUploadStartedAt;
	private long mConversionStartedAt;
	private long mDownloadStartedAt;
	private String mMimeType;
	private String mInputExtension;
	private String mConversionType;
	private String mLocalConversionType;

	public int getFileStatus() {
		return mFileStatus;
	}

	public void setFileStatus(int fileStatus) {
		this.mFileStatus = fileStatus;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getConversionStatus() {
		return mConversionStatus;
	}

	public void setConversionStatus(String conversionStatus) {
		this.mConversionStatus = conversionStatus;
	}

	public String getFileUri() {
		return mFileUri;
	}

	public void setFileUri(String fileUri) {
		this.mFileUri = fileUri;
	}

	public String getFileDate() {
		return mFileDate;
	}

	public void setFileDate(String fileDate) {
		this.mFileDate = fileDate;
	}

	public String getFileSize() {
		return mFileSize;
	}

	public void setFileSize(String fileSize) {
		this.mFileSize = fileSize;
	}

	public String getJobID() {
		return mJobID;
	}

	public void setJobID(String jobID) {
		this.mJobID = jobID;
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		this.mFilename = filename;
	}

	public long getDateInMillis() {
		return mDateInMillis;
	}

	public void setDateInMillis(long dateInMillis) {
		this.mDateInMillis = dateInMillis;
	}

	public long getUploadStartedAt() {
		return mUploadStartedAt;
	}

	public void setUploadStartedAt(long uploadStartedAt) {
		this.mUploadStartedAt = uploadStartedAt;
	}

	public long getConversionStartedAt() {
		return mConversionStartedAt;
	}

	public void setConversionStartedAt(long conversionStartedAt) {
		this.mConversionStartedAt = conversionStartedAt;
	}

	public long getDownloadStartedAt() {
		return mDownloadStartedAt;
	}

	public void setDownloadStartedAt(long downloadStartedAt) {
		this.mDownloadStartedAt = downloadStartedAt;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	public String getInputExtension() {
		return mInputExtension;
	}

	public void setInputExtension(String inputExtension) {
		this.mInputExtension = inputExtension;
	}

	public String getConversionType() {
		return mConversionType;
	}

	public void setConversionType(String conversionType) {
		this.mConversionType = conversionType;
	}

	public String getLocalConversionType() {
		return mLocalConversionType;
	}

	public void setLocalConversionType(String localConversionType) {
		this.mLocalConversionType = localConversionType;
	}
}
