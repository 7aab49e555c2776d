/*
 * Checks that, in the PauseAfterTranslation learning mode, each sentence is spoken and then its
 * Spanish translation, followed by the pause the mode sets. The main device voice is started
 * first. Selecting Spanish then creates a second TextToSpeech instance, which startEngine
 * completes. The Screen subclass records when the translation voice is ready and the length, mode
 * and book position of each learning pause.
 */
package com.velvara.evoicereader.verbaliser;

import static com.velvara.evoicereader.verbaliser.Narration.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import app.auth.Accounts;
import app.book.BookSession;
import learn.LearnMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** The learning mode: each sentence, then its translation, then the pause the mode sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvara.evoicereader.verbaliser")
public class LearnModeTest {
    /** The screen's side: when the translation voice is ready, and the pauses it is told about. */
    static class Screen extends ActivityFeedback<Activity> {
        volatile boolean translationVoiceReady;
        /**
         * Stays at -1 until a learning pause is reported.
         */
        volatile int pause = -1;
        volatile LearnMode pauseMode;
        volatile String pausedAt;
        private final BookSession book;

        Screen(BookSession book) {
            super(Robolectric.buildActivity(Activity.class).setup().get());
            this.book = book;
        }

        @Override
        public void onTranslationVoiceReady() {
            translationVoiceReady = true;
        }

        @Override
        public void onLearningPauseStarted(int pauseMs, LearnMode mode) {
            pause = pauseMs;
            pauseMode = mode;
            // Records the position at the moment the pause starts, so the test can tell which
            // sentence it followed.
            pausedAt = book.getPositionLabel();
        }
    }

    @Test
    public void speaksEachTranslationAfterItsSentenceWithTheModesPause() throws Exception {
        Accounts.start();
        Accounts.signInNewUser();
        Verbaliser verbaliser = Narration.bind();
        BookSession book = Narration.openWithDeviceEngine(verbaliser);
        // Spanish must be available before selectLanguage, or no translation voice can start.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        // The main voice's instance is kept so the wait below can see when a new one appears.
        TextToSpeech mainVoice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Screen screen = new Screen(book);
        verbaliser.setUiCallback(screen);
        verbaliser.setPauseMode(LearnMode.PauseAfterTranslation);
        verbaliser.setTranslating(true);

        verbaliser.selectLanguage("es");
        assertTrue(waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != mainVoice));
        Thread.sleep(100); // the engine's constructor keeps the new instance once it returns
        // startEngine acts on the last instance created, which is now the translation voice.
        Narration.startEngine();
        assertTrue(waitFor(() -> screen.translationVoiceReady));
        verbaliser.play();

        assertTrue(waitFor(() -> screen.pauseMode != null));
        assertEquals(LearnMode.PauseAfterTranslation, screen.pauseMode);
        // The pause comes while the book is still at the first sentence, before it moves on.
        assertEquals("0:0", screen.pausedAt);
        // The base pause and 1.8 times the translation's second of audio.
        assertTrue(String.valueOf(screen.pause), screen.pause >= 700 + 1800);
        // Robolectric's text-to-speech shadow writes the text it was given as the audio, so the
        // translation's file holds the Spanish sentence.
        File spoken = new File(book.getAudioDir() + "/spa/0/0/0");
        assertEquals("El gato sentó.", new String(Files.readAllBytes(spoken.toPath()), StandardCharsets.UTF_8).trim());
        assertTrue(waitFor(() -> "0:1".equals(book.getPositionLabel())));
        verbaliser.shutdown();
    }
}
