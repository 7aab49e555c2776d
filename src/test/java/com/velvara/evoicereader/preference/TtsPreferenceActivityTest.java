/*
 * Registers a fake speech engine package and two US voices with Robolectric, then opens the speech
 * settings screen on a running Verbaliser. It picks the engine, picks a voice and moves the rate
 * slider, checking the service and AppPrefs after each step. choose opens a list preference's
 * dialog and returns its list, and pick clicks the entry with a given label. The fragment field
 * must be set before choose is used.
 */
package com.velvara.evoicereader.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.preference.PreferenceFragment;
import android.speech.tts.*;
import android.widget.ListView;

import com.velvara.evoicereader.ui.Screens;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TtsPreferenceActivityTest {
    /**
     * Package name of the fake engine; it is also the value AppPrefs should hold once the engine
     * is chosen.
     */
    private static final String ENGINE = "com.google.android.tts";

    private PreferenceFragment fragment;

    /**
     * Clicking the preference opens its dialog; idling lets the dialog show before the latest
     * dialog's list is read.
     */
    private ListView choose(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        Screens.idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /**
     * Matches labels against each adapter item's toString, clicks the first match and idles so the
     * choice takes effect; if nothing matches, the test fails naming the label.
     */
    private static void pick(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void choosesEngineAndVoiceSetsTheRateAndSpeaksASample() throws Exception {
        // This ResolveInfo makes the package manager report the package as answering the TTS
        // service intent, which puts the engine on the list under the label "Speech Services".
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = ENGINE;
        engine.serviceInfo.name = ENGINE + ".Service";
        engine.serviceInfo.nonLocalizedLabel = "Speech Services";
        shadowOf(Screens.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Two voices for one locale, so the voice list has exactly two entries.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-two", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        Verbaliser service = Screens.service();
        Screens.openWithDeviceEngine(service);
        TtsPreferenceActivity activity = Robolectric.buildActivity(TtsPreferenceActivity.class).setup().get();
        Screens.idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // the engine: once it is ready it is kept for the book's language and says a sample
        Screens.app().getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        pick(choose("tts_engine"), "Speech Services");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit fires, so the sample spoken once the engine is
        // ready succeeds.
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Storing the engine and speaking the sample happen after init, so waitFor lets the app
        // run until each has happened.
        assertTrue(Screens.waitFor(() -> ENGINE.equals(AppPrefs.getTtsEngine(service.getBookLanguage()))));
        assertTrue(Screens.waitFor(() -> Screens.lastSynthesized() != null));

        // the voice
        ListView voices = choose("tts_voice");
        assertEquals(2, voices.getAdapter().getCount());
        String second = voices.getAdapter().getItem(1).toString();
        pick(voices, second);
        // The service adopts the picked entry's label as its current voice id.
        assertEquals(second, service.getCurrentVoiceId());

        // the rate
        fragment.findPreference("speech_rate").performClick(fragment.getPreferenceScreen());
        Screens.idle();
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.SeekBar bar = Screens.find(slider.getWindow().getDecorView(), android.widget.SeekBar.class);
        // Moving the bar to its maximum and confirming should bring the service's rate to its
        // maximum rate, within 0.01.
        bar.setProgress(bar.getMax());
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(service.getMaxRate(), service.getRate(), 0.01f);
    }
}
