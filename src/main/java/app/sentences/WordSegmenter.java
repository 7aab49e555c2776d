/*
 * Contract for sentence segmenters: finding break positions in text, and splitting a whole string
 * or a character range into lists of Segment.
 */
package app.sentences;

import app.reader.model.Segment;

import java.util.List;

public interface WordSegmenter {

	List<Integer> findBreakPositions(CharSequence blobXmlStr, int baseXPos);

	List<Segment> segmentRange(String original, int start, int end, int paragraphCount);

	List<Segment> segment(String chapterContent);
}
