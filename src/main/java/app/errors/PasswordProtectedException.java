package app.errors;

/** The document needs a password. */
public class PasswordProtectedException extends Exception {
    public PasswordProtectedException(Throwable cause) {
        super(cause);
    }
}
