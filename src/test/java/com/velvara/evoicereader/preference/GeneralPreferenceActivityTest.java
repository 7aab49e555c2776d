package com.velvara.evoicereader.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.*;
import android.widget.*;

import com.velvara.evoicereader.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceActivityTest {

    static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPreferenceWritesWhatAppPrefsReads() {
        Screens.service();
        GeneralPreferenceActivity activity = Robolectric.buildActivity(GeneralPreferenceActivity.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // a switch
        boolean scroll = AppPrefs.isAutoScroll();
        fragment.findPreference("auto_scroll").performClick(fragment.getPreferenceScreen());
        assertNotEquals(scroll, AppPrefs.isAutoScroll());

        // a list: the left channel
        fragment.findPreference("audio_channel").performClick(fragment.getPreferenceScreen());
        idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(choices).performItemClick(1);
        idle();
        assertEquals(1, AppPrefs.getAudioChannel());

        // a slider: 10 to 120 s in steps of 10
        fragment.findPreference("skip_amount").performClick(fragment.getPreferenceScreen());
        idle();
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        findSeekBar(slider.getWindow().getDecorView()).setProgress(5);
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(60, AppPrefs.getSkipAmount());
    }
}
