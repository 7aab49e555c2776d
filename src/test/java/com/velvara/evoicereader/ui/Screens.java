package com.velvara.evoicereader.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.Uri;
import android.os.Looper;

import app.book.*;

import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.robolectric.*;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.speech.tts.TextToSpeech;
import java.util.Locale;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the screen tests share: the narration service that the screens bind, with a small book. */
public final class Screens {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service, answering the screens' bindService as the system would. */
    public static Verbaliser service() {
        Verbaliser service = Robolectric.buildService(Verbaliser.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), Verbaliser.class), service.onBind(new Intent()));
        return service;
    }

    /** A book of two chapters opened in the service. */
    public static BookSession openBook(Verbaliser service) throws Exception {
        File file = new File(app().getFilesDir(), "two.fb2");
        String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>Two</book-title><lang>en</lang></title-info></description><body>"
                + "<section><title><p>One</p></title><p>The cat sat down. The dog ran off.</p></section>"
                + "<section><title><p>Two</p></title><p>Rain fell all day. The cat came home.</p></section>"
                + "</body></FictionBook>";
        Files.write(file.toPath(), fb2.getBytes(StandardCharsets.UTF_8));
        return open(service, file);
    }

    /** A one-page PDF without text opened in the service. */
    public static BookSession openPdf(Verbaliser service) throws Exception {
        File file = new File(app().getFilesDir(), "scan.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(file);
        }
        return open(service, file);
    }

    public static BookSession open(Verbaliser service, File file) throws Exception {
        BookSession book = BookLoader.open(BookLoader.resolve(app(), Uri.fromFile(file), null), true, null);
        service.openBook(book);
        return book;
    }

    /** The book opened with the device speech engine, whose service answers through Robolectric. */
    public static BookSession openWithDeviceEngine(Verbaliser service) throws Exception {
        app().getSharedPreferences("read_to_me_private_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putString("tts_engine", "com.google.android.tts").commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        BookSession book = openBook(service);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return book;
    }

    /** The text last given to the device engine. */
    public static String lastSynthesized() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFileText();
    }

    /** Lets time pass, with the service's threads running, until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return false;
    }

    /** Some app on the device handles this intent (a document picker, a browser...). */
    public static void handled(Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "other.app";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The first view of this type in the tree. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
