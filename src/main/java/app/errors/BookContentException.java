package app.errors;

/** The book's content could not be read. */
public class BookContentException extends Exception {
    public BookContentException(String message) {
        super(message);
    }

    public BookContentException(Throwable cause) {
        super(cause);
    }

    public BookContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
