package util;

/** Stand-in for the media library's Util: only the unchecked non-null cast callers use. */
public final class Util {
    private Util() {
    }

    public static <T> T castNonNull(T value) {
        return value;
    }
}
