/*
 * Keeps at most one equalizer, one loudness enhancer and one virtualizer at a time in static
 * fields, all tied to the last audio session id asked for. openSession either builds all three
 * through the getters, which create each effect lazily from the saved preferences, or releases
 * them and broadcasts the open-session intent to the system equalizer. useSession releases every
 * effect when a different session id comes in. The getters and onBandLevelChanged are synchronized
 * on the class, and the release in openSession takes the same lock, so the shared fields change
 * under one monitor.
 */
package equalizer;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

import com.velvara.evoicereader.preference.AppPrefs;

import logging.Log;

/**
 * The audio effects of the narration's audio session. With the built-in equalizer chosen, the
 * app's own equalizer, loudness enhancer and virtualizer are attached to the session with the
 * saved settings; otherwise the system equalizer is told that the session opened.
 */
public class EqualizerHelper {
    private static Equalizer equalizer;
    private static LoudnessEnhancer loudnessEnhancer;
    private static Virtualizer virtualizer;
    /**
     * With -1 as the first id, the first getter call takes the release branch of useSession, which
     * does nothing while all fields are null.
     */
    private static int sessionId = -1;

    public static void openSession(Context context, int audioSessionId) {
        if (AppPrefs.isBuiltInEqualizer()) {
            try {
                // If one constructor throws, the effects after it stay unbuilt, and the error is
                // logged rather than raised.
                getEqualizer(audioSessionId);
                getLoudnessEnhancer(audioSessionId);
                getVirtualizer(audioSessionId);
            } catch (Exception e) {
                if (Log.isLoggable("EQUALIZER", android.util.Log.ERROR))
                    Log.error("EQUALIZER", "Failed to attach the built-in equalizer.", e);
            }
        } else {
            synchronized (EqualizerHelper.class) {
                // Release leaves sessionId unchanged, so a later getter call for the same session
                // builds fresh effects from the preferences.
                release();
            }
            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_VOICE);
            context.sendBroadcast(intent);
        }
    }

    /** Effects belong to one session: asking for another session's drops the old ones. */
    private static void useSession(int audioSessionId) {
        if (sessionId != audioSessionId) {
            release();
            sessionId = audioSessionId;
        }
    }

    public static synchronized Equalizer getEqualizer(int audioSessionId) {
        useSession(audioSessionId);
        if (equalizer == null) {
            equalizer = new Equalizer(0, audioSessionId);
            short[] bands = AppPrefs.getEqualizerBands();
            if (bands != null) {
                // Saved levels beyond this device's band count are ignored, and bands missing from
                // a shorter saved array keep the equalizer's own level; 7 saved levels on a 5-band
                // equalizer set bands 0 to 4.
                for (short band = 0; band < bands.length && band < equalizer.getNumberOfBands(); band++) {
                    equalizer.setBandLevel(band, bands[band]);
                }
            }
            equalizer.setEnabled(AppPrefs.isEqualizerEnabled());
        }
        return equalizer;
    }

    public static synchronized LoudnessEnhancer getLoudnessEnhancer(int audioSessionId) {
        useSession(audioSessionId);
        if (loudnessEnhancer == null) {
            loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
            int gain = AppPrefs.getLoudnessGain();
            loudnessEnhancer.setTargetGain(gain);
            // A gain of 0 or less leaves the enhancer disabled, though the gain is still set.
            loudnessEnhancer.setEnabled(gain > 0);
        }
        return loudnessEnhancer;
    }

    public static synchronized Virtualizer getVirtualizer(int audioSessionId) {
        useSession(audioSessionId);
        if (virtualizer == null) {
            virtualizer = new Virtualizer(0, audioSessionId);
            short strength = AppPrefs.getVirtualizerStrength();
            // Without strength support the saved strength is not applied, yet a strength above 0
            // still enables the effect.
            if (virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(strength);
            }
            virtualizer.setEnabled(strength > 0);
        }
        return virtualizer;
    }

    /** Saves the equalizer's current band levels as the user's settings. */
    public static synchronized void onBandLevelChanged() {
        if (equalizer == null) {
            return;
        }
        // The saved array is sized to this device's band count; when no equalizer was built since
        // the last release, nothing is saved.
        short[] bands = new short[equalizer.getNumberOfBands()];
        for (short band = 0; band < bands.length; band++) {
            bands[band] = equalizer.getBandLevel(band);
        }
        AppPrefs.setEqualizerBands(bands);
    }

    /**
     * Callers already hold the class lock: the getters through useSession, and openSession through
     * its synchronized block.
     */
    private static void release() {
        if (equalizer != null) equalizer.release();
        if (loudnessEnhancer != null) loudnessEnhancer.release();
        if (virtualizer != null) virtualizer.release();
        equalizer = null;
        loudnessEnhancer = null;
        virtualizer = null;
    }
}
