package app.errors;

/** The engine cannot work in the current media mode. */
public class MediaModeException extends Exception {
    public MediaModeException(String message) {
        super(message);
    }
}
