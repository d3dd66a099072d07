package app.backup;

import com.microsoft.identity.client.IAccount;

/**
 * Receives the outcome of OneDriveAuthManager.signIn.
 */
public interface AuthCallback {
    /**
     * Called once sign-in has produced an account.
     */
    void onSignedIn(IAccount account);

    void onError(String errorMessage);

    /**
     * The user stopped the sign-in. No error message comes with this call.
     */
    void onCancel();
}
