package app.backup;

/**
 * Implemented by the host activity; hands out its OneDrive sign-in manager.
 */
public interface ServiceProvider {
    /**
     * AccountActivity reads this manager once, in onAttach.
     */
    OneDriveAuthManager getService();
}
