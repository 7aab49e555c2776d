package app.quametix;

import app.book.Sentence;
import app.errors.AccessDeniedException;
import app.errors.CoverException;
import app.errors.EngineException;
import app.errors.MediaModeException;
import app.errors.NetworkException;
import app.errors.SynthesisException;
import app.speech.Bookmark;
import app.speech.PronunciationDictionary;

import android.net.Uri;
import android.text.TextUtils;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.verbaliser.TtsEngine;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The base of the speech engines: the listener, the book's audio folder, the player on the
 * narration's audio session, the pronunciation dictionary and the SSML helpers. Each sentence's
 * audio is a file in the audio folder, named after its position, which is played once ready.
 */
public abstract class SpeechEngine implements TtsEngine {
    private static PronunciationDictionary dictionary;

    protected TtsEngine.TtsListener listener;
    protected String audioDir;
    protected final AudioSettings audioSettings = new AudioSettings();
    /** Phoneme rules that take precedence over the dictionary's (a pronunciation being tried). */
    protected Map<String, Bookmark> phonemeOverrides = new HashMap<>();
    /** The dictionary's phoneme rules, as the engine applies them. */
    protected Map<String, Bookmark> replacements = new HashMap<>();
    protected final Ssml ssml = new Ssml();
    private boolean mediaPlayerMode;
    private int audioSessionId;
    private AudioPlayer player;

    protected static synchronized PronunciationDictionary getDictionary() {
        File file = new File(App.context.getFilesDir(), "pronunciations.json");
        if (dictionary == null || !dictionary.isStoredIn(file)) {
            dictionary = new PronunciationDictionary(file);
        }
        return dictionary;
    }

    /** The audio of the text, from the engine's service. */
    public abstract InputStream getAudioStream(String id, String text)
            throws MediaModeException, EngineException, NetworkException, SynthesisException,
            AccessDeniedException, CoverException;

    /** Cancels the synthesis under way. */
    public abstract void stopSynthesis();

    public abstract void setSpeedEnabled(boolean enabled);

    public abstract void preload(String... ids);

    public boolean isPitchSupported() {
        return true;
    }

    /** The name the engine's settings are stored under. */
    public String getTtsName() {
        return getEngineName();
    }

    public boolean isMediaPlayerMode() {
        return mediaPlayerMode;
    }

    @Override
    public void setMediaPlayerMode(boolean mediaPlayerMode) {
        this.mediaPlayerMode = mediaPlayerMode;
    }

    /** Reloads the settings the engine applies to the text: the dictionary's phoneme rules. */
    public void updateEffects() {
        replacements = getDictionary().getPhonemes();
    }

    @Override
    public void prepare() {
        updateEffects();
    }

    protected synchronized AudioPlayer getPlayer() {
        if (player == null) {
            player = new AudioPlayer(audioSessionId);
        }
        return player;
    }

    @Override
    public synchronized void setAudioSessionId(int audioSessionId) {
        if (this.audioSessionId != audioSessionId) {
            this.audioSessionId = audioSessionId;
            if (player != null) {
                player.stop();
            }
            player = null;
        }
    }

    @Override
    public void setListener(TtsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAudioDir(String audioDir) {
        this.audioDir = audioDir;
    }

    /** Sentences go to audioDir/chapter/bucket/index, in buckets of 4000 by index. */
    @Override
    public String getAudioPath(String id) {
        if (audioDir == null) {
            return App.context.getCacheDir().getAbsolutePath() + "/audio/" + Uri.encode(id);
        }
        final Sentence sentence = Sentence.parse(id);
        return audioDir + "/" + sentence.chapter + "/" + (sentence.page / 4000) + "/" + sentence.page;
    }

    /** Plays the utterance's audio file and reports its start and end. */
    @Override
    public void speak(final String id, final boolean release) {
        final TtsListener l = listener;
        getPlayer().play(Uri.fromFile(new File(getAudioPath(id))),
                () -> l.onAudioStart(id),
                () -> {
                    if (release) {
                        release(id);
                    }
                    l.onSentenceComplete(id);
                },
                () -> l.onError(id), 0L, false);
    }

    /** The audio stays in the book's audio folder, where it serves as the cache. */
    @Override
    public void release(String... ids) {
    }

    @Override
    public void stop() {
        stopSynthesis();
        getPlayer().stop();
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isMultilingual() {
        return false;
    }

    @Override
    public String getActiveVoice() {
        return getEngineName();
    }

    @Override
    public String processText(String text) {
        return getDictionary().apply(text);
    }

    @Override
    public Bookmark getPronunciation(String word) {
        // Null when the word has no rule yet: the rule editor then creates one.
        return getDictionary().get(word);
    }

    @Override
    public Collection<Bookmark> getPronunciations() {
        return getDictionary().getAll();
    }

    @Override
    public void savePronunciation(Bookmark pronunciation) throws AccessDeniedException {
        getDictionary().save(pronunciation);
        updateEffects();
    }

    @Override
    public void removePronunciation(String word) throws AccessDeniedException {
        getDictionary().remove(word);
        updateEffects();
    }

    @Override
    public boolean importPronunciations(Collection<Bookmark> pronunciations) throws AccessDeniedException {
        boolean hadErrors = getDictionary().addAll(pronunciations);
        updateEffects();
        return hadErrors;
    }

    /** The pause settings given through setPauses, and whether the speed is fixed. */
    public static class AudioSettings {
        private int shortPauseMs;
        private boolean variablePause;
        private boolean fixedSpeed;

        public void setPauses(int shortPauseMs, boolean variablePause) {
            this.shortPauseMs = shortPauseMs;
            this.variablePause = variablePause;
        }

        public void setFixedSpeed(boolean fixedSpeed) {
            this.fixedSpeed = fixedSpeed;
        }

        public int getShortPauseMs() {
            return shortPauseMs;
        }

        public boolean isVariablePause() {
            return variablePause;
        }

        public boolean isFixedSpeed() {
            return fixedSpeed;
        }
    }

    /** Builds the SSML that engines taking it are given. */
    protected class Ssml {
        public String escape(String text) {
            return TextUtils.htmlEncode(text);
        }

        /** Marks each word of a phoneme rule with its phonemes; the overrides come first. */
        public String applyReplacements(String text, Map<String, Bookmark> rules) {
            Map<String, Bookmark> all = new HashMap<>(rules);
            all.putAll(phonemeOverrides);
            for (Bookmark b : all.values()) {
                String tag = "<phoneme alphabet=\"ipa\" ph=\""
                        + Matcher.quoteReplacement(escape(b.getPronunciation())) + "\">$0</phoneme>";
                text = b.toPattern().matcher(text).replaceAll(tag);
            }
            return text;
        }

        public String wrap(String text) {
            return "<speak>" + text + "</speak>";
        }
    }
}
