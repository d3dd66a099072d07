package app.backup;

/**
 * An error code with the title and message resources shown for it.
 */
public class ErrorInfo {
    public final int errorCode;
    /**
     * Null when the three-argument constructor is used.
     */
    public final String tag;
    public final int titleResId;
    public final int messageResId;

    public ErrorInfo(int errorCode, int titleResId, int messageResId) {
        // The short form passes null as the tag.
        this(errorCode, null, titleResId, messageResId);
    }

    public ErrorInfo(int errorCode, String tag, int titleResId, int messageResId) {
        this.errorCode = errorCode;
        this.tag = tag;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }
}
