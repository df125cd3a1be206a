// The device's part of the start, on Robolectric: it starts the conversion server stand-in, shares
// the file named first with the app as a file manager does, taps the option named second (the
// user's only part), lets Device do what the OS would and prints what the user sees.
package device;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvetix.exceltopdf.AcceptFileActivity;
import com.cyvetix.exceltopdf.MainActivity;
import com.cyvetix.exceltopdf.R;
import com.cyvetix.exceltopdf.SoapHelper;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import conversionserver.ConversionServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    // Robolectric loads this class again in its sandbox, so the arguments travel as a property.
    private static final String ARGS = "device.start.args";
    // The rows each option taps in AcceptFileActivity's dialogs; the to-PDF dialog's one row is "pdf".
    private static final Map<String, List<Integer>> OPTIONS = Map.of(
            "slow", List.of(R.id.slow_conversions_layout),
            "fast", List.of(R.id.fast_conversions_layout),
            "word", List.of(R.id.word_conversion, R.id.pub_to_word_conversion, R.id.xps_to_word_conversion),
            "excel", List.of(R.id.excel_conversion, R.id.xps_to_excel_conversion),
            "powerpoint", List.of(R.id.powerpoint_conversion, R.id.xps_to_powerpoint_conversion),
            "jpg", List.of(R.id.image_conversion),
            "autocad", List.of(R.id.autocad_conversion),
            "text", List.of(R.id.text_conversion),
            "pdf", List.of(R.id.pub_to_pdf_conversion, R.id.xps_to_pdf_conversion));
    private static int sToastsShown;

    public static void main(String[] args) throws Exception {
        // POI and PDFBox log through Log4j, which has no backend here.
        System.setProperty("log4j2.statusLoggerLevel", "OFF");
        if (args.length == 2 && args[0].equals("--make-sample")) {
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(args[1])) {
                workbook.createSheet("Sales").createRow(0).createCell(0).setCellValue("North 1234");
                workbook.createSheet("Costs").createRow(0).createCell(0).setCellValue("Rent 42");
                workbook.write(out);
            }
            return;
        }
        System.setProperty(ARGS, String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("java.awt.headless", "true");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty(ARGS).isEmpty() ? new String[0] : System.getProperty(ARGS).split("\n");
        Application app = RuntimeEnvironment.getApplication();
        ConversionServer.start(ConversionServer.DEFAULT_PORT);
        try {
            Device.setUp();
            // Shared storage outlives the run, so the PDF can be opened; each run is a new install.
            File storage = new File("target/device-storage").getAbsoluteFile();
            FileUtils.deleteDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Below target 26 a grant covers the whole storage group, WRITE as well.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            showMain(app);
            if (args.length == 0) {
                return;
            }
            share(app, new File(args[0]).getAbsoluteFile(), args.length > 1 ? args[1] : "slow");
            Device.run(3 * 60 * 60 * 1000L);
            printToasts(app);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            showMain(app);
            for (File document : SoapHelper.getDocumentsStorageDir(app).listFiles()) {
                System.out.println("Documents: " + document);
            }
        } finally {
            ConversionServer.stop();
        }
    }

    private static void share(Application app, File file, String option) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase()));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // startActivity moves the stream into ClipData on a device; the app reads it there.
        intent.migrateExtraStreamToClipData(app);
        System.out.println("\nShare " + file + " (" + intent.getType() + ")");
        // Unlike a device, which starts an activity only when a manifest intent filter matches the
        // intent's action and type, this builds AcceptFileActivity directly, so its filters are
        // never checked and the activity is created, started and resumed in one step.
        Robolectric.buildActivity(AcceptFileActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        printToasts(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        boolean toPdf = dialog.findViewById(R.id.conversion_type_text) != null;
        System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView(), toPdf));
        View row = rows(option, toPdf).stream().<View>map(dialog::findViewById).filter(v -> v != null && v.isShown()).findFirst().orElse(null);
        System.out.println(row == null ? "No option " + option + " in this dialog" : "Tap: " + option);
        if (row != null) {
            row.performClick();
        }
    }

    private static List<Integer> rows(String option, boolean toPdf) {
        return toPdf ? (option.equals("pdf") ? List.of(R.id.word_conversion) : List.of()) : OPTIONS.getOrDefault(option, List.of());
    }

    // The visible texts; a tappable dialog row's come after the option name that taps it.
    private static String texts(View view, boolean toPdf) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i), toPdf));
        }
        texts.removeIf(String::isEmpty);
        return OPTIONS.keySet().stream().filter(name -> rows(name, toPdf).contains(view.getId()))
                .map(name -> "[" + name + "] ").findFirst().orElse("") + String.join(" | ", texts);
    }

    private static void printToasts(Application app) {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; sToastsShown < toasts.size(); sToastsShown++) {
            // ShadowToast hands out only the latest toast's text.
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(sToastsShown)), "text"));
        }
    }

    private static void showMain(Application app) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        System.out.println("\n== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        ListView list = (ListView) activity.findViewById(R.id.file_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + texts(list.getAdapter().getView(i, null, list), false));
        }
        String empty = texts(activity.findViewById(R.id.empty_list_text), false);
        System.out.print(empty.isEmpty() ? "" : "  " + empty + "\n");
        System.out.println("  [" + texts(activity.findViewById(R.id.convert_file_button), false) + "]");
        // The user leaves for the file manager.
        controller.pause().stop();
    }
}
