package app.sentences;

import app.reader.model.Segment;
import logging.Log;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A sentence splitter (and long sentence segmenter) that checks sentence boundaries with regular
 * expressions and {@link String} methods.
 */
public class CapitalizedSentenceSplitter implements WordSegmenter {
	
	/** A pattern that matches a word start. Note, this has a whitespace in it. */
	private static final Pattern wordStartPattern = Pattern.compile("\\h\\p{L}");

	/** Common abbreviations in English. */
	private static final Pattern englishAbbreviations = Pattern.compile("\\b(Dr|Ms|Mrs|Mr|Prof|St|Ave|Blvd|Ln|Rd|Capt|Col|Adm|Gen)\\.$",
				Pattern.CASE_INSENSITIVE);
	
	/** Common abbreviations in French. */
	private static final Pattern frenchAbbreviations = Pattern.compile("\\b(Dr|Me|Mrs|Mme|M|Mr|Prof|Pr|Mlle|Av|Boul|Cne|Gal|Cel|Cdt|Mal|P|St|Ste)\\.$",
				Pattern.CASE_INSENSITIVE);
	
	/** Common abbreviations in Spanish. */
	private static final Pattern spanishAbbreviations = Pattern.compile("\\b(Dr|Dra|Sr|Sra|Srta|D|Da|Av|Prof|Profa|Gral)\\.$",
				Pattern.CASE_INSENSITIVE);
	
	private static final Map<String, Pattern> abbreviationsByLanguage = new HashMap<>();
	
	static {
		// Note: these are indexed on _3_-letter language codes.
		abbreviationsByLanguage.put(Locale.ENGLISH.getISO3Language(), englishAbbreviations);
		abbreviationsByLanguage.put(Locale.FRENCH.getISO3Language(), frenchAbbreviations);
		// Locale has no Spanish constant, so this locale is built from its language code.
		abbreviationsByLanguage.put(new Locale("es").getISO3Language(), spanishAbbreviations);
		// Add more here...
	}
	
	/** Patterns of initials are interpreted as abbreviations. */
	private static final Pattern initialsPattern;
	
	/** We check for a sequence of words that start with capital letters and end with a dot at the
	 * end of the text. */
	static {
		// With the trailing dot required, any final capitalized word matches, e.g. "We met Anna.",
		// so that boundary is skipped.
		initialsPattern = Pattern.compile("\\b(\\p{Lu}\\p{L}*\\.)*$");
	}
	
	// Fields -----------------------------------------------------------------
	
	/** The locale for which this splitter is optimized.*/
	private final Locale locale;
	
	/** A Pattern that matches end-of-sentence abbreviations in the locale. */
	private final Pattern abbreviationPattern;
	
    // Lifecycle --------------------------------------------------------------
	
	public CapitalizedSentenceSplitter(Locale locale) {
		this.locale = locale;
		
		String language;
		try {
			// getISO3Language throws when no three-letter code exists; the fallback then matches
			// no key, leaving only the capitalized-word check.
			language = locale.getISO3Language();
		} catch (MissingResourceException mre) {
			language = locale.getLanguage();
		}
		
		this.abbreviationPattern = abbreviationsByLanguage.get(language);
	}

	// Segmentation -----------------------------------------------------------
    
	private List<Segment> splitLongSentence(BreakIterator iterator, String source, int start,
			int end, int maxLength) {
		int length = end - start;
		// Only text strictly shorter than maxLength stays whole and flagged true; exactly
		// maxLength chars get cut.
		if (length < maxLength) return Collections.singletonList(new Segment(start, end, true));
		if (Log.isLoggable("SPLIT4", android.util.Log.DEBUG)) Log.debug("SPLIT4", "Found a long sentence: " + length + "chars.");
		
		// OK, we need to break it up.
		iterator.setText(source.substring(start, end));
		// Look for the word break before the max length. That is where we'll cut the segment.
		int segmentEnd = iterator.preceding(maxLength);
		// preceding gives 0 or DONE (-1) when no word break lies before maxLength; the hard cut
		// keeps each slice non-empty, so the recursion always advances.
		if (segmentEnd < 1) {
			if (Log.isLoggable("SPLIT4", android.util.Log.WARN)) Log.warn("SPLIT4", "Found a sentence that has no word breaks.");
			segmentEnd = maxLength;
		}
		List<Segment> slices = new ArrayList<>();
		int globalEnd = start + segmentEnd;
		// Offsets from preceding are relative to the substring, hence start is added. Cut slices
		// are flagged false and the tail true: 4500 chars, maxLength 2000, breaks at 1995 give
		// [0,1995), [1995,3990), [3990,4500).
		slices.add(new Segment(start, globalEnd, false));
		// And if there is another segment...
		if (globalEnd < end) {
			// Get the next slice(s) recursively.
			List<Segment> successors = splitLongSentence(iterator, source, globalEnd, end,
					maxLength);
			slices.addAll(successors);
		}
		
		return slices;
	}
	
	private boolean isQuoteChar(char c) {
		// The unambiguous ones first.
		return c == '"' || c == '\'' || c == '´' || c == '”' || c == '’' || c == '»' || c == '›'
				// Then the start/end ones.
				|| c == '“' || c == '«' || c == '‹' || c == '‘';
	}
	
	/**
	 * Split text into sentences at the boundaries found by the sentence breaker, skipping the
	 * boundaries that {@link #isSentenceBreak(String, int, int)} rejects, and cut long sentences
	 * into segments.
	 */
	private List<Segment> splitSentences(String source) {
		SentenceBreaker breaker = new SentenceBreaker(locale);
		BreakIterator wordBreakIterator = BreakIterator.getWordInstance(locale);
		
		List<Segment> sentences = new LinkedList<>();
		
		final int sourceLength = source.length();
		int startPosition = 0;
		breaker.setSourceText(source);
		int sentenceEnd = breaker.nextBoundary();
		
		while (sentenceEnd != BreakIterator.DONE) {
			int decoratedEnd = sentenceEnd;
			if (sentenceEnd != sourceLength) {
				// The sentence stops one character before the boundary, normally the space or
				// newline after its end mark.
				decoratedEnd--;
				// True rejects the boundary; startPosition stays, so the next accepted boundary
				// ends one sentence spanning both parts.
				if (isSentenceBreak(source, startPosition, decoratedEnd)) {
					// This one wasn't real - continue to the next sentence boundary from the
					// boundary we're at.
					sentenceEnd = breaker.nextBoundary();
					continue;
				}
			}
			
			List<Segment> segments = splitLongSentence(wordBreakIterator, source, startPosition,
					decoratedEnd, 2000);
			sentences.addAll(segments);
			// The next sentence starts at the boundary, so the character before it belongs to no
			// segment.
			startPosition = sentenceEnd;
			sentenceEnd = breaker.nextBoundary();
		}

		return sentences;
	}
	
	@Override
	public List<Integer> findBreakPositions(CharSequence text, int pageSize) {
		List<Integer> positions = new LinkedList<>();
		int textLength = text.length();
		int i = 0;
		int lastBreakPos = 0;
		int lineStartPos = 0;
		// The last two characters are never inspected; the text end is appended after the loop.
		while (i < (textLength - 2)) {
			char c = text.charAt(i);
			if (c == '\r') {
				// Skip the carriage return and the character after it.
				lineStartPos = i + 2;
				i = lineStartPos;
			} else if (c == '\n') {
				++i;
				lineStartPos = i;
			} else {
				++i;
			}
			// With pageSize 100 and a newline at 59, the break at i = 100 goes at 60 and the next
			// comes at i = 160; positions always increase.
			if (i - lastBreakPos >= pageSize) {
				// Break at the last line start, or here if no line started since the last break.
				if (lineStartPos == lastBreakPos) lineStartPos = i;
				positions.add(Integer.valueOf(lineStartPos));
				lastBreakPos = lineStartPos;
			}
		}
		
		// The last position, if not already included, is the end of the text.
		textLength = text.length();
		
		// If we haven't reached the last offset by the end, add the last offset.
		if (textLength - lastBreakPos > 0) positions.add(Integer.valueOf(textLength));
		
		// If nothing was added, add the end of the text as the sole position.
		if (positions.isEmpty()) positions.add(Integer.valueOf(textLength));
		
		// For non-empty text the last entry is always its length; empty text gives just [0].
		return positions;
	}
	
	@Override
	public List<Segment> segmentRange(String source, int start, int end, int maxLength) {
		final BreakIterator iterator = BreakIterator.getWordInstance(locale);
		return splitLongSentence(iterator, source, start, end, maxLength);
	}
	
	@Override
	public List<Segment> segment(String source) {
		long startTime = System.currentTimeMillis();
		
		try {
			return splitSentences(source);
		} finally {
			// Logged in finally, so the time is reported even when splitting throws.
			if (Log.isLoggable("SPLIT4", android.util.Log.INFO)) {
				long elapsed = System.currentTimeMillis() - startTime;
				Log.info("SPLIT4", "Text splitting took " + elapsed + "ms");
			}
		}
	}

	
    /**
     * Check a sentence boundary candidate. A quote before the candidate that is followed by a
     * whitespace and a letter means that the sentence goes on; a newline after the candidate always
     * ends the sentence; otherwise the text up to the candidate is checked for capitalized words
     * and abbreviations.
     * @param text Text to parse.
     * @param start Start of the sentence
     * @param pos Break candidate position.
     * @return true if the candidate is not taken as the end of a sentence.
     */
    boolean isSentenceBreak(String text, int start, int pos){
    	// Guards charAt(pos - 1); an empty candidate stays a sentence end.
    	if (pos == 0) return false;
		char prevChar = text.charAt(pos - 1);
		if (isQuoteChar(prevChar)) {
			int length = text.length();
			if (length > (pos + 2)) {
				// Both window characters must match: whitespace, then a letter, as " h" in «Stop!»
				// he said; a quote followed by a newline does not continue.
				String next = text.substring(pos, pos + 2);
				Matcher wordStart = wordStartPattern.matcher(next);
				// If a word follows the quote, the sentence goes on.
				if (wordStart.find()) {
					return true;
				}
			}
		}
		// A newline after the candidate always ends the sentence.
		if (pos < text.length()) {
			// pos sits one before the boundary, so this is a line ending right after the end mark;
			// the quote rule above still takes precedence.
			if (text.charAt(pos) == '\n') return false;
		}
		
		String text2 = text.substring(start, pos);

		int lastPos = text2.length() - 1;
		// Empty or one-character text is treated like an abbreviation, so the boundary is skipped.
		if (lastPos < 1) return true;
		// This check is required: the pattern allows zero groups, so text ending in a letter, like
		// "Hello", would match at its final word boundary.
		if (text2.charAt(lastPos) != '.') return false;
		
		// So we know we have the dot at the end.
		// Capitalized words with a dot at the end are taken as an abbreviation.
		if (initialsPattern.matcher(text2).find()) return true;
		// OK, last chance: look for the abbreviations.
		if (null != abbreviationPattern) {
			return abbreviationPattern.matcher(text2).find();
		}
		
		return false;
	}
}
