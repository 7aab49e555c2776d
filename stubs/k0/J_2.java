package k0;

/**
 * Stand-in for the media library's Util under its shrunk name: h = castNonNull, c = a null-safe
 * equals.
 */
public final class J_2 {
    private J_2() {
    }

    public static <T> T h(T value) {
        return value;
    }

    public static boolean c(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
