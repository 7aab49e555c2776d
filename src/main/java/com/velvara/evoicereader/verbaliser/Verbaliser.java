/*
 * Narrates a book sentence by sentence through a speech engine, optionally followed by each
 * sentence's translation spoken by a second engine. Synthesis runs one sentence ahead: a sentence
 * plays once speakSentence has requested its key and the engine's completion callback has marked
 * it synthesized. onSentenceComplete then schedules, after a pause, a repeat, the translation or
 * the next sentence. Playback steps are posted to a background handler created in onCreate, and a
 * second handler only carries synthesis retries after a lost connection. stop clears both queues,
 * posts engine and queue cleanup, and resets speaking.
 */
package com.velvara.evoicereader.verbaliser;

import app.book.Book;
import app.book.Book2;
import app.book.BookListener;
import app.book.BookLoader;
import app.book.BookSession;
import app.book.PdfBook;
import app.book.Sentence;
import app.quametix.CloudTranslateEngine;
import app.quametix.QuameTixEngine;
import app.quametix.RandomPause;
import app.quametix.SpeedMeter;
import app.quametix.SpeechRate;
import app.quametix.Translator;
import app.quametix.AndroidTtsEngine;
import app.dialog.DialogHelper;
import app.errors.AccessDeniedException;
import app.errors.LowMemoryException;
import app.library.BookRepository;
import app.reader.model.Annotation;
import app.reader.model.BookMeta;
import app.reader.model.Segment;
import crash.CrashReporter;
import app.res.StringIds;
import app.sentences.LanguageDetector;
import app.speech.Bookmark;
import app.download.DownloadState;
import learn.LearnMode;
import app.speech.SpeechController;
import logging.Log;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.ui.ReadingListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * setTtsEngine registers this class as the main engine's listener, and the translation engine gets
 * a TranslationTtsListener instead. So the callbacks implemented here concern original-text
 * utterances, whose ids, as passed to synthesize, are serialized sentence positions.
 */
public class Verbaliser extends VerbaliserBase implements TtsEngine.TtsListener {
    /**
     * Null until openBook assigns it. isPlayable requires it, and most playback paths check
     * isPlayable or the book before touching it.
     */
    Book2 book;
    TtsEngine.TtsListener translationListener; // listener for the translation audio
    WakeLockHelper synthesisWakeLock; // keeps the phone awake while speech is being synthesized
    WakeLockHelper narrationWakeLock; // keeps the phone awake while narration is playing
    /**
     * speaking holds from startSpeaking or speakSampleText until stop, and playback steps that run
     * after stop do nothing because they test it. ready is set by onTtsReady and cleared when the
     * book language cannot be set; isPlayable requires it.
     */
    private boolean speaking, ready;
    private TtsEngine ttsEngine, translationTtsEngine;
    /**
     * translating is the mode flag set by setTranslating. A translator object may exist without
     * it, and isTranslating reports the translator, not this flag.
     */
    private boolean translating;
    private Translator translator = null;
    /**
     * Supplies the speed that scaleByRate uses to turn text length into time, and receives each
     * finished sentence's elapsed time through recordProgress in onSentenceComplete.
     */
    private final SpeechRate rateTracker = new SpeedMeter();
    private SpeechController speechController;

    /**
     * handler serializes playback steps on a background thread. internetHandler only carries the
     * delayed synthesis retries after a connection loss, so stop can drop those separately.
     */
    private Handler handler, internetHandler;
    /**
     * The countdowns hold how many more times the current sentence or translation is repeated
     * before moving on; they are negative once that side is switched off. pauseLength is the delay
     * in ms chosen for after the current utterance, which onAudioStart subtracts when measuring
     * latency.
     */
    private int pauseCountdown, translationPauseCountdown, pauseLength = 0;
    /**
     * audioStartTime is when the current original audio began; it is 0 at session start, so the
     * first onAudioStart raises no latency warning. sentenceDuration is the current segment's end
     * minus its start, passed to recordProgress.
     */
    private long audioStartTime = 0, sentenceDuration;
    long ttsLatency = 0;
    private long translationStartTime = 0, sentenceStartTime = 0;
    private boolean openingNextBook; // true if the next book was opened and should play right after loading
    /**
     * Null while no activity is attached. Many reports then fall back to notifyError or
     * notifyMessage instead of UI calls.
     */
    private ActivityFeedback<? extends Activity> uiCallback = null;
    private boolean userPaused = false, timerPaused = false;
    /**
     * Taken by startSleepTimer and saved into the book by cancelTimer when the timer finishes.
     */
    private Annotation sleepTimerBookmark;
    /**
     * Wall-clock end of the sleep timer in ms; -1 means no timer. isSleepTimerActive compares it
     * with the current time.
     */
    private long sleepTimerEnd = -1;
    /**
     * The setters store these as the user's count minus one: 0 means the side is voiced once, 1
     * twice, and a negative value means it is not voiced at all.
     */
    private int sentencesBeforePause = 1, translationSentencesBeforePause = 1;
    /**
     * Decides whether the learning pause follows the original (PauseAfterOriginal), the
     * translation (PauseAfterTranslation) or both (AlwaysPause). The pause is proportional to the
     * audio just played.
     */
    private LearnMode pauseMode;
    /**
     * The navigation methods set this when the book moves into another chapter.
     * saveReadingPosition consumes it, refreshing the UI and the media metadata once.
     */
    private boolean chapterChanged = false;

    // used by the async TTS
    private final Set<String> sentencesToSpeak = Collections.newSetFromMap(new ConcurrentHashMap<>()),
            translationsToSpeak = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys are serialized sentence positions. A sentence plays only after its key is in both the
     * to-speak set and the synthesized set, and whichever arrives second triggers playback, so the
     * engine can synthesize ahead while the previous sentence plays. They are concurrent sets
     * because both posted handler tasks and public methods such as setVoice, which run on the
     * caller's thread, touch them.
     */
    private final Set<String> synthesizedSentences = Collections.newSetFromMap(new ConcurrentHashMap<>()),
            synthesizedTranslations = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Translated text by sentence key. The translator callback in translateSentence fills it, and
     * speakTranslation and getTranslation read it; an empty value makes speakTranslation skip that
     * sentence.
     */
    private final Map<String, String> translations = new ConcurrentHashMap<>();
    /**
     * Despite its name, this holds the engine name chosen in openBook: the book's prerecorded
     * engine, or the preferred engine for the book language. openBook compares it with the current
     * engine's name to decide whether a new engine must be loaded.
     */
    private String voiceLanguage = null;

    private long speakStartTime = 0; // start time of the current session, just used for logging
    /**
     * Gives the pause after a finished sentence. applyTtsSettings replaces it with one built from
     * the user's pause length and variable-length preference.
     */
    private RandomPause pauseCalculator = new RandomPause(700, false);
    private final Object resumeToken = new Object(); // tags the delayed resume after a sentence

    /**
     * Releases the engine audio of every synthesized sentence and empties both sentence queues and
     * the translation state. It is called when the voice, rate, language or book changes, since
     * cached audio would otherwise be replayed with the old settings. Any exception is swallowed
     * so the caller goes on.
     */
    private void clearSynthesizedSentences() {
        try {
            if (ttsEngine != null) {
                ttsEngine.release(synthesizedSentences.toArray(new String[0]));
            }

            sentencesToSpeak.clear();
            synthesizedSentences.clear();
            clearTranslationQueue();
        } catch (Exception e) {
            // ignore the exception
        }
    }

    /**
     * Either pause flag counts. onSentenceComplete and onTranslationPlaybackComplete end playback
     * for the sleep timer only while this is true.
     */
    private boolean isPaused() {
        return userPaused || timerPaused;
    }

    /**
     * Also drops the translated texts, so translateSentence translates a sentence afresh when it
     * is reached again rather than voicing stale text.
     */
    private void clearTranslationQueue() {

        if (translationTtsEngine != null) {
            translationTtsEngine.release(synthesizedTranslations.toArray(new String[0]));
        }

        translationsToSpeak.clear();
        synthesizedTranslations.clear();
        translations.clear();
    }

    /**
     * Offers a way out of slow synthesis: a click in the UI restarts playback from the current
     * position through stop and play. The media session is put into its buffering state.
     */
    private void notifySynthesisSlow() {
        try {
            if (uiCallback != null) {
                uiCallback.setClickListener(this::onPlayClicked);
            }
        } catch (Exception e) {
        }

        try {
            mediaSession.onBufferingState(getBookDurationMs(), getProgressFraction());
        } catch (Exception ignore) {
        }
    }

    private static void showTimerExpiredToast() {
        DialogHelper.showMessage(StringIds.sleepTimerFinished);
    }

    /**
     * Without a UI a message is posted. With one, a long click is wired to stop, so the user can
     * end the wait while retries continue.
     */
    private void showNotConnectedError() {
        try {
            if (uiCallback == null)
                notifyMessage(StringIds.noInternetConnection);
            else {
                uiCallback.setLongClickListener(this::onStopClicked);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String msg = getString(StringIds.waitingForInternet);
            mediaSession.setCustomState(msg);
        } catch (Exception exception2) { // Ignore
        }
    }

    private void prepareTtsEngine() {
        ttsEngine.prepare();
    }

    private void resumeAfterPause(Sentence sentence) {
        resumeAfterPauseSentence(sentence);
    }

    /**
     * Turns a text length into a duration that its callers treat as milliseconds: jumpAhead
     * compares it with jumpMs, and roundToMinutes divides it by 1000. With a speed of 50 and a
     * length of 400 it gives 20000, read as 20 s. Returns 0 without an engine or book.
     */
    private long scaleByRate(long duration) {
        if (ttsEngine != null && book != null) {
            return (long) (rateTracker.getSpeed() * duration);
        } else {
            return 0;
        }
    }

    /**
     * Parses a key back into a Sentence, for tasks that carry only the serialized form.
     */
    private void speakSentenceString(String sentenceText) {
        speakSentence(Sentence.parse(sentenceText));
    }

    /**
     * Runs on the handler thread, posted by onSynthesisComplete. The key is recorded as
     * synthesized first; if speakSentence already asked for it, speakSentence is posted again and
     * now finds the audio ready. The finally block releases the synthesis wake lock taken in
     * synthesiseSentence even if the UI call throws.
     */
    private void handleSentenceSynthesized(String sentence) {
        try {
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "OnSynthesisComplete for " + sentence + " invoked on thread " + Thread.currentThread().getName());
            }
            notifyUiSynthesizing();


            this.synthesizedSentences.add(sentence);
            if (this.sentencesToSpeak.contains(sentence)) {
                this.handler.post(() -> {
                    this.speakSentenceString(sentence);
                });
            }
        } finally {
            if (this.synthesisWakeLock != null)
                this.synthesisWakeLock.release();
        }
    }

    /**
     * Marks the sentence as wanted and plays it if its audio is ready. If not, it returns, and
     * handleSentenceSynthesized calls it again later. Once the audio is ready it plays or skips
     * the sentence and records the position. It then starts the look-ahead: translating first in
     * translation mode, otherwise synthesizing the next sentence directly.
     */
    private void speakSentence(Sentence sentence) {
        String sentenceText = sentence.serialize();

        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "SpeakSentence " + sentenceText + " invoked on thread " + Thread.currentThread().getName());
        }

        this.sentencesToSpeak.add(sentenceText);
        if (!this.synthesizedSentences.contains(sentenceText)) {
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Synthesis still in progress for " + sentenceText);
            }

        } else {
            try {
                if (this.ttsEngine != null && this.speaking) {
                    Segment segment = this.book.getPositionPage(sentence);
                    // A sentence is voiced when its segment exists and is not empty, and in
                    // translation mode only when the original is switched on (sentencesBeforePause
                    // not negative). Otherwise it is completed at once so the pause and advance
                    // logic still runs.
                    if (segment != null && !segment.empty && (!this.translating || this.sentencesBeforePause >= 0)) {
                        // This segment length is what onSentenceComplete hands to recordProgress
                        // along with the measured elapsed time.
                        this.sentenceDuration = segment.end - segment.start;
                        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                            Log.debug("VERBALISER", "Speaking sentence " + sentenceText);
                        }

                        this.handler.post(() -> {
                            this.playSentenceAudio(sentenceText);
                        });
                    } else {
                        // Zero duration and a fresh audio start make the elapsed-time learning
                        // pause in onSentenceComplete come out near zero for a skipped sentence.
                        this.sentenceDuration = 0L;
                        this.audioStartTime = System.currentTimeMillis();
                        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                            Log.debug("VERBALISER", "Skipping empty sentence " + sentenceText);
                        }

                        this.onSentenceComplete(sentenceText);
                    }

                    // The position is saved before the look-ahead starts, so the stored position
                    // matches the sentence now being spoken.
                    this.saveReadingPosition(sentenceText);
                    this.saveProgress(this.book.getBookDir(), sentenceText);
                    // In translation mode the translation callbacks start the next sentence's
                    // synthesis after the translation is synthesized, skipped or fails, so
                    // next-sentence synthesis waits for the translation step.
                    if (this.translating) {
                        this.translateSentence(sentenceText, sentence);
                    } else {
                        this.synthesiseNextSentence(sentence);
                    }
                }
            } catch (Exception speakError) {
                if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                    Log.error("VERBALISER", "Failed to speak sentence.", speakError);
                }

                // onError stops playback and reports the failure, ending the session rather than
                // skipping the sentence.
                this.onError(sentenceText);
            }

        }
    }

    private void synthesiseSentenceString(String sentenceText) {
        synthesiseSentence(Sentence.parse(sentenceText));
    }

    /**
     * Mirror of speakSentence for the translation engine, keyed by the same sentence key. A
     * sentence with empty original text, or with a translation known to be empty, is finished at
     * once. A translation that has not arrived yet (null) is still queued and waits for
     * handleTranslationSynthesized.
     */
    private void speakTranslation(final Sentence sentence) {
        if (speaking && isPlayable()) {
            String sentenceText = sentence.serialize();
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "SpeakTranslation " + sentenceText + " invoked on thread " + Thread.currentThread().getName());
            }

            final String sentenceString = this.book.getTextAt(sentence);
            final String translation = this.translations.get(sentenceText);
            if (!sentenceString.isEmpty() && (translation == null || !translation.isEmpty())) {
                this.translationsToSpeak.add(sentenceText);
                if (!this.synthesizedTranslations.contains(sentenceText)) {
                    if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                        Log.debug("VERBALISER", "Synthesis still in progress for translation of " + sentenceText);
                    }

                } else {
                    try {
                        if (this.translationTtsEngine != null && this.speaking) {
                            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                                Log.debug("VERBALISER", "Speaking translation of " + sentenceText);
                            }
                            this.handler.post(() -> {
                                this.playTranslationAudio(sentenceText);
                            });
                        }
                    } catch (Exception speakError) {
                        if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                            Log.error("VERBALISER", "Failed to speak translation.", speakError);
                        }

                        this.onError(sentenceText);
                    }

                }
            } else {
                // Resetting the translation start time keeps the pause derived from translation
                // playback time near zero for a skipped translation.
                this.translationStartTime = System.currentTimeMillis();
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Skipping empty translation " + sentenceText);
                }

                // Reported the same way the translation listener reports a finished translation.
                this.onTranslationPlaybackComplete(sentenceText);
            }
        }
    }

    /**
     * Runs on the handler thread, posted by onSynthesisError, for errors from both engines. Voice,
     * engine load, resource and generic errors stop playback, report to the UI (or through a
     * notification without one) and set a media session state. A lost connection keeps the session
     * and retries; slow synthesis only offers a restart. The finally block releases the synthesis
     * wake lock on every path, including the early return.
     */
    private void handleSynthesisError(String utteranceId, int errorMessageId) {
        // notify the user
        try {
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "OnSynthesisError for " + utteranceId + " invoked on thread " + Thread.currentThread().getName());
            }

            if (errorMessageId == StringIds.synthesisVoiceError) {
                stop();

                try {
                    if (uiCallback == null)
                        notifyError(StringIds.synthesisVoiceError);
                    else {
                        uiCallback.onNotEnoughCredit(getEngineName());
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateVoiceError);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {

                }
            } else if (errorMessageId == StringIds.engineLoadFailed) {
                stop();

                try {
                    if (uiCallback == null)
                        notifyError(StringIds.engineLoadFailed);
                    else {
                        uiCallback.onLoginRequired(getEngineName());
                    }
                } catch (Exception ignore) {

                }

                try {
                    String message = getString(StringIds.stateEngineLoadFailed);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {

                }
            } else if (errorMessageId == StringIds.noInternet) { // disconnected from the network in the middle of a session
                // A connection loss after stop is ignored, so no retry outlives the session.
                if (!speaking) {
                    return;
                }

                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.warn("VERBALISER", "Waiting for internet.");
                }

                // After the user is told, the same utterance id is retried in 5 s on
                // internetHandler: it is parsed as a sentence key and synthesized on the main
                // engine. stop removes internetHandler's pending messages, which cancels the
                // retry.
                showNotConnectedError();
                // try again in 5 seconds
                this.internetHandler.postDelayed(() -> {
                    this.synthesiseSentenceString(utteranceId);
                }, 5000L);

                try {
                    String message = getString(StringIds.waitingForInternet);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {
                }
            } else if (errorMessageId == StringIds.synthesisSlow) { // the speech synthesis is taking unusually long
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.warn("VERBALISER", "Speech synthesis is taking unusually long.");
                }

                this.notifySynthesisSlow();
            } else if (errorMessageId == StringIds.engineResourceError) {
                stop();

                try {
                    if (uiCallback == null) {
                        notifyError(StringIds.engineResourceError);
                    } else {
                        uiCallback.announceStatus(StringIds.engineResourceError);
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateEngineResourceError);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {
                }
            } else { // generic synthesis error
                stop();

                try {
                    if (uiCallback == null) {
                        notifyError(errorMessageId);
                    } else if (errorMessageId == StringIds.synthesisFailed) {
                        uiCallback.announceFormatted(errorMessageId, getActiveVoiceName());
                    } else {
                        uiCallback.announceStatus(errorMessageId);
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateSynthesisError);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {
                }
            }
        } finally {
            if (this.synthesisWakeLock != null)
                this.synthesisWakeLock.release(); // release the lock after handling any errors
        }
    }

    private void resumeAfterTranslationPause(String sentenceText) {
        onTranslationPauseComplete(Sentence.parse(sentenceText));
    }

    private void speakTranslationSentence(Sentence sentence) {
        speakTranslation(sentence);
    }

    private void handleTranslationSynthesized(String sentenceText) {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Synthesis complete for translation of " + sentenceText);
        }
        notifyUiSynthesizing();


        this.synthesizedTranslations.add(sentenceText);
        final Sentence sentence = Sentence.parse(sentenceText);
        if (this.translationsToSpeak.contains(sentenceText)) {
            this.handler.post(() -> {
                this.speakTranslationSentence(sentence);
            });
        }

        synthesiseNextSentence(sentence);
    }

    /**
     * Restarts from the current book position: stop clears the queues and engine state before play
     * posts startSpeaking.
     */
    private void onPlayClicked(View view) {
        stop();
        play();
    }

    private void onStopClicked(View view) {
        stop();
    }

    private void playSentenceAudio(String sentenceText) {

        this.ttsEngine.speak(sentenceText, !this.translating);
    }

    /**
     * Posted rather than called: stop removes the handler's pending tasks first and then queues
     * this, so the engines are stopped on the handler thread after any running task finishes.
     */
    private void scheduleEngineRelease() {
        try {
            handler.post(this::releaseTtsEngines);
        } catch (Exception ignore) {

        }
    }

    private void playTranslationAudio(String sentenceText) {
        this.translationTtsEngine.speak(sentenceText, !this.translating);
    }

    /**
     * Runs on the handler thread, posted by play, and does nothing while already speaking. It
     * checks that something will be voiced, that a book and engine are ready, and that the media
     * session grants playback. It then resets the session timing and requests synthesis of the
     * current position, and handleSentenceSynthesized starts the first playback.
     */
    private void startSpeaking() {
        if (!speaking) {
            // While translating, if neither the original nor the translation would be voiced,
            // nothing is started and the UI is told there is nothing to speak.
            if (translating && sentencesBeforePause < 0 && (translator == null || translationSentencesBeforePause < 0)) {
                if (uiCallback != null) {
                    uiCallback.onNothingToSpeak();
                }

            } else {
                if (uiCallback != null) {
                    uiCallback.onSpeakingStarting();
                }

                if (isPlayable()) {
                    if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                        Log.debug("VERBALISER", "StartSpeaking invoked on thread " + Thread.currentThread().getName());
                    }
                    // A false result from the media session aborts the start and reports
                    // playbackNotAllowed.
                    boolean wasEnabled = mediaSession.resumePlayback(getBookDurationMs(), this.getProgressFraction());
                    if (!wasEnabled) {
                        if (uiCallback == null) {
                            notifyError(StringIds.playbackNotAllowed);
                        } else {
                            uiCallback.announceStatus(StringIds.playbackNotAllowed);
                        }
                    } else {
                        // start keeping phone awake
                        if (this.narrationWakeLock != null) {
                            this.narrationWakeLock.acquire();
                        }

                        // These resets mark a new session. audioStartTime 0 suppresses the latency
                        // warning for the first audio, and speakStartTime feeds logPlaybackTime at
                        // stop.
                        speaking = true;
                        pauseLength = 0;
                        audioStartTime = 0;
                        sentenceStartTime = speakStartTime = System.currentTimeMillis();
                        onSessionStarted();
                        Sentence currentSentence = this.book.getPosition();
                        // The key is added before synthesis so that, when synthesis completes,
                        // handleSentenceSynthesized finds it wanted and posts speakSentence
                        // without another request.
                        this.sentencesToSpeak.add(currentSentence.serialize());
                        synthesiseSentence(currentSentence);

                        onPlaybackStarted();
                        // A pause flag set while stopped starts the sleep timer with the session;
                        // togglePause uses this path when it calls play.
                        if (isPaused()) {
                            this.startSleepTimer();
                        }

                        try {
                            if (uiCallback != null) {
                                uiCallback.onSpeakingStarted();
                            }
                        } catch (Exception e) {
                            // ignore the exception
                        }
                    }
                } else {
                    this.showNoBookError();
                }
            }
        }
    }

    /**
     * nextPosition returns null at the end of the book, where no further synthesis is requested.
     */
    private void synthesiseNextSentence(Sentence sentence) {
        sentence = this.book.nextPosition(sentence);
        if (sentence != null) {
            this.synthesiseSentence(sentence);
        }
    }

    /**
     * Fraction of the current chapter already passed: page start 250 in a chapter of length 1000
     * gives 0.25. Returns 1 without a book or for a zero-length chapter, avoiding a division by
     * zero.
     */
    private float getProgressFraction() {
        return (book == null) || book.getCurrentChapterLength() == 0 ? 1 : (float) book.getPageStart() / book.getCurrentChapterLength();
    }

    /**
     * Stops the current output of both engines. clearSynthesizedSentences releases the cached
     * audio separately.
     */
    private void releaseTtsEngines() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
        if (translationTtsEngine != null) {
            translationTtsEngine.stop();
        }
    }


    /**
     * Runs on the handler thread, posted by speakPhoneme after stop.
     */
    private void playPhoneme(Bookmark bookmark, boolean preferWord) {

        ttsEngine.testPhoneme(bookmark, preferWord, handler);
    }

    /**
     * Used after the translator or its target language changes, so the sentence at the reading
     * position is translated without waiting for playback.
     */
    private void translateCurrentSentence() {
        if (this.book != null) {
            Sentence sentence = this.book.getPosition();
            this.translateSentence(sentence.serialize(), sentence);
        }
    }

    /**
     * Records one session's listening time. The duration since speakStartTime is added to the
     * stored total and logged as an event in whole seconds (65400 ms gives 65). Resetting
     * speakStartTime to 0 keeps a second stop from logging again.
     */
    private void logPlaybackTime() {
        try {
            if (speakStartTime > 0L) {
                long duration = System.currentTimeMillis() - speakStartTime;
                speakStartTime = 0L;
                AppPrefs.addPlaybackTime(duration);
                Bundle bundle = new Bundle();
                bundle.putLong("value", duration / 1000L);
                bundle.putString("sfx", AppPrefs.getSfxPack());
                bundle.putBoolean("translating", translating && translator != null);
                CrashReporter.logEvent("PLAYBACK_TIME", bundle);
            }
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.warn("VERBALISER", "Error logging the speak session in Analytics.");
            }
        }
    }

    /**
     * Requests a translation of the sentence's text; with no translator or empty text it moves
     * straight on to the next sentence's synthesis. On success the translation is stored and
     * shown. While still speaking, its audio is synthesized if the translation side is voiced and
     * a translation engine exists; otherwise the next sentence is synthesized. A failure is
     * reported and moves on the same way.
     */
    private void translateSentence(final String sentenceText, final Sentence sentence) {
        if (this.book != null) {
            final String text = this.book.getTextAt(sentence);
            if (this.translator != null && !text.isEmpty()) {
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Starting translation of " + sentenceText);
                }

                this.translator.speak(text, sentenceText, new TtsEngine.TranslationCallback() {
                    @Override
                    public void onTranslated(String sentenceText, String translation) {
                        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                            Log.debug("VERBALISER", "Translation complete for " + sentenceText);
                        }
                        translations.put(sentenceText, translation);

                        try {
                            if (uiCallback != null) {
                                uiCallback.onPairLoaded(sentenceText, translation);
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        if (speaking) {
                            if (translationSentencesBeforePause >= 0 && translationTtsEngine != null) {
                                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                                    Log.debug("VERBALISER", "Starting synthesis for translation of " + sentenceText);
                                }

                                translationTtsEngine.synthesize(translation, sentenceText);
                            } else {
                                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                                    Log.debug("VERBALISER", "Skipping synthesis for translation of " + sentenceText);
                                }

                                synthesiseNextSentence(sentence);
                            }
                        }

                    }

                    @Override
                    public void onTranslationFailed(int messageId) {
                        try {
                            if (uiCallback != null) {
                                uiCallback.onTranslationError(sentenceText, messageId);
                            }
                        } catch (Exception e) {
                            // ignore the exception
                        }

                        try {
                            String message = getString(StringIds.stateTranslationError);
                            mediaSession.setCustomState(message);
                        } catch (Exception ignore) {
                        }

                        synthesiseNextSentence(sentence);
                        if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                            Log.warn("VERBALISER", "Synthesis error for translation of " + sentenceText);
                        }

                    }
                });
            } else {
                this.synthesiseNextSentence(sentence);
            }
        }
    }

    /**
     * Marks the engine usable. If a next book was opened for automatic continuation, playback
     * starts now and the flag is cleared so it starts once. Otherwise the media session is told it
     * can play.
     */
    private void onTtsReady() {
        ready = true;
        if (openingNextBook) {
            openingNextBook = false;
            play();
        } else {
            mediaSession.onEngineReady(getBookDurationMs(), getProgressFraction());
        }

        try {
            if (uiCallback != null) {
                uiCallback.onTtsReady();
            }
        } catch (Exception e) {
            // ignore the exception
        }
    }

    /**
     * The current chapter's length as time, rounded up to a whole minute by roundToMinutes.
     */
    private long getBookDurationMs() {
        if (ttsEngine != null && book != null) {
            return roundToMinutes(scaleByRate(book.getCurrentChapterLength()));
        }
        return 0L;
    }

    /**
     * Called for each spoken or skipped sentence. A pending chapter change is reported once, then
     * cleared. The UI is told a sentence started, or, with no UI, the position is stored as the
     * scroll position. Finally the media state and progress percentage are refreshed.
     */
    private void saveReadingPosition(String sentenceText) {
        if (chapterChanged) {
            chapterChanged = false;
            try {
                if (uiCallback != null) {
                    uiCallback.onChapterChanged();
                }
            } catch (Exception e) {
                // ignore the exception
            }
            mediaSession.startMetadataUpdate(book, getBookDurationMs());
        }

        try {
            if (uiCallback != null) {
                uiCallback.onSentenceStarted();
            } else {
                AppPrefs.setScrollPos(book.getBookDir(), sentenceText);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        mediaSession.onPlayingState(getBookDurationMs(), getProgressFraction());
        updateProgress(getReadingPercent());
    }

    /**
     * Used from onSentenceComplete when the book ends with no UI attached. The flag is set before
     * opening so onTtsReady or onPageDone starts the next book once it is ready. It is reset if
     * opening fails, so a later engine-ready event does not start playback.
     */
    private void openNextBook(String bookKey) {
        if (AppPrefs.isAutoNext()) {
            String nextBook = ReadingListAdapter.getNextTitle(bookKey);
            if (nextBook != null) {
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Book " + bookKey + " ended, will open next book " + nextBook);
                }

                Book ref = BookRepository.findBook(nextBook);
                try {
                    openingNextBook = true;
                    BookSession opened = BookLoader.open(ref, true, null);
                    // A null session is turned into an exception so it takes the same failure path
                    // as an open error.
                    Objects.requireNonNull(opened, "Could not open the book");
                    openBook(opened);
                    AppPrefs.setMostRecentBook(ref);
                    registerBookListener();
                } catch (Exception e) {
                    openingNextBook = false;
                    notifyError(StringIds.openNextBookFailed);
                }
            } else {
                notifyMessage(StringIds.noNextBook);
            }
        } else {
            notifyMessage(StringIds.autoNextBookDisabled);
        }
    }

    /**
     * Called when translation audio finishes, or at once for a skipped translation, and mirrors
     * onSentenceComplete. It takes a base pause after a complete non-empty segment, adds 1.8 times
     * the translation playback time on the last repetition when pauseMode asks for it, and checks
     * the sleep timer. It then posts onTranslationPauseComplete. Example: 2000 ms of translation
     * audio and a base pause of 700 give 700 + 3600 = 4300 ms.
     */
    private void onTranslationPlaybackComplete(String sentenceText) {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Playback complete for translation of " + sentenceText);
        }

        if (this.isPlayable() && this.speaking) {
            this.sentenceStartTime = System.currentTimeMillis();
            Sentence sentence = Sentence.parse(sentenceText);
            Segment segment = this.book.getPositionPage(sentence);
            if (segment != null && segment.complete && !segment.empty) {
                this.pauseLength = this.pauseCalculator.getPauseLength();
            } else {
                this.pauseLength = 0;
            }

            long currentTime = System.currentTimeMillis();
            LearnMode pauseMode = this.pauseMode;
            LearnMode pauseModeAfterTranslation = LearnMode.PauseAfterTranslation;


            boolean hasPause = pauseMode == pauseModeAfterTranslation || pauseMode == LearnMode.AlwaysPause;
            if (this.translating && hasPause && this.translationPauseCountdown == 0) {
                // Clamped at 0 in case the wall clock moved back between audio start and now.
                long translationEndTime = currentTime - translationStartTime;
                if (translationEndTime < 0L) {
                    translationEndTime = 0L;
                }

                this.pauseLength = this.pauseLength + (int) (translationEndTime * 1.8F);
                // A negative sum is replaced by 0 and reported instead of being used as a delay.
                if (this.pauseLength < 0) {
                    this.pauseLength = 0;
                    CrashReporter.logException(new Exception("lastPauseLength was negative, translationAudioStartTime=" + this.audioStartTime));
                } else {
                    try {
                        if (uiCallback != null)
                            uiCallback.onLearningPauseStarted(pauseLength, pauseModeAfterTranslation);
                    } catch (Exception ignore) {

                    }
                }
            }

            // With a pause flag set, playback ends here once the sleep timer's end has passed.
            // With no timer running, sleepTimerEnd is -1, so playback ends after this utterance.
            if (this.isPaused() && this.sleepTimerEnd <= currentTime) {
                this.cancelTimer(TimerState.FINISHED);

                stop();

                return;
            }

            // Posted without a token, so unlike the resume in onSentenceComplete, only stop
            // clearing the handler cancels it.
            this.handler.postDelayed(() -> {
                this.resumeAfterTranslationPause(sentenceText);
            }, this.pauseLength);
        }
    }

    /**
     * Moves the completion onto the playback handler so it runs in order with the other playback
     * tasks.
     */
    private void postTranslationSynthesized(String sentenceText) {
        // when translation synthesis has completed, continue on the handler thread
        this.handler.post(() -> {
            this.handleTranslationSynthesized(sentenceText);
        });
    }

    /**
     * Rounds up to the next whole minute, adding a minute even at exact minutes. 90000 ms is 1.5
     * min, plus 0.5 gives 2, so 120000. 120000 ms gives round(2.5) = 3, so 180000. 0 ms gives
     * 60000.
     */
    private long roundToMinutes(long timeInMs) {
        float timeInSeconds = timeInMs / 1000.0F;
        return Math.round(timeInSeconds / 60.0F + 0.5F) * 60000L;
    }


    /**
     * Persists the position key under the book, plus the recomputed completion percentage in the
     * book's metadata. Does nothing without a book.
     */
    private void saveProgress(String bookKey, String sentenceText) {
        if (book == null) {
            return;
        }

        AppPrefs.setBookPos(bookKey, sentenceText);
        book.getMeta().percentComplete = getReadingPercent();
        book.saveMeta();
    }

    /**
     * Distinguishes no book at all from a book that is loaded but not playable because the engine
     * is missing or not ready.
     */
    private void showNoBookError() {
        try {
            if (book == null) {
                if (uiCallback == null) {
                    notifyError(StringIds.noBookLoaded);
                } else {
                    uiCallback.announceStatus(StringIds.noBookLoaded);
                }
            } else {
                if (uiCallback == null) {
                    notifyError(StringIds.cannotPlay);
                } else {
                    uiCallback.announceStatus(StringIds.cannotPlay);
                }
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(book == null ? StringIds.noBookLoaded : StringIds.stateError);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) { // ignore exception
        }
    }

    /**
     * Calls the UI's onSpeechFinished. It is used both when synthesis completes and at the start
     * of stop.
     */
    private void notifyUiSynthesizing() {
        try {
            if (uiCallback != null) {
                uiCallback.onSpeechFinished();
            }
        } catch (Exception e) {
            // ignore the exception
        }
    }

    /**
     * Reads the stored rate for the engine and voice, passing the engine's minimum and maximum,
     * and applies it. If the engine rejects it, the tracker is reset and the method returns early,
     * leaving pauses, the translation engine and the pause calculator unchanged. Otherwise both
     * engines get the same rate and short-pause settings and are prepared, and a new pause
     * calculator uses the sentence pause preference.
     */
    private void applyTtsSettings() {
        if (ttsEngine == null) {
            return;
        }

        float speed = this.rateTracker.loadRateSettings(ttsEngine.getEngineName(), ttsEngine.getCurrentVoiceId(), ttsEngine.getMinRate(), ttsEngine.getMaxRate());
        boolean rateOk = ttsEngine.applySpeed(speed);
        if (!rateOk) {
            this.rateTracker.resetRate();
            return;
        }

        boolean randomLength = AppPrefs.isVariablePauseLength();
        int pause = AppPrefs.getShortPauseLength();
        ttsEngine.setPauses(pause, randomLength);

        if (this.ttsEngine != null) {
            this.ttsEngine.prepare();
        }

        if (this.translationTtsEngine != null) {
            this.translationTtsEngine.applySpeed(speed);
            this.translationTtsEngine.setPauses(pause, randomLength);

            if (this.translationTtsEngine != null) {
                this.translationTtsEngine.prepare();
            }
        }

        this.pauseCalculator = new RandomPause(AppPrefs.getPauseLength(), randomLength);
    }

    /**
     * Also false when the book meta has isPrerecorded set, which is what isPrerecorded
     * returns.
     */
    public boolean canSpeakNow() {
        // Requires an initialized, idle engine. startDownload depends on this check.
        return ttsEngine != null && ttsEngine.isInitialized() && !ttsEngine.isBusy() && !isPrerecorded();
    }

    public boolean isEngineBusy() {
        return ttsEngine != null && ttsEngine.isBusy();
    }


    /**
     * The translation queue is cleared so audio made with the previous voice is not played.
     */
    public void setTranslationVoice(String voiceName) {
        if (translationTtsEngine != null) {
            translationTtsEngine.selectVoice(voiceName);
            clearTranslationQueue();
        }
    }

    /**
     * With an engine present, any state update stops playback. If the update made the verbaliser
     * playable where it was not before, onTtsReady runs to signal readiness.
     */
    @Override
    protected void onStateChanged(int update) {
        boolean oldResult = isPlayable();
        if (ttsEngine != null) {
            stop();

            boolean result = isPlayable();
            if (!oldResult && result)
                onTtsReady();
        }
    }

    /**
     * Clears the timer in every case. Only FINISHED saves the bookmark taken when the timer
     * started and shows the sleep timer message. On CANCELED the stored bookmark is kept until
     * startSleepTimer replaces it.
     */
    public void cancelTimer(TimerState reason) {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Verbaliser cancelTimer called with reason: " + reason);
        }

        this.sleepTimerEnd = -1L;
        if (TimerState.FINISHED.equals(reason)) {
            if (this.sleepTimerBookmark != null) {
                if (this.book != null) {
                    this.book.saveSleepNote(this.sleepTimerBookmark);
                }

                this.sleepTimerBookmark = null;
            } else if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.warn("VERBALISER", "Verbaliser cancelTimer cannot save the sleep timer bookmark, bookmarkNote was null.");
            }
        }

        if (TimerState.FINISHED.equals(reason)) {
            if (uiCallback == null) {
                notifyMessage(StringIds.sleepTimerFinished);
            } else {
                // With a UI, the message is shown through DialogHelper on the UI thread.
                ThreadUtils.runOnUiThread(Verbaliser::showTimerExpiredToast);
            }
        }

    }


    /**
     * False without a book or metadata.
     */
    public boolean isPrerecorded() {
        return book != null && book.getMeta() != null ? book.getMeta().isPrerecorded : false;
    }

    /**
     * Wires a new main engine: its listener, its audio session and, with a book, the book's locked
     * mode and audio folder. It then calls setVoice for the book language, which may mark the
     * verbaliser ready. A null engine is ignored. Afterwards the translation voice is reloaded
     * through the new engine.
     */
    public void setTtsEngine(TtsEngine instance) {
        if (instance == null) {
            return;
        }

        if (speechController != null) {
            speechController.setEngine(instance);
        }

        this.ttsEngine = instance;
        CrashReporter.setCustomKey("TtsEngine", instance.getEngineName());

        instance.setListener(this);
        instance.setAudioSessionId(mediaSession.getAudioSessionId());

        if (book != null) {
            instance.setMediaPlayerMode(book.isLocked());

            instance.setAudioDir(book.getAudioDir());

            setVoice(getBookLanguage());
        }

        if (translationTtsEngine != null) {
            loadTranslationLanguage(translationTtsEngine.getLanguage());
        }
    }

    public void setVoice(String bookLanguage) {
        if (ttsEngine != null) {
            if (ttsEngine.isMultilingual()) {
                applyTtsSettings();
                onTtsReady();
                return;
            }

            if (!ttsEngine.setLanguage(bookLanguage)) {
                ready = false;
                // The language error is shown unless the book is a PDF whose isDetectionNeeded is
                // true.
                if (book != null && book.isPdf() ? !((PdfBook) book).isDetectionNeeded() : true) {
                    showError(StringIds.languageNotSupported);
                }
            } else {
                if (book != null) {
                    book.setLanguageTag(bookLanguage);
                }
                // Audio synthesized for the old language is dropped before the new settings are
                // applied.
                clearSynthesizedSentences();
                applyTtsSettings();
                onTtsReady();

                if (translator != null) {
                    // The book language is held as a three-letter code, and the translator is
                    // given the matching code from iso3ToCode. If the translator refuses it,
                    // translation is switched off by dropping the translator.
                    String languageCode = CloudTranslateEngine.iso3ToCode.get(bookLanguage);
                    if (!translator.setSourceLanguage(languageCode)) {
                        translator = null;
                        try {
                            if (uiCallback != null) {
                                uiCallback.onTranslatorError(StringIds.translationLanguageNotSupported);
                            }
                        } catch (Exception e) {
                            // ignore the exception
                        }

                        try {
                            String message = getString(StringIds.translationLanguageNotSupported);
                            mediaSession.setCustomState(message);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        } else {
            // No engine has been loaded yet.
            showErrorWithDetail(StringIds.ttsNotAvailable, getEngineName());
        }
    }

    public boolean isPlayable() {
        return ttsEngine != null && ready && book != null;
    }

    // the activity may be set to null, for example when it is paused
    public void setUiCallback(ActivityFeedback<? extends Activity> activity) {
        this.uiCallback = activity;

        if (speechController != null) {
            speechController.setUi(activity);
        }
    }

    /**
     * A positive return from selectVoice is an error message id, shown as is. Otherwise cached
     * audio is dropped and the new voice takes effect as with a language change.
     */
    public void selectVoice(String voiceName) {
        if (ttsEngine != null && voiceName != null) {
            int resId = ttsEngine.selectVoice(voiceName);
            if (resId > 0) {
                showError(resId);
                return;
            }

            clearSynthesizedSentences();
            applyTtsSettings();
            onTtsReady();
        } else {
            showErrorWithDetail(StringIds.ttsNotAvailable, getEngineName());
        }
    }


    public boolean isUserPaused() {
        return this.userPaused;
    }

    public void setTimerPaused(boolean timerPaused) {
        this.timerPaused = timerPaused;
    }

    /**
     * Loads nothing directly: it installs an EngineCallback on the main engine. When that engine
     * reports a loaded engine, loadTranslationEngine runs on the UI thread with the language
     * passed here. Without a main engine it reports cannotPlay.
     */
    public void loadTranslationLanguage(String languageName) {
        TtsEngine instance = this.ttsEngine;
        if (instance == null) {
            showErrorWithDetail(StringIds.cannotPlay, getEngineName());
            return;
        }

        instance.setEngineCallback(new TtsEngine.EngineCallback() {
            private void useEngine(final TtsEngine engine, String language) {
                try {
                    loadTranslationEngine(engine, language);
                } catch (Exception loadError) {
                    showErrorCode(StringIds.translationEngineLoadFailed);
                }

            }

            @Override
            public void onLoadFailed() {
                try {
                    if (uiCallback == null) {
                        notifyError(StringIds.engineLoadFailed);
                    } else {
                        uiCallback.onTranslationLoginRequired();
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateEngineLoadFailed);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onInitFailed() {
                showErrorCode(StringIds.translationEngineLoadFailed);
            }

            @Override
            public void onLoaded(final TtsEngine engine) {
                // Moved to the UI thread. useEngine reports failures while attaching the engine as
                // a translation engine load failure.
                ThreadUtils.runOnUiThread(() -> useEngine(engine, languageName));
            }

            @Override
            public void onError(int messageId, String detail) {
                showErrorCode(messageId);
            }
        });
    }

    public boolean isSleepTimerActive() {
        return this.sleepTimerEnd > System.currentTimeMillis();
    }

    /**
     * Despite its name, loads the main speech engine and installs it through setTtsEngine. Known
     * engine names are created asynchronously with QuameTixEngine; any other name is handed to an
     * AndroidTtsEngine. Prerecorded books force the third createEngineAsync argument to true.
     */
    public void loadTranslationTts(final String engineName, boolean usePollyVoice) {
        if (QuameTixEngine.isKnownEngine(engineName)) {
            TtsEngine.EngineCallback callback = new TtsEngine.EngineCallback() {
                private void useEngine(TtsEngine instance, String name) {
                    try {
                        setTtsEngine(instance);
                    } catch (Exception e) {
                        if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                            Log.error("VERBALISER", "Verbaliser encountered an error when trying to use the new TTS.", e);
                        }

                        showErrorWithDetail(StringIds.ttsNotAvailable, name);
                    }

                }

                @Override
                public void onLoadFailed() {
                    try {
                        if (uiCallback == null) {
                            notifyError(StringIds.engineLoadFailed);
                        } else {
                            uiCallback.onLoginRequired(engineName);
                        }
                    } catch (Exception e) {
                        // ignore the exception
                    }

                    try {
                        String message = getString(StringIds.stateEngineLoadFailed);
                        mediaSession.setCustomState(message);
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onInitFailed() {
                    showTextError(engineName);
                }

                @Override
                public void onLoaded(final TtsEngine instance) {
                    // Installed on the UI thread. An exception from setTtsEngine is logged and
                    // shown as ttsNotAvailable.
                    ThreadUtils.runOnUiThread(() -> useEngine(instance, engineName));
                }

                @Override
                public void onError(int messageId, String detail) {
                    showErrorWithDetail(messageId, detail);
                }
            };

            QuameTixEngine.createEngineAsync(
                    engineName,
                    callback,
                    usePollyVoice || (book != null && book.getMeta().isPrerecorded));
        } else {

            // This callback installs the engine directly on the calling thread and ignores load
            // failures.
            new AndroidTtsEngine(new TtsEngine.EngineCallback() {
                @Override
                public void onLoadFailed() {
                }

                @Override
                public void onInitFailed() {
                    showTextError(engineName);
                }

                @Override
                public void onLoaded(final TtsEngine instance) {

                    setTtsEngine(instance);
                }

                @Override
                public void onError(int messageId, String detail) {
                    showErrorWithDetail(messageId, detail);
                }
            }, engineName);
        }
    }

    /**
     * The book reference stays set; openBook calls this and then assigns the new book.
     */
    public void closeBook() {

        try {
            if (this.book != null) {
                this.book.close();
            }
        } catch (Exception closeError) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to close the book", closeError);
            }
        }

    }

    public boolean isTranslating() {

        return this.translator != null;
    }

    public void removePronunciation(String word) throws AccessDeniedException {
        TtsEngine instance = this.ttsEngine;
        if (instance != null) {
            instance.removePronunciation(word);
        }
    }

    /**
     * Stops first so playback steps end before the book and engines are closed. Each close is
     * guarded so one failure does not skip the rest.
     */
    @Override
    public void shutdown() {

        this.stop();
        closeBook();

        try {
            if (ttsEngine != null) {
                ttsEngine.shutdown();
            }
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to close the tts on shutdown.", e);
            }
        }

        try {
            if (translationTtsEngine != null) {
                translationTtsEngine.shutdown();
            }
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to close the translation tts on shutdown.", e);
            }


        }

        super.shutdown();
    }

    /**
     * Unlike dropTranslation, also clears the translation queues.
     */
    public void resetTranslation() {
        this.translationTtsEngine = null;
        this.translator = null;
        this.clearTranslationQueue();
    }

    /**
     * The chapter change is decided before seeking, while the old chapter index is still readable.
     * play only posts startSpeaking, so the position is saved before playback starts. A failure
     * anywhere, including a missing book, is logged and ignored.
     */
    public void seekToPosition(int chapterNumber, int positionKey) {
        try {
            chapterChanged = (book.getChapterIndex() != chapterNumber);
            book.seekTo(chapterNumber, positionKey);

            this.stop();
            this.play();
            saveProgress(book.getBookDir(), book.getPositionLabel());
        } catch (Exception seekError) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.warn("VERBALISER", "Error handling a speakFrom command.");
            }
        }
    }

    /**
     * Posting serializes starts with the other playback tasks. startSpeaking checks speaking
     * itself, so a second play while speaking does nothing.
     */
    @Override
    public void play() {
        this.handler.post(() -> {
            this.startSpeaking();
        });
    }


    /**
     * Sets up translation from the book's language into the given language; without a book it
     * reports noBookLoaded. Once the translate engine is created, the translation voice is loaded
     * for the matching three-letter language and the translator is installed. The current sentence
     * is then translated at once.
     */
    public void selectLanguage(final String language) {
        if (book == null) {
            try {
                if (uiCallback != null) {
                    uiCallback.onTranslatorError(StringIds.noBookLoaded);
                }
            } catch (Exception e) {
                // ignore the exception
            }

            try {
                String message = getString(StringIds.noBookLoaded);
                mediaSession.setCustomState(message);
            } catch (Exception ignore) {
            }

            return;
        }

        String iso3Code = getBookLanguage();
        String languageCode = CloudTranslateEngine.iso3ToCode.get(iso3Code);
        CloudTranslateEngine.create(new TtsEngine.LanguageCallback() {
            @Override
            public void onLoaded(CloudTranslateEngine provider) {
                String voiceLanguage = CloudTranslateEngine.codeToIso3.get(language);
                loadTranslationLanguage(voiceLanguage);
                translator = provider;

                try {
                    if (uiCallback != null) {
                        uiCallback.onReady();
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                translateCurrentSentence();
            }

            @Override
            public void onError(int messageId) {
                try {
                    if (uiCallback != null)
                        uiCallback.onTranslatorError(messageId);
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateTranslatorError);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onLoadFailed() {
                try {
                    if (uiCallback != null) {
                        uiCallback.onTranslationLoginRequired();
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(StringIds.stateEngineLoadFailed);
                    mediaSession.setCustomState(message);
                } catch (Exception ignore) {
                }
            }
        }, languageCode, language);
    }

    /**
     * Samples come from the book through getSample.
     */
    public void speakSample() {
        if (!this.isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        try {
            if (this.ttsEngine != null) {
                String text = book.getSample(200);
                if (text.isEmpty()) {
                    // An empty sample goes through the synthesis error path, which stops playback
                    // and reports sampleEmpty.
                    this.onSynthesisError("sample", StringIds.sampleEmpty);
                } else {
                    this.speakSampleText(text);
                }

            }
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to speak sample.", e);
            }

            this.onError("sample");
        }
    }

    /**
     * The UI is notified even when not speaking; the rest runs only during a session. Pending
     * handler work is removed first: delayed resumes, queued playback steps and connection
     * retries. Engine stop and queue clearing are then posted behind any running task. The finally
     * block still resets speaking, releases the wake lock and logs the session time if a step
     * fails.
     */
    @Override
    public void stop() {
        this.notifyUiSynthesizing();
        if (this.speaking) {
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "StopSpeaking invoked on thread " + Thread.currentThread().getName());
            }

            if (this.isSleepTimerActive()) {
                this.cancelTimer(TimerState.CANCELED);
            }

            // Also clears an end time that has already passed and so was not cancelled above.
            this.sleepTimerEnd = -1L;

            try {
                try {
                    this.handler.removeCallbacksAndMessages(null);
                } catch (Exception ignore) {
                }

                try {
                    this.internetHandler.removeCallbacksAndMessages(null);
                } catch (Exception ignore) {
                }

                this.scheduleEngineRelease();

                mediaSession.onStoppedState(getBookDurationMs(), this.getProgressFraction());

                if (uiCallback != null) {
                    try {
                        uiCallback.onSpeakingStopped();
                    } catch (Exception ignore) {

                    }
                }

                // drop the queued sentences and translations
                // Posted rather than called, so the queues are cleared on the handler thread after
                // any handler task that is already running.
                handler.post(this::clearSynthesizedSentences);
            } finally {
                this.speaking = false;
                this.onPlaybackStopped();
                if (this.narrationWakeLock != null)
                    this.narrationWakeLock.release();

                this.logPlaybackTime();
            }
        }
    }

    /**
     * Plays arbitrary text as a sample outside the book flow. The media session must grant
     * playback first. Any running session is then stopped, and speaking is set so that the stop
     * passed as the completion action cleans up and logs the sample's play time.
     */
    public void speakSampleText(String sampleText) {
        try {
            if (ttsEngine != null) {
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Speaking sample.");
                }

                boolean canSpeak = mediaSession.resumePlayback(getBookDurationMs(), getProgressFraction());
                if (!canSpeak) {
                    if (uiCallback == null) {
                        notifyError(StringIds.playbackNotAllowed);
                    } else {
                        uiCallback.announceStatus(StringIds.playbackNotAllowed);
                    }

                    return;
                }

                stop(); // stop speaking, if we're already speaking
                speaking = true;
                speakStartTime = System.currentTimeMillis();
                onPlaybackStarted();

                ttsEngine.playSample(sampleText, handler, this::stop);
            }
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to speak sample.", e);
            }

            onError("sample");
        }
    }

    /**
     * Covers three cases. Unpausing clears the flag and cancels the sleep timer. Pausing while
     * speaking starts the sleep timer and sets the flag: playback goes on until a finished
     * utterance finds the timer expired, or ends after the current utterance when no timer runs (0
     * minutes). Pausing while stopped sets the flag and starts playback, so startSpeaking starts
     * the timer.
     */
    @Override
    public void togglePause() { // user pause button was pressed
        if (userPaused) {
            userPaused = false;
            cancelTimer(TimerState.CANCELED);
        } else if (speaking) {
            startSleepTimer();
            userPaused = true;
        } else {
            userPaused = true;
            play();
        }

        onPausedChanged(userPaused);

        if (uiCallback != null) {
            uiCallback.onPauseToggled();
        }
    }

    public int getChapterProgress(int chapterNumber) {
        return book != null ? book.getChapterProgress(chapterNumber) : 0;
    }

    @Override
    public void togglePlayback() {
        if (this.speaking) {
            this.stop();
        } else {
            this.play();
        }

    }

    /**
     * ERROR without a controller, which openBook creates.
     */
    public DownloadState getChapterDownloadState(int chapter) {
        if (this.speechController == null) {
            return DownloadState.ERROR;
        } else {
            return this.speechController.getDownloadState(chapter);
        }
    }

    public String getVoiceNameIfSsml() {
        if (this.ttsEngine != null && this.ttsEngine.supportsSsml()) {
            return this.ttsEngine.getActiveVoice();
        } else {
            return null;
        }
    }


    /**
     * Starts loading the current book and reacts to its events. onError maps a memory shortage to
     * bookTooLarge and anything else to bookLoadFailed. onComplete warns about a book without
     * content, announces the book and stores its completion percentage. onPageDone starts playback
     * for an automatically opened next book once the chapter at its reading position has loaded.
     */
    public void registerBookListener() {
        BookListener listener = new BookListener() {
            @Override
            public void onError(Throwable exception) {

                int messageId = exception instanceof LowMemoryException ? StringIds.bookTooLarge : StringIds.bookLoadFailed;

                try {
                    if (uiCallback == null) {
                        notifyError(messageId);
                    } else {
                        uiCallback.onError(messageId);
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                try {
                    String message = getString(messageId);
                    mediaSession.setCustomState(message);
                } catch (Exception e) {
                    // ignore the exception
                }
            }

            @Override
            public void onComplete() {
                if (book == null) {
                    return;
                }

                // A non-positive total length means no text. A PDF that still needs text detection
                // additionally prompts for it.
                if (book.getTotalLength() <= 0) {
                    if (uiCallback != null) {
                        ThreadUtils.runOnUiThread(() -> DialogHelper.showMessage(StringIds.bookHasNoContent));
                    }

                    if (book.isPdf() && ((PdfBook) book).isDetectionNeeded()) {

                        if (uiCallback == null) {
                            notifyMessage(StringIds.pdfTextDetectionNeeded);
                        } else {
                            uiCallback.onPdfTextDetectionNeeded();
                        }
                    }
                }

                try {
                    if (uiCallback != null) {
                        uiCallback.onBookLoaded();
                    }
                } catch (Exception e) {
                    // ignore the exception
                }

                mediaSession.onTrackChanged(book, getBookDurationMs());

                int percentComplete = getReadingPercent();
                updateProgress(percentComplete);
                book.getMeta().percentComplete = percentComplete;
                book.saveMeta();
            }

            @Override
            public void onPageDone(int position) {
                if (uiCallback != null) {
                    uiCallback.onChapterLoaded(position);
                }

                // Clearing the flag here keeps onTtsReady from starting playback a second time.
                if (isPlayable() && openingNextBook && position == book.getPosition().chapter) {
                    openingNextBook = false;
                    play();
                }

            }
        };
        if (book != null) {
            book.startLoading(listener);
        }
    }

    public String getEngineNameIfSsml() {
        if (ttsEngine != null && ttsEngine.supportsSsml()) {
            return ttsEngine.getEngineName();
        }
        return null;
    }

    /**
     * Starts the speech controller only when a book is open and the engine is initialized, idle
     * and not tied to a prerecorded book.
     */
    public void startDownload(int position) {
        if (book != null && canSpeakNow()) {
            if (speechController != null) {
                speechController.start(position);
            }
        }
    }

    public Map<String, String> getVoices() {
        if (ttsEngine != null) {
            return ttsEngine.getVoices();
        }
        return Collections.emptyMap();
    }

    public void pauseDownload() {
        if (speechController != null) {
            speechController.pause();
        }
    }

    public Set<String> getVoiceIds() {
        if (ttsEngine != null) {
            return ttsEngine.getVoiceIds();
        }
        return Collections.emptySet();
    }

    public void restartDownload(int position) {
        if (speechController != null) {
            speechController.restart(position);
        }
    }

    public Book2 getBook() {
        return book;
    }

    /**
     * Does not restart a running timer, and a stored duration of 0 minutes means no timer. A
     * bookmark is captured now, and cancelTimer saves it when the timer finishes. With 15 minutes
     * the end is now + 900000 ms.
     */
    public void startSleepTimer() {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Verbaliser startTimer called.");
        }

        if (isSleepTimerActive()) {
            return;
        }

        long minutes = AppPrefs.getCountDownTime(15);
        if (minutes == 0L) {
            return;
        }

        if (book != null) {
            sleepTimerBookmark = book.createTimerNote();
        }

        long duration = minutes * 60000L;
        sleepTimerEnd = System.currentTimeMillis() + duration;
    }

    /**
     * Falls back to the device language before a book is open.
     */
    public String getBookLanguage() {
        String language;
        if (book != null) {
            language = book.getLanguageTag();
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Book language is: " + language);
            }
        } else {
            language = LanguageDetector.getDeviceLanguage();
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "No book loaded yet, using the default language for the device: " + language);
            }
        }
        return language;
    }

    public void stopDownload() {
        if (speechController != null) {
            speechController.stop();
        }
    }

    public BookMeta getBookMeta() {
        if (book == null) {
            return null;
        }
        return book.getMeta();
    }

    /**
     * Share of the book already passed: a total of 2000 with 500 remaining gives (1500 × 100) /
     * 2000 = 75. Returns 0 for a book of zero length, and -1 without a book or with a negative
     * total.
     */
    public int getReadingPercent() {
        if (book != null) {
            long remaining = getRemainingLength();
            long total = book.getTotalLength();
            if (total > 0L) {
                return (int) ((total - remaining) * 100L / total);
            }

            if (total == 0L) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Requests audio for one sentence while speaking. The text first goes through the engine's
     * processText. An empty result marks the segment empty and reports completion at once, so
     * speakSentence and onSentenceComplete treat it as skipped. Otherwise the wake lock is taken
     * and synthesis starts; handleSentenceSynthesized or handleSynthesisError releases the lock. A
     * failure is reported as synthesisFailed, with a null key if serialization itself failed.
     */
    public void synthesiseSentence(final Sentence sentence) {
        if (this.ttsEngine != null && this.speaking) {
            String sentenceText = null;

            try {
                sentenceText = sentence.serialize();
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Synthesise " + sentenceText + " invoked on thread " + Thread.currentThread().getName());
                }

                String text = this.book.getTextAt(sentence);
                text = this.ttsEngine.processText(text);
                boolean empty = text.isEmpty();
                Segment pointer = this.book.getPositionPage(sentence);
                if (pointer != null) {
                    // The empty flag is stored on the segment, where speakSentence and the
                    // completion handlers read it.
                    pointer.empty = empty;
                }

                if (empty) {
                    this.onSynthesisComplete(sentenceText);
                    if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                        Log.debug("VERBALISER", "Nothing to synthesise for " + sentenceText);
                    }

                    return;
                }

                if (this.synthesisWakeLock != null)
                    this.synthesisWakeLock.acquire(); // acquire the lock before querying the engine

                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Starting synthesis for " + sentenceText);
                }

                this.ttsEngine.synthesize(text, sentenceText);
            } catch (Exception synthesisError) {

                if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                    Log.error("VERBALISER", "Failed to synthesize a sentence.", synthesisError);
                }

                this.onSynthesisError(sentenceText, StringIds.synthesisFailed);
            }

        }
    }

    public String getTitle() {
        if (book == null) {
            return "";
        }
        return book.getTitle();
    }

    public void speakPhoneme(Bookmark bookmark, boolean preferWord) {
        if (ttsEngine == null) {
            return;
        }

        if (!isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        try {
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Speaking phoneme.");
            }

            stop();
            // When a session was running, stop has already queued the engine stop, so the phoneme
            // task runs after it.
            handler.post(() -> playPhoneme(bookmark, preferWord));
        } catch (Exception e) {
            try {
                if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                    Log.error("VERBALISER", "Failed to speak phoneme.", e);
                }

                onError("sample");
            } catch (Exception e2) {
                if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                    Log.error("VERBALISER", "Failed to speak phoneme.", e2);
                }

                onError("sample");
            }
        }
    }

    /**
     * Text left to the end of the book: the rest of the current chapter plus the remaining length
     * the book reports. A chapter length of 1000, page end 400 and 5000 reported give 5600. -1
     * from the book is passed on unchanged.
     */
    public long getRemainingLength() {
        if (book != null) {
            long pending = book.getRemainingLength();
            if (pending == -1L) {
                return -1L;
            }
            return book.getCurrentChapterLength() - book.getPageEnd() + pending;
        }
        return -1L;
    }

    /**
     * Position of the current voice in the iteration order of the engine's voice set. Returns -1
     * when the voice is not in the set and 0 without an engine.
     */
    public int getTranslationVoiceIndex() {
        if (translationTtsEngine == null) {
            return 0;
        }

        Set<String> voices = translationTtsEngine.getVoiceIds();
        String voice = translationTtsEngine.getCurrentVoiceId();
        return new ArrayList<>(voices).indexOf(voice);
    }

    public String getActiveVoiceName() {
        if (ttsEngine != null) {
            return ttsEngine.getActiveVoice();
        }
        return null;
    }

    /**
     * Leaves the queues and cached translations in place, unlike resetTranslation.
     */
    public void dropTranslation() {
        translationTtsEngine = null;
        translator = null;
    }

    /**
     * Unlike startSleepTimer, replaces a running timer and captures no bookmark.
     */
    public void setSleepTimer(long minutes) {
        sleepTimerEnd = System.currentTimeMillis() + minutes * 60000L;
    }

    /**
     * The main engine's end-of-utterance callback. While a session runs, it picks the pause,
     * updates the rate tracker and adds the learning pause on the last repetition. It ends
     * playback for an expired sleep timer or at the end of the book; otherwise it schedules
     * resumeAfterPauseSentence after the pause.
     */
    @Override
    public void onSentenceComplete(String sentenceText) {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "OnSentenceComplete for " + sentenceText + " invoked on thread " + Thread.currentThread().getName());
        }

        if (isPlayable() && speaking) {
            Sentence sentence = Sentence.parse(sentenceText);
            Segment segment = book.getPositionPage(sentence);
            // A randomised pause follows only the end of a sentence (not a slice of a cut one) that
            // is not empty. Otherwise the next step follows at once.
            if (segment != null && segment.complete && !segment.empty) {
                pauseLength = pauseCalculator.getPauseLength();
            } else {
                pauseLength = 0;
            }

            long currentTime = System.currentTimeMillis();
            // The time since the previous completion, which includes the previous pause and engine
            // latency, is passed with this segment's length to recordProgress.
            rateTracker.recordProgress(currentTime - sentenceStartTime, sentenceDuration);
            sentenceStartTime = currentTime;
            LearnMode mode = pauseMode;
            LearnMode pauseModeAfterOriginal = LearnMode.PauseAfterOriginal;
            boolean hasPause = mode == pauseModeAfterOriginal || mode == LearnMode.AlwaysPause;
            // The learning pause is added only when the countdown has reached 0, that is after the
            // last repetition, and lasts 1.8 times the audio just played. 3000 ms of audio and a
            // base pause of 700 give 700 + 5400 = 6100 ms.
            if (translating && hasPause && pauseCountdown == 0) {
                long elapsed = currentTime - audioStartTime;
                int newPauseLength = pauseLength + (int) (elapsed * 1.8F);
                pauseLength = newPauseLength;
                if (newPauseLength < 0) {
                    pauseLength = 0;
                    CrashReporter.logException(new Exception("lastPauseLength was negative, audioStartTime=" + audioStartTime));
                } else {
                    try {
                        if (uiCallback != null) {
                            uiCallback.onLearningPauseStarted(newPauseLength, pauseModeAfterOriginal);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // sentenceStartTime was just set to the current time. With a pause flag set and no
            // running timer (-1), this stops after the current sentence.
            if (isPaused() && sleepTimerEnd <= sentenceStartTime) {
                cancelTimer(TimerState.FINISHED);
                stop();
                return;
            }

            // At the end of the book, a UI handles what follows. Without one, openNextBook may
            // open the next book in the reading list.
            if (book.nextPosition(sentence) == null) {
                // end of the book
                stop();
                if (uiCallback != null) {
                    uiCallback.onBookFinished(book.getBookDir());
                } else {
                    openNextBook(book.getBookDir());
                }
            } else {
                if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                    Log.debug("VERBALISER", "Pausing for " + pauseLength + "ms.");
                }

                // Clears any other pending delayed resume so that exactly one delayed resume is
                // pending.
                handler.removeCallbacksAndMessages(resumeToken);
                // The resume is tagged with resumeToken so the removal above touches only it.
                // postAtTime uses uptime, the clock the handler schedules on.
                handler.postAtTime(() -> resumeAfterPause(sentence), resumeToken, SystemClock.uptimeMillis() + pauseLength);
            }
        }
    }

    public String getEngineName() {
        if (ttsEngine != null) {
            return ttsEngine.getEngineName();
        }
        return null;
    }

    /**
     * The speaking styles of the current voice, for the voice settings. No engine here offers
     * styles beyond its default voice, so the set is empty and the setting says so.
     */
    public SortedSet<String> getSortedVoiceNames() {
        return new TreeSet<>();
    }

    /** The package (name) of the translation's speech engine, or null when there is none. */
    public String getTranslationEnginePackage() {
        if (translationTtsEngine != null) {
            return translationTtsEngine.getEngineName();
        }
        return null;
    }

    /**
     * Posted so error handling runs on the playback thread in order with the sentence steps.
     */
    @Override
    public void onSynthesisError(String utteranceId, int errorMessageId) {
        handler.post(() -> handleSynthesisError(utteranceId, errorMessageId));
    }

    /**
     * Stops, then moves forward page by page until one has text, and restarts there. If every
     * remaining page is empty, the loop ends at the book's end without starting playback. play
     * only posts, so the position is saved before speech starts.
     */
    public void nextSentence() {
        if (!isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        if (!book.hasNext()) {
            try {
                if (uiCallback == null) {
                    notifyBoundaryReached();
                } else {
                    DialogHelper.showMessage(StringIds.alreadyAtEnd);
                }
            } catch (Exception e) {
                // ignore the exception
            }

            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Cannot go to next sentence, already at the end.");
            }
            return;
        }

        stop();
        while (book.hasNext()) {
            // nextPage() sits on the left of || so it runs on every pass. With the operands
            // swapped it would be skipped once chapterChanged is true, and the loop would not
            // advance.
            chapterChanged = book.nextPage() || chapterChanged;
            if (!book.getCurrentText().isEmpty()) {
                play();
                saveProgress(book.getBookDir(), book.getPositionLabel());
                break;
            }
        }
    }

    @Override
    public void onSynthesisComplete(String utteranceId) {
        // Posted so handleSentenceSynthesized runs in order with the playback steps.
        handler.post(() -> handleSentenceSynthesized(utteranceId));
    }

    public float getMinRate() {
        return rateTracker.getMinRate();
    }

    /**
     * Latency is the time from the previous completion to this audio start, minus the chosen
     * pause. Completion at 0, a pause of 700 and audio at 2000 give 1300 ms and a latency warning;
     * above 3000 ms it is reported in seconds. The first audio of a session is not checked because
     * startSpeaking set audioStartTime to 0.
     */
    @Override
    public void onAudioStart(String utteranceId) {
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "OnAudioStart for " + utteranceId + " invoked on thread " + Thread.currentThread().getName());
        }

        boolean hadAudio = audioStartTime > 0L;
        ttsLatency = (audioStartTime = System.currentTimeMillis()) - sentenceStartTime - pauseLength;
        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "TTS latency: " + ttsLatency + "ms.");
        }

        if (hadAudio) {
            long latency = ttsLatency;
            if (latency > 3000L) {
                notifyWarning(StringIds.highLatency, latency / 1000.0F);
            } else if (latency > 1000L) {
                notifyWarning(StringIds.latency, latency);
            }
        }
    }

    public float getMaxRate() {
        return rateTracker.getMaxRate();
    }

    /**
     * Fatal for the session: playback stops before the failure is reported.
     */
    @Override
    public void onError(String utteranceId) {
        stop();
        try {
            if (uiCallback == null) {
                notifyError(StringIds.speakFailed);
            } else {
                uiCallback.announceStatus(StringIds.speakFailed);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(StringIds.stateSpeakFailed);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) {
        }
    }

    /**
     * Without an engine, returns a bookmark with an empty pronunciation.
     */
    public Bookmark getPronunciation(String word) {
        if (ttsEngine != null) {
            return ttsEngine.getPronunciation(word);
        }
        return new Bookmark(word, "");
    }

    public void prepareEngine() {
        if (ttsEngine != null) {
            handler.post(this::prepareTtsEngine);
        }
    }

    public Collection<Bookmark> getPronunciations() {
        if (ttsEngine != null) {
            return ttsEngine.getPronunciations();
        }
        return Collections.emptyList();
    }

    /**
     * Runs after the pause that follows an original sentence. In translation mode, a positive
     * countdown replays the same sentence, whose audio is still cached, and counts down; otherwise
     * the countdown is reset. The audio is then released, and either the translation is voiced or
     * the book advances to the next sentence, already synthesized ahead. With sentencesBeforePause
     * 1 a sentence plays twice: countdown 1 repeats it, countdown 0 moves on.
     */
    public void resumeAfterPauseSentence(Sentence sentence) {
        if (isPlayable() && speaking) {
            try {
                if (translating) {
                    if (uiCallback != null) {
                        uiCallback.onLearningPauseEnded();
                    }
                }
            } catch (Exception e) {
                // ignore the exception
            }

            if (translating) {
                int countdown = pauseCountdown;
                if (countdown > 0) {
                    // repeat the sentence
                    pauseCountdown = countdown - 1;
                    speakSentence(sentence);
                    return;
                }
                pauseCountdown = sentencesBeforePause;
            }

            String sentenceText = sentence.serialize();
            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "OnPauseComplete for " + sentenceText + " invoked on thread " + Thread.currentThread().getName());
            }

            sentencesToSpeak.remove(sentenceText);
            synthesizedSentences.remove(sentenceText);
            if (ttsEngine != null) {
                ttsEngine.release(sentenceText);
            }

            // A negative translation countdown means the translation is switched off, so playback
            // goes straight on with the next original.
            if (translating && translator != null && translationPauseCountdown >= 0) {
                speakTranslation(sentence);
                return;
            }

            if (!book.hasNext()) {
                stop();
                return;
            }

            // Same operand order as in nextSentence, so nextPage runs every time.
            chapterChanged = book.nextPage() || chapterChanged;
            sentence = book.getPosition();
            speakSentence(sentence);
        }
    }

    public String getVoiceLanguage() {
        return voiceLanguage;
    }

    /**
     * Runs after the pause that follows a translation. A positive translation countdown replays
     * the translation. Otherwise the countdown is reset, the translation audio is released, and
     * the book advances to the next original sentence, or playback stops at the end.
     */
    public void onTranslationPauseComplete(Sentence sentence) {
        if (isPlayable() && speaking) {
            try {
                if (translating) {
                    if (uiCallback != null) {
                        uiCallback.onLearningPauseEnded();
                    }
                }
            } catch (Exception e) {
                // ignore the exception
            }

            // Repeats need a translation engine; without one the countdown is simply reset.
            if (translating) {
                if (translationTtsEngine != null) {
                    int countdown = translationPauseCountdown;
                    if (countdown > 0) {
                        // repeat the translation
                        translationPauseCountdown = countdown - 1;
                        speakTranslation(sentence);
                        return;
                    }
                }
                translationPauseCountdown = translationSentencesBeforePause;
            }

            String sentenceText = sentence.serialize();
            synthesizedTranslations.remove(sentenceText);
            translationsToSpeak.remove(sentenceText);
            if (translationTtsEngine != null) {
                translationTtsEngine.release(sentenceText);
            }

            if (book.hasNext()) {
                chapterChanged = book.nextPage() || chapterChanged;
                speakSentence(book.getPosition());
                return;
            }

            stop();
        }
    }

    public String getCurrentVoiceId() {
        if (ttsEngine != null) {
            return ttsEngine.getCurrentVoiceId();
        }
        return null;
    }

    public Annotation getLastBookmark() {
        if (book == null) {
            return null;
        }
        return book.createBookmark();
    }

    public long getSleepTimerEnd() {
        return sleepTimerEnd;
    }

    /**
     * Drops cached audio before the new settings take effect.
     */
    public void reloadSettings() {
        clearSynthesizedSentences();
        applyTtsSettings();
    }

    public float getRate() {
        return rateTracker.getRate();
    }

    public void showError(int messageId) {
        try {
            if (uiCallback == null) {
                notifyError(messageId);
            } else {
                uiCallback.onError(messageId);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(StringIds.stateError);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) {
        }
    }

    public SortedSet<String> getSupportedLanguages() {
        if (ttsEngine != null && ttsEngine.isInitialized()) {
            return ttsEngine.getSupportedLanguages();
        }
        return new TreeSet<>();
    }

    /**
     * Mirror of nextSentence going backwards, with the same operand order so movePrevious runs on
     * every pass.
     */
    public void previousSentence() {
        if (!isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        if (!book.hasPrevious()) {
            try {
                if (uiCallback == null) {
                    notifyBoundaryReached();
                } else {
                    DialogHelper.showMessage(StringIds.alreadyAtBeginning);
                }
            } catch (Exception e) {
                // ignore the exception
            }

            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Cannot go to prev sentence, already at the beginning.");
            }
            return;
        }

        stop();
        while (book.hasPrevious()) {
            chapterChanged = book.movePrevious() || chapterChanged;
            if (!book.getCurrentText().isEmpty()) {
                play();
                saveProgress(book.getBookDir(), book.getPositionLabel());
                break;
            }
        }
    }

    /**
     * Time for the rest of the book, rounded up to a whole minute.
     */
    public long getRemainingTime() {
        return roundToMinutes(scaleByRate(getRemainingLength()));
    }

    @Override
    public String getDisplayName() {
        if (book == null) {
            return "";
        }
        return book.getDisplayName();
    }

    /**
     * Time for the rest of the current chapter, rounded up to a whole minute. Returns 0 without an
     * engine or book.
     */
    public long getTimeToEnd() {
        if (ttsEngine != null && book != null) {
            return roundToMinutes(scaleByRate(book.getCurrentChapterLength() - book.getPageEnd()));
        }
        return 0L;
    }

    public void savePronunciation(Bookmark bookmark) throws AccessDeniedException {
        if (ttsEngine != null) {
            ttsEngine.savePronunciation(bookmark);
        }
    }

    /**
     * Returns an empty string when no translation is stored or no engine exists.
     */
    public String getTranslation(String sentenceText) {
        if (ttsEngine != null && translations.containsKey(sentenceText)) {
            return translations.get(sentenceText);
        }
        return "";
    }

    public String[] getTranslationVoiceIds() {
        if (translationTtsEngine == null) {
            return null;
        }
        return translationTtsEngine.getVoiceIds().toArray(new String[0]);
    }

    @Override
    public boolean isSpeaking() {
        return speaking;
    }

    public ActivityFeedback<? extends Activity> getUiCallback() {
        return uiCallback;
    }

    /**
     * Switches to another book. The old speech controller is stopped and a new one built, and
     * cached audio for the old positions is dropped. The old book is closed before the field is
     * replaced, since closeBook works on the field. The engine is reused when its name matches the
     * one chosen for the book; otherwise a new engine loads asynchronously and setTtsEngine later
     * applies the voice. A null book is ignored.
     */
    public void openBook(Book2 book) {
        if (book == null) {
            return;
        }

        if (speechController != null) {
            speechController.stop();
        }

        speechController = new SpeechController(book, ttsEngine, uiCallback);
        clearSynthesizedSentences();
        closeBook();
        this.book = book;
        onBookOpened();
        updateProgress(book.getMeta().percentComplete);
        mediaSession.onTrackChanged(book, getBookDurationMs());
        String language = getBookLanguage();
        // Locked books play with the engine recorded in their metadata; others use the preferred
        // engine for the book language.
        voiceLanguage = book.isLocked() ? book.getMeta().preRecSpeechEngine : AppPrefs.getTtsEngine(language);
        if (ttsEngine != null && voiceLanguage.equals(ttsEngine.getEngineName())) {
            ttsEngine.setMediaPlayerMode(book.isLocked());
            ttsEngine.setAudioDir(this.book.getAudioDir());
            setVoice(language);
        } else {
            loadTranslationTts(voiceLanguage, false);
        }

        if (translator != null) {
            translateCurrentSentence();
        }

        if (translationTtsEngine != null) {
            String translationLanguage = translationTtsEngine.getLanguage();
            // Translation audio lives in a subfolder of the book's audio folder named after the
            // translation language, matching loadTranslationEngine.
            translationTtsEngine.setAudioDir(this.book.getAudioDir() + "/" + translationLanguage);
        }
    }

    /**
     * Skips forward by at least the configured skip time: pages are passed and their text lengths
     * summed until the scaled time exceeds it. With a 10 s skip (10000 ms) and a speed of 50, the
     * loop stops once the sum passes 200, or at the end of the book.
     */
    @Override
    public void jumpAhead() {
        if (!isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        if (!book.hasNext()) {
            try {
                if (uiCallback == null) {
                    notifyBoundaryReached();
                } else {
                    DialogHelper.showMessage(StringIds.alreadyAtEnd);
                }
            } catch (Exception e) {
                // ignore the exception
            }

            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Cannot jump ahead, already at the end.");
            }
            return;
        }

        stop();
        int jumpMs = AppPrefs.getSkipAmount() * 1000;
        long jumped = 0L;
        int length = 0;
        while (book.hasNext()) {
            chapterChanged = book.nextPage() || chapterChanged;
            length += book.getCurrentText().length();
            jumped = scaleByRate(length);
            if (jumped > jumpMs) {
                break;
            }
        }

        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Jumped ahead " + (int) (jumped / 1000L) + "seconds");
        }

        play();
        saveProgress(book.getBookDir(), book.getPositionLabel());
    }

    public void showErrorWithDetail(int messageId, String detail) {
        try {
            if (uiCallback == null) {
                notifyError(messageId, detail);
            } else {
                uiCallback.onErrorWithDetail(messageId, detail);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(StringIds.stateError);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) {
        }
    }

    /**
     * Entering translation mode starts both countdowns from their configured values; leaving it
     * zeroes them.
     */
    public void setTranslating(boolean enabled) {
        translating = enabled;
        if (enabled) {
            pauseCountdown = sentencesBeforePause;
            translationPauseCountdown = translationSentencesBeforePause;
        } else {
            pauseCountdown = 0;
            translationPauseCountdown = 0;
        }
    }

    /**
     * Mirror of jumpAhead going backwards.
     */
    @Override
    public void jumpBack() {
        if (!isPlayable()) {
            handler.post(this::showNoBookError);
            return;
        }

        if (!book.hasPrevious()) {
            try {
                if (uiCallback == null) {
                    notifyBoundaryReached();
                } else {
                    DialogHelper.showMessage(StringIds.alreadyAtBeginning);
                }
            } catch (Exception e) {
                // ignore the exception
            }

            if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
                Log.debug("VERBALISER", "Cannot jump back, already at the beginning.");
            }
            return;
        }

        stop();
        int jumpMs = AppPrefs.getSkipAmount() * 1000;
        long jumped = 0L;
        int length = 0;
        while (book.hasPrevious()) {
            boolean changed = book.movePrevious();
            if (changed) {
                // skip the empty sentences at the end of the previous chapter
                while (book.getCurrentText().isEmpty() && book.hasPrevious()) {
                    book.movePrevious();
                }
            }

            chapterChanged = changed || chapterChanged;
            length += book.getCurrentText().length();
            jumped = scaleByRate(length);
            if (jumped > jumpMs) {
                break;
            }
        }

        if (Log.isLoggable("VERBALISER", android.util.Log.DEBUG)) {
            Log.debug("VERBALISER", "Jumped back " + (int) (jumped / 1000L) + "seconds");
        }

        play();
        saveProgress(book.getBookDir(), book.getPositionLabel());
    }

    public void showTextError(String engineName) {
        try {
            if (uiCallback == null) {
                notifyError(StringIds.engineLoadFailedWithName, engineName);
            } else {
                uiCallback.onCloudSetupError(engineName);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(StringIds.stateError);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) {
        }
    }

    public void setPauseMode(LearnMode mode) {
        pauseMode = mode;
    }

    /**
     * Reports only to the UI. Without one, only the media state shows the problem.
     */
    public void showErrorCode(int messageId) {
        try {
            if (uiCallback != null) {
                uiCallback.onTranslationVoiceError(messageId);
            }
        } catch (Exception e) {
            // ignore the exception
        }

        try {
            String message = getString(StringIds.stateTranslatorError);
            mediaSession.setCustomState(message);
        } catch (Exception ignore) {
        }
    }

    /**
     * Stores value = count - 1. In translation mode, a change that leaves neither original nor
     * translation voiced stops playback. The running countdown moves by the change and is kept
     * within 0..value: old 3, new 1 and countdown 2 give 2 - (3 - 1) = 0. A negative value is
     * copied into the countdown.
     */
    public void setSentencesBeforePause(int count) {
        int value = count - 1;
        if (translating && value < 0 && (translator == null || translationSentencesBeforePause < 0)) {
            stop();
            if (uiCallback != null) {
                uiCallback.onNothingToSpeak();
            }
        }

        if (value >= 0) {
            int difference = sentencesBeforePause - value;
            int countdown = pauseCountdown - difference;
            pauseCountdown = countdown;
            if (countdown < 0) {
                pauseCountdown = 0;
            } else if (countdown > value) {
                pauseCountdown = value;
            }
        } else {
            pauseCountdown = value;
        }

        sentencesBeforePause = value;
    }

    public void setPaused(boolean isPaused) {
        this.userPaused = isPaused;
        onPausedChanged(isPaused);
    }

    public boolean importPronunciations(Collection<Bookmark> collection) throws AccessDeniedException {
        if (ttsEngine != null) {
            return ttsEngine.importPronunciations(collection);
        }
        return false;
    }

    /**
     * Returns the applied rate as a percentage (1.25 gives 125). Returns -1 without an engine or
     * when the tracker rejects the rate, which setRate signals with -1. On success, cached audio
     * is dropped so new sentences use the rate.
     */
    public float setRate(float rate) {
        if (ttsEngine != null) {
            float oldRate = rateTracker.getRate();
            float newRate = rateTracker.setRate(rate);
            if (newRate != -1.0F) {
                int percent;
                if (ttsEngine.applySpeed(newRate)) {
                    boolean randomLength = AppPrefs.isVariablePauseLength();
                    int pause = AppPrefs.getShortPauseLength();
                    ttsEngine.setPauses(pause, randomLength);
                    if (translationTtsEngine != null) {
                        translationTtsEngine.applySpeed(newRate);
                        translationTtsEngine.setPauses(pause, randomLength);
                    }

                    clearSynthesizedSentences();
                    percent = (int) (newRate * 100.0F);
                } else {
                    // the engine rejected the rate, restore the previous one
                    rateTracker.setRate(oldRate);
                    percent = (int) (oldRate * 100.0F);
                }
                return percent;
            }
        }
        return -1.0F;
    }

    public boolean isCloudEngine() {
        return ttsEngine != null && ttsEngine.isCloudEngine();
    }

    /**
     * Copies the book's recorded audio (the files of its audio folder) into the app's music
     * folder, where file managers and music players find them, and says where.
     */
    public void exportAudio() {
        if (book == null || book.getAudioDir() == null) {
            return;
        }
        // listFiles returns null when the folder is missing or unreadable. That null becomes an
        // empty array below, so only the message is shown.
        java.io.File[] recorded = new java.io.File(book.getAudioDir()).listFiles(java.io.File::isFile);
        // The copies go into a folder named by the book id inside the app's external music files
        // directory.
        java.io.File target = new java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), book.getBookId());
        try {
            target.mkdirs();
            for (java.io.File file : recorded == null ? new java.io.File[0] : recorded) {
                // REPLACE_EXISTING lets a repeated export overwrite earlier copies instead of
                // failing on the first existing file.
                java.nio.file.Files.copy(file.toPath(), new java.io.File(target, file.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            DialogHelper.showToast(StringIds.audioExported, target.getPath());
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Could not export the recorded audio.", e);
            }
            DialogHelper.showToast(StringIds.audioExportFailed);
        }
    }

    public void setOpeningNextBook(boolean opening) {
        openingNextBook = opening;
    }

    public boolean isEngineInitialized() {
        return ttsEngine != null && ttsEngine.isInitialized();
    }

    /**
     * Does nothing without a translator. Sets the target language and retranslates the current
     * sentence. When a translation engine exists and the code maps to a three-letter language, it
     * switches the translation voice, clearing old translation audio on success.
     */
    public void setTranslationLanguage(String languageCode) {
        Translator translator = this.translator;
        if (translator != null) {
            translator.setTargetLanguage(languageCode);
            translateCurrentSentence();
            if (translationTtsEngine != null) {
                String language = CloudTranslateEngine.codeToIso3.get(languageCode);
                if (language != null) {
                    if (!translationTtsEngine.setLanguage(language)) {
                        translationSentencesBeforePause = 0;
                        try {
                            if (uiCallback != null) {
                                uiCallback.onTranslationVoiceError(StringIds.translationVoiceNotSupported);
                            }
                        } catch (Exception e) {
                            // ignore the exception
                        }

                        try {
                            String message = getString(StringIds.stateTranslatorError);
                            mediaSession.setCustomState(message);
                        } catch (Exception ignore) {
                        }
                    } else {
                        clearTranslationQueue();
                        try {
                            if (uiCallback != null) {
                                uiCallback.onReady();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    public boolean isDownloading() {
        return speechController != null && speechController.isRunning();
    }

    /**
     * Mirror of setSentencesBeforePause for the translation side.
     */
    public void setTranslationSentencesBeforePause(int count) {
        int value = count - 1;
        if (translating && sentencesBeforePause < 0 && (translator == null || value < 0)) {
            stop();
            if (uiCallback != null) {
                uiCallback.onNothingToSpeak();
            }
        }

        if (value >= 0) {
            int difference = translationSentencesBeforePause - value;
            int countdown = translationPauseCountdown - difference;
            translationPauseCountdown = countdown;
            if (countdown < 0) {
                translationPauseCountdown = 0;
            } else if (countdown > value) {
                translationPauseCountdown = value;
            }
        } else {
            translationPauseCountdown = value;
        }

        translationSentencesBeforePause = value;
    }

    public String getAudioPath(Sentence sentence) {
        if (ttsEngine != null && book != null) {
            return ttsEngine.getAudioPath(sentence.serialize());
        }
        return null;
    }

    public boolean isMultilingual() {
        return ttsEngine != null && ttsEngine.isMultilingual();
    }

    /**
     * Installs the translation engine with its own TranslationTtsListener, so its callbacks reach
     * the translation handlers instead of the main ones. On success the settings are reapplied,
     * which also sets this engine's rate and pauses.
     */
    public void loadTranslationEngine(TtsEngine engine, String language) {
        if (engine == null) {
            return;
        }

        translationTtsEngine = engine;
        CrashReporter.setCustomKey("TranslationTtsEngine", engine.getEngineName());
        translationListener = new TranslationTtsListener();
        translationTtsEngine.setListener(translationListener);
        translationTtsEngine.setAudioSessionId(mediaSession.getAudioSessionId());
        if (book != null) {
            translationTtsEngine.setAudioDir(book.getAudioDir() + "/" + language);
        }

        if (translationTtsEngine.setLanguage(language)) {
            clearTranslationQueue();
            applyTtsSettings();
            try {
                if (uiCallback != null) {
                    uiCallback.onTranslationVoiceReady();
                }
            } catch (Exception ignore) {
            }
        } else {
            translationSentencesBeforePause = 0;
            try {
                if (uiCallback != null) {
                    uiCallback.onTranslationVoiceError(StringIds.translationVoiceNotSupported);
                }
            } catch (Exception ignore) {
            }

            try {
                String message = getString(StringIds.translationVoiceNotSupported);
                mediaSession.setCustomState(message);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Creates two handler threads: one for playback steps, one for connection retries. Either wake
     * lock may fail to be created; it then stays null, and each use checks for that.
     * applyTtsSettings returns at once here if no engine is set yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("EvieBgServiceThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        HandlerThread internetThread = new HandlerThread("EvieInternetMonitorThread");
        internetThread.start();
        internetHandler = new Handler(internetThread.getLooper());
        applyTtsSettings();
        try {
            narrationWakeLock = new WakeLockHelper(this, "narrationLock");
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to create the wake lock.", e);
            }
        }

        try {
            synthesisWakeLock = new WakeLockHelper(this, "synthesisLock");
        } catch (Exception e) {
            if (Log.isLoggable("VERBALISER", android.util.Log.ERROR)) {
                Log.error("VERBALISER", "Failed to create the wake lock.", e);
            }
        }
    }

    /**
     * quitSafely lets messages already due run and drops delayed ones, such as a pending resume or
     * retry. Only the main engine is shut down here.
     */
    @Override
    public void onDestroy() {
        if (ttsEngine != null) {
            ttsEngine.shutdown();
        }
        handler.getLooper().quitSafely();
        internetHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Only CANCELED and FINISHED are passed within this class.
     */
    public enum TimerState {
        NOT_STARTED,
        STARTED,
        CANCELED,
        FINISHED
    }

    /**
     * Routes the translation engine's callbacks. Playback completion goes straight to
     * onTranslationPlaybackComplete, and synthesis completion is posted to the handler. Audio
     * start records the time used for the translation's learning pause.
     */
    private class TranslationTtsListener implements TtsEngine.TtsListener {
        @Override
        public void onSentenceComplete(String utteranceId) {
            onTranslationPlaybackComplete(utteranceId);
        }

        @Override
        public void onSynthesisError(String utteranceId, int errorMessageId) {
            Verbaliser.this.onSynthesisError(utteranceId, errorMessageId);
        }

        @Override
        public void onSynthesisComplete(String utteranceId) {
            postTranslationSynthesized(utteranceId);
        }

        @Override
        public void onAudioStart(String utteranceId) {
            translationStartTime = System.currentTimeMillis();
        }

        @Override
        public void onError(String utteranceId) {
            Verbaliser.this.onError(utteranceId);
        }
    }
}
