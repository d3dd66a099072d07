package app.backup;

/**
 * A protocol error of the comms session, with a code telling which step failed.
 */
public class ErrorCodeException extends Exception {
    /**
     * Handlers read this code to tell which step failed, beyond the message text.
     */
    public final int code;

    public ErrorCodeException(String message, int code) {
        super(message);
        this.code = code;
    }
}
