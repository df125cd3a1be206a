package com.cyvetix.exceltopdf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AcceptFileJobsTest extends AppTestCase {
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    public void fastOptionUploadsNothingUnpaidAndRestartsTheWaitingConversionWhenOwned() throws Exception {
        share(makeWorkbook("unpaid.xlsx"), XLSX);
        ShadowDialog.getLatestDialog().findViewById(R.id.fast_conversions_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PersistantStorage storage = new PersistantStorage(mApp);
        assertFalse(storage.areFastConversionsPurchased());
        assertNull(shadowOf(mApp).peekNextStartedService());
        assertTrue(storage.loadFileItems().isEmpty());

        // Both shares open before either choice, so the one-at-a-time rule lets the second through.
        share(makeWorkbook("waiting.xlsx"), XLSX);
        Dialog slowDialog = ShadowDialog.getLatestDialog();
        share(makeWorkbook("fast.xlsx"), XLSX);
        Dialog fastDialog = ShadowDialog.getLatestDialog();
        slowDialog.findViewById(R.id.slow_conversions_layout).performClick();
        Device.run(0);
        FileItem waiting = item("waiting.xlsx");
        assertEquals(2, waiting.getFileStatus());

        IabHelper.markOwnedForTest("com.cyvetix.exceltopdf.lifetime");
        fastDialog.findViewById(R.id.fast_conversions_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storage.areFastConversionsPurchased());
        assertNotEquals(waiting.getJobID(), item("waiting.xlsx").getJobID());
        assertEquals(UploadFileService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
        Device.run(0);
        JobScheduler jobScheduler = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            assertEquals(NoPlayPollJobService.class.getName(), job.getService().getClassName());
            assertEquals(7000, job.getMinLatencyMillis());
        }
        assertFalse(jobScheduler.getAllPendingJobs().isEmpty());
        // Each run ends the job, asking for another while something is still converting.
        JobService poller = Robolectric.buildService(NoPlayPollJobService.class).create().get();
        poller.onStartJob(null);
        assertTrue(shadowOf(poller).getIsJobFinished());

        Device.run(10_000);
        assertEquals(4, item("waiting.pdf").getFileStatus());
        assertEquals(4, item("fast.pdf").getFileStatus());
    }

    @Test
    public void pdfToWordEndsInADocxWithThePdfText() throws Exception {
        ownAllConversions();
        share(makePdf("invoice.pdf", "Invoice 77"), "application/pdf");
        ShadowDialog.getLatestDialog().findViewById(R.id.word_conversion).performClick();
        Device.run(60_000);

        FileItem item = item("invoice.docx");
        assertEquals(4, item.getFileStatus());
        File docx = new File(SoapHelper.getDocumentsStorageDir(mApp), item.getFilename());
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(docx)))) {
            assertTrue(extractor.getText().contains("Invoice 77"));
        }
    }

    @Test
    public void pdfToAutocadEndsInAZipOfOneDrawingPerPage() throws Exception {
        ownAllConversions();
        share(makePdf("plan.pdf", "Floor 1", "Floor 2"), "application/pdf");
        ShadowDialog.getLatestDialog().findViewById(R.id.autocad_conversion).performClick();
        Device.run(60_000);

        FileItem item = item("plan.zip");
        assertEquals(4, item.getFileStatus());
        assertEquals("PDF2DWG2ZIP", item.getLocalConversionType());
        try (ZipFile zip = new ZipFile(new File(SoapHelper.getDocumentsStorageDir(mApp), item.getFilename()))) {
            assertEquals(2, zip.size());
            for (int page = 1; page <= 2; page++) {
                String drawing = new String(zip.getInputStream(zip.getEntry("page" + page + ".dwg")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(drawing, drawing.contains("\nTEXT\n") && drawing.contains("Floor " + page) && drawing.endsWith("EOF\n"));
            }
        }
    }

    @Test
    public void singleImageToPdfGoesThroughTheCropper() throws Exception {
        ownAllConversions();
        File png = new File(mApp.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ActivityController<AcceptFileActivity> controller = share(png, "image/png");
        ShadowDialog.getLatestDialog().findViewById(R.id.pub_to_pdf_conversion).performClick();

        ShadowActivity accept = shadowOf(controller.get());
        Intent cropRequest = accept.getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        accept.receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        assertEquals("IMAGE_TO_PDF", item("photo.png").getLocalConversionType());
        assertUploadStarted();
    }

    @Test
    public void publisherXpsAndToPdfDialogsSetTheirConversionAndUpload() throws Exception {
        ownAllConversions();
        String[] names = {"card.pub", "form.xps", "letter.docx"};
        int[] options = {R.id.pub_to_pdf_conversion, R.id.xps_to_word_conversion, R.id.word_conversion};
        String[] types = {"2PDF PUB2PDF", "XPS2DOC XPS2DOC", "2PDF DOC2PDF"};
        Dialog[] dialogs = new Dialog[names.length];
        // All open before any choice: a user who is not subscribed has one conversion at a time.
        for (int i = 0; i < names.length; i++) {
            share(new File(mApp.getCacheDir(), names[i]), null);
            dialogs[i] = ShadowDialog.getLatestDialog();
        }
        for (int i = 0; i < names.length; i++) {
            dialogs[i].findViewById(options[i]).performClick();
            FileItem item = item(names[i]);
            assertEquals(types[i], item.getConversionType() + " " + item.getLocalConversionType());
            assertUploadStarted();
        }
    }

    @Test
    public void freeSharesAreRefusedWithTheirToasts() throws Exception {
        ActivityController<AcceptFileActivity> controller = share(new File(mApp.getCacheDir(), "notes.txt"), "text/plain");
        assertRefused(controller, R.string.wrong_file_input);

        controller = share(new File(mApp.getCacheDir(), "noname"), null);
        assertRefused(controller, R.string.cannot_get_file_info);

        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = share(makeWorkbook("sheet.xlsx"), XLSX);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertRefused(controller, R.string.tost_permission_denied);

        new PersistantStorage(mApp).storeFileInProcess(true);
        controller = share(makeWorkbook("second.xlsx"), XLSX);
        assertRefused(controller, R.string.one_conversion_at_a_time);
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new PersistantStorage(mApp).loadFileItems().isEmpty());
    }

    @Test
    public void subscribedSharesOfMixedTypesOrOverAHundredFilesAreRefused() {
        mApp.getSharedPreferences("conversion_prefs", Context.MODE_PRIVATE).edit().putBoolean("subscribed", true).commit();
        assertRefused(shareAll("a.xlsx", "b.xls"), R.string.only_one_type);

        String[] names = new String[101];
        for (int i = 0; i < names.length; i++) {
            names[i] = "s" + i + ".xlsx";
        }
        shareAll(names);
        assertEquals(mApp.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).peekNextStartedService());
    }

    private ActivityController<AcceptFileActivity> shareAll(String... names) {
        ClipData clip = null;
        for (String name : names) {
            Uri uri = Uri.fromFile(new File(mApp.getCacheDir(), name));
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClipData(clip);
        return Robolectric.buildActivity(AcceptFileActivity.class, intent).setup();
    }

    /**
     * A share reads the purchase flags before its own store query answers, so the purchases screen restores them first.
     */
    private void ownAllConversions() {
        IabHelper.markOwnedForTest("com.cyvetix.exceltopdf.businessextension");
        Robolectric.buildActivity(PurchasesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A PDF with one page for each text, so the server has each page's text to convert.
     */
    private File makePdf(String name, String... pageTexts) throws Exception {
        File pdf = new File(mApp.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(50, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(pdf);
        }
        return pdf;
    }

    private FileItem item(String filename) {
        for (FileItem item : new PersistantStorage(mApp).loadFileItems()) {
            if (filename.equals(item.getFilename())) {
                return item;
            }
        }
        throw new AssertionError("No item " + filename);
    }

    private void assertUploadStarted() {
        Intent service = shadowOf(mApp).getNextStartedService();
        assertNotNull(service);
        assertEquals(UploadFileService.class.getName(), service.getComponent().getClassName());
    }

    private void assertRefused(ActivityController<AcceptFileActivity> controller, int toastId) {
        assertTrue(ShadowToast.showedToast(mApp.getString(toastId)));
        assertTrue(controller.get().isFinishing());
    }
}
