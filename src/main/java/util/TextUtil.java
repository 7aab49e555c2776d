/*
 * Checks text for null or emptiness; isBlank also counts text that trim reduces to nothing as
 * empty.
 */
package util;

public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Empty or only white space. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
