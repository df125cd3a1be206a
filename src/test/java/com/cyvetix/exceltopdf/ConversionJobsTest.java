package com.cyvetix.exceltopdf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversionJobsTest extends AppTestCase {

    @Test
    public void freeExcelConversionEndsInAPdfAndANotification() throws Exception {
        share(makeWorkbook("sheet.xlsx"), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        Device.run(2 * 60 * 60 * 1000L);

        FileItem item = new PersistantStorage(mApp).loadFileItems().get(0);
        assertEquals(4, item.getFileStatus());
        File pdf = new File(SoapHelper.getDocumentsStorageDir(mApp), item.getFilename());
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("North 1234") && text.contains("Rent 42"));
        }
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(mApp.getString(R.string.conversion_complete),
                shadowOf(notificationManager).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
