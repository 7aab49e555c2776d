package com.velvara.evoicereader.verbaliser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import app.book.BookLoader;
import app.book.BookSession;
import app.book.Sentence;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * What the narration tests share: the service bound as the screens bind it, a small two-chapter
 * book, and the device's speech engine, whose service answers through Robolectric's shadow.
 */
final class Narration {
    static final String DEVICE_ENGINE = "com.google.android.tts";
    /** The positions the book passed through while waiting, in order. */
    static final List<String> positions = new ArrayList<>();
    private static BookSession watched;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Verbaliser bind() {
        Verbaliser service = Robolectric.buildService(Verbaliser.class).create().get();
        return (Verbaliser) ((VerbaliserBinder) service.onBind(new Intent())).getService();
    }

    /** The device has a connection to the Internet. */
    static void online() {
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Chooses the device engine in the settings, as the voice settings screen would. */
    static void chooseEngine(String engine) {
        context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE)
                .edit().putString("tts_engine", engine).commit();
    }

    /** A book of two chapters, two and three sentences. */
    static BookSession openBook() throws Exception {
        File file = new File(context().getFilesDir(), "two.fb2");
        String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>Two</book-title><lang>en</lang></title-info></description><body>"
                + "<section><title><p>One</p></title><p>The cat sat down. The dog ran off.</p></section>"
                + "<section><title><p>Two</p></title><p>Rain fell all day. The river rose. Nobody came.</p></section>"
                + "</body></FictionBook>";
        Files.write(file.toPath(), fb2.getBytes(StandardCharsets.UTF_8));
        return BookLoader.open(BookLoader.resolve(context(), Uri.fromFile(file), null), true, null);
    }

    /** Opens the book in the service and lets the device engine's service answer. */
    static BookSession openWithDeviceEngine(Verbaliser verbaliser) throws Exception {
        chooseEngine(DEVICE_ENGINE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        BookSession book = openBook();
        verbaliser.openBook(book);
        verbaliser.registerBookListener();
        startEngine();
        positions.clear();
        watched = book;
        return book;
    }

    /** The device engine's service starts, and from then on completes each synthesis. */
    static void startEngine() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Lets time pass (50 ms steps of the clock, with the service's threads running) until the
     * condition holds, for at most a minute, noting each position the book passes; false if it never does.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            note();
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
        return false;
    }

    private static void note() {
        String at = watched == null ? null : watched.getPositionLabel();
        if (at != null && (positions.isEmpty() || !at.equals(positions.get(positions.size() - 1)))) {
            positions.add(at);
        }
    }

    /** The text the device engine was given for this position (its shadow writes it as the audio). */
    static String synthesizedText(Verbaliser verbaliser, String position) {
        try {
            File audio = new File(verbaliser.getAudioPath(Sentence.parse(position)));
            return new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
