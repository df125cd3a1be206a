/*
 * Drives the conversion pipeline end to end under Robolectric against a local ConversionServer,
 * checking the statuses stored by PersistantStorage and the notifications posted. Each test either
 * shares a workbook or fills the processing, upload and download lists directly. It then lets time
 * run through Device, or runs NoPlayPollService, UploadFileService or DownloadFileService by hand.
 * Statuses are read as the list screen shows them: 2 converting, 4 ready, 5 conversion failed, 8
 * upload failed, 9 download failed. Tests that stop a service mid-request hold the server with a
 * half-sent request, so the service is caught waiting on it.
 */
package com.cyvetix.exceltopdf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import conversionserver.ConversionServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversionJobsTest extends AppTestCase {

    @Test
    public void freeExcelConversionEndsInAPdfAndANotification() throws Exception {
        // Sharing opens the choice dialog, and picking the slow option starts the free conversion.
        share(makeWorkbook("sheet.xlsx"), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        // Two hours of device time gives the upload, the polls and the download room to come due
        // and finish.
        Device.run(2 * 60 * 60 * 1000L);

        FileItem item = new PersistantStorage(mApp).loadFileItems().get(0);
        // 4 is the ready status; the output file is then looked up in the documents folder under
        // the item's stored filename.
        assertEquals(4, item.getFileStatus());
        File pdf = new File(SoapHelper.getDocumentsStorageDir(mApp), item.getFilename());
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            // The extracted text is the failure message, so a miss shows what the PDF held; both
            // cell values must appear.
            assertTrue(text, text.contains("North 1234") && text.contains("Rent 42"));
        }
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must carry the completion title under the standard title
        // extra.
        assertEquals(mApp.getString(R.string.conversion_complete),
                shadowOf(notificationManager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void nameWithoutADotTakesTheOutputExtension() throws Exception {
        startFreeConversion("Budget.xlsx");
        // Running zero time does only what is already due, so the item is uploaded and waiting in
        // the processing list before its name is changed.
        Device.run(0);
        // A cropped image keeps the name it was shared under, which may have no extension.
        PersistantStorage storage = new PersistantStorage(mApp);
        ArrayList<FileItem> processing = storage.loadFileItemsProcessing();
        processing.get(0).setFilename("Budget");
        storage.storeFileItemsProcessing(processing);

        Device.run(2 * 60 * 60 * 1000L);

        // The bare name must come back as Budget.pdf, the name with the output extension added.
        assertEquals(4, storage.loadFileItems().get(0).getFileStatus());
        assertEquals("Budget.pdf", storage.loadFileItems().get(0).getFilename());
    }

    @Test
    public void serverFailureMarksTheItemFailed() throws Exception {
        File notAWorkbook = new File(mApp.getCacheDir(), "broken.xlsx");
        // A file of the workbook type holding plain text makes the server's conversion fail.
        Files.write(notAWorkbook.toPath(), "not a workbook".getBytes(StandardCharsets.US_ASCII));
        share(notAWorkbook, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        Device.run(2 * 60 * 60 * 1000L);

        assertFailed();
    }

    @Test
    public void conversionStuckPast179MinutesMarksTheItemFailed() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // Blocks the server's single worker on the latch, so the conversion queued behind it
        // cannot finish during the test.
        ConversionServer.worker().submit(() -> {
            latch.await();
            return null;
        });
        startFreeConversion("stuck.xlsx");
        Device.run(0);
        PersistantStorage storage = new PersistantStorage(mApp);
        ArrayList<FileItem> processing = storage.loadFileItemsProcessing();
        // Moving the start 180 minutes earlier puts the job past the 179-minute limit; a start at
        // T becomes T minus 10,800,000 ms.
        processing.get(0).setConversionStartedAt(processing.get(0).getConversionStartedAt() - 180 * 60 * 1000L);
        storage.storeFileItemsProcessing(processing);

        // One poll is enough to find the overdue job and fail it.
        poll();

        assertFailed();
        // The worker is released only after the checks, so the conversion could not have finished
        // and hidden the failure.
        latch.countDown();
    }

    @Test
    public void offlineRefusesTheUploadAndNotifiesOnce() throws Exception {
        // The share happens online and the network drops before the slow option is picked, so the
        // upload is refused with a toast and nothing is stored.
        startFreeConversion("offline.xlsx", false);
        assertEquals(mApp.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        PersistantStorage storage = new PersistantStorage(mApp);
        assertTrue(storage.loadFileItems().isEmpty());

        // This second item is uploaded online and reaches the processing list before the network
        // drops.
        startFreeConversion("later.xlsx");
        Device.run(0);
        setConnected(false);
        // Two offline polls must post the connection_required notification once, not once per
        // poll, and leave the item at status 2.
        poll();
        poll();

        assertEquals(Arrays.asList(mApp.getString(R.string.connection_required)), notificationTitles());
        assertEquals(2, storage.loadFileItems().get(0).getFileStatus());
    }

    @Test
    public void taskRemovedMidDownloadMarksTheItemFailed() throws Exception {
        startFreeConversion("removed.xlsx");
        Device.run(0);
        // Waits for a no-op queued behind the conversion on the server's worker, so the job is
        // done before the poll asks for its status.
        ConversionServer.worker().submit(() -> null).get();
        PersistantStorage storage = new PersistantStorage(mApp);
        // Queued first but deleted from the list, it leaves the download queue before this one.
        storage.insertFileItemDownloading(pendingItem("deleted"));
        // The poll starts DownloadFileService; its intent is taken and handled on a service built
        // here instead.
        poll();
        Intent intent = shadowOf(mApp).getNextStartedService();
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class, intent).create().get();

        // onHandleIntent runs on its own thread until it waits on the held server; removing the
        // task then must leave the real item at 9 and the download list empty.
        removeTaskWhileHeld(() -> service.onHandleIntent(intent), service, () -> {
            assertEquals(9, storage.loadFileItems().get(0).getFileStatus());
            assertTrue(storage.loadFileItemsDownloading().isEmpty());
        });
    }

    @Test
    public void taskRemovedMidUploadMarksTheItemFailed() throws Exception {
        PersistantStorage storage = new PersistantStorage(mApp);
        // With no Uri the first queued item fails at once and leaves the upload queue.
        FileItem queued = pendingItem("queued");
        // Only this item gets a readable workbook; the no-uri item is inserted ahead of it into
        // both lists.
        queued.setFileUri(Uri.fromFile(makeWorkbook("queued.xlsx")).toString());
        for (FileItem item : Arrays.asList(pendingItem("no-uri"), queued)) {
            storage.insertFileItem(item);
            storage.insertFileItemUploading(item);
        }
        Intent intent = UploadFileService.newIntent(mApp);
        UploadFileService service = Robolectric.buildService(UploadFileService.class, intent).create().get();

        removeTaskWhileHeld(() -> service.onHandleIntent(intent), service, () -> {
            // The item is found by job id, because the no-uri item is also stored in the file
            // list.
            assertEquals(8, Utils.findFileItemByJobIdInArray("queued", storage.loadFileItems()).getFileStatus());
            assertTrue(storage.loadFileItemsUploading().isEmpty());
        });
    }

    @Test
    public void offlineDownloadAfterACancelledOneIsMarkedFailed() throws Exception {
        PersistantStorage storage = new PersistantStorage(mApp);
        // One service handles the queued intents in turn; the first one's file was deleted from the list.
        storage.insertFileItemDownloading(pendingItem("deleted"));
        // One service instance handles both intents, as it would take them from its queue in turn.
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        // The first intent finds only the deleted item's entry in the download list.
        service.onHandleIntent(DownloadFileService.newIntent(mApp));
        FileItem next = pendingItem("next");
        storage.insertFileItem(next);
        storage.insertFileItemDownloading(next);
        // The second intent, which handles the newly queued item, runs offline.
        setConnected(false);

        service.onHandleIntent(DownloadFileService.newIntent(mApp));
        // Idling the main looper lets posted work, such as the failure notification, run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, storage.loadFileItems().get(0).getFileStatus());
        assertTrue(storage.loadFileItemsDownloading().isEmpty());
        assertEquals(Arrays.asList(mApp.getString(R.string.download_failed_c)), notificationTitles());
    }

    @Test
    public void bootResumesPollingUploadsAndDownloads() {
        PersistantStorage storage = new PersistantStorage(mApp);
        storage.insertFileItemProcessing(pendingItem("p"));
        storage.insertFileItemUploading(pendingItem("u"));
        storage.insertFileItemDownloading(pendingItem("d"));

        // The boot broadcast alone must resume all three lists' work.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it was made from, which must target
        // NoPlayPollService.
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NoPlayPollService.class.getName(), alarm.getComponent().getClassName());
        // Started services are read in order: the upload service first, then the download service.
        assertEquals(UploadFileService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertEquals(DownloadFileService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void outputNameSkipsFilesAlreadyInTheDocumentsFolder() throws Exception {
        File folder = SoapHelper.getDocumentsStorageDir(mApp);
        // Both names are already taken, so the first free numbered name is report(2).pdf.
        assertTrue(new File(folder, "report.pdf").createNewFile() && new File(folder, "report(1).pdf").createNewFile());
        FileItem item = pendingItem("r");
        item.setConversionType("2PDF");

        assertEquals("report(2).pdf", Utils.checkForNameCollision("report.pdf", item, mApp));
    }

    @Test
    public void statusCountShortOfTheItemsSentChangesNothing() throws Exception {
        startFreeConversion("known.xlsx");
        Device.run(0);
        // Lets the server finish the known job before the poll sends its status request.
        ConversionServer.worker().submit(() -> null).get();
        PersistantStorage storage = new PersistantStorage(mApp);
        // This job was never sent to the server, so the status reply covers one item fewer than
        // the poll asks about.
        FileItem unknown = pendingItem("unknown-job");
        storage.insertFileItem(unknown);
        storage.insertFileItemProcessing(unknown);

        poll();

        // With the counts not matching, both items stay in processing at status 2 and nothing
        // moves to downloading.
        assertEquals(2, storage.loadFileItemsProcessing().size());
        assertTrue(storage.loadFileItemsDownloading().isEmpty());
        for (FileItem item : storage.loadFileItems()) {
            assertEquals(2, item.getFileStatus());
        }
    }

    /**
     * Runs the work on a worker thread and removes the task once it waits on the server, which
     * answers one request at a time: an unfinished request holds it. The check runs while it is
     * still held, as the process would end there.
     */
    private static void removeTaskWhileHeld(Runnable work, Service service, Runnable check) throws Exception {
        Thread worker = new Thread(work);
        // The connection is opened and the request started before the worker runs, so the server
        // is already held when the service sends its request.
        try (Socket hold = new Socket("127.0.0.1", ConversionServer.DEFAULT_PORT)) {
            // The headers promise a 9-byte body that is never sent, so the server keeps waiting on
            // this request and leaves the worker's request unanswered.
            hold.getOutputStream().write("POST / HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            worker.start();
            // Spins until a stack frame shows a socket read, meaning the worker waits for the
            // server's reply, or until the worker has ended.
            while (worker.isAlive() && Arrays.stream(worker.getStackTrace()).noneMatch(frame -> frame.getClassName().contains("Socket") && frame.getMethodName().equals("read"))) {
                Thread.onSpinWait();
            }
            service.onTaskRemoved(null);
            // The check runs while the request is still open, the point where the process would
            // end after the task is removed.
            check.run();
        } finally {
            // Try-with-resources closes the held socket before this block runs, which frees the
            // server so the worker can finish and be joined.
            worker.join();
        }
    }

    private void startFreeConversion(String name) throws Exception {
        startFreeConversion(name, true);
    }

    /**
     * Shares a workbook while online and picks the slow option, online or not.
     */
    private void startFreeConversion(String name, boolean online) throws Exception {
        // Sharing needs a connection, so the network is up for the share and set to the requested
        // state only before the slow option is picked.
        setConnected(true);
        share(makeWorkbook(name), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        setConnected(online);
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, network type, subtype, availability and connected
        // flag; only the state and the flag follow the argument.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private void poll() {
        // Runs one pass of the poll service, then idles the main looper so the broadcasts and
        // notifications it posted are delivered.
        Device.runService(NoPlayPollService.newIntent(mApp));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertFailed() {
        // Reads the first stored item; each test that uses this check has shared a single file.
        assertEquals(5, new PersistantStorage(mApp).loadFileItems().get(0).getFileStatus());
        // Exactly one notification, titled conversion_failed_c, must have been posted.
        assertEquals(Arrays.asList(mApp.getString(R.string.conversion_failed_c)), notificationTitles());
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Titles are read from each notification's extras under the android.title key, in the
        // order the shadow keeps them.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            titles.add(notification.extras.getString("android.title"));
        }
        return titles;
    }

    private static FileItem pendingItem(String jobId) {
        // Builds an item as if already sent: status 2 and a filename made from the job id, with no
        // file Uri set.
        FileItem item = new FileItem();
        item.setJobID(jobId);
        item.setFilename(jobId + ".xlsx");
        item.setFileStatus(2);
        return item;
    }
}
