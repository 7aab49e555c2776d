package datasource;

import java.io.IOException;

/**
 * Stand-in for the media library's ResourceSource: only its I/O failure, which callers name on their
 * throws clauses.
 */
public final class ResourceSource {
    private ResourceSource() {
    }

    public static final class IllegalSeekException extends IOException {
        public IllegalSeekException(String message) {
            super(message);
        }
    }
}
