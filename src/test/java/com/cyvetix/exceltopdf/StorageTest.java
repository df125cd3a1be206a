/*
 * Checks the storage layer end to end under the AppTestCase context mApp. The first test writes
 * one job into each of the four job lists and sets every stored flag through PersistantStorage. It
 * expects ConversionDataCenter to show those lists after updateArrays, then drops the cached
 * DatabaseHelper so a second PersistantStorage must read everything back from the database file.
 * The second test pins down DatabaseHelper's row rules for the files table and shows that storing
 * an empty list leaves stored jobs in place. The third expects
 * Utils.isNetworkAvailableAndConnected to follow the active network.
 */
package com.cyvetix.exceltopdf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageTest extends AppTestCase {

    /**
     * Every item gets the same conversion type XLS2PDF and start time 42, so each expected string
     * below ends in :XLS2PDF:42 unless its row was made some other way.
     */
    private static FileItem item(String name, String jobId, int status) {
        FileItem item = new FileItem();
        item.setFilename(name);
        item.setJobID(jobId);
        item.setFileStatus(status);
        item.setLocalConversionType("XLS2PDF");
        item.setConversionStartedAt(42L);
        return item;
    }

    /**
     * Flattens a list into name:job:status:type:start for each item, separated by spaces; trim
     * drops the trailing space, so an empty list gives an empty string. For example item("b.xls",
     * "j2", 2) alone reads b.xls:j2:2:XLS2PDF:42.
     */
    private static String describe(List<FileItem> items) {
        StringBuilder result = new StringBuilder();
        for (FileItem item : items) {
            result.append(item.getFilename()).append(':').append(item.getJobID()).append(':')
                    .append(item.getFileStatus()).append(':').append(item.getLocalConversionType())
                    .append(':').append(item.getConversionStartedAt()).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void whatTheJobsStoreSurvivesANewStorageAndReachesTheDataCenter() throws Exception {
        ConversionDataCenter dataCenter = ConversionDataCenter.get(mApp);
        // The data center must start empty, so the lists compared below hold only what this test
        // writes.
        assertTrue(dataCenter.getFileItems().isEmpty());
        PersistantStorage storage = new PersistantStorage(mApp);
        storage.insertFileItem(item("a.xlsx", "j1", 1));
        // The same job goes into both the main list and the uploading list, which are kept apart:
        // the later asserts show status 4 in one and 1 in the other.
        storage.insertFileItemUploading(item("a.xlsx", "j1", 1));
        storage.insertFileItemProcessing(item("b.xls", "j2", 2));
        storage.insertFileItemDownloading(item("c.xls", "j3", 3));
        // Updating job j1 to status 4 is expected to change only the main list's copy and leave
        // the uploading copy at 1.
        storage.updateFileItem(item("a.xlsx", "j1", 4));
        storage.storeFileInProcess(true);
        storage.storeFileCanceled(true);
        storage.storeFastConversionsPurchase(true);
        storage.storeAllConversionsPurchase(true);
        storage.storeAppDiscountType("FC");
        storage.storeAppDiscountFired(true);
        storage.storeDiscountStartedTime(5L);
        storage.storeNumOfConversions(3);
        storage.storeNetowrkNotificationShown(true);

        // The data center's lists are compared only after updateArrays, which is expected to
        // reload them from storage.
        dataCenter.updateArrays();
        assertEquals("a.xlsx:j1:4:XLS2PDF:42", describe(dataCenter.getFileItems()));
        assertEquals("a.xlsx:j1:1:XLS2PDF:42", describe(dataCenter.getFileItemsUploading()));
        assertEquals("b.xls:j2:2:XLS2PDF:42", describe(dataCenter.getFileItemsInProcess()));
        assertEquals("c.xls:j3:3:XLS2PDF:42", describe(dataCenter.getFileItemsDownloading()));

        // A new process opens the database file afresh.
        DatabaseHelper.getInstance(mApp).close();
        // Closing first releases the old connection; clearing the static mInstance by reflection
        // then makes the next getInstance build a new helper, so the reads below go through a
        // fresh one.
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PersistantStorage reopened = new PersistantStorage(mApp);
        assertEquals("a.xlsx:j1:4:XLS2PDF:42", describe(reopened.loadFileItems()));
        assertEquals("a.xlsx:j1:1:XLS2PDF:42", describe(reopened.loadFileItemsUploading()));
        assertEquals("b.xls:j2:2:XLS2PDF:42", describe(reopened.loadFileItemsProcessing()));
        assertEquals("c.xls:j3:3:XLS2PDF:42", describe(reopened.loadFileItemsDownloading()));
        assertTrue(reopened.loadFileInProcess() && reopened.loadFileCanceled()
                && reopened.areFastConversionsPurchased() && reopened.areAllConversionsPurchased()
                && reopened.isAppDiscountFired() && reopened.loadNetworkNotificationShown());
        assertEquals("FC", reopened.getAppDiscountType());
        assertEquals(5L, reopened.getDiscountStartedTime());
        assertEquals(3, reopened.getNumOfConversions());
        // Subscription was never stored, so this reads the value of an unset flag.
        assertFalse(reopened.loadSubscribed());
    }

    @Test
    public void databaseRulesTheJobsRestOn() {
        DatabaseHelper db = DatabaseHelper.getInstance(mApp);
        db.insertFileItemInTableFile(item("a.xlsx", "j1", 4));
        db.insertFileItemInTableFile(item("a.xlsx", "j2", 4));
        db.insertFileItemInTableFile(item("b.xlsx", "j1", 4));
        // Deleting by a.xlsx and j1 is expected to remove only the row that matches both, since
        // a.xlsx with j2 and b.xlsx with j1 remain.
        db.deleteFileItemInTableFiles(item("a.xlsx", "j1", 4));
        // The README file has no extension and is absent from the expected rows, while c.pdf is
        // kept with a job id of one space, status 4 and start time 0.
        db.insertFileInTableFile(new File(mApp.getCacheDir(), "README"), "TXT2PDF");
        db.insertFileInTableFile(new File(mApp.getCacheDir(), "c.pdf"), "TXT2PDF");
        // The row is found by its old job id j2 and takes the new job id j9 and status 1, keeping
        // its first place in the list.
        db.updateFileItemInTableFiles(item("a.xlsx", "j9", 1), "j2");
        assertEquals("a.xlsx:j9:1:XLS2PDF:42 b.xlsx:j1:4:XLS2PDF:42 c.pdf: :4:TXT2PDF:0",
                describe(db.loadFileItemsFromTableFiles()));

        PersistantStorage storage = new PersistantStorage(mApp);
        storage.insertFileItemProcessing(item("b.xlsx", "j1", 2));
        // Storing empty lists is expected to leave earlier rows in place: three rows stay in the
        // main list and the b.xlsx job stays in processing.
        storage.storeFileItems(new ArrayList<FileItem>());
        storage.storeFileItemsProcessing(new ArrayList<FileItem>());
        assertEquals(3, storage.loadFileItems().size());
        assertEquals("b.xlsx:j1:2:XLS2PDF:42", describe(storage.loadFileItemsProcessing()));
    }

    @Test
    public void networkCheckAnswersFromTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected.
        assertTrue(Utils.isNetworkAvailableAndConnected(mApp));
        // This info says available (true) but disconnected, so the check must go by the connected
        // state and not by availability alone.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isNetworkAvailableAndConnected(mApp));
        // With no active network at all, the check must answer false rather than fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkAvailableAndConnected(mApp));
    }
}
