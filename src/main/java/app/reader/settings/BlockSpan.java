package app.reader.settings;

/**
 * Marks the start of a paragraph block in parsed text. open is false when the paragraph begins
 * with an image.
 */
public class BlockSpan {
    public final boolean open;

    public BlockSpan(boolean open) {
        this.open = open;
    }
}
