/*
 * Turns a millisecond duration into localized text from string resources, rounding to the nearest
 * minute by adding 30 seconds before splitting it into whole hours and the minutes left over.
 * formatDuration picks one of three formats depending on which of those parts is non-zero.
 */
package app.quametix;

import android.content.res.Resources;

import java.util.concurrent.TimeUnit;

import app.res.StringIds;

/**
 * Helps to simplify the presentation of large durations.
 */
public class DurationFormatter {

	public static String formatDuration(final long duration, final Resources resources) {
		final long hours = getHours(duration);
		final long minutes = getMinutes(duration);
		if (hours > 0) {
			return resources
					.getString(StringIds.durationHoursMinutes, hours, minutes);
		} else if (minutes > 0) {
			return resources.getString(StringIds.durationMinutes, minutes);
		} else {
			return resources.getString(StringIds.durationUnderMinute);
		}
	}

	public static String formatDurationParts(final long duration, final Resources resources) {
		return resources.getString(StringIds.durationParts, getHours(duration),
				getMinutes(duration));
	}

	public static long getHours(final long ms) {
		return (int) TimeUnit.MILLISECONDS.toHours(ms + 1000 * 30);
	}

	static long getMinutes(final long duration) {
		final long wholeHours = getHours(duration) * 1000 * 60 * 60;
		// Example: 5,430,000 ms gives 1 hour, then 5,430,000 - 3,600,000 + 30,000 = 1,860,000 ms,
		// which is 31 minutes. 3,599,500 ms rounds up to 1 hour and 0 minutes.
		return TimeUnit.MILLISECONDS.toMinutes(duration - wholeHours + (1000 * 30));
	}
}
