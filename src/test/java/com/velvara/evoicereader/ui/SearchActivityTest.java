/*
 * Checks that the search screen, opened from the pronunciation list, steps through matching
 * entries in both directions. The list is filled by the add-samples button after a book is opened
 * with the device speech engine. SearchActivity is then built from the very intent
 * PhonemesActivity started, and its find buttons move the list's selection.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;

import app.res.IdRes;
import app.speech.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void findsForwardAndBackwardInThePronunciationList() throws Exception {
        Screens.openWithDeviceEngine(Screens.service());
        PhonemesActivity phonemes = Robolectric.buildActivity(PhonemesActivity.class).setup().get();
        Screens.idle();
        phonemes.findViewById(IdRes.add_samples_button).performClick();
        ListView list = phonemes.findViewById(IdRes.phoneme_list);

        phonemes.onOptionsItemSelected(new RoboMenuItem(IdRes.action_search));
        Intent intent = shadowOf(phonemes).getNextStartedActivity();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        ((EditText) search.get().findViewById(IdRes.search_text)).setText("this");

        search.get().findViewById(IdRes.find_next_button).performClick();
        Screens.idle();
        // Lowercase "this" finds an entry beginning with "This", so the search ignores case.
        assertEquals("This entire sentence will be replaced.",
                ((Bookmark) list.getItemAtPosition(list.getSelectedItemPosition())).getWord());
        search.get().findViewById(IdRes.find_next_button).performClick();
        Screens.idle();
        int second = list.getSelectedItemPosition();
        // The entry's word is a pattern, compared here as literal text with its backslashes.
        assertEquals("This header \\d+ will not be read\\.", ((Bookmark) list.getItemAtPosition(second)).getWord());
        // no wrap at the end; backward goes to the earlier match
        search.get().findViewById(IdRes.find_next_button).performClick();
        Screens.idle();
        // A third find-next leaves the selection on the last match, and find-prev then moves
        // exactly one row up, so the test expects these two matches to sit next to each other.
        assertEquals(second, list.getSelectedItemPosition());
        search.get().findViewById(IdRes.find_prev_button).performClick();
        Screens.idle();
        assertEquals(second - 1, list.getSelectedItemPosition());
    }
}
