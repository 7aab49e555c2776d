/*
 * Builds a screen of audio-effect controls for one audio session, whose id comes from the
 * "AudioSessionId" intent extra (-1 when absent). onCreate gets an Equalizer, LoudnessEnhancer and
 * Virtualizer from EqualizerHelper, creates its own NoiseSuppressor, builds one vertical slider
 * per equalizer band, and wires switches and seek bars to listeners that write straight to the
 * effect objects and, for some, to AppPrefs. The equalizer switch, the reset button and the band
 * listeners all share one array of band sliders. Any exception during setup is logged, reported in
 * a dialog and closes the activity.
 */
package com.velvara.evoicereader.ui;

import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import app.reader.settings.VerticalSeekBarLayout;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import equalizer.EqualizerHelper;
import logging.AppLog;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

/**
 * Views are built at run time in onCreate. The listener logic lives in static methods and static
 * nested classes that receive the effects and views they act on, so they keep no reference to the
 * activity.
 */
public class EqualizerActivity extends ThemedActivity {
    /**
     * Session whose effects are controlled. It is passed to EqualizerHelper and
     * NoiseSuppressor.create and is -1 if the intent lacks the extra.
     */
    int audioSessionId;
    /**
     * Kept so onDestroy can release the suppressor this activity created. The effects obtained
     * from EqualizerHelper are not released here.
     */
    private NoiseSuppressor noiseSuppressorEffect;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent
        final Intent intent = getIntent();
        audioSessionId = intent.getIntExtra("AudioSessionId", -1);

        // set layout
        setContentView(LayoutIds.activityEqualizer);

        // All setup runs inside one try, so a failure getting or configuring any effect ends the
        // whole screen through the catch at the end.
        try {
            // get equalizer
            final LinearLayout linearLayout = findViewById(IdRes.equalizerBands);
            final Equalizer equalizer = EqualizerHelper.getEqualizer(audioSessionId);
            // getBandLevelRange returns {min, max} in millibels, for example {-1500, 1500}.
            // Sliders work on the offset from min, so that range becomes progress 0 to 3000.
            final short[] bandRange = equalizer.getBandLevelRange();
            final short maxLevel = bandRange[1];
            final short minLevel = bandRange[0];
            final short numberOfBands = equalizer.getNumberOfBands();
            final View noEqualizer = findViewById(IdRes.noEqualizer);
            final SwitchCompat equalizerStatus = findViewById(IdRes.equalizerSwitch);
            // With no bands, the switch is shown off and disabled, no sliders are created, and the
            // reset button gets no listener.
            if (numberOfBands <= 0) {
                // the equalizer is not available
                noEqualizer.setVisibility(View.VISIBLE);
                equalizerStatus.setChecked(false);
                equalizerStatus.setEnabled(false);
            } else {
                // the equalizer is available
                noEqualizer.setVisibility(View.GONE);

                // setup the layout
                linearLayout.setWeightSum(numberOfBands);
                // The weight sum equals the band count, and each band column gets weight 1 in
                // addBandSlider, so the columns share the width equally.
                linearLayout.setMeasureWithLargestChildEnabled(true);

                // initialize the view array with the same size as the number of
                // bands
                final VerticalSeekBarLayout[] seekBarLayouts = new VerticalSeekBarLayout[numberOfBands];

                // create a view for each band
                for (short band = 0; band < numberOfBands; band++) {
                    // Fills seekBarLayouts[band]. The array must be complete before the enabling
                    // loop below and before the toggle and reset handlers iterate it.
                    addBandSlider(linearLayout, equalizer, maxLevel, minLevel, seekBarLayouts, band);
                } // for each band

                // enable the equalizer status
                final boolean equalizerEnabled = equalizer.getEnabled();
                equalizerStatus.setEnabled(true);
                // The switch is set before its listener is attached further down, so this initial
                // state does not run onEqualizerToggled or write to AppPrefs.
                equalizerStatus.setChecked(equalizerEnabled);

                // enable/disable sliders
                for (int index = 0; index < numberOfBands; index++) {
                    // Sliders follow the effect's current state, so a disabled equalizer shows
                    // greyed-out bands.
                    seekBarLayouts[index].setEnabled(equalizerEnabled);
                }

                // setup event handlers
                equalizerStatus.setOnCheckedChangeListener((compoundButton,isChecked) -> onEqualizerToggled(equalizer,seekBarLayouts,compoundButton,isChecked));
                // Reset closes over the same equalizer, level range and slider array used to build
                // the bands.
                findViewById(IdRes.resetButton).setOnClickListener(view -> resetBands(numberOfBands, equalizer, maxLevel, minLevel, seekBarLayouts,view));
            }


            // setup loudness enhancer slider
            final LoudnessEnhancer loudnessEnhancer = EqualizerHelper.getLoudnessEnhancer(audioSessionId);
            final AppCompatSeekBar loudnessGainSeekBar = findViewById(IdRes.loudnessSeekBar);
            // Target gain is in millibels, so the slider spans 0 to 1500 mB. The float gain is
            // truncated to int for the position. It is set before the listener, so nothing is
            // written back yet.
            loudnessGainSeekBar.setMax(1500);
            loudnessGainSeekBar.setProgress((int) loudnessEnhancer.getTargetGain());
            loudnessGainSeekBar.setOnSeekBarChangeListener(new LoudnessGainListener(loudnessEnhancer));

            // setup virtualizer
            final AppCompatSeekBar virtualizerSeekBar = findViewById(IdRes.virtualizerSeekBar);
            final SwitchCompat virtualizerSwitch = findViewById(IdRes.virtualizerSwitch);
            final Virtualizer virtualizer = EqualizerHelper.getVirtualizer(audioSessionId);
            // Virtualizer strength runs from 0 to 1000. If the device cannot vary it, a switch
            // stands in and maps on/off to 1000/0 in onVirtualizerToggled.
            if (virtualizer.getStrengthSupported()) {
                // allow to change the strength
                virtualizerSwitch.setVisibility(View.GONE);
                virtualizerSeekBar.setVisibility(View.VISIBLE);
                virtualizerSeekBar.setMax(1000);
                // The position is set before the listener is attached, so opening the screen does
                // not rewrite the strength or the preference.
                virtualizerSeekBar.setProgress(virtualizer.getRoundedStrength());
                virtualizerSeekBar.setOnSeekBarChangeListener(new VirtualizerStrengthListener(virtualizer));
            } else {
                // just enable it or disable it
                virtualizerSeekBar.setVisibility(View.GONE);
                virtualizerSwitch.setVisibility(View.VISIBLE);
                virtualizerSwitch.setVisibility(View.VISIBLE);
                virtualizerSwitch.setChecked(virtualizer.getEnabled());
                virtualizerSwitch.setOnCheckedChangeListener((compoundButton,isChecked) -> onVirtualizerToggled(virtualizer,compoundButton,isChecked));
            }


            // setup the noise suppressor
            final SwitchCompat noiseSuppressorSwitch = findViewById(IdRes.noiseSuppressorSwitch);
            final TextView noiseSuppressorText = findViewById(IdRes.noiseSuppressorText);

            // only show if the device supports noise suppressor
            final NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            // Stored before the null check, so onDestroy's null test covers both outcomes.
            noiseSuppressorEffect = noiseSuppressor;
            if (noiseSuppressor != null) {
                // the device supports it : create the switch
                noiseSuppressorSwitch.setVisibility(View.VISIBLE);
                noiseSuppressorText.setVisibility(View.VISIBLE);
                noiseSuppressorSwitch.setChecked(noiseSuppressor.getEnabled());
                noiseSuppressorSwitch.setOnCheckedChangeListener((compoundButton,isChecked) -> onNoiseSuppressorToggled(noiseSuppressor,compoundButton,isChecked));
            } else {
                // not supported
                noiseSuppressorSwitch.setVisibility(View.GONE);
                noiseSuppressorText.setVisibility(View.GONE);
            }

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (final Exception e) {
            // The failure is logged only if the tag allows errors. The dialog and finish happen in
            // every case, so a partly built screen is never left open.
            if (AppLog.isLoggable("EQ_ACTIVITY", android.util.Log.ERROR)) {
                AppLog.error("EQ_ACTIVITY", "Failed to create the equalizer layout.", e);
            }
            DialogHelper.showMessageDialog(this,StringIds.equalizerErrorTitle,StringIds.equalizerErrorMessage);
            finish();
        }
    }

    /**
     * adds the slider for a band
     * @param linearLayout View that will contain the slider
     * @param equalizer Equalizer interface
     * @param maxLevel Maximum band level
     * @param minLevel Minimum band level
     * @param sliderLayoutArray Array to contain the sliders
     * @param band Band number
     */
    private void addBandSlider(final LinearLayout linearLayout,
                               final Equalizer equalizer,
                               final short maxLevel,
                               final short minLevel,
                               final VerticalSeekBarLayout[] sliderLayoutArray,
                               final short band) {
        // container for the band's seek bar and label
        final LinearLayout linearLayout2 = new LinearLayout(this);
        // Width 0 together with weight 1 below lets the parent's weight sum decide each column's
        // width, not its content.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp spacing is converted to pixels for the current screen density.
        final int dp8 = (int) App.dpToPx(8,getResources());
        // set the margin for every band except the first
        if (band > 0) {
            // Only the gap before each column after the first, so the first column lines up with
            // the container's start edge.
            layoutParams1.setMarginStart(dp8);
        }
        layoutParams1.weight = 1.0F;
        linearLayout2.setLayoutParams(layoutParams1);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);

        // add the view to the main linear layout
        linearLayout.addView(linearLayout2);

        // seek bar
        final VerticalSeekBarLayout verticalSeekBarLayout = new VerticalSeekBarLayout(this);
        // Stored so the toggle handler and resetBands can reach this slider later.
        sliderLayoutArray[band] = verticalSeekBarLayout;
        final int dp48 = (int) App.dpToPx(48,getResources());
        final int dp200 = (int) App.dpToPx(200,getResources());
        verticalSeekBarLayout.setLayoutParams(new LinearLayout.LayoutParams(dp48, dp200));
        // Progress is the level minus minLevel. With range -1500..1500, a level of 0 shows as 1500
        // out of 3000.
        verticalSeekBarLayout.setMax(maxLevel - minLevel);
        verticalSeekBarLayout.setProgress(equalizer.getBandLevel(band) - minLevel);
        // The listener adds minLevel back, reversing the offset applied to the progress just
        // above.
        verticalSeekBarLayout.setOnSeekBarChangeListener(new EqualizerBandListener(band,minLevel,equalizer));
        linearLayout2.addView(verticalSeekBarLayout);

        // center frequency text view
        final int freqMilliHz = equalizer.getCenterFreq(band);
        // getCenterFreq reports milliHertz, so 60000 becomes 60 Hz.
        final int freqHz = freqMilliHz / 1000;
        final TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Frequencies below 10000 Hz are shown in Hz. Others are shown in kHz using integer
        // division, so both 14000 Hz and 14500 Hz show as 14.
        if (freqHz < 10000) {
            textView.setText(getString(StringIds.frequencyHz,freqHz));
        } else {
            textView.setText(getString(StringIds.frequencyKhz,freqHz / 1000));
        }
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout2.addView(textView);
    }

    /**
     * on equalizer toggled
     * @param equalizer Equalizer interface
     * @param sliderLayoutArray View containing all the sliders
     * @param view view
     * @param isChecked equalizer status
     */
    private static void onEqualizerToggled(final Equalizer equalizer,
                                           final VerticalSeekBarLayout[] sliderLayoutArray,
                                                  final CompoundButton view,
                                                  final boolean isChecked) {
        // A failing setEnabled is only logged. The preference and slider states below still follow
        // the switch.
        try {
            equalizer.setEnabled(isChecked);
        } catch (final Exception e) {
            if (AppLog.isLoggable("EQ_ACTIVITY", android.util.Log.ERROR)) {
                AppLog.error("EQ_ACTIVITY", "Failed to set the equalizer status.", e);
            }
        }
        // The switch state is saved even when the effect rejected it.
        AppPrefs.setEqualizerEnabled(isChecked);

        // enable or disable sliders
        for (final VerticalSeekBarLayout vsbLayout : sliderLayoutArray) {
            vsbLayout.setEnabled(isChecked);
        }
    }

    /**
     * Only changes the suppressor itself. Unlike the equalizer and virtualizer handlers, nothing
     * is written to AppPrefs.
     */
    private static void onNoiseSuppressorToggled(final NoiseSuppressor noiseSuppressor,
                                          final CompoundButton view,
                                          final boolean isChecked) {
        noiseSuppressor.setEnabled(isChecked);
    }

    /**
     * Switch-only mode maps checked to full strength 1000 and unchecked to 0. The effect is
     * enabled only for a nonzero strength, matching VirtualizerStrengthListener, so the saved
     * preference means the same in both modes.
     */
    private static void onVirtualizerToggled(final Virtualizer virtualizer,
                                          final CompoundButton view,
                                          final boolean isChecked) {
        // The result of the conditional is an int, so it is cast to the short that setStrength
        // takes.
        final short strength = (short) (isChecked ? 1000 : 0);
        virtualizer.setStrength(strength);
        virtualizer.setEnabled(strength > 0);
        AppPrefs.setVirtualizerStrength(strength);
    }

    private static void resetBands(final short numberOfBands,
                                   final Equalizer equalizer,
                                   final short maxLevel,
                                   final short minLevel,
                                   final VerticalSeekBarLayout[] sliderLayoutArray,
                                   final View view) {
        // Every band goes to the midpoint of the range. The sum is computed as an int before the
        // cast: min -1500 and max 1200 give -300 / 2 = -150.
        for (short index = 0; index < numberOfBands; index++) {
            try {
                // set the level
                equalizer.setBandLevel(index, (short) ((maxLevel + minLevel) / 2));

                // set the progress
                sliderLayoutArray[index].setProgress(equalizer.getBandLevel(index) - minLevel);
            } catch (final Exception e) {
                if (AppLog.isLoggable("EQ_ACTIVITY", android.util.Log.ERROR)) {
                    AppLog.error("EQ_ACTIVITY", "Failed to reset the equalizer.", e);
                }
                // The first band that throws stops the loop, leaving the later bands and their
                // sliders as they were.
                break;
            }
        } // for each band
    }

    /**
     * Any intent delivered through this callback simply closes the screen.
     */
    @Override
    public void onIntentReceived(final Intent intent) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // release frees the suppressor's underlying audio resources. Setting the field to null
        // keeps a repeated call from releasing it twice.
        if (noiseSuppressorEffect != null) {
            noiseSuppressorEffect.release();
            noiseSuppressorEffect = null;
        }
        super.onDestroy();
    }

    /**
     * Turns the loudness seek bar into gain changes. Every progress change, whether from the user
     * or from code, is applied.
     */
    private static class LoudnessGainListener implements SeekBar.OnSeekBarChangeListener {
        private final LoudnessEnhancer enhancer;

        public LoudnessGainListener(final LoudnessEnhancer enhancer) {
            this.enhancer = enhancer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                enhancer.setTargetGain(progress);
                // The enhancer runs only for a positive gain, so progress 0 turns it off rather
                // than applying a 0 mB boost.
                enhancer.setEnabled(progress > 0);
                // Saved only after both effect calls succeed, because an exception skips this
                // line.
                AppPrefs.setLoudnessGain(progress);
            } catch (final Exception e) {
                if (AppLog.isLoggable("EQ_ACTIVITY",android.util.Log.ERROR)) AppLog.error("EQ_ACTIVITY","Cannot set the loudness enhancer gain.",e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Drives the virtualizer from the seek bar on every progress change, enabling it only for a
     * nonzero strength and saving the strength.
     */
    private static class VirtualizerStrengthListener implements SeekBar.OnSeekBarChangeListener {
        private final Virtualizer virtualizer;

        public VirtualizerStrengthListener(final Virtualizer virtualizer) {
            this.virtualizer = virtualizer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
            // The cast cannot overflow, because the seek bar's maximum is 1000.
            final short strength = (short) p;
            try {
                virtualizer.setStrength(strength);
                virtualizer.setEnabled(strength > 0);
                AppPrefs.setVirtualizerStrength(strength);
            } catch (final Exception e) {
                if (AppLog.isLoggable("EQ_ACTIVITY",android.util.Log.ERROR)) AppLog.error("EQ_ACTIVITY","Cannot set the loudness enhancer gain.",e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Translates one band's slider progress back into a millibel level for that band.
     */
    private static class EqualizerBandListener implements SeekBar.OnSeekBarChangeListener {
        private final short bandIndex;
        /**
         * Holds the range minimum, which turns zero-based progress back into a signed level.
         */
        private final short levelOffset;
        private final Equalizer equalizer;

        private EqualizerBandListener(final short bandIndex,
                                      final short levelOffset,
                                      final Equalizer equalizer) {
            this.bandIndex = bandIndex;
            this.levelOffset = levelOffset;
            this.equalizer = equalizer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
            // Progress 2000 with an offset of -1500 gives a level of 500 mB.
            final short level = (short) (p + levelOffset);
            try {
                equalizer.setBandLevel(bandIndex, level);
                // Called only after setBandLevel succeeds, since an exception skips straight to
                // the log.
                EqualizerHelper.onBandLevelChanged();
            } catch (final Exception e) {
                if (AppLog.isLoggable("EQ_ACTIVITY", android.util.Log.ERROR))
                    AppLog.error("EQ_ACTIVITY", "Failed to set the equalizer band " + bandIndex + " to level " + level, e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
