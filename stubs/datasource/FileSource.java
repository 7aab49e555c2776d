package datasource;

import java.io.IOException;

/**
 * Stand-in for the media library's FileSource: only its I/O failure, which callers name on their
 * throws clauses.
 */
public final class FileSource {
    private FileSource() {
    }

    public static final class UnsupportedException extends IOException {
        public UnsupportedException(String message) {
            super(message);
        }
    }
}
