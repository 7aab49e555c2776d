package app.reader.model;

/**
 * Marks where an image stands in parsed book text: its source path and the range of the
 * placeholder text (alt text or one space). A plain marker, not an android ImageSpan, so it
 * outlives the removal of ImageSpans.
 */
public class ImageSpan2 {
    public final String source;
    public final int start;
    public final int end;

    public ImageSpan2(String source, int start, int end) {
        this.source = source;
        this.start = start;
        this.end = end;
    }
}
