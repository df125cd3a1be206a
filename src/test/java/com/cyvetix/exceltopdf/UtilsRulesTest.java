/*
 * Checks rules of Utils with Robolectric, without the app test base. The chooser list must get a
 * folder header wherever the folder changes. Ready items whose file has gone must be marked, and
 * the call must report whether it changed anything. For every extension in TO_PDF, in lower or
 * upper case, the local conversion code, the conversion name string and the icon drawable must
 * match the table, looked up by resource name.
 */
package com.cyvetix.exceltopdf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Extension(s), local conversion, conversion name and icon for every extension that
     * isInputFileFormatSupported accepts; pdf is left out as it takes its own dialog.
     */
    private static final String[][] TO_PDF = {
            {"doc docx", "DOC2PDF", "doc_to_pdf", "icon_file_docx"},
            {"xls xlsx", "XLS2PDF", "xls_to_pdf", "icon_file_xls"},
            {"ppt pptx pps", "PPTX2PDF", "ppt_to_pdf", "icon_file_pptx"},
            {"odt", "ODT2PDF", "writer_to_pdf", "icon_file_odt"},
            {"odp", "ODP2PDF", "impress_to_pdf", "icon_file_odp"},
            {"ods", "ODS2PDF", "calc_to_pdf", "icon_file_ods"},
            {"txt", "TXT2PDF", "text_to_pdf", "icon_file_txt"},
            {"log", "LOG2PDF", "log_to_pdf", "icon_file_log"},
            {"rtf", "RTF2PDF", "rtf_to_pdf", "icon_file_rtf"},
            {"mht", "MHT2PDF", "mth_to_pdf", "icon_file_mht"},
            {"mhtml", "MHTML2PDF", "mthml_to_pdf", "icon_file_mhtml"},
            {"pub", "PUB2PDF", "pub_to_pdf", "icon_file_pub"},
            {"xps", "XPS2PDF", "xps_to_pdf", "icon_file_xps"},
            {"bmp", "BMP2PDF", "bmp_to_pdf", "icon_file_bmp"},
            {"jpg jpeg", "JPG2PDF", "jpg_to_pdf", "output_1_file_icon"},
            {"gif", "GIF2PDF", "gif_to_pdf", "icon_file_gif"},
            {"png", "PNG2PDF", "png_to_pdf", "icon_file_png"},
            {"tiff tif", "TIFF2PDF", "tiff_to_pdf", "icon_file_tiff"},
    };

    /**
     * Only folder and name are set, as only they matter to the arranging checked here.
     */
    private static FileChooserItem chooserItem(String folder, String name) {
        FileChooserItem item = new FileChooserItem();
        item.setDirectoryPath(folder);
        item.setFilename(name);
        return item;
    }

    /**
     * Only status and file path are set, the two fields the missing-file check is given here.
     */
    private static FileItem fileItem(int status, String path) {
        FileItem item = new FileItem();
        item.setFileStatus(status);
        item.setFileUri(path);
        return item;
    }

    @Test
    public void chooserListGetsAHeaderOnEachChangeOfFolder() {
        // Folders run /x, /x, /y, /x, so /x gets a second header after /y: a header marks each
        // change from the previous item, and items are not grouped by folder.
        ArrayList<FileChooserItem> arranged = Utils.arrangeFileChooserItems(new ArrayList<>(Arrays.asList(
                chooserItem("/x", "a.xls"), chooserItem("/x", "b.xls"), chooserItem("/y", "c.xls"), chooserItem("/x", "d.xls"))));
        StringBuilder shown = new StringBuilder();
        for (FileChooserItem item : arranged) {
            // Header entries are the ones flagged isShowAsDirectory, and they print as their
            // folder in brackets.
            shown.append(item.isShowAsDirectory() ? "[" + item.getDirectoryPath() + "]" : item.getFilename()).append(' ');
        }
        assertEquals("[/x] a.xls b.xls [/y] c.xls [/x] d.xls", shown.toString().trim());
        // MainActivity shows "no files found" on null.
        assertNull(Utils.arrangeFileChooserItems(new ArrayList<FileChooserItem>()));
    }

    @Test
    public void readyItemWhoseFileIsGoneIsMarkedNotFound() throws Exception {
        File present = File.createTempFile("ready", ".pdf");
        // A sibling of the temp file that is never created, so it is sure to be missing.
        String gone = new File(present.getParent(), "gone.pdf").getPath();
        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(
                fileItem(4, present.getPath()), fileItem(4, gone), fileItem(3, gone)));
        assertTrue(Utils.checkForMovedRenamedDeletedFiles(items));
        // Only the ready item with a missing file changes, to 6; the status 3 item is left alone
        // even though its file is gone too.
        assertEquals(Arrays.asList(4, 6, 3), Arrays.asList(items.get(0).getFileStatus(),
                items.get(1).getFileStatus(), items.get(2).getFileStatus()));
        // A second pass finds no status 4 item with a missing file and returns false, so the
        // result tells whether any item changed.
        assertFalse(Utils.checkForMovedRenamedDeletedFiles(items));
        present.delete();
    }

    @Test
    public void conversionNameLocalConversionAndIconAgreeForEveryAcceptedExtension() {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] row : TO_PDF) {
            for (String extension : row[0].split(" ")) {
                // Locale.ROOT keeps upper-casing fixed whatever the default locale, so tif becomes
                // TIF even where a Turkish locale would give a dotted capital I.
                for (String typed : new String[]{extension, extension.toUpperCase(Locale.ROOT)}) {
                    FileItem item = new FileItem();
                    item.setInputExtension(typed);
                    // The typed extension is each assertion's message, so a failure names it.
                    assertEquals(typed, row[1], Utils.getLocalConversionFromInputExtension(item));
                    // Names in TO_PDF are resolved by getIdentifier, which gives 0 for a name with
                    // no resource, so a renamed string makes getString throw here.
                    assertEquals(typed, context.getString(context.getResources().getIdentifier(row[2], "string",
                            context.getPackageName())), Utils.getConversionNameFromInputExtension(item, context));
                    assertEquals(typed, context.getResources().getIdentifier(row[3], "drawable", context.getPackageName()),
                            Utils.getIconResourceIdFromInputExtension(item));
                    // The conversions list knows the code: an uploading item gets its own icon, not the fallback.
                    item.setLocalConversionType(row[1]);
                    item.setFileStatus(1);
                    // This also runs for the TXT2PDF row, so an uploading txt item must get an
                    // icon other than icon_file_txt too.
                    assertNotEquals(typed, R.drawable.icon_file_txt, Utils.getIconResourceId(item, context));
                }
            }
        }
    }
}
