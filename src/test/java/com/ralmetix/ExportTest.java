/*
 * Tests the exports the page starts through the bridge. Each file export opens the system's
 * create-document dialog; the test answers it with a temp file through onActivityResult, the
 * content held since the request is written there, and the outcome is reported to a page hook.
 * Label PDFs and printing load the HTML into a separate WebView whose onPageFinished the test
 * calls by hand, and the PDF test expects that view to be removed afterwards. Two shadows supply
 * what the Robolectric host lacks: one records print jobs, and one makes PdfDocument write a small
 * valid PDF.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Backup, text and label exports through the system's save dialog, and label printing, from the loaded page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Scripts.class)
public class ExportTest {
    /**
     * Created anew for each test, because JUnit makes a new instance for every test method.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
    private final WebView page;

    /**
     * German is set before the page opens so that the result messages checked below are in German.
     * Tests that need English switch the language again.
     */
    public ExportTest() throws Exception {
        UiLanguage.set(activity, "de");
        page = Page.open(activity);
    }

    /** Answers the save dialog that was opened with a new file, and returns that file. */
    private File save(String type, String title) throws Exception {
        // getNextStartedActivityForResult takes the next queued started-for-result intent and
        // removes it, or returns null when none was started, so each dialog is read only once.
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals(type, dialog.intent.getType());
        assertEquals(title, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A real temp file passed as a file Uri lets the test read back whatever the activity
        // writes to that Uri.
        File file = File.createTempFile("export", ".out");
        // Passing the dialog's own request code sends the result to the export that is waiting for
        // it.
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    @Test
    public void backupIsWrittenToTheChosenDocument() throws Exception {
        // A given file name becomes the dialog's title.
        bridge.exportBackup("reef.json", "{\"tanks\":[]}");
        assertEquals("{\"tanks\":[]}", Files.readString(save("application/json", "reef.json").toPath()));
        // Page.calls lists the argument text of each call to the named page function. An export
        // result is a success flag followed by a quoted message.
        assertEquals(List.of("true,\"Backup erfolgreich gespeichert.\""), Page.calls(page, "handleNativeBackupExportResult"));
    }

    @Test
    public void textExportIsWrittenToTheChosenDocument() throws Exception {
        // An empty file name falls back to the default text-export title, while the MIME type is
        // passed through unchanged.
        bridge.exportTextFile("", "text/csv", "Datum;KH\n2026-12-01;8,1");
        // Read as UTF-8 so the bytes compare with the original text.
        assertEquals("Datum;KH\n2026-12-01;8,1", Files.readString(save("text/csv", "Reefistry_Export.txt").toPath(), StandardCharsets.UTF_8));
        assertEquals(List.of("true,\"Verlauf erfolgreich gespeichert.\""), Page.calls(page, "handleNativeHistoryExportResult"));
    }

    @Test
    public void cancelledDialogWritesNothingAndForgetsTheContent() throws Exception {
        // A null file name falls back to the default backup title.
        bridge.exportBackup(null, "secret");
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("reef_calculator_backup.json", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Cancelling reports a failure and drops the held content. A later OK for the same request
        // code therefore writes nothing into the file and reports that the data is no longer
        // available.
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED, null);
        File file = File.createTempFile("export", ".out");
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(0, file.length());
        assertEquals(List.of("false,\"Backup-Export abgebrochen.\"", "false,\"Backup-Daten sind nicht mehr verfügbar.\""),
                Page.calls(page, "handleNativeBackupExportResult"));

        bridge.exportTextFile("verlauf.csv", "text/csv", "Datum;KH");
        // Cancelling a text export reports its own message on the history hook.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("false,\"Export abgebrochen.\""), Page.calls(page, "handleNativeHistoryExportResult"));
    }

    @Test
    @Config(shadows = ExportTest.PdfRenderer.class)
    public void labelPdfIsRenderedIntoTheChosenDocument() throws Exception {
        UiLanguage.set(activity, "en");
        // Whitespace-only HTML is refused before any dialog opens and is reported as no data. A
        // null file name gets the default PDF title.
        bridge.exportLabelSheetPdf("  ", "x.pdf");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.exportLabelSheetPdf("<p>KH 8,1</p>", null);
        File file = save("application/pdf", "Reefistry_Etiketten.pdf");
        // Looks up the activity's label WebView named pdfWebView, into which the HTML must already
        // have been loaded.
        WebView labels = Page.view(activity, "pdfWebView");
        assertEquals("<p>KH 8,1</p>", shadowOf(labels).getLastLoadDataWithBaseURL().data);
        // Robolectric's WebView does not render pages, so the end of the load is signalled by
        // hand, and that is what starts the PDF step.
        shadowOf(labels).getWebViewClient().onPageFinished(labels, null);
        // Advancing the main looper by 200 ms runs any delayed work that follows the load. After
        // that the label WebView is expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(Page.view(activity, "pdfWebView"));

        // ISO-8859-1 maps each byte to one char, so the PDF can be searched as text without
        // decoding errors.
        String pdf = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // Splitting with limit -1 counts the matches: one match leaves two pieces, so one page. \b
        // stops /Type /Pages from matching, because the s after Page is a word character.
        assertEquals(1, pdf.split("/Type /Page\\b", -1).length - 1);
        // 595 by 842 points is the A4 size in PDF units.
        assertTrue(pdf.contains("/MediaBox [0 0 595 842]"));
        assertEquals(List.of("false,\"The label sheet contains no data.\"", "true,\"Label PDF saved successfully.\""),
                Page.calls(page, "handleNativeLabelPdfExportResult"));
    }

    @Test
    @Config(shadows = ExportTest.PrintService.class)
    public void labelSheetIsHandedToThePrintService() throws Exception {
        UiLanguage.set(activity, "en");
        // An empty sheet is refused with a toast and no print job is created.
        bridge.printLabelSheet("");
        assertEquals("The label sheet contains no data.", ShadowToast.getTextOfLatestToast());
        bridge.printLabelSheet("<p>KH 8,1</p>");
        WebView labels = Page.view(activity, "printWebView");
        // Finishing the load hands the page to the print manager, whose shadow keeps the job name.
        shadowOf(labels).getWebViewClient().onPageFinished(labels, null);
        assertEquals("Reefistry labels", PrintService.job);
    }

    /** Records the job that reaches the print service, which this host does not have. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so the test can read it without holding the shadow instance that Robolectric
         * creates.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            // Returns null because the test only reads the job name.
            return null;
        }
    }

    /**
     * Stand-in for the host's PDF renderer, which Robolectric lacks: it gives PdfDocument's native
     * calls a document and a drawable page canvas, and writes a minimal well-formed PDF with one
     * empty page of the asked size for each finished page. Drawn content does not appear.
     */
    @Implements(PdfDocument.class)
    public static class PdfRenderer {
        /**
         * The real PdfDocument, whose finished pages give the sizes to write.
         */
        @RealObject private PdfDocument real;

        @Implementation
        protected long nativeCreateDocument() {
            // A fixed handle that the other methods of this shadow never read.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            // Backs each page with a raster Canvas made through Canvas's private nInitRaster with
            // a zero handle, so drawing calls have a target. The page sizes passed in are ignored
            // here, and nativeWriteTo takes them from the page infos instead.
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected void nativeFinishPage(long document) {}

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Object 1 is the catalog and object 2 the page tree, which stays empty until all kid
            // references are known. The pages then become objects 3, 4 and so on.
            List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", ""));
            StringBuilder kids = new StringBuilder();
            for (PdfDocument.PageInfo info : real.getPages()) {
                // A page's object number is the list size plus one before the page is added. The
                // first page, with two objects already present, becomes 3 0 R.
                kids.append(objects.size() + 1).append(" 0 R ");
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight() + "] /Resources << >> >>");
            }
            // The page tree is filled in once every kid reference exists, with Count equal to the
            // number of pages.
            objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + real.getPages().size() + " >>");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            // The xref has one entry for each object plus the free entry for object 0, hence size
            // + 1; one page gives 4.
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                // Each entry records the offset where that object starts, taken before the object
                // is appended and padded to ten digits. Char count equals byte count here because
                // all the text is ASCII.
                xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
            }
            // startxref must point at the xref table, which begins right after the last object.
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(start).append("\n%%EOF\n");
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {}
    }
}
