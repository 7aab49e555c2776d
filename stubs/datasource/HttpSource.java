package datasource;

import java.io.IOException;

/**
 * Stand-in for the media library's HttpSource: only its I/O failure, which callers name on their
 * throws clauses.
 */
public final class HttpSource {
    private HttpSource() {
    }

    public static final class BadFrameException extends IOException {
        public BadFrameException(String message) {
            super(message);
        }
    }
}
