/*
 * Drives a text-to-speech engine installed on the device. The constructor binds to it
 * asynchronously, and onInit installs the progress listener, marks the engine ready and reports it
 * to the callback. Every synthesis writes an audio file under an utterance id, and the progress
 * listener routes each completion or error by that id. Ids in recordings release a thread blocked
 * in getAudioStream, ids in samples play a preview through the shared player, and other ids go to
 * the narration listener. setLanguage must succeed first, since it fills the voice map that
 * selectVoice and getVoiceIds read.
 */
package app.quametix;

import app.errors.SynthesisException;
import app.res.StringIds;
import app.speech.Bookmark;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.Log;

/**
 * A speech engine installed on the device, through android.speech.tts.TextToSpeech: each
 * sentence is synthesised into its audio file, then played on the narration's audio session.
 * Creating one binds to the engine; the callback hears when it is ready.
 */
public class AndroidTtsEngine extends SpeechEngine {
    private static final String T = "DEVICE_TTS";

    private final String enginePackage;
    private final TextToSpeech tts;
    /**
     * Written by onInit once binding succeeds and read through isInitialized, so volatile makes
     * the write visible to other threads.
     */
    private volatile boolean initialized;
    private String language;
    /**
     * Voices of the current language keyed by name; stays empty until setLanguage succeeds, so
     * selectVoice fails before that.
     */
    private SortedMap<String, Voice> voicesByName = new TreeMap<>();
    private String currentVoiceName;
    /** What to do when a sample's audio is ready, by utterance id. */
    private final Map<String, Runnable> samples = new ConcurrentHashMap<>();
    /** Recordings waited for by getAudioStream, by utterance id. */
    private final Map<String, CountDownLatch> recordings = new ConcurrentHashMap<>();
    /**
     * Numbers both sample and recording ids; the "sample" and "recording" prefixes keep the two
     * kinds apart in the listener's maps.
     */
    private int sampleCount;

    public AndroidTtsEngine(final EngineCallback callback, final String enginePackage) {
        this.enginePackage = enginePackage;
        // Binding completes later: until onInit runs with success there is no progress listener
        // and isInitialized is false.
        tts = new TextToSpeech(App.context, status -> onInit(status, callback), enginePackage);
    }

    private void onInit(int status, EngineCallback callback) {
        if (status != TextToSpeech.SUCCESS) {
            if (Log.isLoggable(T, android.util.Log.ERROR))
                Log.error(T, "The speech engine " + enginePackage + " failed to start: " + status);
            callback.onInitFailed();
            return;
        }
        // The listener is installed before the callback hears of the engine, so the first
        // synthesis already has its completions routed.
        tts.setOnUtteranceProgressListener(new SynthesisListener());
        initialized = true;
        callback.onLoaded(this);
    }

    private class SynthesisListener extends UtteranceProgressListener {
        @Override
        public void onStart(String id) {
        }

        @Override
        public void onDone(String id) {
            Runnable sample = samples.remove(id);
            // Only read here, not removed: getAudioStream treats a recording still present after
            // its wait as a success, while onError removes it first.
            CountDownLatch recording = recordings.get(id);
            if (recording != null) {
                recording.countDown();
            } else if (sample != null) {
                sample.run();
            } else if (listener != null) {
                // Narration sentences end up here, since synthesize registers no entry for its
                // ids.
                listener.onSynthesisComplete(id);
            }
        }

        @Override
        public void onError(String id) {
            onError(id, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String id, int errorCode) {
            // Removing before counting down makes the waiting getAudioStream find no entry and
            // throw instead of opening an unfinished file.
            CountDownLatch recording = recordings.remove(id);
            if (recording != null) {
                recording.countDown();
                return;
            }
            if (samples.remove(id) != null) {
                // Sample failures are reported under the fixed id "sample", the same one
                // playSample uses when the engine refuses the text.
                id = "sample";
            }
            if (listener != null) {
                // Only the two network codes map to the no-internet message; the one-argument
                // onError passes the generic ERROR, which gives synthesisFailed.
                boolean network = errorCode == TextToSpeech.ERROR_NETWORK
                        || errorCode == TextToSpeech.ERROR_NETWORK_TIMEOUT;
                listener.onSynthesisError(id, network ? StringIds.noInternet : StringIds.synthesisFailed);
            }
        }
    }

    /** Synthesises the text into the file; false if the engine refused it. */
    private boolean synthesizeToFile(String text, File file, String id) {
        // Audio paths nest chapter and bucket folders, which must exist before the engine writes
        // the file.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Bundle params = new Bundle();
        // SUCCESS only means the request was queued; the audio is ready when onDone fires for the
        // id.
        return tts.synthesizeToFile(text, params, file, id) == TextToSpeech.SUCCESS;
    }

    @Override
    public void synthesize(String text, String id) {
        File file = new File(getAudioPath(id));
        // A pre-recorded book is played from its audio, which is only looked up.
        if (isMediaPlayerMode()) {
            if (file.exists()) {
                listener.onSynthesisComplete(id);
            } else {
                listener.onSynthesisError(id, StringIds.synthesisFailed);
            }
            return;
        }
        // On success nothing is reported here; onDone later calls onSynthesisComplete with the
        // same id.
        if (!synthesizeToFile(text, file, id)) {
            listener.onSynthesisError(id, StringIds.synthesisFailed);
        }
    }

    @Override
    public InputStream getAudioStream(String id, String text) throws SynthesisException {
        final String recordingId = "recording" + (++sampleCount);
        final File file = new File(App.context.getCacheDir(), recordingId + ".wav");
        final CountDownLatch done = new CountDownLatch(1);
        recordings.put(recordingId, done);
        try {
            // A failed synthesis drops the recording without counting it down.
            if (!synthesizeToFile(text, file, recordingId) || !done.await(60, TimeUnit.SECONDS)
                    || recordings.remove(recordingId) == null) {
                // Reached when the engine refuses the text, 60 seconds pass without onDone or
                // onError, or onError has already removed the entry.
                throw new SynthesisException("No audio for " + id);
            }
            // The file is deleted when the caller closes the stream, so the caller must close it.
            return new FileInputStream(file) {
                @Override
                public void close() throws IOException {
                    super.close();
                    file.delete();
                }
            };
        } catch (InterruptedException | IOException e) {
            throw new SynthesisException(e);
        } finally {
            // Runs on every path, so no recording entry outlives the call.
            recordings.remove(recordingId);
        }
    }

    @Override
    public void playSample(String text, Handler handler, Runnable cleanup) {
        final String id = "sample" + (++sampleCount);
        // All samples share one file name, so each new sample overwrites the previous one's audio.
        final File file = new File(App.context.getCacheDir(), "sample.wav");
        // Playback is posted to the caller's handler once onDone runs; with delete set the player
        // removes sample.wav after playing, then cleanup runs.
        samples.put(id, () -> handler.post(() -> getPlayer().play(Uri.fromFile(file), () -> {
        }, cleanup, () -> listener.onError("sample"), 0L, true)));
        if (!synthesizeToFile(text, file, id)) {
            samples.remove(id);
            listener.onSynthesisError("sample", StringIds.synthesisFailed);
        }
    }

    /** Phonemes are for engines that take them: this one says the word or the replacement. */
    @Override
    public void testPhoneme(Bookmark pronunciation, boolean preferWord, Handler handler) {
        // Example: with preferWord false and a rule that is not a phoneme, the replacement text is
        // spoken; a phoneme rule speaks the plain word.
        String text = preferWord || pronunciation.isPhoneme() ? pronunciation.getWord() : pronunciation.getPronunciation();
        playSample(text, handler, () -> {
        });
    }

    @Override
    public void stopSynthesis() {
        // Pending samples are forgotten so their playback never starts; recordings are not cleared
        // here.
        samples.clear();
        tts.stop();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        tts.shutdown();
    }

    @Override
    public void setSpeedEnabled(boolean enabled) {
        audioSettings.setFixedSpeed(!enabled);
    }

    @Override
    public void preload(String... ids) {
    }

    @Override
    public String getEngineName() {
        return enginePackage;
    }

    @Override
    public String getActiveVoice() {
        return TtsEngines.getEngineLabel(enginePackage);
    }

    @Override
    public String getCurrentVoiceId() {
        return currentVoiceName;
    }

    @Override
    public float getMinRate() {
        return 0.2F;
    }

    @Override
    public float getMaxRate() {
        return 4.0F;
    }

    @Override
    public boolean applySpeed(float rate) {
        // Example: 5.0 exceeds 4.0 and returns false without reaching the engine; 1.5 succeeds
        // only if setSpeechRate accepts it.
        return rate >= getMinRate() && rate <= getMaxRate() && tts.setSpeechRate(rate) == TextToSpeech.SUCCESS;
    }

    @Override
    public void setPauses(int shortPauseMs, boolean variable) {
        audioSettings.setPauses(shortPauseMs, variable);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** The locale of an ISO 639 code (two or three letters), or null. */
    private static Locale toLocale(String language) {
        if (language == null || language.isEmpty()) {
            return null;
        }
        if (language.length() != 3) {
            return Locale.forLanguageTag(language);
        }
        // Three-letter codes are matched against each available locale's ISO3 language, yielding a
        // language-only Locale; locales without an ISO3 code throw and are skipped.
        for (Locale l : Locale.getAvailableLocales()) {
            try {
                if (language.equals(l.getISO3Language())) {
                    return new Locale(l.getLanguage());
                }
            } catch (MissingResourceException ignore) {
            }
        }
        return null;
    }

    private static String iso3(Locale locale) {
        try {
            return locale.getISO3Language();
        } catch (MissingResourceException e) {
            return locale.getLanguage();
        }
    }

    @Override
    public boolean setLanguage(String language) {
        Locale locale = toLocale(language);
        // Both the availability check and setLanguage must report at least LANG_AVAILABLE; on
        // failure the previous language and voices stay.
        if (locale == null || tts.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE
                || tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
            return false;
        }
        this.language = language;
        List<Voice> voices = new ArrayList<>();
        Set<Voice> all = tts.getVoices();
        if (all != null) {
            for (Voice v : all) {
                // Comparing three-letter codes collects every regional variant of the language,
                // whatever its country.
                if (iso3(v.getLocale()).equals(iso3(locale))) {
                    voices.add(v);
                }
            }
        }
        voicesByName = TtsEngines.sortVoices(voices, enginePackage);
        String name = AppPrefs.getVoice(enginePackage, language,
                TtsEngines.defaultVoice(enginePackage, language, voicesByName));
        Voice voice = name == null ? null : voicesByName.get(name);
        if (voice != null && tts.setVoice(voice) == TextToSpeech.SUCCESS) {
            currentVoiceName = name;
        } else {
            // When the preferred voice is missing or refused, the engine's current voice is
            // recorded instead and the call still returns true.
            currentVoiceName = tts.getVoice() != null ? tts.getVoice().getName() : null;
        }
        return true;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public int selectVoice(String voiceName) {
        Voice voice = voicesByName.get(voiceName);
        if (voice == null || tts.setVoice(voice) != TextToSpeech.SUCCESS) {
            return StringIds.errorVoiceNotFound;
        }
        currentVoiceName = voiceName;
        // Saved per engine package and language, so setLanguage picks it up next time.
        AppPrefs.saveVoice(enginePackage, language, voiceName);
        return 0;
    }

    @Override
    public void setEngineCallback(EngineCallback callback) {
        // Binds a second instance to the same package; the callback receives that instance through
        // onLoaded or hears onInitFailed, while this one is unchanged.
        new AndroidTtsEngine(callback, enginePackage);
    }

    @Override
    public boolean supportsSsml() {
        return false;
    }

    @Override
    public Map<String, String> getVoices() {
        Map<String, String> languages = new TreeMap<>();
        Set<Voice> all = tts.getVoices();
        Collection<Voice> voices = all != null ? all : Collections.emptySet();
        for (Voice v : voices) {
            // Keys are three-letter codes, so voices of one language in different countries
            // collapse to one entry.
            languages.put(iso3(v.getLocale()), v.getLocale().getDisplayLanguage());
        }
        return languages;
    }

    @Override
    public Set<String> getVoiceIds() {
        return voicesByName.keySet();
    }

    @Override
    public SortedSet<String> getSupportedLanguages() {
        return new TreeSet<>();
    }

    @Override
    public boolean isCloudEngine() {
        return false;
    }
}
