package app.errors;

/** The user is not signed in, or the session is no longer valid. */
public class AuthenticationException extends EngineException {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
