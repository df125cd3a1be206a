/*
 * Static helpers behind the app's file list and conversion screens, with no shared mutable state.
 * findInputFiles and findInputFilesForFreeUsers walk a directory tree depth-first and append one
 * FileChooserItem per matching file, carrying its parent path plus a readable date and size from
 * getReadableDate and getReadableSize. arrangeFileChooserItems then turns that flat list into
 * display rows by inserting a header row wherever the parent path changes. Conversion entries
 * (FileItem) are copied, searched by job ID, sorted and checked against the disk, and the output
 * folder from SoapHelper is scanned to detect or avoid filename clashes. The rest maps status
 * codes, local conversion codes and input extensions to strings, drawable ids and codes;
 * getLocalConversionFromInputExtension produces the codes that getIconResourceId branches on.
 */
package com.cyvetix.exceltopdf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Holder of static methods only; the one required ordering is that findInputFiles output is what
 * arrangeFileChooserItems expects as input.
 */
public class Utils {

	private static final String TAG = "ConversionApp";

	
	/**
	 * Recursively collects only spreadsheet files (.xls and .xlsx) under dir into
	 * matchingInputFiles and returns that same list. A subdirectory's contents are inserted at the
	 * point it is met in the listing, so a parent's later files come after them. Unlike
	 * findInputFiles, no input extension is set on the items.
	 */
	public static ArrayList<FileChooserItem> findInputFilesForFreeUsers(File dir, ArrayList<FileChooserItem> matchingInputFiles) 
	{ 
				
		String excelPattern1 = ".xlsx";
		// Matching uses case-sensitive endsWith, so only the all-lowercase and all-uppercase
		// spellings are accepted; a name ending in ".Xlsx" is skipped.
		String excelPattern2 = ".xlsx".toUpperCase();
		String excelPattern3 = ".xls";
		String excelPattern4 = ".xls".toUpperCase();
		
	    // listFiles returns null when dir is not a directory or cannot be read; nothing is added
	    // then and the list comes back unchanged.
	    File listFile[] = dir.listFiles(); 
	    if (listFile != null)
	    { 
	        for (int i=0; i<listFile.length; i++) 
	        { 
	            if (listFile[i].isDirectory()) 
	            	findInputFilesForFreeUsers(listFile[i], matchingInputFiles); 
	            else 
	            {
	                if (listFile[i].getName().endsWith(excelPattern1) 
	                		|| listFile[i].getName().endsWith(excelPattern2)
	                		|| listFile[i].getName().endsWith(excelPattern3)
	                		|| listFile[i].getName().endsWith(excelPattern4))
	                {	
						FileChooserItem fileChooserItem = new FileChooserItem();
						// Stores the parent directory path, not the file's own path;
						// arrangeFileChooserItems groups rows on this value.
						fileChooserItem.setDirectoryPath(dir.toString());
						// File.lastModified gives milliseconds since the epoch, or 0 when the file
						// is missing or unreadable, which would format as the epoch day.
						Date lastModDate = new Date(listFile[i].lastModified());
						fileChooserItem.setFileDate(getReadableDate(lastModDate));
						fileChooserItem.setFilename(listFile[i].getName());
						// Size is formatted once here, so the item holds display text such as "3
						// KB" rather than a byte count.
						fileChooserItem.setSize(getReadableSize(listFile[i].length()));
	    	        	
	                			
	                    matchingInputFiles.add(fileChooserItem); 
	                }
	            } 
	        } 
	    } 
	    
	    // The recursive calls ignore this return value because they add into the same list object.
	    return matchingInputFiles; 
	} 
	
	
	/**
	 * Same depth-first walk as findInputFilesForFreeUsers, but accepting every input type tested
	 * below and also recording each file's extension. Results are appended to matchingInputFiles,
	 * which is also returned.
	 */
	public static ArrayList<FileChooserItem> findInputFiles(File dir, ArrayList<FileChooserItem> matchingInputFiles) 
	{ 
		//find input files
		File listFile[] = dir.listFiles(); 
	    if (listFile != null)
	    { 
	        for (int i=0; i<listFile.length; i++) 
	        { 
	            if (listFile[i].isDirectory()) 
	            	findInputFiles(listFile[i], matchingInputFiles); 
	            else 
	            {
	                // Each extension is accepted only in exact lowercase or exact uppercase; a
	                // name ending in ".Pdf" does not match.
	                if (listFile[i].getName().endsWith(".pdf") 
	                		|| listFile[i].getName().endsWith(".PDF")
	                		|| listFile[i].getName().endsWith(".docx")
	                		|| listFile[i].getName().endsWith(".docx".toUpperCase())
	                		|| listFile[i].getName().endsWith(".doc")
	                		|| listFile[i].getName().endsWith(".doc".toUpperCase())
	                		|| listFile[i].getName().endsWith(".xls")
	                		|| listFile[i].getName().endsWith(".xls".toUpperCase())
	                		|| listFile[i].getName().endsWith(".xlsx")
	                		|| listFile[i].getName().endsWith(".xlsx".toUpperCase())
	                		|| listFile[i].getName().endsWith(".ppt")
	                		|| listFile[i].getName().endsWith(".ppt".toUpperCase())
	                		|| listFile[i].getName().endsWith(".pptx")
	                		|| listFile[i].getName().endsWith(".pptx".toUpperCase())
	                		|| listFile[i].getName().endsWith(".pps")
	                		|| listFile[i].getName().endsWith(".pps".toUpperCase())
	                		|| listFile[i].getName().endsWith(".odt")
	                		|| listFile[i].getName().endsWith(".odt".toUpperCase())
	                		|| listFile[i].getName().endsWith(".odp")
	                		|| listFile[i].getName().endsWith(".odp".toUpperCase())
	                		|| listFile[i].getName().endsWith(".ods")
	                		|| listFile[i].getName().endsWith(".ods".toUpperCase())
	                		|| listFile[i].getName().endsWith(".txt")
	                		|| listFile[i].getName().endsWith(".txt".toUpperCase())
	                		|| listFile[i].getName().endsWith(".log")
	                		|| listFile[i].getName().endsWith(".log".toUpperCase())
	                		|| listFile[i].getName().endsWith(".rtf")
	                		|| listFile[i].getName().endsWith(".rtf".toUpperCase())
	                		|| listFile[i].getName().endsWith(".mht")
	                		|| listFile[i].getName().endsWith(".mht".toUpperCase())
	                		|| listFile[i].getName().endsWith(".mhtml")
	                		|| listFile[i].getName().endsWith(".mhtml".toUpperCase())
	                		|| listFile[i].getName().endsWith(".pub")
	                		|| listFile[i].getName().endsWith(".pub".toUpperCase())
	                		|| listFile[i].getName().endsWith(".xps")
	                		|| listFile[i].getName().endsWith(".xps".toUpperCase())
	                		|| listFile[i].getName().endsWith(".bmp")
	                		|| listFile[i].getName().endsWith(".bmp".toUpperCase())
	                		|| listFile[i].getName().endsWith(".jpeg")
	                		|| listFile[i].getName().endsWith(".jpeg".toUpperCase())
	                		|| listFile[i].getName().endsWith(".jpg")
	                		|| listFile[i].getName().endsWith(".jpg".toUpperCase())
	                		|| listFile[i].getName().endsWith(".gif")
	                		|| listFile[i].getName().endsWith(".gif".toUpperCase())
	                		|| listFile[i].getName().endsWith(".png")
	                		|| listFile[i].getName().endsWith(".png".toUpperCase())
	                		|| listFile[i].getName().endsWith(".tiff")
	                		|| listFile[i].getName().endsWith(".tiff".toUpperCase())
	                		|| listFile[i].getName().endsWith(".tif")
	                		|| listFile[i].getName().endsWith(".tif".toUpperCase()))
	                {	
						FileChooserItem fileChooserItem = new FileChooserItem();
						fileChooserItem.setDirectoryPath(dir.toString());
						Date lastModDate = new Date(listFile[i].lastModified());
						fileChooserItem.setFileDate(getReadableDate(lastModDate));
						fileChooserItem.setFilename(listFile[i].getName());
						
						// input extension
						String mInputExtension = fileChooserItem.getFilename().substring(
								fileChooserItem.getFilename().lastIndexOf('.') + 1,fileChooserItem.getFilename().length());
						// The extension is the text after the last dot with its case kept, e.g.
						// "Q3.final.DOCX" gives "DOCX", which is why the icon and conversion
						// lookups lowercase it. A dot is always present because the name passed
						// one of the extension tests above.
						fileChooserItem.setInputExtension(mInputExtension);
						fileChooserItem.setSize(getReadableSize(listFile[i].length()));
						
	                    matchingInputFiles.add(fileChooserItem); 
	                }
	            } 
	        } 
	    } 
	    
	    return matchingInputFiles; 
	}
	
	/**
	 * Builds display rows from a flat list: a header row (showAsDirectory true) precedes each run
	 * of consecutive items with the same directory path, and each input item becomes one file row
	 * copy. Grouping looks only at the previous item, so [a in /x, b in /x/y, c in /x] gives
	 * header /x, a, header /x/y, b, header /x, c.
	 */
	public static ArrayList<FileChooserItem> 
					arrangeFileChooserItems(ArrayList<FileChooserItem> fileList)
	{
			ArrayList<FileChooserItem> fileList1 = new ArrayList<FileChooserItem>();
			// Returns null, not an empty list, for null or empty input, so callers must check
			// before iterating.
			if (fileList == null || fileList.size() == 0)
			{
				return null;
			}
			// The header copies the first item's path, name, date and extension, but not its size.
			FileChooserItem directory = new FileChooserItem();
			directory.setShowAsDirectory(true);
			directory.setDirectoryPath(fileList.get(0).getDirectoryPath());
			// directoryS holds the path of the current row group; comparing each item against it
			// decides when a new header is needed.
			String directoryS = fileList.get(0).getDirectoryPath();
			directory.setFileDate(fileList.get(0).getFileDate());
			directory.setFilename(fileList.get(0).getFilename());
			directory.setInputExtension(fileList.get(0).getInputExtension());
			
			fileList1.add(directory);
			
			FileChooserItem file = new FileChooserItem();
			file.setShowAsDirectory(false);
			file.setDirectoryPath(fileList.get(0).getDirectoryPath());
			directoryS = fileList.get(0).getDirectoryPath();
			file.setFileDate(fileList.get(0).getFileDate());
			file.setFilename(fileList.get(0).getFilename());
			file.setInputExtension(fileList.get(0).getInputExtension());
			file.setSize(fileList.get(0).getSize());
			
			fileList1.add(file);
			
			// Index 0 was emitted above with its header, so the loop starts at 1.
			for (int i = 1; i < fileList.size(); i++)
			{
				// equals is called on the stored path, so every item's directory path must be
				// non-null; items from findInputFiles always get dir.toString().
				if (!directoryS.equals(fileList.get(i).getDirectoryPath()))
				{
					directory = new FileChooserItem();
					directory.setShowAsDirectory(true);
					directory.setDirectoryPath(fileList.get(i).getDirectoryPath());
					directoryS = fileList.get(i).getDirectoryPath();
					directory.setFileDate(fileList.get(i).getFileDate());
					directory.setInputExtension(fileList.get(i).getInputExtension());
					directory.setFilename(fileList.get(i).getFilename());
					
					fileList1.add(directory);
				}
				
				// Every input item yields exactly one file row, so the result size is the input
				// size plus the number of headers.
				file = new FileChooserItem();
				file.setShowAsDirectory(false);
				file.setDirectoryPath(fileList.get(i).getDirectoryPath());
				directoryS = fileList.get(i).getDirectoryPath();
				file.setFileDate(fileList.get(i).getFileDate());
				file.setFilename(fileList.get(i).getFilename());
				file.setInputExtension(fileList.get(i).getInputExtension());
				file.setSize(fileList.get(i).getSize());
				
				fileList1.add(file);
				
			}
			
			return fileList1;
		}
	
	
	/**
	 * Integer division truncates rather than rounds: 1023 gives "1023 bytes", 1536 gives "1 KB",
	 * and 5,000,000 gives "4 MB" (4.77 cut down). Everything from 1 MB up stays in MB, and a
	 * negative size lands in the bytes case.
	 */
	public static String getReadableSize(long size)
    {
        if (size < 1024)
        {
            return size + " bytes";
        }
        else if (1024 <= size && size < 1024 * 1024)
        {
            return size / 1024 + " KB";
        }        
        else 
        {
        	return size / (1024 * 1024) + " MB";
        }
    }
	
	public static String getReadableDate(Date lastModDate)
	{
	    // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared;
	    // it uses the default locale and time zone, giving the day number, full localized month
	    // name and four-digit year.
	    SimpleDateFormat dayformat = new SimpleDateFormat("d MMMM yyyy");
	         
	    return dayformat.format(lastModDate);
		
	}
	
	/**
	 * Maps the numeric file status carried by FileItem to display text. Codes 1 and 10 both show
	 * the uploading text, and any code outside 1 to 10 yields an empty string.
	 */
	public static String getStringStatus(int fileStatus, Context context)
	{
		String stringStatus = "";
		Context cntx = context.getApplicationContext();
		// If the application context comes back null, the method returns the empty string.
		if (cntx != null)
		{
			switch(fileStatus)
			{
				case 1:
					stringStatus = cntx.getString(R.string.file_is_uploading);
					break;
				case 2:
					stringStatus = cntx.getString(R.string.file_is_converting);
					break;
				case 3:
					stringStatus = cntx.getString(R.string.file_is_downloading);
					break;
				case 4:
					
					// Status 4 returns a fixed English literal rather than a string resource, so
					// it is not localized.
					stringStatus = "Ready";
					break;
				case 5:
					stringStatus = cntx.getString(R.string.conversion_failed_c);
					break;
				case 6:
					stringStatus = cntx.getString(R.string.file_not_found);
					break;
				case 7:
					stringStatus = cntx.getString(R.string.conversion_cancelled);
					break;
				case 8:
					stringStatus = cntx.getString(R.string.upload_failed);
					break;
				case 9:
					stringStatus = cntx.getString(R.string.download_failed_c);
					break;
				case 10:
					stringStatus = cntx.getString(R.string.file_is_uploading);
					break;
			}
		}
			
		return stringStatus;
	}
	
	/**
	 * Copies sixteen properties from source into destination through their getters and setters;
	 * any other state destination holds is left as it was. Does nothing if either argument is
	 * null.
	 */
	public static void copyFileItem(FileItem source, FileItem destination)
	{
		if (source != null && destination != null)
		{
			destination.setFileStatus(source.getFileStatus());
			destination.setUrl(source.getUrl());
			destination.setConversionStatus(source.getConversionStatus());
			destination.setFileUri(source.getFileUri());
			destination.setFileDate(source.getFileDate());
			destination.setFileSize(source.getFileSize());
			destination.setJobID(source.getJobID());
			destination.setFilename(source.getFilename());
			destination.setDateInMillis(source.getDateInMillis());
			destination.setUploadStartedAt(source.getUploadStartedAt());
			destination.setConversionStartedAt(source.getConversionStartedAt());
			destination.setDownloadStartedAt(source.getDownloadStartedAt());
			destination.setMimeType(source.getMimeType());
			destination.setInputExtension(source.getInputExtension());
			destination.setConversionType(source.getConversionType());
			destination.setLocalConversionType(source.getLocalConversionType());
		}
	}
	
	/**
	 * Copies the six FileChooserItem properties; does nothing when either side is null.
	 */
	public static void copyFileChooserItem(FileChooserItem source, FileChooserItem destination)
	{
		if (source != null && destination != null)
		{
			destination.setInputExtension(source.getInputExtension());
			destination.setFilename(source.getFilename());
			destination.setFileDate(source.getFileDate());
			destination.setSize(source.getSize());
			destination.setShowAsDirectory(source.isShowAsDirectory());
			destination.setDirectoryPath(source.getDirectoryPath());
		}
	}
	
	
	/**
	 * Linear search by job ID. fileArray must be non-null, and an element with a null job ID
	 * throws NullPointerException because equals is called on it; a null job ID on fileItem simply
	 * matches nothing.
	 */
	public static boolean isFileItemInArray(ArrayList<FileItem> fileArray, FileItem fileItem)
    {
    	boolean result = false;
    	for (int i = 0; i < fileArray.size(); i++)
    	{
    		if (fileArray.get(i).getJobID().equals(fileItem.getJobID()))
    		{
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }
	
	
	/**
	 * getActiveNetworkInfo returns null when there is no default network, so both checks are
	 * needed before reporting true.
	 */
	public static boolean isNetworkAvailableAndConnected(Context contextInput) 
	{
		NetworkInfo networkInfo = ((ConnectivityManager) contextInput.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Returns a name not yet present in the output folder: on a clash it becomes base + "(n)" +
	 * output extension, with n counting up from 1. filenameInput must contain a dot, since
	 * substring(0, -1) throws otherwise. Returns null when the storage directory is unavailable,
	 * and filenameInput unchanged, with its own extension, when nothing clashes.
	 */
	public static String checkForNameCollision(String filenameInput, FileItem fileItemToConvert, Context context)
	{
		// Leaves a Crashlytics breadcrumb so crash reports show this method was entered.
		Crashlytics.log("Utils: checkForNameCollision().");
		boolean ok = false;
		String fileNameReturn = filenameInput;
		String outputFileExtension = SoapHelper.getOutputExtenstion(fileItemToConvert);
		// Only the last extension is dropped: "a.b.pdf" gives "a.b".
		String fileWithOutExtension = filenameInput.substring(0, filenameInput.lastIndexOf('.'));
		int counter = 1;
		// Only the documents output folder is checked, not the folder the input came from.
		File f = SoapHelper.getDocumentsStorageDir(context.getApplicationContext());
		if (f == null)
		{
			return null;
		}
		
		
		
		
		// The folder's names are read once; files created while the loop runs are not seen.
		File file[] = f.listFiles(); 
		ArrayList<String> fileNames = new ArrayList<String>();
		if (file != null && file.length != 0)
		{
			for (int i = 0; i < file.length; i++)
			{
				fileNames.add(file[i].getName());
			}
		}
		
		
		
		// Repeats full passes over the names until one finds no match. One pass can rename several
		// times: with "r.pdf" then "r(1).pdf" listed and output extension ".pdf", the first hit
		// yields "r(1).pdf", the second "r(2).pdf", and the next pass confirms it. With the order
		// reversed, pass one gives "r(1).pdf" and pass two "r(2).pdf". The counter only grows and
		// the name list is finite, so the loop ends.
		while (!ok)
		{
			boolean collision = false;
			for (int i = 0; i < fileNames.size(); i++)
			{
				// Comparison is exact and case-sensitive, so "R.PDF" on disk does not clash with
				// "r.pdf".
				if (filenameInput.equals(fileNames.get(i)))
				{
					collision = true;
					fileNameReturn = fileWithOutExtension + 
							"(" + counter + ")" + outputFileExtension;
					filenameInput = fileNameReturn;
					counter++;
				}
			}
			if (!collision)
			{
				ok = true;
			}
		}
		
		return fileNameReturn;
	}
	
	
	/**
	 * filenameInput is a name without extension; the output extension from SoapHelper is appended
	 * as given and uppercased, so "out" with ".pdf" matches "out.pdf" or "out.PDF" but not
	 * "OUT.pdf". Returns false when the folder is missing or cannot be listed.
	 */
	public static boolean checkIfFilenameExists(String filenameInput, 
				FileItem fileItemToConvert, Context context)
	{
		String fileNameUpperCase = filenameInput + SoapHelper.getOutputExtenstion(fileItemToConvert).toUpperCase();
		String fileNameWithExtension = filenameInput + SoapHelper.getOutputExtenstion(fileItemToConvert);
		File f = SoapHelper.getDocumentsStorageDir(context.getApplicationContext());
		if (f == null)
		{
			return false;
		}

		File file[] = f.listFiles(); 
		
		if (file == null)
		{
			return false;
		}
		
		for (int i = 0; i < file.length; i++)
		{
			if (fileNameWithExtension.equals(file[i].getName()) || 
						fileNameUpperCase.equals(file[i].getName()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Marks entries whose source is gone as status 6, editing the list in place. Items with a null
	 * URI are set to 6 whatever their status; items with a URI are checked only when ready (4), so
	 * in-progress and failed items are left alone. Returns true if any item was set to 6 in this
	 * call, false for a null list.
	 */
	public static boolean checkForMovedRenamedDeletedFiles(ArrayList<FileItem> fileItemArray)
	{
		boolean status = false;
		if (fileItemArray == null)
		{
			return false;
		}
		for (int i = 0; i < fileItemArray.size(); i++)
		{
			if (fileItemArray.get(i).getFileUri() != null)
			{
				File sourceFile = new File(fileItemArray.get(i).getFileUri());
				// status 4: ready, status 6: file not found
				if (fileItemArray.get(i).getFileStatus() == 4)
				{
					// isFile is false both for a missing path and for a path that is now a
					// directory.
					if(!sourceFile.isFile())
					{
						fileItemArray.get(i).setFileStatus(6);
						status = true;
					}
				}
			} else {
				fileItemArray.get(i).setFileStatus(6);
				status = true;
			}
		}
		
		return status;
	}

	/**
	 * Builds a new list of new FileItem objects filled through copyFileItem, so setting a field on
	 * a copy leaves the original's field unchanged. Returns null, not an empty list, for null or
	 * empty input.
	 */
	public static ArrayList<FileItem> copyFileItemArray(ArrayList<FileItem> fileItemArray)
	{
		ArrayList<FileItem> fileItemArrayCopy = null;
		if (fileItemArray == null || fileItemArray.size() <= 0)
		{
			return fileItemArrayCopy;
		}
		
		fileItemArrayCopy = new ArrayList<FileItem>();
		
		for (int i = 0; i < fileItemArray.size(); i++)
		{
			FileItem fileItem = new FileItem();
			copyFileItem(fileItemArray.get(i), fileItem);
			fileItemArrayCopy.add(fileItem);
			
		}
		
		return fileItemArrayCopy;
	}
	
	/**
	 * Overload that appends fresh copies of sourceArray's items to destinationArray without
	 * clearing it first, copying the same six properties as copyFileChooserItem. Returns without
	 * changes if either list is null or the source is empty.
	 */
	public static void copyFileItemArray(ArrayList<FileChooserItem> sourceArray, 
			ArrayList<FileChooserItem> destinationArray)
	{
		if (sourceArray == null || destinationArray == null || sourceArray.size() <= 0)
		{
			return;
		}
		for (int i = 0; i < sourceArray.size(); i++)
		{
			FileChooserItem fileItem = new FileChooserItem();
			fileItem.setInputExtension(sourceArray.get(i).getInputExtension());
			fileItem.setFilename(sourceArray.get(i).getFilename());
			fileItem.setFileDate(sourceArray.get(i).getFileDate());
			fileItem.setSize(sourceArray.get(i).getSize());
			fileItem.setShowAsDirectory(sourceArray.get(i).isShowAsDirectory());
			fileItem.setDirectoryPath(sourceArray.get(i).getDirectoryPath());
			
			destinationArray.add(fileItem);
			
		}
	}
	
	/**
	 * Sorts in place with the comparator FileItem defines; Collections.sort is stable, so items
	 * that compare equal keep their relative order.
	 */
	public static void sortByName(ArrayList<FileItem> fileItemArray)
	{
		Collections.sort(fileItemArray, FileItem.FILENAME_ORDER);
	}
	
	/**
	 * Same in-place stable sort, ordered by FileItem.FILEDATE_ORDER.
	 */
	public static void sortByDate(ArrayList<FileItem> fileItemArray)
	{
		Collections.sort(fileItemArray, FileItem.FILEDATE_ORDER);
	}
	
	/**
	 * Returns the first item whose job ID equals jobID, or null when none does or the inputs are
	 * null or empty. Items must have non-null job IDs since equals is called on them.
	 */
	public static FileItem findFileItemByJobIdInArray(String jobID, 
			ArrayList<FileItem>fileItemArray)
	{
		if (jobID == null || fileItemArray == null || fileItemArray.size() <= 0)
		{
			return null;
		}
		
		for (int i = 0; i < fileItemArray.size(); i++)
		{
			if (fileItemArray.get(i).getJobID().equals(jobID))
			{
				return fileItemArray.get(i);
			}
		}
		
		return null;	
	}
	
	
	/**
	 * Joins a full random UUID string (36 characters), a dash, and the first half of a second
	 * random UUID. The third UUID is used only for its length, which is always 36, so 18
	 * characters are kept and the result is always 55 characters long.
	 */
	public static String getExtendedJobID()
	{
		String result = UUID.randomUUID().toString() 
				+ "-" + 
				(UUID.randomUUID().toString().substring(0, UUID.randomUUID().toString().length()/2));
		return result;
	}
	
	// file status 1, 10 and 8 mean the file is uploading, waiting for upload or its upload failed; 4 means ready
	public static int getIconResourceId(FileItem fileItem, Context context)
	{
		// Picks the list icon from the local conversion code and file status. For most codes,
		// statuses 1, 10 and 8 show the source format's translucent icon, 4 shows the output
		// format's icon, and any other status shows the output's in-progress icon. Codes compare
		// case-sensitively, and a null or unmatched code falls through to the text icon at the
		// end.
		if (fileItem.getLocalConversionType() != null)
		{
			if (fileItem.getLocalConversionType().equals("PDF2JPEG"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.output_1_file_icon;
				} else 
				{
					return R.drawable.output_1_file_icon_processing;
				}
			} else if (fileItem.getLocalConversionType().equals("CC-PUB2JPEG"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_pub_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.output_1_file_icon;
				} else 
				{
					return R.drawable.output_1_file_icon_processing;
				}
			} else if (fileItem.getLocalConversionType().equals("IMAGE_TO_PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_image_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("IMAGE_TO_WORD"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_image_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_docx;
				} else 
				{
					return R.drawable.icon_file_docx_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("CC-IMG2DOC"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_image_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_docx;
				} else 
				{
					return R.drawable.icon_file_docx_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2JPG2ZIP"))
			{
				if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.output_1_file_archive_icon;
				} else 
				{
					return R.drawable.output_1_arhive_icon_processing;
				}
			} else if (fileItem.getLocalConversionType().equals("CC-PUB2JPEG2ZIP"))
			{
				if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.output_1_file_archive_icon;
				} else 
				{
					return R.drawable.output_1_arhive_icon_processing;
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2DWG"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_dwg;
				} else 
				{
					return R.drawable.icon_file_dwg_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2DWG2ZIP"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_dwg_zip_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_dwg_zip;
				} else 
				{
					return R.drawable.icon_file_dwg_zip_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2PPTX"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_pptx;
				} else 
				{
					return R.drawable.icon_file_pptx_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2XLS"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_xls;
				} else 
				{
					return R.drawable.icon_file_xls_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2DOC"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_docx;
				} else 
				{
					return R.drawable.icon_file_docx_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("PDF2TXT"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_txt;
				} else 
				{
					return R.drawable.icon_file_txt_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("DOC2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_docx_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("XLS2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_xls_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("PPTX2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_pptx_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("JPG2PDF"))
			{
				// Unlike the other image codes, JPG2PDF shows the processing image icon, not a
				// format icon, during upload.
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.output_1_file_icon_processing;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;
				}
			} else if (fileItem.getLocalConversionType().equals("PUB2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_pub_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("CC-PUB2DOC"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_pub_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_docx;
				} else 
				{
					return R.drawable.icon_file_docx_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("XPS2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_xps_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("XPS2DOC"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_xps_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_docx;
				} else 
				{
					return R.drawable.icon_file_docx_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("XPS2XLS"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_xps_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_xls;
				} else 
				{
					return R.drawable.icon_file_xls_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("XPS2PPT"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_xps_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.icon_file_pptx;
				} else 
				{
					return R.drawable.icon_file_pptx_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("TXT2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_file_txt_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("ODT2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_odt_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("ODS2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_ods_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("ODP2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_odp_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("LOG2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_log_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("RTF2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_rtf_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("MHT2PDF") || 
					fileItem.getLocalConversionType().equals("MHTML2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_mhtml_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("BMP2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_bmp_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("GIF2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_gif_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("GIF2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_gif_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("PNG2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_png_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("TIFF2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.icon_tiff_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("2PDF"))
			{
				if (fileItem.getFileStatus() == 1 || 
						fileItem.getFileStatus() == 10 ||
						fileItem.getFileStatus() == 8)
				{
					return R.drawable.input_file_icon_trans;
				} else if (fileItem.getFileStatus() == 4)
				{
					return R.drawable.input_file_icon;
				} else 
				{
					return R.drawable.input_file_icon_trans;	
				}
			} else if (fileItem.getLocalConversionType().equals("ZIP"))
			{
				return R.drawable.icon_output_zip;
			}
		}
		
		// Fallback for a null or unrecognised code.
		return R.drawable.icon_file_txt;
		
	}
	
	/**
	 * Maps the item's input extension, compared in lowercase, to a format icon, defaulting to the
	 * text icon both for "txt" and for any unlisted extension. The extension must be non-null or
	 * toLowerCase throws. getIconResourceIdFromInputExtensionOnly repeats this table for a bare
	 * string, so the two must change together.
	 */
	public static int getIconResourceIdFromInputExtension(FileItem fileItem)
	{
		int resourceID = R.drawable.icon_file_txt;
		if (fileItem.getInputExtension().toLowerCase().equals("doc") ||
				fileItem.getInputExtension().toLowerCase().equals("docx"))
		{
			resourceID = R.drawable.icon_file_docx;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xls") ||
				fileItem.getInputExtension().toLowerCase().equals("xlsx"))
		{
			resourceID = R.drawable.icon_file_xls;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ppt") ||
				fileItem.getInputExtension().toLowerCase().equals("pptx") ||
				fileItem.getInputExtension().toLowerCase().equals("pps")
				)
		{
			resourceID = R.drawable.icon_file_pptx;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odt"))
		{
			resourceID = R.drawable.icon_file_odt;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odp"))
		{
			resourceID = R.drawable.icon_file_odp;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ods"))
		{
			resourceID = R.drawable.icon_file_ods;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("txt"))
		{
			// text files keep the default icon
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("log"))
		{
			resourceID = R.drawable.icon_file_log;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("rtf"))
		{
			resourceID = R.drawable.icon_file_rtf;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mht"))
		{
			resourceID = R.drawable.icon_file_mht;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mhtml"))
		{
			resourceID = R.drawable.icon_file_mhtml;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("pub"))
		{
			resourceID = R.drawable.icon_file_pub;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xps"))
		{
			resourceID = R.drawable.icon_file_xps;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("bmp"))
		{
			resourceID = R.drawable.icon_file_bmp;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || 
				fileItem.getInputExtension().toLowerCase().equals("jpeg"))
		{
			// JPEG inputs reuse the image output icon rather than having their own.
			resourceID = R.drawable.output_1_file_icon;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("gif"))
		{
			resourceID = R.drawable.icon_file_gif;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("png"))
		{
			resourceID = R.drawable.icon_file_png;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || 
				fileItem.getInputExtension().toLowerCase().equals("tif"))
		{
			resourceID = R.drawable.icon_file_tiff;
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("pdf"))
		{
			// PDF inputs get the same icon getIconResourceId shows for finished conversions to
			// PDF.
			resourceID = R.drawable.input_file_icon;
		}
		return resourceID;
	}
	
	/**
	 * Same extension-to-icon table as getIconResourceIdFromInputExtension, taking the extension
	 * string directly; a null string throws.
	 */
	public static int getIconResourceIdFromInputExtensionOnly(String inputExtension)
	{
		int resourceID = R.drawable.icon_file_txt;
		if (inputExtension.toLowerCase().equals("doc") ||
				inputExtension.toLowerCase().equals("docx"))
		{
			resourceID = R.drawable.icon_file_docx;
		}
		else if (inputExtension.toLowerCase().equals("xls") ||
				inputExtension.toLowerCase().toLowerCase().equals("xlsx"))
		{
			resourceID = R.drawable.icon_file_xls;
		}
		else if (inputExtension.toLowerCase().equals("ppt") ||
				inputExtension.toLowerCase().equals("pptx") ||
				inputExtension.toLowerCase().equals("pps")
				)
		{
			resourceID = R.drawable.icon_file_pptx;
		}
		else if (inputExtension.toLowerCase().equals("odt"))
		{
			resourceID = R.drawable.icon_file_odt;
		}
		else if (inputExtension.toLowerCase().equals("odp"))
		{
			resourceID = R.drawable.icon_file_odp;
		}
		else if (inputExtension.toLowerCase().equals("ods"))
		{
			resourceID = R.drawable.icon_file_ods;
		}
		else if (inputExtension.toLowerCase().equals("txt"))
		{
			// text files keep the default icon
		}
		else if (inputExtension.toLowerCase().equals("log"))
		{
			resourceID = R.drawable.icon_file_log;
		}
		else if (inputExtension.toLowerCase().equals("rtf"))
		{
			resourceID = R.drawable.icon_file_rtf;
		}
		else if (inputExtension.toLowerCase().equals("mht"))
		{
			resourceID = R.drawable.icon_file_mht;
		}
		else if (inputExtension.toLowerCase().equals("mhtml"))
		{
			resourceID = R.drawable.icon_file_mhtml;
		}
		else if (inputExtension.toLowerCase().equals("pub"))
		{
			resourceID = R.drawable.icon_file_pub;
		}
		else if (inputExtension.toLowerCase().equals("xps"))
		{
			resourceID = R.drawable.icon_file_xps;
		}
		else if (inputExtension.toLowerCase().equals("bmp"))
		{
			resourceID = R.drawable.icon_file_bmp;
		}
		else if (inputExtension.toLowerCase().equals("jpg") || 
				inputExtension.toLowerCase().equals("jpeg"))
		{
			resourceID = R.drawable.output_1_file_icon;
		}
		else if (inputExtension.toLowerCase().equals("gif"))
		{
			resourceID = R.drawable.icon_file_gif;
		}
		else if (inputExtension.toLowerCase().equals("png"))
		{
			resourceID = R.drawable.icon_file_png;
		}
		else if (inputExtension.toLowerCase().equals("tiff") || 
				inputExtension.toLowerCase().equals("tif"))
		{
			resourceID = R.drawable.icon_file_tiff;
		}
		else if (inputExtension.toLowerCase().equals("pdf"))
		{
			resourceID = R.drawable.input_file_icon;
		}
		return resourceID;
	}
	
	/**
	 * Returns the localized label of the PDF conversion that matches the input extension; unlisted
	 * extensions get the text-to-PDF label, matching the TXT2PDF default in
	 * getLocalConversionFromInputExtension.
	 */
	public static String getConversionNameFromInputExtension(
			FileItem fileItem, Context context)
	{
		String result;
		if (fileItem.getInputExtension().toLowerCase().equals("doc") ||
				fileItem.getInputExtension().toLowerCase().equals("docx"))
		{
			result = context.getString(R.string.doc_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xls") ||
				fileItem.getInputExtension().toLowerCase().equals("xlsx"))
		{
			result = context.getString(R.string.xls_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ppt") ||
				fileItem.getInputExtension().toLowerCase().equals("pptx") ||
				fileItem.getInputExtension().toLowerCase().equals("pps")
				)
		{
			result = context.getString(R.string.ppt_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odt"))
		{
			result = context.getString(R.string.writer_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odp"))
		{
			result = context.getString(R.string.impress_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ods"))
		{
			result = context.getString(R.string.calc_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("txt"))
		{
			result = context.getString(R.string.text_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("log"))
		{
			result = context.getString(R.string.log_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("rtf"))
		{
			result = context.getString(R.string.rtf_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mht"))
		{
			result = context.getString(R.string.mth_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mhtml"))
		{
			result = context.getString(R.string.mthml_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("pub"))
		{
			result = context.getString(R.string.pub_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xps"))
		{
			result = context.getString(R.string.xps_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("bmp"))
		{
			result = context.getString(R.string.bmp_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || 
				fileItem.getInputExtension().toLowerCase().equals("jpeg"))
		{
			result = context.getString(R.string.jpg_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("gif"))
		{
			result = context.getString(R.string.gif_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("png"))
		{
			result = context.getString(R.string.png_to_pdf);
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || 
				fileItem.getInputExtension().toLowerCase().equals("tif"))
		{
			result = context.getString(R.string.tiff_to_pdf);
		}
		else
		{
			result = context.getString(R.string.text_to_pdf);
		}
		return result;
	}
	
	/**
	 * Turns an input extension into the local conversion code that getIconResourceId branches on;
	 * e.g. "PPS" lowercases to "pps" and yields "PPTX2PDF", so the item shows the translucent
	 * presentation icon while uploading. Anything unlisted becomes "TXT2PDF", and a null extension
	 * throws.
	 */
	public static String getLocalConversionFromInputExtension(
			FileItem fileItem)
	{
		String result;
		if (fileItem.getInputExtension().toLowerCase().equals("doc") ||
				fileItem.getInputExtension().toLowerCase().equals("docx"))
		{
			result = "DOC2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xls") ||
				fileItem.getInputExtension().toLowerCase().equals("xlsx"))
		{
			result = "XLS2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ppt") ||
				fileItem.getInputExtension().toLowerCase().equals("pptx") ||
				fileItem.getInputExtension().toLowerCase().equals("pps")
				)
		{
			result = "PPTX2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odt"))
		{
			result = "ODT2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("odp"))
		{
			result = "ODP2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("ods"))
		{
			result = "ODS2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("txt"))
		{
			result = "TXT2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("log"))
		{
			result = "LOG2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("rtf"))
		{
			result = "RTF2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mht"))
		{
			result = "MHT2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("mhtml"))
		{
			result = "MHTML2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("pub"))
		{
			result = "PUB2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("xps"))
		{
			result = "XPS2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("bmp"))
		{
			result = "BMP2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || 
				fileItem.getInputExtension().toLowerCase().equals("jpeg"))
		{
			result = "JPG2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("gif"))
		{
			result = "GIF2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("png"))
		{
			result = "PNG2PDF";
		}
		else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || 
				fileItem.getInputExtension().toLowerCase().equals("tif"))
		{
			result = "TIFF2PDF";
		}
		else
		{
			result = "TXT2PDF";
		}
		return result;
	}
	
	/**
	 * Picks the purchase confirmation text: the lifetime SKU string gets one message and every
	 * other SKU, known or not, the all-conversions message. Comparison is exact, and a null SKU
	 * throws.
	 */
	public static String getPurchaseToastTextFromSKU(String SKUItem, Context context)
	{
		String result;
		if (SKUItem.equals("com.cyvetix.exceltopdf.lifetime"))
		{
			result = context.getString(R.string.pdf_to_word_purchase);
		}
		else
		{
			result = context.getString(R.string.all_conversinos_purchase);
		}
		
		return result;
	}
	
}
