package extractor;

/** Stand-in for the media library's PositionHolder: where an extractor asks its input to go. */
public final class PositionHolder {
    public long position;
}
