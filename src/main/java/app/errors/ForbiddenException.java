package app.errors;

/** The server refused the resource to this user (HTTP 403). */
public class ForbiddenException extends Exception {
    public ForbiddenException(String message) {
        super(message);
    }
}
