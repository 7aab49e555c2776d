package app.errors;

/** The server could not handle the request now (HTTP 521). */
public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
