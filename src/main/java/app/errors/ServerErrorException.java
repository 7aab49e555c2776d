package app.errors;

/** The server rejected the request as invalid (HTTP 520). */
public class ServerErrorException extends Exception {
    public ServerErrorException(String message) {
        super(message);
    }
}
