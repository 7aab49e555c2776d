/*
 * Produces pause lengths in milliseconds. When randomization is on and the length is at least 2,
 * successive calls alternate between a shorter and a longer random value; otherwise the fixed
 * length is returned.
 */
package app.quametix;

import logging.Log;

import java.util.Random;

/**
 * Calculates a random duration for replacing fixed pause durations with randomised values when required.
 */
public class RandomPause {

	private static final String T = "RND_PAUSE";

	private final int halfLength;
	private final int pauseLength;
	private final boolean randomized;

	private final Random random = new Random();

	/**
	 * Counts the randomized calls on this instance; its parity chooses between a short and a long
	 * pause.
	 */
	private long pauseCount = 0;

	public RandomPause(final int pauseLength, final boolean isRandomized) {
		halfLength = (int) (pauseLength * 0.5f);
		this.pauseLength = pauseLength;
		randomized = isRandomized;
	}

	public int getPauseLength() {
		try {
			if (randomized && (pauseLength >= 2)) {
				// alternates between shorter and longer pauses
				final long valuation = (pauseCount++) % 2;
				// With pauseLength 400 and halfLength 200, nextInt(5) adds 0–80 to 200 on even
				// calls (200–280) and subtracts 0–80 from 400 on odd calls (320–400).
				final int result =
						(int) (halfLength + (pauseLength - halfLength) *
								valuation + (1 - valuation * 2) * random.nextInt(5) /
								10F * halfLength);
				if (Log.isLoggable(T, android.util.Log.DEBUG))
					Log.debug(T, "Using a random pause length of " + result +
							" instead of " + pauseLength);
				return result;
			} else {
				if (Log.isLoggable(T, android.util.Log.DEBUG))
					Log.debug(T, "Using a fixed pause length of " + pauseLength);
				return pauseLength;
			}
		} catch (final Exception e) {
			if (Log.isLoggable(T, android.util.Log.ERROR))
				Log.exception(T,
						"There was an error generating a random pause length, using th original " +
								pauseLength, e);
			return pauseLength;
		}
	}
}
