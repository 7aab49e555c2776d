package datasource;

import java.io.IOException;

/**
 * Stand-in for the media library's ContentSource: only its I/O failure, which callers name on their
 * throws clauses.
 */
public final class ContentSource {
    private ContentSource() {
    }

    public static final class SeekFailedException extends IOException {
        public SeekFailedException(String message) {
            super(message);
        }
    }
}
