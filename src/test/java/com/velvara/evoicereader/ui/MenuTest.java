/*
 * Checks, under Robolectric, that each item of the main screen's options menu starts the expected
 * screen, view intent or dialog, and that after a second book is opened, going back returns to the
 * welcome book. The helper started empties the queue of recorded starts, clicks one item, idles,
 * and reports the next start as a class name or as action plus data. Because of this, each
 * assertion sees only what its own click started. All steps share one MainActivity, so their order
 * matters: a dialog shown by one item is dismissed before the next item is tried.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velvara.evoicereader.R;
import com.velvara.evoicereader.preference.GeneralPreferenceActivity;
import com.velvara.evoicereader.preference.TtsPreferenceActivity;
import com.velvara.evoicereader.ui.account.LoginActivity;
import com.velvara.evoicereader.ui.account.MyAccountActivity;
import com.velvara.evoicereader.ui.contribute.AboutActivity;
import com.velvara.evoicereader.verbaliser.CloseAllAppActivities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Chooses the menu item; returns the screen it started, by class name or action. */
    private static String started(MainActivity activity, int item) throws Exception {
        // Draining every start recorded so far means the lookup after the click returns only the
        // intent this item caused. Without it, a start left from launch or from an earlier item
        // would be read as this item's.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what was started before
        }
        shadowOf(activity).clickMenuItem(item);
        // The main screen is idled before the recorded start is read, so work the menu handler
        // posts has run by then.
        MainScreen.idle(100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A start made through the application context is recorded on the application's shadow,
        // not the activity's. That queue is read when the activity's queue is empty.
        if (intent == null) intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An explicit intent is reported by its component's class name, and an implicit one as its
        // action, a space and its data URI, as in the ACTION_VIEW check below. Null means nothing
        // was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void everyMenuItemOpensItsScreenAndBackReturnsToThePreviousBook() throws Exception {
        // The device's speech engine, so no cloud engine asks for a sign-in while the menu is tried.
        MainScreen.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE).edit()
                .putString("tts_engine", "com.google.android.tts").commit();
        MainActivity activity = MainScreen.start();
        assertEquals(ReadingListActivity.class.getName(), started(activity, R.id.action_show_composition_list));
        assertEquals(SearchActivity.class.getName(), started(activity, R.id.action_show_search));
        assertEquals(GeneralPreferenceActivity.class.getName(), started(activity, R.id.action_show_general_preferences));
        assertEquals(EqualizerActivity.class.getName(), started(activity, R.id.action_show_equalizer));
        assertEquals(TtsPreferenceActivity.class.getName(), started(activity, R.id.action_show_voice_preferences));
        assertEquals(BookmarksActivity.class.getName(), started(activity, R.id.action_bookmarks));
        assertEquals(PhonemesActivity.class.getName(), started(activity, R.id.action_phonemes));
        assertEquals(LoginActivity.class.getName(), started(activity, R.id.action_show_login));
        assertEquals(MyAccountActivity.class.getName(), started(activity, R.id.action_show_my_account));
        assertEquals(PDFPreferenceActivity.class.getName(), started(activity, R.id.action_show_pdf_preferences));
        assertEquals(WebPagePreferenceActivity.class.getName(), started(activity, R.id.action_show_web_page_preferences));
        assertEquals(AboutActivity.class.getName(), started(activity, R.id.action_show_about));
        // The toolbar's home button is expected to open the same About screen as the About item.
        assertEquals(AboutActivity.class.getName(), started(activity, android.R.id.home));
        assertEquals(Intent.ACTION_VIEW + " https://docs.example/help", started(activity, R.id.action_show_visit_play_store));
        // This item's return value is ignored, because the check is on the dialog it shows, which
        // must be a bottom sheet.
        started(activity, R.id.action_show_view_options_preferences);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        // The sheet is dismissed so the next item runs with no dialog open over the activity.
        ShadowDialog.getLatestDialog().dismiss();
        started(activity, R.id.action_show_donate);
        Dialog donation = ShadowDialog.getLatestDialog();
        // The donation dialog must be showing and must not be a bottom sheet, which also shows
        // that the latest dialog is a new one and not the view options sheet.
        assertTrue(donation.isShowing() && !(donation instanceof BottomSheetDialog));
        donation.dismiss();

        // Another book, then back: the app offers to return to the welcome book.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(MainScreen.epub("sea.epub"))));
        // Loading the new book goes on after onNewIntent returns, so its title is polled with
        // waitFor.
        assertTrue(MainScreen.waitFor(() -> "Sea Tales".equals(activity.getCurrentBook().getTitle())));
        activity.onBackPressed();
        // Accepting the alert's offer is what switches the reader back. The expected result is the
        // welcome book's internal URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MainScreen.waitFor(() -> "evie://Evie.epub".equals(activity.getCurrentBook().getUri().toString())));

        // The welcome item's started intent is not checked here. The check is that the reader's
        // text becomes the welcome text.
        started(activity, R.id.action_welcome);
        assertTrue(MainScreen.waitFor(() -> MainScreen.readingText(activity).startsWith("Welcome")));
        // Exit is tried last, after every other check on the shared activity.
        assertEquals(CloseAllAppActivities.class.getName(), started(activity, R.id.action_exit));
    }
}
