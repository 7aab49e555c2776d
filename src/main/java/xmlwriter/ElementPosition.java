package xmlwriter;

/**
 * Where an element's content starts in a NodeWriter's output: the character offset, the nesting
 * depth, and the source location the node was read from (null when unknown).
 */
public final class ElementPosition {
    public final int offset;
    public final int depth;
    public final SourceLocation source;

    ElementPosition(int offset, int depth, SourceLocation source) {
        this.offset = offset;
        this.depth = depth;
        this.source = source;
    }
}
