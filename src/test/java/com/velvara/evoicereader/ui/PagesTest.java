package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.ColorScheme;
import app.quametix.DurationFormatter;
import app.res.IdRes;

import com.velvara.evoicereader.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void coverContentsAndLearningPages() throws Exception {
        // The device's speech engine answers, so the contents page offers each chapter's recording.
        MainScreen.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE).edit()
                .putString("tts_engine", "com.google.android.tts").commit();
        MainActivity activity = MainScreen.start();
        MainScreen.startSpeechEngine();

        // The welcome book has the app's default cover.
        MainScreen.pager(activity).setCurrentItem(0);
        ImageView cover = activity.findViewById(IdRes.coverImage);
        assertTrue(MainScreen.waitFor(() -> cover.getVisibility() == View.VISIBLE && cover.getAlpha() == 1));
        assertEquals(R.drawable.default_cover, shadowOf(cover.getDrawable()).getCreatedFromResId());

        // A book without a cover image shows its title and author instead.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(MainScreen.epub("sea.epub"))));
        assertTrue(MainScreen.waitFor(() -> activity.findViewById(IdRes.bookInfo).getVisibility() == View.VISIBLE
                && "Sea Tales".equals(text(activity, IdRes.titleText))));
        assertEquals("Ann Lee", text(activity, IdRes.authorText));

        // The contents page lists the chapters; a tap opens one on the reading page.
        MainScreen.pager(activity).setCurrentItem(1);
        ListView chapters = activity.findViewById(IdRes.chapter_list);
        assertTrue(MainScreen.waitFor(() -> chapters.getChildCount() == 2));
        assertEquals("The Storm", ((TextView) chapters.getChildAt(1).findViewById(IdRes.chapter_title)).getText().toString());
        // A chapter not recorded yet offers its recording, as idle, not failed.
        assertEquals(R.drawable.ic_download, shadowOf(((ImageButton) chapters.getChildAt(1).findViewById(IdRes.download_button)).getDrawable()).getCreatedFromResId());
        chapters.getChildAt(1).findViewById(IdRes.chapter_row).performClick();
        assertTrue(MainScreen.waitFor(() -> MainScreen.pager(activity).getCurrentItem() == 2
                && MainScreen.readingText(activity).contains("The wind rose at night.")));

        // The learning page shows the sentence the reading is at.
        MainScreen.pager(activity).setCurrentItem(4);
        assertTrue(MainScreen.waitFor(() -> "The boats came home.".equals(text(activity, IdRes.original_text).trim())));
    }

    @Test
    @Config(instrumentedPackages = "com.velvara.evoicereader.verbaliser") // the service reads Robolectric's clock
    public void theSleepPageTimerStopsTheReading() throws Exception {
        MainScreen.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE).edit()
                .putString("tts_engine", "com.google.android.tts").putLong("count_down_time", 1).commit();
        MainActivity activity = MainScreen.start();
        MainScreen.startSpeechEngine();
        activity.findViewById(R.id.fab).performClick();
        // The service has started speaking (the playing icon comes last), so the timer starts at
        // once, on the clock as it stands now.
        assertTrue(MainScreen.waitFor(() -> PlaybackTest.icon(activity) == R.drawable.playing
                && !PlaybackTest.highlighted(activity).isEmpty() && MainScreen.service.isSpeaking()));

        MainScreen.pager(activity).setCurrentItem(3);
        MainScreen.idle(100);
        assertEquals("Stop reading after 1 minutes", text(activity, IdRes.sleep_minutes_label));
        activity.findViewById(IdRes.sleep_toggle).performClick();
        assertTrue(text(activity, IdRes.sleep_status).startsWith("Reading stops in"));
        assertEquals("Cancel the sleep timer", text(activity, IdRes.sleep_toggle));

        // A minute passes at once, while the sentence plays: the next sentence's end finds it over.
        SystemClock.sleep(61000);
        // The page shows the stop at its next second's refresh.
        assertTrue(MainScreen.waitFor(() -> PlaybackTest.icon(activity) == R.drawable.paused
                && "The sleep timer is off".equals(text(activity, IdRes.sleep_status))
                && "Start the sleep timer".equals(text(activity, IdRes.sleep_toggle))));
        // The service left a note where the timer stopped the reading.
        assertEquals(ColorScheme.sleepTimer, activity.getCurrentBook().getSleepNotes().get(0).getType());
    }

    @Test
    public void aMinuteLeftIsShownAsAMinute() {
        assertEquals("1 minutes", DurationFormatter.formatDuration(80000, MainScreen.context().getResources()));
    }
}
