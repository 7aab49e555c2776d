package app.errors;

/** Text recognition of a page failed; carries the message to show. */
public class OcrException extends Exception {
    private final int messageId;

    public OcrException(Throwable cause, int messageId) {
        super(cause);
        this.messageId = messageId;
    }

    /** The string resource that tells the user what went wrong. */
    public int getMessageId() {
        return messageId;
    }
}
