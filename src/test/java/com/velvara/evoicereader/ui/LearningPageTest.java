package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.Accounts;
import app.auth.AwsSdkTestRunner;
import app.res.IdRes;

import com.velvara.evoicereader.preference.AppPrefs;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The learning page with the translation, which reaches the local backend through the AWS SDK. */
@RunWith(AwsSdkTestRunner.class)
public class LearningPageTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theLearningPageShowsTheTranslation() throws Exception {
        Accounts.start();
        Accounts.signInNewUser();
        AppPrefs.setTranslationLanguage("Spanish");
        MainScreen.context().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE).edit()
                .putString("tts_engine", "com.google.android.tts").commit();
        MainActivity activity = MainScreen.start();
        MainScreen.startSpeechEngine();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        MainScreen.pager(activity).setCurrentItem(4);
        assertTrue(MainScreen.waitFor(() -> text(activity, IdRes.original_text).startsWith("Welcome")));
        // The second mode pauses after the original sentence.
        ((Spinner) activity.findViewById(IdRes.learn_mode_spinner)).setSelection(1);

        // Translation on: the app asks first, then the sentence comes back in Spanish.
        activity.findViewById(IdRes.translation_switch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MainScreen.waitFor(() -> text(activity, IdRes.translation_text).contains("Este libro corto")));
        // Read with the Spanish voice ready: the service pauses after the original, and the page
        // counts that pause down (frames drawn as the clock moves, so the count can be seen).
        MainScreen.startSpeechEngine();
        ShadowChoreographer.setPaused(true);
        activity.findViewById(IdRes.play_button).performClick();
        assertTrue(MainScreen.waitFor(() -> ((ProgressBar) activity.findViewById(IdRes.original_pause_progress)).getProgress() > 0));
    }

    @Test
    public void theLearningPageKeepsItsControlsInView() throws Exception {
        MainActivity activity = MainScreen.start();
        MainScreen.pager(activity).setCurrentItem(4);
        assertTrue(MainScreen.waitFor(() -> text(activity, IdRes.original_text).startsWith("Welcome")));
        // The buttons and the translation switch are as tall as they are, not squeezed away.
        ViewGroup controls = activity.findViewById(IdRes.controls_scroll);
        View content = controls.getChildAt(0);
        assertTrue(MainScreen.waitFor(() -> content.getHeight() > 0 && controls.getHeight() == content.getHeight()));
    }
}
