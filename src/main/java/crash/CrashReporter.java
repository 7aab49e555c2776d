package crash;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the crash reporting and analytics service, which can't be had here: it writes
 * each event, key and exception to the log.
 */
public final class CrashReporter {
    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    public static void init(Context context) {
        android.util.Log.i(TAG, "crash reporting stand-in started");
    }

    public static void log(String key, String value) {
        android.util.Log.i(TAG, key + ": " + value);
    }

    public static void setCustomKey(String key, String value) {
        log(key, value);
    }

    public static void setKey(String key, String value) {
        log(key, value);
    }

    public static void logEvent(String event, Bundle params) {
        android.util.Log.i(TAG, "event " + event + (params == null ? "" : " " + params));
    }

    public static void recordException(Throwable error) {
        android.util.Log.w(TAG, "recorded exception", error);
    }

    public static void report(Throwable error) {
        recordException(error);
    }

    public static void logException(Throwable error) {
        recordException(error);
    }
}
