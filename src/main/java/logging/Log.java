/*
 * Forwards each call to the android.util.Log method of the same level, with several names as
 * aliases that call another: d to debug, errorMsg to error, and e, exception and errorWithCause to
 * the three-argument error. isLoggable ignores the tag and answers by level alone, and no write
 * method checks it, so callers test it themselves before logging.
 */
package logging;

/** The app's logger: a thin layer over android.util.Log under the names the app calls. */
public class Log {
    /** Lowest level that is written (android.util.Log.DEBUG). */
    private static final int MIN_LEVEL = android.util.Log.DEBUG;

    /**
     * Protected so the alias classes can extend it.
     */
    protected Log() {
    }

    public static boolean isLoggable(String tag, int level) {
        return level >= MIN_LEVEL;
    }

    public static void verbose(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void errorMsg(String tag, String message) {
        error(tag, message);
    }

    public static void error(String tag, String message, Throwable cause) {
        android.util.Log.e(tag, message, cause);
    }

    public static void e(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }

    public static void exception(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }
}
