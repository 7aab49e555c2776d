/*
 * Drives MainActivity's reading page in Robolectric, with text laid out natively so that screen
 * coordinates map to characters. Each test starts the activity on a test EPUB through MainScreen
 * and waits until the expected text is on the page before acting. touch turns a phrase into a
 * point on the laid-out TextView and sends a long press or a tap. choose then clicks an item of
 * the popup menu that the touch opened, and highlight reads back which text carries a span of a
 * given background colour. event builds multi-finger MotionEvents so the pinch test can feed a
 * zoom gesture to the scroller.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.reader.settings.TwoColorSpan;
import app.res.IdRes;

import com.velvara.evoicereader.R;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.TranslatorLinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out as on a device, so a touch finds its sentence
public class ReadingPageTest {

    /** Touches the reading page's text on the first character of this phrase, long or short. */
    private static void touch(MainActivity activity, String phrase, boolean longPress) throws Exception {
        TextView text = activity.findViewById(IdRes.contentTextViewResId);
        Layout layout = text.getLayout();
        // indexOf plus one gives the offset just after the phrase's first character, so x falls on
        // that character's trailing edge; a phrase found at index 10 gives offset 11. A phrase
        // that is not found gives indexOf -1 and so offset 0, the start of the text.
        int at = text.getText().toString().indexOf(phrase) + 1;
        // Layout positions are relative to the text area, so the total left padding is added to
        // turn them into view coordinates.
        float x = layout.getPrimaryHorizontal(at) + text.getTotalPaddingLeft();
        // Four pixels above the baseline keeps y inside the glyphs of that line rather than in the
        // space below it.
        float y = layout.getLineBaseline(layout.getLineForOffset(at)) - 4 + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // performLongClick fires the view's long-click handling right after the down event,
            // without waiting out the long-press timeout.
            text.performLongClick();
        } else {
            // The up event shares the down time and comes 50 ms later, well under the long-press
            // timeout, so the pair reads as a tap.
            text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        MainScreen.idle(400);
    }

    private static void choose(int item) throws Exception {
        // This acts on the popup shown most recently, so it must follow the touch or key that
        // opened it; the click goes straight to the menu's item listener, not through a view.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        MainScreen.idle(200);
    }

    /**
     * Returns the text under the first TwoColorSpan whose background equals the given colour
     * resource, or an empty string when no span has it; spans of other colours are passed over.
     */
    private static String highlight(MainActivity activity, int colour) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(IdRes.contentTextViewResId)).getText();
        for (TwoColorSpan span : text.getSpans(0, text.length(), TwoColorSpan.class)) {
            if (span.getBackgroundColor() == activity.getColor(colour)) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return "";
    }

    @Test
    public void menusOfTheTextSearchAndFullScreen() throws Exception {
        MainActivity activity = MainScreen.start(new Intent(Intent.ACTION_VIEW).setClass(MainScreen.context(), MainActivity.class)
                .setData(Uri.fromFile(MainScreen.epub("sea.epub"))));
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).contains("The gulls cried")));

        // Long press on a sentence: its menu; copy it, edit its bookmark and its pronunciation, translate it.
        touch(activity, "The gulls cried", true);
        // A long press selects the whole sentence around the touched point; trim allows for
        // spacing around it in the page text.
        assertEquals("The gulls cried over the nets.", highlight(activity, R.color.selection_background).trim());
        // After item 50 the clipboard must hold the sentence; no new touch comes in between, so
        // the following choices act on the same menu.
        choose(50);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("The gulls cried over the nets.", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        // After item 20 the bookmark editor is started for a result, with the sentence's position
        // "0:1" in its bookmark extra.
        choose(20);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditBookmarkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("0:1", started.getStringExtra("bookmark"));
        choose(25);
        assertEquals(EditPhonemeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The package that TranslatorLinks names is installed before item 40 so the package
        // manager can find it; the activity then started must carry the sentence as EXTRA_TEXT.
        PackageInfo translator = new PackageInfo();
        translator.packageName = TranslatorLinks.getTranslatorPackage();
        shadowOf(activity.getPackageManager()).installPackage(translator);
        choose(40);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("The gulls cried over the nets.", share.getStringExtra(Intent.EXTRA_TEXT).trim());

        // Read from here.
        touch(activity, "The gulls cried", true);
        // After item 10 the reading position moves to the pressed sentence, reported as "0:1", the
        // same position the bookmark editor received.
        choose(10);
        assertTrue(MainScreen.waitFor(() -> "0:1".equals(activity.getCurrentBook().getPositionLabel())));

        // Search: the search screen sends the phrase, the reading page finds it in the next chapter.
        shadowOf(activity).clickMenuItem(R.id.action_show_search);
        // The search screen itself is never run: the test takes the Messenger handed to it and
        // sends the query in its place.
        Messenger search = shadowOf(activity).getNextStartedActivity().getParcelableExtra("SEARCH_HANDLER");
        search.send(Message.obtain(null, 2, "waves"));
        // Both must hold: a search-coloured span on exactly "waves", and the page now showing the
        // next chapter's text, where the phrase is.
        assertTrue(MainScreen.waitFor(() -> "waves".equals(highlight(activity, R.color.search_background))));
        assertTrue(MainScreen.readingText(activity).contains("The wind rose at night."));

        // A tap on an internal link offers to open it; it leads to the next chapter.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(MainScreen.epub("sea2.epub"))));
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).contains("On to the storm")));
        touch(activity, "On to the storm", false);
        // A short tap on the link text opens a popup menu; after item 16 the page must show the
        // linked chapter.
        choose(16);
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).contains("The wind rose at night.")));

        // Full screen from the menu; the back key leaves it.
        shadowOf(activity).clickMenuItem(R.id.action_show_full_screen);
        assertTrue(activity.isFullScreen());
        assertFalse(activity.getActionBar().isShowing());
        activity.onBackPressed();
        assertFalse(activity.isFullScreen());
        // Full screen ends at once on back, but the action bar comes back later, hence the wait.
        assertTrue(MainScreen.waitFor(() -> activity.getActionBar().isShowing()));
    }

    /**
     * Builds one MotionEvent from x,y pairs, one finger per pair with pointer ids 0 upward, all
     * sharing the gesture's down time; n rounds down, so an odd trailing value is ignored.
     */
    private static MotionEvent event(long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is read now, so successive moves carry later times than the down event.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pageFlipAndPinchZoom() throws Exception {
        MainActivity activity = MainScreen.start(new Intent(Intent.ACTION_VIEW).setClass(MainScreen.context(), MainActivity.class)
                .setData(Uri.fromFile(MainScreen.epub("sea.epub"))));
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).contains("The gulls cried")));
        View scroller = activity.findViewById(IdRes.scrollViewResId);
        TextView text = activity.findViewById(IdRes.contentTextViewResId);
        // The text size is taken before the gesture so that growth can be measured against it.
        float size = text.getTextSize();

        // A page flip past the end of the chapter asks for the next one (the scroller's
        // listener calls this); the reading page opens it.
        activity.setReaderPosition(1);
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).contains("The wind rose at night.")));

        // Two fingers move apart: the text grows, and the zoom is kept.
        long down = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 90, 90));
        // The second finger goes down as pointer index 1, shifted into the action's index bits,
        // while the first stays at (90,90).
        scroller.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 90, 230, 230));
        // Ten moves of 8 px per finger per axis spread the fingers from 140 px apart on each axis
        // to 300, about 198 px to 424 px diagonally, a span ratio near 2.1, well above the 1.3
        // checked below.
        for (int step = 1; step <= 10; step++) {
            MainScreen.idle(10);
            scroller.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 90 - 8 * step, 90 - 8 * step, 230 + 8 * step, 230 + 8 * step));
        }
        // Lifting pointer 1 at the final spread ends the two-finger gesture before the last finger
        // comes up.
        scroller.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 310, 310));
        scroller.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));
        assertTrue(MainScreen.waitFor(() -> text.getTextSize() > size * 1.3f));
        // The larger size must also be saved as the scale factor in AppPrefs, so the zoom outlasts
        // this page.
        assertTrue(AppPrefs.getScaleFactor() > 1.3f);
    }

    @Test
    public void theCentreKeyOpensTheMenuOnceOnRelease() throws Exception {
        MainActivity activity = MainScreen.start();
        View scroller = activity.findViewById(IdRes.scrollViewResId);
        // The D-pad has moved the focus to the page.
        scroller.setFocusableInTouchMode(true);
        scroller.requestFocus();
        scroller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Pressing the centre key alone must not open the menu; only its release does, so one
        // press opens it once.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        scroller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
    }
}
