package app.errors;

/** Speech synthesis of a sentence failed. */
public class SynthesisException extends Exception {
    public SynthesisException(String message) {
        super(message);
    }

    public SynthesisException(Throwable cause) {
        super(cause);
    }
}
