package app.quametix;

import logging.Log;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * A speech rate keeper that measures the speech speed from the recorded progress.
 */
public class SpeedMeter extends SpeechRate {

	private long accumulatedTime;
	private long accumulatedChars;

	@Override
	public void recordProgress(final long characters, final long millis) {
		accumulatedChars += characters;
		accumulatedTime += millis;
		// This guard avoids dividing by zero before any time is recorded.
		if (accumulatedTime > 0) {
			speed = (float) ((double) accumulatedChars / accumulatedTime);
		}
		// The speed is saved on every call.
		AppPrefs.setSpeechSpeed(engineKey, speed);
		if (Log.isLoggable("SPEED", android.util.Log.DEBUG))
			Log.debug("SPEED", "Speech speed: " +
					formatSpeed(speed));
	}

	/**
	 * Initializes the speedometer from the latest speed and rate settings.
	 *
	 * @return The user-configured speech rate.
	 */
	@Override
	public float loadRateSettings(final String lt, final String en, final float min,
								  final float max) {
		final float rate = super.loadRateSettings(lt, en, min, max);
		// The meter is seeded with 10 s of history at the stored speed, so early measurements
		// blend with it rather than replace it.
		accumulatedTime = 10000;
		accumulatedChars = (long) (speed * accumulatedTime);
		if (Log.isLoggable("SPEED", android.util.Log.DEBUG))
			Log.debug("SPEED", "Arming the speedometer with " + accumulatedChars + " / " + accumulatedTime);
		return rate;
	}
}
