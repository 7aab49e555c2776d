package com.velvara.evoicereader.verbaliser;

import app.errors.AccessDeniedException;
import app.quametix.CloudTranslateEngine;
import app.speech.Bookmark;

import android.os.Handler;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A speech engine as the narration service uses it: each sentence is synthesised into an audio
 * file under its utterance id (the sentence key), then played from that file. Results come back
 * through the {@link TtsListener}. app.quametix.SpeechEngine is the base of every engine.
 */
public interface TtsEngine {
    /** Synthesises the text into the audio file of the utterance id. */
    void synthesize(String text, String utteranceId);

    /** Plays the audio of the utterance id; with release set its file is dropped after playing. */
    void speak(String utteranceId, boolean release);

    /** Drops the audio of these utterances (not a pre-recorded book's audio). */
    void release(String... utteranceIds);

    /** Applies the effect settings before synthesis. */
    void prepare();

    /** Stops synthesis and playback. */
    void stop();

    void testPhoneme(Bookmark pronunciation, boolean preferWord, Handler handler);

    void playSample(String text, Handler handler, Runnable cleanup);

    String getEngineName();

    String getCurrentVoiceId();

    /** The engine's label for the user, e.g. with "(login required)". */
    String getActiveVoice();

    float getMinRate();

    float getMaxRate();

    boolean applySpeed(float rate);

    /** Sets the short pause (ms) between the parts of a sentence, and whether it varies. */
    void setPauses(int shortPauseMs, boolean variable);

    boolean isInitialized();

    boolean isBusy();

    /** 0 on success, else the id of the message to show. */
    int selectVoice(String voiceName);

    void setListener(TtsListener listener);

    void setAudioSessionId(int audioSessionId);

    /** In media-player mode the book's recorded audio is played and nothing is synthesised. */
    void setMediaPlayerMode(boolean mediaPlayerMode);

    void setAudioDir(String audioDir);

    String getLanguage();

    boolean setLanguage(String language);

    boolean isMultilingual();

    /** Loads a second engine of this kind and reports it through the callback. */
    void setEngineCallback(EngineCallback callback);

    void shutdown();

    /** Removes the dictionary entry of this word. */
    void removePronunciation(String word) throws AccessDeniedException;

    boolean supportsSsml();

    /** Language code to language label, for the languages the engine speaks. */
    Map<String, String> getVoices();

    Set<String> getVoiceIds();

    /** The text as the engine should be given it, with the pronunciation rules applied. */
    String processText(String text);

    Bookmark getPronunciation(String word);

    Collection<Bookmark> getPronunciations();

    /** The speaking styles of the current voice. */
    SortedSet<String> getSupportedLanguages();

    void savePronunciation(Bookmark pronunciation) throws AccessDeniedException;

    /** Adds these entries; true if some of them could not be added. */
    boolean importPronunciations(Collection<Bookmark> pronunciations) throws AccessDeniedException;

    /** The audio file of the utterance id. */
    String getAudioPath(String utteranceId);

    boolean isCloudEngine();

    /** What an engine reports about its utterances. */
    interface TtsListener {
        void onSentenceComplete(String utteranceId);

        void onSynthesisError(String utteranceId, int errorMessageId);

        void onSynthesisComplete(String utteranceId);

        void onAudioStart(String utteranceId);

        /** Playback failed. */
        void onError(String utteranceId);
    }

    /** The outcome of loading an engine. */
    interface EngineCallback {
        /** Sign-in is required. */
        void onLoadFailed();

        void onInitFailed();

        void onLoaded(TtsEngine engine);

        void onError(int messageId, String detail);
    }

    /** The outcome of setting up the translator. */
    interface LanguageCallback {
        void onLoaded(CloudTranslateEngine translator);

        void onError(int messageId);

        /** Sign-in is required. */
        void onLoadFailed();
    }

    interface TranslationCallback {
        void onTranslated(String utteranceId, String translation);

        void onTranslationFailed(int messageId);
    }
}
