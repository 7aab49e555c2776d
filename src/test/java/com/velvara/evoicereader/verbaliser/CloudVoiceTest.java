/*
 * Plays a book through the Amazon Polly voice against the local backend. It checks that the
 * service first reports that a sign-in is needed, then that credit is lacking, and only then
 * speaks. Screen stores the engine named in each callback in volatile fields, so values the
 * service writes are seen by the test as it polls with Narration.waitFor.
 */
package com.velvara.evoicereader.verbaliser;

import static com.velvara.evoicereader.verbaliser.Narration.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.auth.Accounts;
import app.auth.AwsSdkTestRunner;
import app.book.Sentence;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A cloud voice: sign-in, then credit, then the sentence audio from the local backend. */
@RunWith(AwsSdkTestRunner.class)
@Config(instrumentedPackages = "com.velvara.evoicereader.verbaliser")
public class CloudVoiceTest {
    /** The screen's side: which engine needs a sign-in, which one more credit. */
    static class Screen extends ActivityFeedback<Activity> {
        /**
         * Null until the service reports the named engine.
         */
        volatile String loginRequired;
        volatile String notEnoughCredit;

        Screen(Activity activity) {
            super(activity);
        }

        @Override
        public void onLoginRequired(String engine) {
            loginRequired = engine;
        }

        @Override
        public void onNotEnoughCredit(String engine) {
            notEnoughCredit = engine;
        }
    }

    @Test
    public void cloudVoiceNeedsSignInThenCreditThenPlaysTheBackendsAudio() throws Exception {
        Accounts.start();
        Narration.online();
        // Every source reports 500 ms of audio with no preparation delay, so playback moves on
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screen screen = new Screen(activity);
        Narration.chooseEngine("Amazon Polly");
        Verbaliser verbaliser = Narration.bind();
        verbaliser.setUiCallback(screen);
        verbaliser.openBook(Narration.openBook());
        // With no user signed in, opening the book makes the service report that Amazon Polly
        // needs a sign-in.
        assertTrue(waitFor(() -> "Amazon Polly".equals(screen.loginRequired)));

        Accounts.signInNewUser();
        // Reloads the Amazon Polly engine now that a user is signed in.
        verbaliser.loadTranslationTts("Amazon Polly", false);
        assertTrue(waitFor(verbaliser::isPlayable));
        verbaliser.play();
        assertTrue(waitFor(() -> "Amazon Polly".equals(screen.notEnoughCredit)));
        // A new user has no credit, so playing reports it and nothing is spoken.
        assertFalse(verbaliser.isSpeaking());

        Accounts.buyCredit(activity, "100000_polly", "polly");
        verbaliser.play();
        // Once credit is bought, playing moves the book past the first sentence to 0:1.
        assertTrue(waitFor(() -> "0:1".equals(verbaliser.getBook().getPositionLabel())));
        byte[] audio = Files.readAllBytes(new File(verbaliser.getAudioPath(new Sentence(0, 0))).toPath());
        // The first sentence's audio file starts with OggS, the Ogg container signature, so real
        // audio came from the backend.
        assertEquals("OggS", new String(audio, 0, 4, StandardCharsets.US_ASCII));
        verbaliser.shutdown();
    }
}
