/*
 * Drives the app's screens under Robolectric. It covers the conversion list's rows and status
 * texts, the list holding back poll notifications while visible, deleting conversions mid-upload,
 * choosing a file with or without a system picker, and purchase results stored by
 * PersistantStorage. List tests fill storage directly and ask the list to refresh by broadcast.
 * The delete test hooks the content resolver, so deletions happen at the moment a file is opened
 * for upload.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestCase {

    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    public void listShowsEachConversionWithItsStatusAndHoldsBackNotificationsWhileVisible() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(R.id.file_list);
        // With nothing stored, the empty-list text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_text).getVisibility());

        File output = new File(mApp.getCacheDir(), "out.pdf");
        output.createNewFile();
        // Every status but 6 appears once, followed by a second ready item whose output file is
        // missing.
        int[] statuses = {1, 2, 3, 4, 5, 7, 8, 9, 4};
        // Expected status text per row, in the same order; a ready item shows the literal Ready.
        String[] shown = {s(R.string.file_is_uploading), s(R.string.file_is_converting), s(R.string.file_is_downloading),
                "Ready", s(R.string.conversion_failed_c), s(R.string.conversion_cancelled), s(R.string.upload_failed),
                s(R.string.download_failed_c), s(R.string.file_not_found)};
        PersistantStorage storage = new PersistantStorage(mApp);
        for (int i = 0; i < statuses.length; i++) {
            FileItem item = new FileItem();
            item.setJobID("job" + i);
            item.setFilename("file" + i);
            item.setFileStatus(statuses[i]);
            item.setLocalConversionType("2PDF");
            // Dates fall as i grows, and the rows are expected in that order, so row i is item i.
            item.setDateInMillis(100 - i);
            // The last one's output was deleted meanwhile.
            item.setFileUri(i < statuses.length - 1 ? output.getPath() : output.getPath() + ".gone");
            storage.insertFileItem(item);
        }
        // The refresh broadcast, sent under the private permission, makes the list reload from
        // storage.
        mApp.sendBroadcast(new Intent(NoPlayPollService.ACTION_REFRESH_UI), NoPlayPollService.PERM_PRIVATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, main.findViewById(R.id.empty_list_text).getVisibility());
        assertEquals(statuses.length, list.getAdapter().getCount());
        for (int i = 0; i < statuses.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("file" + i, ((TextView) row.findViewById(R.id.file_name)).getText().toString());
            assertEquals(shown[i], ((TextView) row.findViewById(R.id.file_status)).getText().toString());
        }
        View ready = list.getAdapter().getView(3, null, list);
        // A ready row shows the input file icon.
        assertEquals(R.drawable.input_file_icon,
                shadowOf(((ImageView) ready.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
        // The ready item whose file is gone is stored back as 6 once the list has shown it as not
        // found.
        assertEquals(6, Utils.findFileItemByJobIdInArray("job8", storage.loadFileItems()).getFileStatus());

        // A poll service's news is posted as a notification only while the list isn't visible.
        Intent news = new Intent(NoPlayPollService.ACTION_SHOW_NOTIFICATION)
                .putExtra("REQUEST_CODE", 1).putExtra("NOTIFICATION", new Notification());
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sent ordered with an OK result while the activity is started, so the list takes it and
        // posts nothing.
        mApp.sendOrderedBroadcast(news, NoPlayPollService.PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager).size());
        controller.stop();
        // After the activity is stopped the same news falls through and is posted as one
        // notification.
        mApp.sendOrderedBroadcast(news, NoPlayPollService.PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void deletingAConversionStopsOnlyItsOwnUploadAndLeavesNoRow() throws Exception {
        // Only a subscribed user may send several files at once; nothing in the app stores the flag.
        mApp.getSharedPreferences("conversion_prefs", Context.MODE_PRIVATE).edit().putBoolean("subscribed", true).commit();
        File[] files = {makeWorkbook("a.xlsx"), makeWorkbook("b.xlsx"), makeWorkbook("c.xlsx")};
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(XLSX).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Copies the stream Uris into the intent's clip data, as the platform does for sent
        // intents.
        send.migrateExtraStreamToClipData(mApp);
        AcceptFileActivity accept = Robolectric.buildActivity(AcceptFileActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One slow-option choice covers all three shared files.
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();
        // MainActivity is opened with the intent AcceptFileActivity started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(accept).getNextStartedActivity()).setup().get();
        ListView list = (ListView) main.findViewById(R.id.file_list);
        // The user deletes b while a is being sent, and c while c is.
        whileUploading(files[0], list, "b.xlsx");
        whileUploading(files[2], list, "c.xlsx");

        Device.run(60 * 1000L);

        // c stopped before its first part went out.
        assertEquals(0, ConversionDataCenter.get(mApp).getUploadPercent());
        // Only a remains, shown as converting; b and c left no row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(s(R.string.file_is_converting),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.file_status)).getText().toString());
        PersistantStorage storage = new PersistantStorage(mApp);
        // Storage agrees with the list: one file item, one processing entry and an empty upload
        // list.
        assertEquals("a.xlsx", storage.loadFileItems().get(0).getFilename());
        assertEquals(1, storage.loadFileItems().size());
        assertEquals(1, storage.loadFileItemsProcessing().size());
        assertTrue(storage.loadFileItemsUploading().isEmpty());
    }

    /**
     * Registers a stream supplier for the file's Uri, so the deletion happens when the upload
     * opens that file: it long-presses the row with the given name, confirms with the positive
     * button and idles the main looper, then returns a new stream over the file.
     */
    private void whileUploading(final File file, final ListView list, final String delete) {
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(file), () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((FileItem) list.getAdapter().getItem(i)).getFilename().equals(delete)) {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // The file-not-found exception is wrapped as unchecked so the supplier can rethrow
                // it.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    public void withoutAPickerTheOwnChooserListsExcelFilesPerFolderAndHandsOnTheTappedOne() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
        File workbook = new File(folder, "report.xlsx");
        // The workbook is placed in the Download folder of external storage, where the app's own
        // chooser looks.
        Files.copy(makeWorkbook("report.xlsx").toPath(), workbook.toPath());
        // Free users are offered Excel files only.
        new File(folder, "notes.pdf").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.convert_file_button).performClick();

        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = chooser.getAdapter();
        // Two rows are expected: the folder path as a disabled header, then the workbook, with the
        // PDF left out.
        assertEquals(2, adapter.getCount());
        assertFalse(adapter.isEnabled(0));
        assertEquals(folder.getPath(), ((TextView) adapter.getView(0, null, chooser)).getText().toString());
        // The row text is checked by prefix, since more may follow the file name.
        assertTrue(((TextView) adapter.getView(1, null, chooser)).getText().toString().startsWith("report.xlsx"));
        // Tapping the workbook row must hand its file Uri to AcceptFileActivity.
        chooser.performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AcceptFileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(workbook), started.getData());

        // With a picker on the device its answer goes the same way.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files";
        picker.activityInfo.name = "files.Picker";
        // Registers an activity for GET_CONTENT with any type, so the app finds a picker and asks
        // it instead of showing its own list.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(pick, picker);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.convert_file_button).performClick();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        Uri picked = Uri.parse("content://files/1");
        // The picked Uri comes back as the result and must be passed on as the data of the next
        // activity.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void purchaseAnsweredUnpaidStoresNothingAndAnOwnedSkuIsStoredAsBought() {
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PersistantStorage storage = new PersistantStorage(mApp);

        // With nothing owned the purchase answers unpaid: a failure toast, no stored flag and a
        // locked state.
        activity.findViewById(R.id.fast_conversions_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(storage.areFastConversionsPurchased());
        assertEquals(s(R.string.locked_conversion), text(activity, R.id.fast_conversions_state));

        // Owning the business extension SKU stores all conversions as bought, while fast
        // conversions stay false.
        IabHelper.markOwnedForTest("com.cyvetix.exceltopdf.businessextension");
        activity.findViewById(R.id.all_conversions_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.all_conversinos_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(storage.areAllConversionsPurchased());
        assertFalse(storage.areFastConversionsPurchased());
        assertEquals(s(R.string.unlocked_conversion), text(activity, R.id.all_conversions_state));
    }

    private String s(int id) {
        return mApp.getString(id);
    }

    /**
     * Reads a TextView's text from the activity by id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
