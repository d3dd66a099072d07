/*
 * Forwards MSAL sign-out outcomes to OneDriveAuthManager.onSignOutResult: success with an empty
 * message, or failure with the text that describeError builds from the exception.
 */
package app.backup;

import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class SignOutCallbackAdapter implements ISingleAccountPublicClientApplication.SignOutCallback {
    public final OneDriveAuthManager owner;

    public SignOutCallbackAdapter(OneDriveAuthManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSignOut() {
        owner.onSignOutResult(true, "");
    }

    @Override
    public void onError(MsalException exception) {
        owner.onSignOutResult(false, OneDriveAuthManager.describeError(exception));
    }
}
