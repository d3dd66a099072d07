/*
 * Mutable pair of an integer error code and a message, with no checks on either.
 */
package app.backup;

public class ErrorInfo2 {
    public int code;
    public String message;

    public ErrorInfo2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
