/*
 * Same relay as OneDriveAuthCallbackA. Success and errors go to the manager's handlers, and a
 * cancel goes to its current callback.
 */
package app.backup;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

public class OneDriveAuthCallbackB implements AuthenticationCallback {
    public final OneDriveAuthManager manager;

    public OneDriveAuthCallbackB(OneDriveAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        manager.onAuthSuccess(authenticationResult);
    }

    @Override
    public void onError(MsalException e) {
        manager.onAuthError(e);
    }

    @Override
    public void onCancel() {
        // Read when the cancel arrives. A callback removed since sign-in began is skipped.
        AuthCallback callback = manager.callback;
        if (callback != null) {
            callback.onCancel();
        }
    }
}
