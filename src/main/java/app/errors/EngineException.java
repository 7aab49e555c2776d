/*
 * Checked parent of the access-denied, authentication and cloud-service exceptions, made from a
 * message or a cause.
 */
package app.errors;

/** A speech engine failed. */
public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }

    public EngineException(Throwable cause) {
        super(cause);
    }
}
