/*
 * Holds one entry's data as a boolean flag and five strings, set and read through plain accessors
 * with no checks, so nulls and any text are stored exactly as given.
 */
package com.cyvetix.exceltopdf;

public class FileChooserItem {
	/**
	 * Defaults to false until setShowAsDirectory is called.
	 */
	private boolean mShowAsDirectory;
	private String mFilename;
	private String mFileDate;
	/**
	 * Kept as a String rather than a number, so callers format the size before setting it.
	 */
	private String mSize;
	private String mDirectoryPath;
	private String mInputExtension;

	public boolean isShowAsDirectory() {
		return mShowAsDirectory;
	}

	public void setShowAsDirectory(boolean showAsDirectory) {
		this.mShowAsDirectory = showAsDirectory;
	}

	public String getDirectoryPath() {
		return mDirectoryPath;
	}

	public void setDirectoryPath(String directoryPath) {
		this.mDirectoryPath = directoryPath;
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		this.mFilename = filename;
	}

	public String getFileDate() {
		return mFileDate;
	}

	public void setFileDate(String fileDate) {
		this.mFileDate = fileDate;
	}

	public String getSize() {
		return mSize;
	}

	public void setSize(String size) {
		this.mSize = size;
	}

	public String getInputExtension() {
		return mInputExtension;
	}

	public void setInputExtension(String extension) {
		this.mInputExtension = extension;
	}
}
