/*
 * A checked download failure, made from a message or from a wrapped cause.
 */
package app.errors;

/** A download failed. */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
