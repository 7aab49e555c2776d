package app.quametix;

import logging.Log;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * Keeps track of the speech rate and speed, with a recordProgress hook for speed measurement.
 */
public class SpeechRate {

	private float savedSpeed;

	/** The lowest playback rate supported by the current TTS engine. */
	private float minRate = 0.2f;

	/** The highest playback rate supported by the current TTS engine. */
	private float maxRate = 4.0f;

	/** Preference key of the current engine and voice. */
	protected String engineKey = null;

	/** The current speech speed. */
	protected float speed = 67;

	/** The current speech rate. */
	private float rate = 1.0f;

	public float getMaxRate() {
		return maxRate;
	}

	public float getMinRate() {
		return minRate;
	}

	public float getRate() {
		return rate;
	}

	public float getSpeed() {
		return speed;
	}

	public void resetRate() {
		rate = 1.0f;
		AppPrefs.setSpeechRate(engineKey, 1.0f);
		if (Log.isLoggable("SPEED", android.util.Log.DEBUG))
			Log.debug("SPEED", "Speech rate reset.");
	}

	protected String formatSpeed(float speed) {
		return "" + (Math.round(speed * 10000) / 10000F);
	}

	/**
	 * Change the user selected speech rate for the current engine.
	 *
	 * @param r The rate value.
	 * @return The actual rate that was set in the TTS engine. -1 if failed.
	 */
	public float setRate(final float r) {
		final float actual = rate;
		// The negated range test also rejects NaN.
		if (!(r >= minRate && r <= maxRate)) {
			return -1F;
		}
		// The rate is rounded to two decimals, so 1.234 becomes 1.23.
		rate = Math.round(r * 100) / 100F;
		rate = Math.max(minRate, rate);
		rate = Math.min(maxRate, rate);
		AppPrefs.setSpeechRate(engineKey, rate);
		//any change in rate will affect the speed
		speed = speed * ((float)actual / rate);
		savedSpeed = savedSpeed * ((float)actual / rate);
		AppPrefs.setSpeechSpeed(engineKey, speed);
		if (Log.isLoggable("SPEED", android.util.Log.DEBUG))
			Log.debug("SPEED", "Speech speed: " + formatSpeed(speed) + ", rate: " + rate);
		return rate;
	}

	public float loadRateSettings(final String lt, final String en, final float minRate,
								  final float maxRate) {
		// Rate and speed preferences are kept per language and engine, under the key "lt_en".
		this.engineKey = lt + "_" + en;
		this.minRate = Math.round(minRate * 100) / 100F;
		this.maxRate = Math.round(maxRate * 100) / 100F;
		rate = AppPrefs.getSpeechRate(engineKey, 1.0f);

		//a safe default
		if (rate < 0)
			rate = 1.0f;
		//make sure the rate is valid for the new engine + voice combination
		rate = Math.round(rate * 100) / 100F;
		// Values above maxRate or below minRate are clamped here.
		if (rate > maxRate) {
			rate = maxRate;
			AppPrefs.setSpeechRate(engineKey, rate);
		} else if (rate < this.minRate) {
			rate = this.minRate;
			AppPrefs.setSpeechRate(engineKey, rate);
		}
		speed = AppPrefs.getSpeechSpeed(engineKey, 67F);
		savedSpeed = speed;
		if (Log.isLoggable("SPEED", android.util.Log.DEBUG))
			Log.debug("SPEED", "Speech speed and rate from preferences: " +
					formatSpeed(speed) + " / " + rate + " for engine " + engineKey);
		return rate;
	}

	/** Records the progress of the just completed speech. */
	public void recordProgress(long characters, long millis) {
		// The base version always throws, so subclasses such as SpeedMeter must override it before
		// it is called.
		throw new NullPointerException();
	}
}
