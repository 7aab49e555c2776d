package datasource;

import java.io.IOException;

/**
 * Stand-in for the media library's AssetSource: only its I/O failure, which callers name on their
 * throws clauses.
 */
public final class AssetSource {
    private AssetSource() {
    }

    public static final class ExtractorException extends IOException {
        public ExtractorException(String message) {
            super(message);
        }
    }
}
