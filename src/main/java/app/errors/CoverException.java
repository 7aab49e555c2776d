package app.errors;

/** The book's cover or a file beside it could not be saved. */
public class CoverException extends Exception {
    public CoverException(String message) {
        super(message);
    }

    public CoverException(Throwable cause) {
        super(cause);
    }
}
