/*
 * Exercises the pronunciation rule screens, PhonemesActivity for the list and EditPhonemeActivity
 * for one rule, against a Verbaliser service whose book is open on the device speech engine. Rules
 * saved in the editor are read back through service.getPronunciation, which returns a Bookmark
 * holding the replacement. Other tests cover several more cases: export and import through
 * document requests, the match view that shows a hit with the sentence before it, a save that
 * keeps rules found after an unreadable entry, and the error dialog when the rules file cannot be
 * written.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.*;

import app.reader.settings.TwoColorSpan;
import app.res.*;
import app.speech.Bookmark;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhonemesActivityTest {

    /**
     * Builds and sets up the editor with the given intent, then idles so that work it posts at
     * start has run before the test reads its fields.
     */
    private static EditPhonemeActivity editor(Intent intent) {
        EditPhonemeActivity editor = Robolectric.buildActivity(EditPhonemeActivity.class, intent).setup().get();
        Screens.idle();
        return editor;
    }

    private static void type(Activity a, String pattern, String replacement) {
        ((EditText) a.findViewById(IdRes.patternEdit)).setText(pattern);
        ((EditText) a.findViewById(IdRes.phonemesEdit)).setText(replacement);
    }

    @Test
    public void addsEditsTestsDeletesExportsAndImportsRules() throws Exception {
        Verbaliser service = Screens.service();
        Screens.openWithDeviceEngine(service);
        ActivityController<PhonemesActivity> controller = Robolectric.buildActivity(PhonemesActivity.class).setup();
        PhonemesActivity list = controller.get();
        Screens.idle();

        // add
        list.onOptionsItemSelected(new RoboMenuItem(IdRes.action_add));
        // Robolectric records the started editor instead of launching it, so its intent is
        // replayed into a new editor.
        EditPhonemeActivity add = editor(shadowOf(list).getNextStartedActivityForResult().intent);
        type(add, "cat", "kitty");
        add.findViewById(IdRes.saveButton).performClick();
        // Saving a new rule finishes with result code 3, while saving an edited one finishes with
        // 2.
        assertEquals(3, shadowOf(add).getResultCode());
        assertEquals("kitty", service.getPronunciation("cat").getPronunciation());

        // edit, then test: the engine says the replacement
        EditPhonemeActivity edit = editor(new Intent(Screens.app(), EditPhonemeActivity.class).putExtra("phoneme", "cat"));
        assertEquals("kitty", ((EditText) edit.findViewById(IdRes.phonemesEdit)).getText().toString());
        ((EditText) edit.findViewById(IdRes.phonemesEdit)).setText("puss");
        // The test button speaks the replacement as typed, before it is saved.
        edit.findViewById(IdRes.testSecondButton).performClick();
        assertTrue(Screens.waitFor(() -> "puss".equals(Screens.lastSynthesized())));
        edit.findViewById(IdRes.saveButton).performClick();
        assertEquals(2, shadowOf(edit).getResultCode());
        assertEquals("puss", service.getPronunciation("cat").getPronunciation());

        // export to a file, delete, import it back
        list.onVerbaliserConnected();
        // Screens.handled receives the exact create and open document intents that export and
        // import start.
        Screens.handled(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"));
        Screens.handled(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json")
                .addCategory(Intent.CATEGORY_OPENABLE).addCategory(Intent.CATEGORY_DEFAULT));
        File file = new File(Screens.app().getFilesDir(), "rules.json");
        list.onOptionsItemSelected(new RoboMenuItem(IdRes.action_export));
        // Export asks first, and its positive button starts the create request, which is answered
        // with rules.json in the files directory.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A non-empty file shows that the rules were written to the returned URI.
        assertTrue(file.length() > 0);

        ListView rows = list.findViewById(IdRes.phoneme_list);
        // getView builds row 0 straight from the adapter, so no layout pass of the ListView is
        // needed.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(IdRes.delete_button).performClick();
        assertNull(service.getPronunciation("cat"));

        list.onOptionsItemSelected(new RoboMenuItem(IdRes.action_import));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The same file is returned to the open request, so import reads back what export wrote.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Bookmark back = service.getPronunciation("cat");
        // The imported rule carries the edited replacement and not the first one.
        assertEquals("puss", back.getPronunciation());
    }

    @Test
    public void matchesShowTheSentenceBeforeAndTheirColours() throws Exception {
        Verbaliser service = Screens.service();
        // The book's scroll position is saved before the editor opens, so the match search has it
        // to read.
        AppPrefs.setScrollPos(Screens.openWithDeviceEngine(service).getBookDir(), "1:0");
        EditPhonemeActivity edit = editor(new Intent(Screens.app(), EditPhonemeActivity.class));
        // The replacement is left empty, because finding matches only uses the pattern.
        type(edit, "cat", "");
        edit.findViewById(IdRes.findMatchesButton).performClick();
        Spanned shown = (Spanned) ((TextView) edit.findViewById(IdRes.matchesText)).getText();
        // the chapter of the saved scroll position, the match with the sentence before it
        assertTrue(shown.toString().startsWith("Rain fell all day. The cat"));
        int at = shown.toString().indexOf("cat");
        boolean matchColour = false;
        // The match may carry several TwoColorSpans. One span over its three letters with the
        // match background colour is enough.
        for (TwoColorSpan span : shown.getSpans(at, at + 3, TwoColorSpan.class)) {
            matchColour |= span.getBackgroundColor() == edit.getColor(ColorRes.matchBackground);
        }
        assertTrue(matchColour);
    }

    @Test
    public void keepsTheRulesAfterAnUnreadableOneWhenSaving() throws Exception {
        // The first entry has no word, so it cannot be read as a rule, but the entry after it must
        // still be kept.
        File rules = new File(Screens.app().getFilesDir(), "pronunciations.json");
        Files.write(rules.toPath(), "[{\"pronunciation\":\"x\"},{\"word\":\"cat\",\"pronunciation\":\"kitty\"}]"
                .getBytes(StandardCharsets.UTF_8));
        Verbaliser service = Screens.service();
        Screens.openWithDeviceEngine(service);
        // Saving another rule rewrites the file, and the check is that the earlier readable rule
        // is still in it.
        service.savePronunciation(new Bookmark("dog", "doggy"));
        assertTrue(new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8).contains("kitty"));
    }

    @Test
    public void speaksTheShownMatchAfterNoEarlierMatchIsFound() throws Exception {
        Verbaliser service = Screens.service();
        AppPrefs.setScrollPos(Screens.openWithDeviceEngine(service).getBookDir(), "1:0");
        EditPhonemeActivity edit = editor(new Intent(Screens.app(), EditPhonemeActivity.class));
        type(edit, "cat", "kitty");
        edit.findViewById(IdRes.findMatchesButton).performClick();
        // Previous is pressed while the first match is shown. With no earlier match, speaking must
        // still use the shown one.
        edit.findViewById(IdRes.previousMatchButton).performClick();
        edit.findViewById(IdRes.speakOriginalButton).performClick();
        assertTrue(Screens.waitFor(() -> String.valueOf(Screens.lastSynthesized()).startsWith("The cat came home.")));
    }

    @Test
    public void aFailedSaveShowsTheErrorAndClosesWhenItIsDismissed() throws Exception {
        // A directory at the rules file's path makes writing that file fail.
        assertTrue(new File(Screens.app().getFilesDir(), "pronunciations.json").mkdir());
        Screens.openWithDeviceEngine(Screens.service());
        EditPhonemeActivity add = editor(new Intent(Screens.app(), EditPhonemeActivity.class));
        type(add, "cat", "kitty");
        add.findViewById(IdRes.saveButton).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The editor stays open until the error is acknowledged.
        assertFalse(add.isFinishing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(add.isFinishing());
        // Closing after the error leaves RESULT_CANCELED as the result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }
}
