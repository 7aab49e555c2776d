package util;

/**
 * Stand-in for the media library's Util (androidx.media3.common.util.Util): only what callers use,
 * the unchecked non-null cast castNonNull and the null-safe equals areEqual.
 */
public final class Util {
    private Util() {
    }

    public static <T> T castNonNull(T value) {
        return value;
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
