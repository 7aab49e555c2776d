package app.reader.model;

/**
 * A range of chapter text [start, end) found by a WordSegmenter: one sentence, or one slice of a
 * sentence too long to read in one go.
 */
public class Segment {
    public int start;
    public int end;
    /** True when the range ends its sentence; false for the leading slices of a cut sentence. */
    public boolean complete;
    /** Set by the Verbaliser when the segment has no text to voice. */
    public boolean empty;
    /** True once the segment's audio has been synthesized. */
    public boolean synthesized;

    public Segment(int start, int end, boolean complete) {
        this.start = start;
        this.end = end;
        this.complete = complete;
    }
}
