package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
        MainActivity activity = MainScreen.start();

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
        chapters.getChildAt(1).findViewById(IdRes.chapter_row).performClick();
        assertTrue(MainScreen.waitFor(() -> MainScreen.pager(activity).getCurrentItem() == 2
                && MainScreen.readingText(activity).contains("The wind rose at night.")));

        // The learning page shows the sentence the reading is at.
        MainScreen.pager(activity).setCurrentItem(4);
        assertTrue(MainScreen.waitFor(() -> "The boats came home.".equals(text(activity, IdRes.original_text).trim())));
    }
}
