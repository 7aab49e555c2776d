/*
 * Opens a book through Screens and adds one blue note reading "Rainy" on sentence 0 of chapter 1.
 * It then drives the bookmarks screen on the blue tab: opening, removing and editing that note,
 * sharing or saving the notes, and checking that the screens release the service when destroyed.
 * Each test starts from the state setUp builds, and press reaches the first row's buttons through
 * the adapter.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.*;

import app.book.*;
import app.dialog.ColorScheme;
import app.reader.model.Annotation;
import app.res.IdRes;

import com.velvara.evoicereader.preference.GeneralPreferenceActivity;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    private BookSession book;
    private BookmarksActivity activity;

    /**
     * The note is added to the book before the activity is built and the blue tab is clicked, so
     * the list's first row is that note.
     */
    @Before
    public void setUp() throws Exception {
        Verbaliser service = Screens.service();
        book = Screens.openBook(service);
        Annotation note = book.createNote(new Sentence(1, 0), ColorScheme.blue);
        note.setNote("Rainy");
        book.addNote(note);
        activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        Screens.idle();
        // the blue tab
        ((ViewGroup) activity.findViewById(IdRes.A0)).getChildAt(1).performClick();
    }

    private ListView list() {
        return activity.findViewById(IdRes.bookmark_list);
    }

    /**
     * getView with a null convert view builds row 0 afresh, so its buttons can be clicked without
     * laying out the ListView.
     */
    private void press(int button) {
        list().getAdapter().getView(0, null, list()).findViewById(button).performClick();
    }

    @Test
    public void listsOpensAndDeletesTheBooksBookmarks() {
        // One note was added, so the list shows one row.
        assertEquals(1, list().getAdapter().getCount());
        press(IdRes.bookmark_open_button);
        // Opening a bookmark ends the screen with result code 11 and puts the note's position, as
        // Sentence text, in the "bookmark" extra, which parses back to chapter 1.
        assertEquals(11, shadowOf(activity).getResultCode());
        assertEquals(1, Sentence.parse(shadowOf(activity).getResultIntent().getStringExtra("bookmark")).chapter);

        press(IdRes.bookmark_remove_button);
        // Removing deletes the note from the book, so there is no note at that position
        // afterwards.
        assertNull(book.getNoteAt(new Sentence(1, 0)));
    }

    @Test
    public void editsTheNote() {
        press(IdRes.bookmark_edit_button);
        // The edit button starts EditBookmarkActivity for a result; its intent is replayed into a
        // new controller to run the editor.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<EditBookmarkActivity> editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup();
        Screens.idle();
        ((EditText) editor.get().findViewById(IdRes.w0)).setText("Wet");
        // Clicking this view saves the text typed into w0: the editor ends with result code 2 and
        // the book's note now reads "Wet".
        editor.get().findViewById(IdRes.Z2).performClick();
        assertEquals(2, shadowOf(editor.get()).getResultCode());
        assertEquals("Wet", book.getNoteAt(new Sentence(1, 0)).getNote());
    }

    @Test
    public void theScreensLetGoOfTheServiceWhenClosed() {
        press(IdRes.bookmark_edit_button);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This is the count of bound connections before any of the screens below exist. Each
        // screen is created and destroyed in turn, so an equal count afterwards means each one
        // unbound what it bound.
        int bound = shadowOf(Screens.app()).getBoundServiceConnections().size();
        Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().destroy();
        Robolectric.buildActivity(BookmarksActivity.class).setup().destroy();
        Robolectric.buildActivity(PhonemesActivity.class).setup().destroy();
        Robolectric.buildActivity(GeneralPreferenceActivity.class).setup().destroy();
        assertEquals(bound, shadowOf(Screens.app()).getBoundServiceConnections().size());
    }

    @Test
    public void sharesTheNotesOrSavesThemToAFile() throws Exception {
        // Menu item Q shares the notes; the started intent is a chooser that wraps the ACTION_SEND
        // intent under EXTRA_INTENT.
        activity.onOptionsItemSelected(new RoboMenuItem(IdRes.Q));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("My notes:\tRainy"));

        // Without an app to share with, the notes are offered for saving to a file.
        shadowOf(Screens.app()).checkActivities(true);
        Screens.handled(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain"));
        activity.onOptionsItemSelected(new RoboMenuItem(IdRes.Q));
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());

        // A cancelled save says nothing; a chosen file gets the notes.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Keeping the earlier dialog lets the test see that a cancelled result shows no new
        // dialog.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        File file = new File(Screens.app().getFilesDir(), "notes.txt");
        // The OK result carries a file URI in the app's files directory, and the activity writes
        // the notes there.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Rainy"));
    }
}
