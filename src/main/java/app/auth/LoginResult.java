/*
 * Immutable result of a login attempt. An int code gives ERROR, a message gives SUCCESS, and the
 * public constructor takes the status as given; fields a constructor does not set stay null or 0.
 */
package app.auth;

public class LoginResult {
    private final int code;
    private final String message;
    private final ResultStatus status;

    /**
     * A code passed alone never carries a message, so getMessage returns null here.
     */
    LoginResult(int code) {
        this.code = code;
        this.message = null;
        this.status = ResultStatus.ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public enum ResultStatus {
        SUCCESS,
        ERROR
    }

    public LoginResult(ResultStatus status) {
        this.status = status;
        this.message = null;
        this.code = 0;
    }

    LoginResult(String message) {
        this.message = message;
        this.code = 0;
        this.status = ResultStatus.SUCCESS;
    }
}
