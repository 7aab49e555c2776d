package app.errors;

/** There is not enough memory to go on. */
public class LowMemoryException extends Exception {
    public LowMemoryException(String message) {
        super(message);
    }
}
