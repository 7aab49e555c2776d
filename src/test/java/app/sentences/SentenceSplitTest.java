/*
 * Splits a short English chapter with the segmenter that SegmenterFactory.create returns for
 * Locale.ENGLISH and 130203. It then checks the sentence bounds, the handling of an abbreviation
 * and a quote, and how an over-long sentence is cut into pieces.
 */
package app.sentences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.reader.model.Segment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SentenceSplitTest {

    /**
     * Maps each segment's offsets (start inclusive, end exclusive) back to its substring of the
     * text.
     */
    private static List<String> texts(String text, List<Segment> segments) {
        List<String> out = new ArrayList<>();
        for (Segment s : segments) out.add(text.substring(s.start, s.end));
        return out;
    }

    @Test
    public void splitsChapterWithTheCurrentVersionSplitter() {
        StringBuilder longSentence = new StringBuilder("It went on");
        while (longSentence.length() < 2500) longSentence.append(" and on");
        String text = "Mr. Holmes met the tenant at home. \"Stop!\" he said to the boy. "
                + longSentence + ". It ended at last.";

        List<Segment> segments = SegmenterFactory.create(Locale.ENGLISH, 130203).segment(text);

        List<String> sentences = texts(text, segments);
        assertEquals(5, segments.size());
        // "Mr." is an abbreviation, and a quote followed by a word goes on
        assertEquals("Mr. Holmes met the tenant at home.", sentences.get(0));
        assertEquals("\"Stop!\" he said to the boy.", sentences.get(1));
        // the over-long sentence is cut at a word break before 2000 characters
        Segment cut = segments.get(2);
        // complete is false on a piece cut mid-sentence and true on the piece that reaches the
        // sentence's end.
        assertFalse(cut.complete);
        // The cut piece is between 1901 and 2000 characters long; since " and on" puts a space
        // every seven characters, a word break is always close at hand.
        assertTrue(cut.end - cut.start <= 2000 && cut.end - cut.start > 1900);
        assertTrue(sentences.get(2).startsWith("It went on") && sentences.get(2).endsWith("on "));
        // The next piece starts exactly where the cut ended, so no text is lost or repeated
        // between them.
        assertEquals(cut.end, segments.get(3).start);
        assertTrue(segments.get(3).complete);
        assertTrue(sentences.get(3).startsWith("and on") && sentences.get(3).endsWith("on."));
        assertEquals("It ended at last.", sentences.get(4));
    }
}
