package com.velvara.evoicereader.verbaliser;

import static com.velvara.evoicereader.verbaliser.Narration.positions;
import static com.velvara.evoicereader.verbaliser.Narration.synthesizedText;
import static com.velvara.evoicereader.verbaliser.Narration.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import app.book.BookSession;
import app.download.DownloadState;
import app.dialog.ColorScheme;
import app.reader.model.Annotation;
import app.res.StringIds;
import app.speech.Bookmark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Reading aloud with the device's engine: the jobs of the narration service. The service's own
 * clock readings are Robolectric's clock, so a sleep timer can run out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvara.evoicereader.verbaliser")
public class VerbaliserTest {
    private Verbaliser verbaliser;
    private BookSession book;

    @Before
    public void open() throws Exception {
        verbaliser = Narration.bind();
        book = Narration.openWithDeviceEngine(verbaliser);
    }

    @After
    public void close() {
        verbaliser.shutdown();
    }

    @Test
    public void readsSentencesInOrderAcrossChaptersAndResumesWhereItStopped() throws Exception {
        verbaliser.play();
        assertTrue(waitFor(() -> "1:1".equals(book.getPositionLabel())));
        assertEquals(asList("0:0", "0:1", "1:0", "1:1"), positions);
        assertEquals("The cat sat down.", synthesizedText(verbaliser, "0:0"));
        assertEquals("The dog ran off.", synthesizedText(verbaliser, "0:1"));
        assertEquals("Rain fell all day.", synthesizedText(verbaliser, "1:0"));
        assertEquals(1, book.getChapterIndex());

        verbaliser.stop();
        assertFalse(verbaliser.isSpeaking());
        verbaliser.shutdown();

        verbaliser = Narration.bind();
        book = Narration.openWithDeviceEngine(verbaliser);
        assertEquals("1:1", book.getPositionLabel());
        verbaliser.play();
        assertTrue(waitFor(() -> "1:2".equals(book.getPositionLabel())));
        assertEquals(asList("1:1", "1:2"), positions);
    }

    @Test
    public void goesToTheNextAndPreviousSentenceAndSeeks() throws Exception {
        verbaliser.nextSentence();
        assertEquals("0:1", book.getPositionLabel());
        assertTrue(waitFor(() -> verbaliser.isSpeaking()));
        verbaliser.previousSentence();
        assertEquals("0:0", book.getPositionLabel());
        verbaliser.seekToPosition(1, 2);
        assertEquals("1:2", book.getPositionLabel());
        assertTrue(waitFor(() -> "Nobody came.".equals(synthesizedText(verbaliser, "1:2"))));
    }

    @Test
    public void appliesPronunciationRules() throws Exception {
        verbaliser.savePronunciation(new Bookmark("dog", "puppy"));
        verbaliser.seekToPosition(0, 1);
        assertTrue(waitFor(() -> "The puppy ran off.".equals(synthesizedText(verbaliser, "0:1"))));
    }

    @Test
    public void prerecordsAChapter() throws Exception {
        verbaliser.startDownload(1);
        assertTrue(waitFor(() -> verbaliser.getChapterDownloadState(1) == DownloadState.COMPLETE));
        assertEquals("Rain fell all day.", synthesizedText(verbaliser, "1:0"));
        assertEquals("Nobody came.", synthesizedText(verbaliser, "1:2"));
        assertNull(synthesizedText(verbaliser, "0:0"));
        assertEquals(100, book.getChapterProgress(1));
    }

    @Test
    public void aRecordingPausedAndStartedAgainAtOnceIsFinished() throws Exception {
        AtomicInteger step = new AtomicInteger();
        verbaliser.setUiCallback(new ActivityFeedback<Activity>(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public void onChapterDownloadStateChanged(Integer chapter) {
                // Paused after its first sentence, and started again as soon as it waits.
                if (book.getChapterProgress(1) > 0 && step.compareAndSet(0, 1)) {
                    verbaliser.pauseDownload();
                } else if (verbaliser.getChapterDownloadState(1) == DownloadState.WAITING && step.compareAndSet(1, 2)) {
                    verbaliser.startDownload(1);
                }
            }
        });
        verbaliser.startDownload(1);
        assertTrue(waitFor(() -> verbaliser.getChapterDownloadState(1) == DownloadState.COMPLETE));
    }

    @Test
    public void sleepTimerStopsReadingAndLeavesItsNote() throws Exception {
        Narration.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE)
                .edit().putLong("count_down_time", 1).commit();
        verbaliser.play();
        assertTrue(waitFor(() -> synthesizedText(verbaliser, "0:1") != null));
        verbaliser.togglePause();
        assertTrue(verbaliser.isSleepTimerActive());

        // A minute passes while the first sentence plays.
        SystemClock.sleep(61000);
        assertTrue(waitFor(() -> !verbaliser.isSpeaking()));
        assertFalse(verbaliser.isSleepTimerActive());
        assertEquals(1, book.getSleepNotes().size());
        Annotation note = book.getSleepNotes().get(0);
        assertEquals(ColorScheme.sleepTimer, note.getType());
        // With no screen attached, the notification says so.
        Notification shown = shadowOf(Narration.context().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(Narration.context().getString(StringIds.sleepTimerFinished),
                shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
