/*
 * Base class for cloud speech engines. It keeps a static registry of engine names and has a
 * factory that authenticates and builds the Polly or Azure subclass on a new thread. Each instance
 * turns text into audio files through a SpeechSynthesisClient on background threads. synthesize
 * reuses an audio file that already exists at the path derived from the sentence id, or starts a
 * SentenceTask that streams the synthesized audio to disk and reports to the listener. setLanguage
 * must run before synthesis: it filters the voices into voicesByName and picks currentVoice, which
 * getAudioStream dereferences. currentTask holds the most recently started task so that
 * stopSynthesis can flag it.
 */
package app.quametix;

import app.auth.AuthService;
import app.auth.SpeechSynthesisClient;
import app.book.Sentence;
import app.dialog.DialogHelper;
import app.files.FileManager;
import app.res.StringIds;

import app.errors.AccessDeniedException;
import app.errors.CoverException;
import app.errors.EngineException;
import app.errors.MediaModeException;
import app.errors.NetworkException;
import app.errors.SynthesisException;

import logging.Log;

import crash.CrashReporter;

import app.speech.Bookmark;

import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.TtsEngine.EngineCallback;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Base class for the TTS engines using Amazon's Polly cloud platform or Microsoft Azure speech synthesis resources.
 */
public abstract class QuameTixEngine extends SpeechEngine {
	private static final String T = "CLOUD_TTS";

	protected final String engineName;
	/**
	 * All voices of the engine across languages; setLanguage filters this set and never changes
	 * it.
	 */
	protected final Set<Voice2> voices = new HashSet<>();
	/**
	 * Rebuilt by setLanguage and keyed by display name; because it is a TreeMap, iterator().next()
	 * yields the alphabetically first name, which is the fallback voice.
	 */
	protected final Map<String, Voice2> voicesByName = new TreeMap<>(); // sorted by voice name
	protected final Map<String, String> pronunciations = new HashMap<>();
	protected String languageTag = null;
	/**
	 * Stays null until setLanguage or a successful selectVoice, and getAudioStream needs it
	 * non-null.
	 */
	protected Voice2 currentVoice = null;
	protected float speechRate = 1.0f;
	protected String defaultVoiceName = "Default";
	/**
	 * isInitialized reports true once this is non-null; getAudioStream sends every request through
	 * it.
	 */
	protected SpeechSynthesisClient synthesizer;
	/** The task this engine is currently executing or null if none is in progress. */
	protected SynthesisTask currentTask;
	/** The cloud TTS engines by name. */
	public static final SortedMap<String, TextToSpeech.EngineInfo> engines = new TreeMap<>();

	protected QuameTixEngine(final String engineName) {
		this.engineName = engineName;
	}

	private static boolean isPollyEngine(String name) {
		return "Amazon Polly".equals(name) || "Amazon Polly Neural".equals(name);
	}

	public static boolean isAzureEngine(String n) {
		return "Azure Speech Neural".equals(n);
	}

	/**
	 * The null check is needed because containsKey on a naturally ordered TreeMap throws
	 * NullPointerException for a null key.
	 */
	public static boolean isKnownEngine(String n) {
		return n != null && engines.containsKey(n);
	}

	/**
	 * Asynchronously creates a TTS engine and returns it in a callback.
	 *
	 * @param n                 The TTS name.
	 * @param c                 The callback.
	 * @param skipAuthorization Whether to skip the cloud authorization step.
	 */
	public static void createEngineAsync(final String n, final EngineCallback c, final boolean skipAuthorization) {
		// The callback runs on this new thread, not on the caller's thread.
		new Thread(() -> setupEngine(skipAuthorization, c, n)).start();
	}

	/**
	 * Sets up the Polly or Azure TTS engine.
	 */
	private static void setupEngine(final boolean skipAuthentication, final EngineCallback c,
									final String n) {
		try {
			final AWSMobileClient client;
			// When authorization is skipped, the subclass constructors receive a null client.
			if (!skipAuthentication) {
				if (!AuthService.isLoggedIn()) {
					// A missing login is reported as a load failure, separately from the init
					// failure used for unknown names and unexpected errors.
					c.onLoadFailed();
					return;
				}
				client = AuthService.getMobileClient();
			} else {
				client = null;
			}
			final QuameTixEngine e;
			if (isPollyEngine(n)) {
				e = new PollyEngine(skipAuthentication, n, client);
			} else if (isAzureEngine(n)) {
				e = new AzureEngine(skipAuthentication, client);
			} else {
				if (Log.isLoggable(T, android.util.Log.ERROR))
					Log.error(T, n + " is not a cloud engine.");
				c.onInitFailed();
				return;
			}
			if (Log.isLoggable(T, android.util.Log.DEBUG))
				Log.debug(T, n + " instance created successfully.");
			c.onLoaded(e);
		} catch (final AmazonServiceException e) {
			if (Log.isLoggable(T, android.util.Log.ERROR))
				Log.exception(T, "AmazonPollyClient voice setup error.", e);
			// A service exception is reported and signs the user out before the load failure is
			// signalled, so the next attempt needs a new login.
			CrashReporter.report(new Exception("Cloud TTS setup failed with a service exception", e));
			AuthService.signOut2();
			c.onLoadFailed();
		} catch (final Throwable e) {
			if (Log.isLoggable(T, android.util.Log.ERROR))
				Log.exception(T, "AmazonPollyClient voice setup error.", e);
			c.onInitFailed();
		}
	}

	protected abstract String getVoiceDisplayName(final Voice2 v);

	protected abstract Map<String, String> getDefaultVoices();

	@Override
	public boolean isCloudEngine() {
		return true;
	}

	@Override
	public boolean isInitialized() {
		return synthesizer != null;
	}

	@Override
	public void setEngineCallback(final EngineCallback callback) {
		// Instead of storing the callback, this builds a fresh engine for this engine's TTS name,
		// with authorization, and delivers that engine to the callback asynchronously.
		createEngineAsync(getTtsName(), callback, false);
	}

	@Override
	public InputStream getAudioStream(final String id, final String s)
			throws MediaModeException, EngineException, NetworkException, SynthesisException {
		// Media player mode is refused before the text is converted or any network call is made.
		if (isMediaPlayerMode()) {
			throw new MediaModeException("Media player mode");
		}
		final String transformed = toEngineText(s);
		final long start = System.currentTimeMillis();
		// The caller owns the returned stream; both tasks close it with try-with-resources.
		final InputStream result =
				synthesizer.synthesize(engineName, transformed, currentVoice.getVoiceId());
		if (Log.isLoggable(T, android.util.Log.DEBUG))
			Log.debug(T, id + " synthesis took " + (System.currentTimeMillis() - start) + "ms for " +
					transformed.length() + "chars.");
		return result;
	}

	@Override
	public String getAudioPath(final String id) {
		if ("sample".equals(id)) {
			// Every sample is written to the same cache file, so each new sample replaces the last
			// one.
			return App.context.getCacheDir().getAbsolutePath() + "/sample";
		} else {
			final Sentence sentence = Sentence.parse(id);
			// Groups pages into directories of 4000. Example: page 9500 of chapter 3 gives bucket
			// 2 and the path audioDir/3/2/9500.
			final int bucket = sentence.page / 4000;
			return audioDir + "/" + sentence.chapter + "/" + bucket + "/" + sentence.page;
		}
	}

	/**
	 * Converts the incoming text to the format supported by the engine.
	 *
	 * @param t The text to convert.
	 * @return The converted text.
	 */
	protected abstract String toEngineText(String t);

	@Override
	public void synthesize(final String s, final String id) {
		try {
			final String filename = getAudioPath(id);
			final File audioFile = new File(filename);
			// An existing sentence file counts as finished audio, with no check of its contents.
			// The sample file is deleted and regenerated instead.
			if (audioFile.exists()) {
				if (!"sample".equals(id)) {
					if (Log.isLoggable(T, android.util.Log.DEBUG))
						Log.debug(T, id + " was already synthesised.");
					listener.onSynthesisComplete(id);
					return;
				} else {
					audioFile.delete();
					// continues after this to re-synthesise the file.
				}
			}
			// The online check comes after the cache check, so audio that is already on disk still
			// completes while offline.
			if (!App.isOnline()) {
				listener.onSynthesisError(id, StringIds.noInternet);
				return;
			}
			// Replaces currentTask without cancelling the previous task, which may still report
			// its own result.
			currentTask = new SentenceTask(s, id, filename);
			new Thread(currentTask).start();
		} catch (final Exception e) {
			// Any exception while building the path or starting the thread is reported as an
			// unexpected error for this id.
			listener.onSynthesisError(id, StringIds.errorUnexpected);
		}
	}

	@Override
	public boolean supportsSsml() {
		return false;
	}

	@Override
	public Set<String> getVoiceIds() {
		// Returns the TreeMap's key-set view, so its contents change on the next setLanguage.
		return voicesByName.keySet();
	}

	@Override
	public void playSample(final String s, final Handler h, final Runnable cleanup) {
		DialogHelper.showMessage(StringIds.generatingSample);
		// A sample task also becomes currentTask, so stopSynthesis can stop it from playing.
		currentTask = new SampleTask(s, h, cleanup);
		new Thread(currentTask).start();
	}

	/**
	 * A base class for all synthesis tasks.
	 */
	protected abstract static class SynthesisTask implements Runnable {

		/** Used to cancel the current task. */
		protected boolean running = true;

		/** Cancels this task. It may have already started though. */
		public void cancel() {
			// This only clears a flag that the tasks check at certain points. A request already
			// sent and its file write still finish.
			running = false;
		}
	}

	/**
	 * A voice sample generator task.
	 */
	private class SampleTask extends SynthesisTask {

		private final String text;
		private final Handler handler;
		private final Runnable onDone;

		public SampleTask(final String text, final Handler handler,
						  final Runnable onDone) {
			this.text = text;
			this.handler = handler;
			this.onDone = onDone;
		}

		@Override
		public void run() {
			// The id "Sample" is used only in the debug log inside getAudioStream.
			try (final InputStream result = getAudioStream("Sample", text)) {
				final String sfn = getAudioPath("sample");
				final File audioFile = new File(sfn);
				if (audioFile.exists()) {
					audioFile.delete();
				}
				FileManager.saveAudio(result, sfn);
				// Playback is posted to the handler, so running is checked on that thread when the
				// post runs.
				handler.post(() -> playSampleFile(audioFile));
			} catch (final SynthesisException e) {
				listener.onSynthesisError("sample", StringIds.synthesisFailed);
			} catch (final MediaModeException e) {
				listener.onSynthesisError("sample", StringIds.errorMediaPlayerMode);
			} catch (final AccessDeniedException e) {
				listener.onSynthesisError("sample", StringIds.synthesisVoiceError);
			} catch (final CoverException e) {
				listener.onSynthesisError("sample", StringIds.errorCover);
			} catch (NetworkException e) {
				listener.onSynthesisError("sample", StringIds.noInternet);
			} catch (final Exception e) {
				if (Log.isLoggable(T, android.util.Log.ERROR))
					Log.exception(T, "Unexpected synthesis error for sample text.", e);
				listener.onSynthesisError("sample", StringIds.errorUnexpected);
			}
		}

		/**
		 * Plays the given {@code sample} file unless the task was cancelled.
		 */
		private void playSampleFile(final File sample) {
			// If the task was cancelled before the post ran, nothing plays and onDone is never
			// called.
			if (running) {
				final Runnable noop = () -> {
				};
				// Passes a callback that does nothing in the first position; onDone runs only
				// through onCancel.
				getPlayer().play(Uri.fromFile(sample), noop, this::onCancel, this::onSampleFailed, 0L, false);
			} else if (Log.isLoggable(T, android.util.Log.DEBUG))
				Log.debug(T, "Sample interrupted.");
		}
		private void onSampleFailed() {
			// Marks the task stopped and reports a generic error under the id "sample".
			running = false;
			listener.onError("sample");
		}
		private void onCancel() {
			running = false;
			onDone.run();
		}
	}

	@Override
	public void testPhoneme(final Bookmark pronunciation, final boolean preferName, final Handler handler) {
		try {
			final Map<String, Bookmark> phonemes = new HashMap<>(1);
			final String text;
			// For a phoneme bookmark, the spoken text is the word. When the pronunciation is
			// tested, the word is also mapped to a bookmark carrying the pronunciation, so it is
			// replaced during synthesis. When the name is preferred, the map stays empty and the
			// plain word is spoken.
			if (pronunciation.isPhoneme()) {
				text = pronunciation.getWord();
				// When the pronunciation is tested, substitute the word with it.
				if (!preferName) {
					phonemes.put(text, new Bookmark(text, pronunciation.getPronunciation(), true, false));
				}
			} else {
				// Use the word or its pronunciation, depending on what is selected.
				if (preferName) {
					text = pronunciation.getWord();
				} else {
					text = pronunciation.getPronunciation();
				}
			}
			// The one-entry map is installed only while PhonemeTestTask runs.
			currentTask = new PhonemeTestTask(text, handler, phonemes);
			new Thread(currentTask).start();
		} catch (final Exception e) {
			if (Log.isLoggable(T, android.util.Log.ERROR))
				Log.exception(T, "Got an error when trying to test a phoneme.", e);
		}
	}

	@Override
	public void stopSynthesis() {
		try {
			// currentTask is null until a synthesis, sample or phoneme test has started.
			if (currentTask != null) {
				currentTask.cancel();
			}
		} catch (final Exception e) {
			if (Log.isLoggable(T, android.util.Log.ERROR))
				Log.exception(T, "Got an error when trying to stop the synthesis task.", e);
		}
	}

	@Override
	public void setPauses(final int shortPauseMs, final boolean variable) {
		audioSettings.setPauses(shortPauseMs, variable);
	}

	@Override
	public void setSpeedEnabled(final boolean enabled) {
		// The meaning is inverted: enabling speed means the audio settings stop using a fixed
		// speed.
		audioSettings.setFixedSpeed(!enabled);
	}

	@Override
	public String getLanguage() {
		return languageTag;
	}

	@Override
	public boolean setLanguage(final String languageTag) {
		// A null tag throws NullPointerException in the loop below once any voice exists.
		this.languageTag = languageTag;
		voicesByName.clear();
		for (final Voice2 voice : voices) {
			// Matches on the voice's ISO language from Voice2, not on the tag it was listed with.
			if (languageTag.equals(voice.getIsoLanguage())) {
				final String name = getVoiceDisplayName(voice);
				// Voices with the same display name overwrite each other, and the HashSet's
				// iteration order decides which one is kept.
				voicesByName.put(name, voice);
			}
		}
		final int vc = voicesByName.size();
		if (vc > 0) {
			if (Log.isLoggable(T, android.util.Log.INFO)) {
				Log.info(T, "Found " + vc + " voices for language tag " + languageTag);
			}
			final String defaultVn = getDefaultVoiceName();
			final String stored = AppPrefs.getVoice(getTtsName(), languageTag, defaultVn);
			// Returns true only when the stored preference, or the default name used in its place,
			// matches a voice. A stale preference is removed and the alphabetically first voice is
			// selected, yet the method still logs an error and returns false.
			currentVoice = voicesByName.get(stored);
			if (currentVoice == null) {
				AppPrefs.removeVoice(getTtsName(), languageTag);
				currentVoice = voicesByName.values().iterator().next();
			} else {
				return true;
			}
		}
		if (Log.isLoggable(T, android.util.Log.ERROR)) {
			Log.error(T, "Could not find a voice for language tag " + languageTag);
		}
		return false;
	}

	/**
	 * Maps languageTag to a voice id through the subclass table and returns that voice's display
	 * name. It falls back to the alphabetically first name, and returns null when no voice matches
	 * the language.
	 */
	protected String getDefaultVoiceName() {
		if (!voicesByName.isEmpty()) {
			final String vi = getDefaultVoices().get(languageTag);
			if (vi != null) {
				for (final Voice2 v : voicesByName.values()) {
					if (v.getVoiceId().equals(vi)) {
						return getVoiceDisplayName(v);
					}
				}
			}
			return voicesByName.keySet().iterator().next();
		} else {
			return null;
		}
	}

	@Override
	public String getCurrentVoiceId() {
		if (currentVoice != null) {
			// Returns a display name, not a voice id; these names are the keys that selectVoice
			// expects.
			return getVoiceDisplayName(currentVoice);
		} else {
			return getDefaultVoiceName();
		}
	}

	@Override
	public void preload(final String... ids) {
	}

	@Override
	public int selectVoice(final String voiceName) {
		// An unknown name leaves currentVoice null rather than keeping the previous voice. The
		// method returns 0 on success, otherwise a string id.
		currentVoice = voicesByName.get(voiceName);
		if (currentVoice == null) {
			return StringIds.errorVoiceNotFound;
		} else {
			AppPrefs.saveVoice(getTtsName(), languageTag, voiceName);
			return 0;
		}
	}

	@Override
	public SortedSet<String> getSupportedLanguages() {
		if (currentVoice != null) {
			// Returns the voice's own tag set, not a copy, or a new empty set when no voice is
			// selected.
			return currentVoice.getTags();
		}
		return new TreeSet<>();
	}

	@Override
	public Map<String, String> getVoices() {
		return pronunciations;
	}

	static {
		// Registers the three cloud engine names, with the label equal to the name. setupEngine
		// accepts only these names and sends each one to PollyEngine or AzureEngine.
		final TextToSpeech.EngineInfo azureNeural = new TextToSpeech.EngineInfo();
		azureNeural.name = "Azure Speech Neural";
		azureNeural.label = "Azure Speech Neural";
		engines.put("Azure Speech Neural", azureNeural);

		final TextToSpeech.EngineInfo pollyNeural = new TextToSpeech.EngineInfo();
		pollyNeural.name = "Amazon Polly Neural";
		pollyNeural.label = "Amazon Polly Neural";
		engines.put("Amazon Polly Neural", pollyNeural);

		final TextToSpeech.EngineInfo polly = new TextToSpeech.EngineInfo();
		polly.name = "Amazon Polly";
		polly.label = "Amazon Polly";
		engines.put("Amazon Polly", polly);
	}

	/**
	 * A phoneme tester task.
	 */
	private class PhonemeTestTask extends SampleTask {
		private final Map<String, Bookmark> phonemes;

		public PhonemeTestTask(final String text, final Handler handler,
							   final Map<String, Bookmark> phonemes) {
			// The onDone callback does nothing, so cancelling a phoneme test only stops the
			// flag-guarded steps.
			super(text, handler, () -> {
			});
			this.phonemes = phonemes;
		}

		@Override
		public void run() {
			// Swaps the shared phonemeOverrides field for the test map and restores the previous
			// map in finally, even when synthesis throws.
			final Map<String, Bookmark> backup = phonemeOverrides;
			phonemeOverrides = phonemes;
			try {
				super.run();
			} finally {
				phonemeOverrides = backup;
			}
		}
	}

	/**
	 * A synthesis task.
	 */
	private class SentenceTask extends SynthesisTask {

		private final String text;
		private final String sentence;
		private final String outputPath;

		public SentenceTask(final String text, final String sentenceId,
							final String outputPath) {
			this.text = text;
			sentence = sentenceId;
			this.outputPath = outputPath;
		}

		@Override
		public void run() {
			try (final InputStream result = getAudioStream(sentence, text)) {
				// The audio is saved even after cancellation, because running gates only the
				// listener calls. A later synthesize of the same id then finds the file and
				// reports it complete.
				FileManager.saveAudio(result, outputPath);
				if (running) {
					listener.onSynthesisComplete(sentence);
				}
			} catch (final SynthesisException e) {
				if (running) {
					listener.onSynthesisError(sentence, StringIds.synthesisFailed);
				}
			} catch (final MediaModeException e) {
				if (running) {
					listener.onSynthesisError(sentence, StringIds.errorMediaPlayerMode);
				}
			} catch (final AccessDeniedException e) {
				if (running) {
					listener.onSynthesisError(sentence, StringIds.synthesisVoiceError);
				}
			} catch (final CoverException e) {
				if (running) {
					listener.onSynthesisError(sentence, StringIds.errorCover);
				}
			} catch (NetworkException e) {
				if (running) {
					listener.onSynthesisError(sentence, StringIds.noInternet);
				}
			} catch (final Exception e) {
				// Unexpected exceptions are logged whether or not the task was cancelled.
				if (Log.isLoggable(T, android.util.Log.ERROR))
					Log.exception(T, "Unexpected synthesis error on sentence " + sentence + " of " + text.length() + "chars.", e);
				if (running) {
					listener.onSynthesisError(sentence, StringIds.errorUnexpected);
				}
			}
		}
	}
}
