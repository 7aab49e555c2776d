/*
 * Opens the equalizer screen for one audio session, moves the first band to its top and the
 * loudness slider to 700, then checks that AppPrefs holds both. It also checks that another
 * session's equalizer already has that band level, and that a screen opened for that session shows
 * the same slider positions. ShadowBandLevels is installed as an extra shadow through @Config.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import org.robolectric.shadows.ShadowAudioEffect;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.res.IdRes;

import com.velvara.evoicereader.preference.AppPrefs;

import equalizer.EqualizerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandLevels.class)
public class EqualizerActivityTest {

    /**
     * The session id goes in the "AudioSessionId" extra; setup takes the activity through create,
     * start and resume.
     */
    private static EqualizerActivity open(int session) {
        Intent intent = new Intent(Screens.app(), EqualizerActivity.class).putExtra("AudioSessionId", session);
        return Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
    }

    /** The slider of the first band: its column's vertical seek bar layout holds the bar. */
    private static SeekBar firstBand(EqualizerActivity activity) {
        // The views nest as bands, then one column per band, then the slider layout inside the
        // column, then the bar inside that, hence two getChildAt(0) steps before the bar.
        ViewGroup bands = activity.findViewById(IdRes.equalizerBands);
        ViewGroup slider = (ViewGroup) ((ViewGroup) bands.getChildAt(0)).getChildAt(0);
        return (SeekBar) slider.getChildAt(0);
    }

    @Test
    public void bandAndLoudnessAreKeptAndRestored() {
        Screens.service();
        // Registers effect descriptors for the equalizer, loudness enhancer and virtualizer, so
        // the shadowed effect system reports them as available to the screen.
        for (java.util.UUID type : new java.util.UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER,
                AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER, AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), type.toString(),
                    AudioEffect.EFFECT_INSERT, "effect", "test"));
        }
        EqualizerActivity activity = open(7);
        SeekBar band = firstBand(activity);
        band.setProgress(band.getMax());
        SeekBar loudness = activity.findViewById(IdRes.loudnessSeekBar);
        loudness.setProgress(700);

        // getBandLevelRange returns {min, max}; index 1 is the top level, which a band at full
        // progress should store.
        short top = EqualizerHelper.getEqualizer(7).getBandLevelRange()[1];
        assertEquals(top, AppPrefs.getEqualizerBands()[0]);
        assertEquals(700, AppPrefs.getLoudnessGain());

        // another session gets the same settings
        assertEquals(top, EqualizerHelper.getEqualizer(8).getBandLevel((short) 0));
        EqualizerActivity again = open(8);
        assertEquals(band.getMax(), firstBand(again).getProgress());
        assertEquals(700, ((SeekBar) again.findViewById(IdRes.loudnessSeekBar)).getProgress());
    }
}
