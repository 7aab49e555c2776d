package app.errors;

/** Access to a file, a book or a paid service was refused. An EngineException, as a cloud voice
 * raises it from a speech engine's synthesis. */
public class AccessDeniedException extends EngineException {
    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(Throwable cause) {
        super(cause);
    }
}
