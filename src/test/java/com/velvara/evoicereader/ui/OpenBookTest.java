/*
 * Checks that the main screen opens books handed to it in three ways: a view intent at launch or
 * while it runs, the result of the system document picker, and shared text containing a web
 * address. ShadowPdfRenderer stands in for Android's PDF rendering, so a file written with PDFBox
 * can load under Robolectric. The helper shows polls until the current book has the given title
 * and the reading text contains the given passage. The web test serves a page from an HttpServer
 * bound to loopback and stops it in finally, so a failed assertion does not leave it running.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.velvara.evoicereader.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class OpenBookTest {

    private static boolean shows(MainActivity activity, String title, String text) throws Exception {
        // The null check covers the first polls, before any book has been set.
        return MainScreen.waitFor(() -> activity.getCurrentBook() != null && title.equals(activity.getCurrentBook().getTitle())
                && MainScreen.readingText(activity).contains(text));
    }

    @Test
    public void opensFilesFromTheViewIntentAndThePicker() throws Exception {
        // Another app views an EPUB: the app starts with it.
        File epub = MainScreen.epub("sea.epub");
        // ACTION_VIEW with an explicit class and the EPUB MIME type imitates another app opening
        // the file. The activity is started with this intent instead of a plain launch.
        MainActivity activity = MainScreen.start(new Intent(Intent.ACTION_VIEW)
                .setClass(MainScreen.context(), MainActivity.class).setDataAndType(Uri.fromFile(epub), "application/epub+zip"));
        assertTrue(shows(activity, "Sea Tales", "The boats came home."));
        // Its first opening warns of no changed title.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Another app views a PDF while the app runs.
        File pdf = new File(MainScreen.context().getCacheDir(), "note.pdf");
        // Try-with-resources closes the content stream before the title is set and the file saved,
        // and closes the document after the save.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                // PDF user space is in points, 72 to an inch, so the line starts one inch from the
                // left edge and near the top of the default page.
                cs.newLineAtOffset(72, 700);
                cs.showText("Buy milk and bread.");
                cs.endText();
            }
            // The title goes only into the document information, and the app is expected to use it
            // as the book title.
            doc.getDocumentInformation().setTitle("Shopping");
            doc.save(pdf);
        }
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        // Only isPdf is polled. The title is then read once, because it comes from the same loaded
        // book.
        assertTrue(MainScreen.waitFor(() -> activity.getCurrentBook().isPdf()));
        assertEquals("Shopping", activity.getCurrentBook().getTitle());

        // The file picker: menu, prompt, the system's picker answers with the EPUB.
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // Robolectric's package manager resolves no activities unless they are added, so a picker
        // activity with a matching ACTION_OPEN_DOCUMENT filter is registered. This lets the picker
        // intent resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(documents);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(documents, filter);
        // Emptying the result-start queue leaves the picker's intent as the next one recorded
        // after the click.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // screens started before (the PDF settings)
        }
        shadowOf(activity).clickMenuItem(R.id.action_show_open_file);
        // The menu item first shows a prompt, and the picker is started only from the prompt's
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // receiveResult hands the activity RESULT_OK and the EPUB's file URI, as if the picker had
        // returned them for that request.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(epub)));
        assertTrue(shows(activity, "Sea Tales", "The boats came home."));
    }

    @Test
    public void opensAWebAddressSentAsText() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress. A
        // backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/story.html", exchange -> {
            byte[] page = "<html><head><title>Night Train</title></head><body><p>The train left at nine.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The response length is fixed to the body's byte count before writing, and close ends
            // the exchange.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = MainScreen.start();
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/story.html";
            // The address sits between other words, so the app has to pick the URL out of
            // EXTRA_TEXT.
            activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Have a look: " + address + " tonight"));
            assertTrue(shows(activity, "Night Train", "The train left at nine."));
            // The book's URI must be exactly the address, with none of the surrounding words.
            assertEquals(address, activity.getCurrentBook().getUri().toString());
        } finally {
            server.stop(0);
        }
    }
}
