package com.cyvetix.exceltopdf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import conversionserver.ConversionServer;
import device.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a new install: fresh singletons, the stand-in server on the app's setting,
 * mounted storage and the read permission granted, as a file manager's share needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application mApp;

    @Before
    public void setUpDevice() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ConversionDataCenter.setInstance(null);
        IabHelper.resetForTest();
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Below target 26 a grant covers the whole storage group, WRITE as well.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.setUp();
        ConversionServer.start(ConversionServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        ConversionServer.stop();
    }

    /**
     * A file manager's share: ACTION_SEND with the file's Uri and its MIME type.
     */
    protected ActivityController<AcceptFileActivity> share(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // startActivity moves the stream into ClipData on a device; the app reads it there.
        intent.migrateExtraStreamToClipData(mApp);
        ActivityController<AcceptFileActivity> controller =
                Robolectric.buildActivity(AcceptFileActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * A two-sheet workbook with plain values, so the PDF holds them as text.
     */
    protected File makeWorkbook(String name) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("Sales").createRow(0).createCell(0).setCellValue("North 1234");
            workbook.createSheet("Costs").createRow(0).createCell(0).setCellValue("Rent 42");
            workbook.write(out);
        }
        return file;
    }
}
