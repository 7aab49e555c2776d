/*
 * Chooses a WordSegmenter for a locale by build version. The thresholds are tested from newest
 * down, so the first one met wins. The last test is strict, so version 90101 itself falls through
 * to PatternSentenceSplitter.
 */
package app.sentences;

import java.util.Locale;

public class SegmenterFactory {
	public static WordSegmenter create(Locale country, int buildVersion) {
		if (buildVersion >= 130104) {
			return new CapitalizedSentenceSplitter(country);
		} else if (buildVersion >= 120100) {
			return new InitialsSentenceSplitter(country);
		} else if (buildVersion > 90101) {
			return new QuoteAwareSentenceSplitter(country);
		} else {
			return new PatternSentenceSplitter(country);
		}
	}

}
