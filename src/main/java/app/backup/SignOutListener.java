package app.backup;

/**
 * Marks the screen that waits for the OneDrive sign-out result.
 */
public interface SignOutListener {
}
