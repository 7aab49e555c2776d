/*
 * Checks the first launch of MainActivity: a licence dialog appears because the install counts as
 * sideloaded, then a pager of screens opens on the reading page with the built-in welcome book.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import app.res.IdRes;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsBehindTheLicenceDialogWithTheWelcomeBookOnTheReadingPage() throws Exception {
        MainActivity activity = MainScreen.start();

        // The install is not from the store: the licence dialog came first.
        assertTrue(App.isSideloaded());
        assertEquals(activity.getString(R.string.license_verification_failed),
                org.robolectric.Shadows.shadowOf(MainScreen.licence).getTitle().toString());

        ViewPager pager = MainScreen.pager(activity);
        // The five pages: cover, contents, reading, sleep timer, learning.
        assertEquals(6, pager.getChildCount()); // and the title strip
        for (int id : new int[] {IdRes.coverImage, IdRes.chapter_list, IdRes.contentTextViewResId, IdRes.sleep_toggle,
                IdRes.original_text}) {
            assertNotNull(activity.findViewById(id));
        }
        // Index 2 is the third page, the reading page in the order listed above.
        assertEquals(2, pager.getCurrentItem());
        // With no book in the launch intent, the activity opens the bundled welcome book, whose
        // text starts with "Welcome".
        assertEquals("evie://Evie.epub", activity.getCurrentBook().getUri().toString());
        assertTrue(MainScreen.readingText(activity).startsWith("Welcome"));
    }
}
