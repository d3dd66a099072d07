package app.backup;

/**
 * Receives the outcome of a Google sign-in started by {@link GoogleDriveSigner#signIn}.
 */
public interface ResultCallback {
    /**
     * Paired with hideLoading around the sign-in work.
     */
    void showLoading();

    void hideLoading();

    void showError(String message);
}
