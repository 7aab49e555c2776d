package app.quametix;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import app.errors.EngineException;
import app.errors.MediaModeException;
import app.errors.NetworkException;
import app.errors.SynthesisException;
import app.speech.Bookmark;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.verbaliser.TtsEngine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base of the speech engines: what the cloud engines share (listener, audio folder, pitch and
 * speed settings, pronunciation overrides, SSML helpers and a player for samples). Written with
 * only the members the cloud engines use.
 */
public abstract class SpeechEngine implements TtsEngine
{
	protected TtsEngine.TtsListener listener;
	protected String audioDir;
	protected final AudioSettings audioSettings = new AudioSettings();
	protected Map<String, Bookmark> phonemeOverrides = new HashMap<>();
	protected final Ssml ssml = new Ssml();
	protected final Map<String, String> replacements = new HashMap<>();
	private AudioPlayer player;

	/** Pitch and speed applied to the engine's audio. */
	public static class AudioSettings
	{
		int pitch = 100;
		boolean fixedSpeed;

		public void setPitch(final int pitch, final boolean schedule)
		{
			this.pitch = pitch;
		}

		public void setFixedSpeed(final boolean fixedSpeed)
		{
			this.fixedSpeed = fixedSpeed;
		}
	}

	/** Builds SSML from sentence text. */
	public static class Ssml
	{
		public String escape(final String text)
		{
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}

		/** Replaces each word of the map (whole words only) with its replacement. */
		public String applyReplacements(String text, final Map<String, String> replacements)
		{
			for (Map.Entry<String, String> e : replacements.entrySet())
				text = text.replaceAll("\\b" + java.util.regex.Pattern.quote(e.getKey()) + "\\b",
						java.util.regex.Matcher.quoteReplacement(e.getValue()));
			return text;
		}

		public String wrap(final String text)
		{
			return "<speak>" + text + "</speak>";
		}
	}

	/** Plays an audio file and tells how playback ended. */
	public static class AudioPlayer
	{
		private MediaPlayer mediaPlayer;

		public synchronized void play(final Uri uri, final Runnable onDone, final Runnable onCancel,
				final Runnable onFail, final long startMs, final boolean loop)
		{
			stop(onCancel);
			try
			{
				final MediaPlayer mp = new MediaPlayer();
				mp.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
				mp.setDataSource(App.context, uri);
				mp.setLooping(loop);
				mp.setOnCompletionListener(p -> onDone.run());
				mp.setOnErrorListener((p, what, extra) -> {
					onFail.run();
					return true;
				});
				mp.prepare();
				if (startMs > 0) mp.seekTo((int) startMs);
				mp.start();
				mediaPlayer = mp;
			}
			catch (Exception e)
			{
				onFail.run();
			}
		}

		private void stop(final Runnable onCancel)
		{
			if (mediaPlayer == null) return;
			mediaPlayer.release();
			mediaPlayer = null;
			onCancel.run();
		}
	}

	protected synchronized AudioPlayer getPlayer()
	{
		if (player == null) player = new AudioPlayer();
		return player;
	}

	public void setListener(final TtsEngine.TtsListener listener)
	{
		this.listener = listener;
	}

	public void setAudioDir(final String audioDir)
	{
		this.audioDir = audioDir;
	}

	/** @return True when the engine only plays recorded audio and synthesizes nothing. */
	public boolean isMediaPlayerMode()
	{
		return false;
	}

	/** @return The engine's name, as the settings key it. */
	public String getTtsName()
	{
		return getEngineName();
	}

	/** Applies changed voice effects; engines that have effects extend it. */
	public void updateEffects()
	{
	}

	public abstract boolean isCloud();

	public abstract boolean isUninitialized();

	public abstract void loadEngine(TtsEngine.EngineCallback callback);

	public abstract InputStream getAudioStream(String id, String text)
			throws MediaModeException, EngineException, NetworkException, SynthesisException;

	public abstract String getCacheFile(String id);

	public abstract void synthesize(String text, String id);

	public abstract boolean supportsSsml();

	public abstract Set<String> getVoiceNames();

	public abstract void playSample(String text, Handler handler, Runnable cleanup);

	public abstract void testPhoneme(Bookmark phoneme, boolean preferName, Handler handler);

	public abstract void stopSynthesis();

	public abstract void setPitch(int pitch, boolean schedule);

	public abstract void setSpeedEnabled(boolean enabled);

	public abstract String getLanguageTag();

	public abstract boolean setLanguage(String languageTag);

	public abstract String getCurrentVoiceName();

	public abstract void preload(String... ids);

	public abstract int setVoice(String voiceName);

	public abstract SortedSet<String> getVoiceTags();

	public abstract Map<String, String> getPronunciations();

	public abstract float getMinRate();

	public abstract float getMaxRate();

	public abstract boolean setRate(float rate);

	public abstract String getDisplayName();

	public abstract String getEngineName();

	public abstract boolean isPitchSupported();
}
