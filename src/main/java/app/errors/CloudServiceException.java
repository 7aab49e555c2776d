package app.errors;

/** The app's cloud service failed or answered with an unexpected code. */
public class CloudServiceException extends EngineException {
    public CloudServiceException(String message) {
        super(message);
    }

    public CloudServiceException(Throwable cause) {
        super(cause);
    }
}
