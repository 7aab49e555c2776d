package com.velvara.evoicereader.ui;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Robolectric's equalizer keeps band levels in a form its getBandLevel cannot read back; this one
 * keeps them, within a range of -15 to 15 dB.
 */
@Implements(Equalizer.class)
public class ShadowBandLevels extends ShadowEqualizer {
    private final short[] levels = new short[5];

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }
}
