package app.sentences;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A {@link PatternSentenceSplitter} that does not end a sentence at a quote that is followed by
 * a word.
 */
public class QuoteAwareSentenceSplitter extends PatternSentenceSplitter {
	
	/** A pattern that matches a word start. */
	private static final Pattern wordStartPattern = Pattern.compile("\\b\\p{L}");
	
	/**
	 * Construct a quote- and abbreviation-aware parser for the locale.
	 */
	public QuoteAwareSentenceSplitter(Locale locale) {
		super(locale);
	}
	
	/**
	 * Test if a character is one of the glyphs identified as quotes.
	 */
	private boolean isQuoteChar(char c) {
		// The unambiguous ones first.
		return c == '"' || c == '\'' || c == '´' || c == '”' || c == '’' || c == '»' || c == '›'
		// Then the start/end ones.
		|| c == '“' || c == '«' || c == '‹' || c == '‘';
	}
	
    /**
     * Check a sentence boundary candidate. A quote before the candidate that is followed by a word
     * means that the sentence goes on; otherwise the text up to the candidate is checked for an
     * abbreviation.
     * @param text Text to parse.
     * @param start Start of the sentence
     * @param pos Break candidate position.
     * @return true if the candidate is not taken as the end of a sentence.
     */
    @Override
    boolean isSentenceBreak(String text, int start, int pos){
    	// Guards charAt(pos - 1); an empty candidate stays a sentence end.
    	if (pos == 0) return false;
		char prevChar = text.charAt(pos - 1);
		if (isQuoteChar(prevChar)) {
			int length = text.length();
			// The two-character window after the candidate needs one more character beyond it.
			if (length > (pos + 2)) {
				// For «Stop!» he said, pos is the space, next is " h", and the boundary after the
				// quote is skipped.
				String next = text.substring(pos, pos + 2);
				// If a word follows the quote, the sentence goes on.
				if (wordStartPattern.matcher(next).find()) {
					return true;
				}
			}
		}
		String text2 = text.substring(start, pos);
		
		return endsWithAbbreviation(text2);
	}
}
