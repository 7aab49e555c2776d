package app.reader.model;

import android.text.style.ImageSpan;

/**
 * Stores an image span with its start and end in the text.
 */
public class ImageMark {
    /**
     * The ImageSpan object to add
     */
    public final ImageSpan span;

    /**
     * The starting character offset of the image.
     */
    public final int start;

    /**
     * End character offset of the marker.
     */
    public final int end;

    /**
     * Basic constructor
     * @param span The span object for the image
     * @param start The start character offset
     * @param end The end character offset.
     */
    public ImageMark(final ImageSpan span, final int start, final int end) {
        // Offsets are stored as given; nothing checks start <= end.
        this.span = span;
        this.start = start;
        this.end = end;
    }
}
