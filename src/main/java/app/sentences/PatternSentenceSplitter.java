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
import java.util.regex.Pattern;

/**
 * A sentence splitter (and long sentence segmenter) that checks sentence boundaries with regular
 * expressions and {@link String} methods.
 */
public class PatternSentenceSplitter implements WordSegmenter {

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
	
	static {
		// The flag adds nothing since \p{L} covers both cases; one letter before the final dot
		// suffices, so "U.S." and "plan B." both count.
		initialsPattern = Pattern.compile("\\b(\\p{L}\\.)+$", Pattern.CASE_INSENSITIVE);
	}
	
	// Fields -----------------------------------------------------------------
	
	/** The locale for which this splitter is optimized. */
	private final Locale locale;
	
	/** A Pattern that matches end-of-sentence abbreviations in the locale. */
	private final Pattern abbreviationPattern;
	
	// Lifecycle --------------------------------------------------------------
	
	public PatternSentenceSplitter(Locale locale) {
		this.locale = locale;
		
		String language;
		try {
			language = locale.getISO3Language();
		} catch (MissingResourceException mre) {
			// getISO3Language throws when no three-letter code exists; the fallback then matches
			// no key, so no abbreviation table applies.
			language = locale.getLanguage();
		}
		
		this.abbreviationPattern = abbreviationsByLanguage.get(language);
	}
	
	// Segmentation -----------------------------------------------------------
	
	/**
	 * Long sentences need to be segmented. This method segments the text between the passed
	 * indices into multiple segments, at word break points.
	 * @param iterator The Java BreakIterator for the language we're dealing with.
	 * @param source The text we're slicing.
	 * @param start First index to slice.
	 * @param end Last index to slice.
	 * @param maxLength The length from which a sentence is cut into segments.
	 */
	private List<Segment> splitLongSentence(BreakIterator iterator, String source, int start,
			int end, int maxLength) {
		int length = end - start;
		// Only text strictly shorter than maxLength stays whole and flagged true; exactly
		// maxLength chars get cut.
		if (length < maxLength) return Collections.singletonList(new Segment(start, end, true));
		if (Log.isLoggable("SPLITTER", android.util.Log.DEBUG)) Log.debug("SPLITTER", "Found a long sentence: " + length + "chars.");
		
		// OK, we need to break it up.
		iterator.setText(source.substring(start, end));
		// Look for the word break before the max length. That is where we'll cut the segment.
		int segmentEnd = iterator.preceding(maxLength);
		// preceding gives 0 or DONE (-1) when no word break lies before maxLength; the hard cut
		// keeps each slice non-empty, so the recursion always advances.
		if (segmentEnd < 1) {
			if (Log.isLoggable("SPLITTER", android.util.Log.WARN))
				Log.warn("SPLITTER", "Found a sentence that has no word breaks.");
			segmentEnd = maxLength;
		}
		List<Segment> slices = new ArrayList<>();
		// preceding works on the substring, so its offset is shifted by start.
		int globalEnd = start + segmentEnd;
		// Cut slices are flagged false and the short tail true: 6000 chars, maxLength 2900, breaks
		// at 2895 give [0,2895), [2895,5790), then [5790,6000) true.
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
	
	/**
	 * Split text into sentences at the boundaries found by the sentence breaker, skipping the
	 * boundaries that {@link #isSentenceBreak(String, int, int)} rejects, and cut long sentences
	 * into segments.
	 */
	private List<Segment> splitSentences(String source) {
		IcuSentenceBreaker breaker = new IcuSentenceBreaker(locale);
		BreakIterator wordBreakIterator = BreakIterator.getWordInstance(locale);
		
		List<Segment> sentences = new LinkedList<>();
		
		final int sourceLength = source.length();
		int startPosition = 0;
		breaker.setSourceText(source);
		int sentenceEnd = breaker.nextBoundary();
		
		while (sentenceEnd != BreakIterator.DONE) {
			int decoratedEnd = sentenceEnd;
			if (sentenceEnd != sourceLength) {
				// The sentence stops one character before the boundary, normally the space after
				// its end mark; only the last sentence reaches the text end.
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
					decoratedEnd, 2900);
			sentences.addAll(segments);
			// The next sentence starts at the boundary, so the character before it belongs to no
			// segment.
			startPosition = sentenceEnd;
			sentenceEnd = breaker.nextBoundary();
		}

		return sentences;
	}
	
	// WordSegmenter interface ------------------------------------------------
	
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
			if (Log.isLoggable("SPLITTER", android.util.Log.INFO)) {
				long elapsed = System.currentTimeMillis() - startTime;
				Log.info("SPLITTER", "Text splitting took " + elapsed + "ms");
			}
		}
	}
	
	boolean endsWithAbbreviation(String text) {
		final int lastPos = text.length() - 1;
		// Text of at most one character is treated like an abbreviation.
		if (lastPos < 1) return true;
		// Boundaries after '?' or '!' are never skipped.
		if (text.charAt(lastPos) != '.') return false;
		
		// Check for obvious initials.
		if (initialsPattern.matcher(text).find()) return true;
		// Look for the abbreviations in the language we're going with.
		if (null != abbreviationPattern) {
			return abbreviationPattern.matcher(text).find();
		}
		
		return false;
	}

	/**
	 * Check a sentence boundary candidate.
	 * @param text Text to parse.
	 * @param start Start of the sentence.
	 * @param pos Break candidate position.
	 * @return true if the candidate is not taken as the end of a sentence, here when the text from
	 *         start to pos ends with an abbreviation.
	 */
	boolean isSentenceBreak(String text, int start, int pos){
		String sentence = text.substring(start, pos);
		return endsWithAbbreviation(sentence);
	}
}
