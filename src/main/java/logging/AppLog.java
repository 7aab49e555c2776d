package logging;

/** The logger under the name some callers use; the same calls as {@link Log}. */
public final class AppLog extends Log {
    private AppLog() {
    }
}
