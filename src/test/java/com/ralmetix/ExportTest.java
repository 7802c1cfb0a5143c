package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Backup, text and label exports through the system's save dialog, and label printing. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);

    /** Answers the save dialog that was opened with a new file, and returns that file. */
    private File save(String type, String title) throws Exception {
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals(type, dialog.intent.getType());
        assertEquals(title, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("export", ".out");
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    @Test
    public void backupIsWrittenToTheChosenDocument() throws Exception {
        bridge.exportBackup("reef.json", "{\"tanks\":[]}");
        assertEquals("{\"tanks\":[]}", Files.readString(save("application/json", "reef.json").toPath()));
    }

    @Test
    public void textExportIsWrittenToTheChosenDocument() throws Exception {
        bridge.exportTextFile("", "text/csv", "Datum;KH\n2026-12-01;8,1");
        assertEquals("Datum;KH\n2026-12-01;8,1", Files.readString(save("text/csv", "Reefistry_Export.txt").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelledDialogWritesNothingAndForgetsTheContent() throws Exception {
        bridge.exportBackup(null, "secret");
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("reef_calculator_backup.json", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED, null);
        File file = File.createTempFile("export", ".out");
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(0, file.length());
    }

    /**
     * The host has no PDF renderer, so the test ends where the loaded label page is drawn onto
     * the PDF and the offscreen WebView is released.
     */
    @Test
    public void labelPdfRendersTheHtmlForTheChosenDocument() throws Exception {
        bridge.exportLabelSheetPdf("  ", "x.pdf");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.exportLabelSheetPdf("<p>KH 8,1</p>", null);
        save("application/pdf", "Reefistry_Etiketten.pdf");
        WebView page = offscreenPage("pdfWebView");
        assertEquals("<p>KH 8,1</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(offscreenPage("pdfWebView"));
    }

    @Test
    @Config(shadows = ExportTest.PrintService.class)
    public void labelSheetIsHandedToThePrintService() throws Exception {
        UiLanguage.set(activity, "en");
        bridge.printLabelSheet("");
        assertEquals("The label sheet contains no data.", ShadowToast.getTextOfLatestToast());
        bridge.printLabelSheet("<p>KH 8,1</p>");
        WebView page = offscreenPage("printWebView");
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals("Reefistry labels", PrintService.job);
    }

    /** WebViews render nothing here: the test reports their page as loaded itself. */
    private WebView offscreenPage(String field) throws Exception {
        Field view = MainActivity.class.getDeclaredField(field);
        view.setAccessible(true);
        return (WebView) view.get(activity);
    }

    /** Records the job that reaches the print service, which this host does not have. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }
}
