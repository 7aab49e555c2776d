package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.res.IdRes;

import com.velvara.evoicereader.R;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * What the main screen's tests share: the app started as a user starts it (the service bound as
 * the system would bind it, the licence dialog dismissed with OK), waiting while the app works,
 * and small books.
 */
final class MainScreen {
    /** The licence dialog the start showed, as the user saw it. */
    static AlertDialog licence;
    /** The narration service the activity is bound to. */
    static Verbaliser service;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity with this intent and waits until the reading page shows text. */
    static MainActivity start(Intent intent) throws Exception {
        service = Robolectric.buildService(Verbaliser.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), Verbaliser.class), service.onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
        licence = ShadowAlertDialog.getLatestAlertDialog();
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> readingText(activity).length() > 0));
        return activity;
    }

    static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).setClass(context(), MainActivity.class));
    }

    static String readingText(MainActivity activity) {
        TextView text = activity.findViewById(IdRes.contentTextViewResId);
        return text == null ? "" : text.getText().toString();
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.main_pager);
    }

    /** The device's speech engine answers as its service would: ready, and synthesizing. */
    static void startSpeechEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Lets the app work (clock and background threads) until the condition holds, up to 15 s of its clock. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** An EPUB of two chapters, with a title, an author and a cover image. */
    static File epub(String name) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:creator>Ann Lee</dc:creator>"
                    + "<dc:language>en</dc:language></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
            put(zip, "toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>The Harbour</text></navLabel><content src=\"a.xhtml\"/></navPoint>"
                    + "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>The Storm</text></navLabel><content src=\"b.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "a.xhtml", page("<p>The boats came home. The gulls cried over the nets. <a href=\"b.xhtml\">On to the storm</a></p>"));
            put(zip, "b.xhtml", page("<p>The wind rose at night. The waves broke on the wall.</p>"));
        }
        return file;
    }

    private static String page(String body) {
        return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>"
                + body + "</body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private MainScreen() {
    }
}
