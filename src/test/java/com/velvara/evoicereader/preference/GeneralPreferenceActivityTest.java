/*
 * Opens the general settings screen and works three kinds of preference: a switch, a list dialog
 * and a slider dialog. After each, the test checks that the AppPrefs getter reads the value the
 * screen wrote. Screens.service runs before the activity is built, and Screens.idle follows each
 * click so that dialogs open and settings land before the assertions.
 */
package com.velvara.evoicereader.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.*;

import com.velvara.evoicereader.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceActivityTest {

    @Test
    public void eachPreferenceWritesWhatAppPrefsReads() {
        Screens.service();
        GeneralPreferenceActivity activity = Robolectric.buildActivity(GeneralPreferenceActivity.class).setup().get();
        Screens.idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // a switch
        boolean scroll = AppPrefs.isAutoScroll();
        // A click toggles the switch, so the value read afterwards differs from the one before,
        // whatever the starting value was.
        fragment.findPreference("auto_scroll").performClick(fragment.getPreferenceScreen());
        assertNotEquals(scroll, AppPrefs.isAutoScroll());

        // a list: the left channel
        fragment.findPreference("audio_channel").performClick(fragment.getPreferenceScreen());
        Screens.idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item index 1 is the left channel, which AppPrefs reports as 1.
        shadowOf(choices).performItemClick(1);
        Screens.idle();
        assertEquals(1, AppPrefs.getAudioChannel());

        // a slider: 10 to 120 s in steps of 10
        fragment.findPreference("skip_amount").performClick(fragment.getPreferenceScreen());
        Screens.idle();
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        // With steps of 10 starting at 10, progress 5 means 10 + 5 × 10 = 60 seconds, stored only
        // once the positive button confirms the dialog.
        Screens.find(slider.getWindow().getDecorView(), SeekBar.class).setProgress(5);
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(60, AppPrefs.getSkipAmount());
    }
}
