/*
 * Checks that the floating button starts reading, moves the sentence highlight to the next
 * sentence, has text synthesized and pauses again. icon reports which drawable resource the button
 * shows, and highlighted returns the text under the span with the sentence background colour.
 * PagesTest's sleep timer test uses both helpers as well.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.widget.ImageButton;
import android.widget.TextView;

import app.reader.settings.TwoColorSpan;
import app.res.IdRes;

import com.velvara.evoicereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static int icon(MainActivity activity) {
        // getCreatedFromResId returns the resource the drawable was loaded from, so icons compare
        // directly with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /** The text under the spoken sentence's highlight, or "" when there is none. */
    static String highlighted(MainActivity activity) {
        TextView view = activity.findViewById(IdRes.contentTextViewResId);
        Spanned text = (Spanned) view.getText();
        int colour = activity.getColor(R.color.sentence_background);
        for (TwoColorSpan span : text.getSpans(0, text.length(), TwoColorSpan.class)) {
            // Only a span with the sentence background marks the spoken sentence. Spans of the
            // same class in other colours are skipped, and the first match found is returned.
            if (span.getBackgroundColor() == colour) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
            }
        }
        return "";
    }

    @Test
    public void thePlayButtonReadsAndStops() throws Exception {
        // The user has chosen the device's speech engine.
        MainScreen.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE)
                .edit().putString("tts_engine", "com.google.android.tts").commit();
        MainActivity activity = MainScreen.start();
        MainScreen.startSpeechEngine();
        assertEquals(R.drawable.paused, icon(activity));

        activity.findViewById(R.id.fab).performClick();
        assertTrue(MainScreen.waitFor(() -> icon(activity) == R.drawable.playing && highlighted(activity).startsWith("Welcome")));
        // The highlight follows the reading to the next sentence.
        assertTrue(MainScreen.waitFor(() -> highlighted(activity).startsWith("Press the play button")));
        // The last text passed to synthesizeToFile is checked. The result is null when no
        // TextToSpeech instance exists.
        String spoken = ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFileText();
        assertTrue(spoken != null && !spoken.isEmpty());

        // A second click on the same button stops the reading, and the icon goes back to paused.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(MainScreen.waitFor(() -> icon(activity) == R.drawable.paused));
    }
}
