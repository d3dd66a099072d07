package app.backup;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

/**
 * Gets a token for the current account without asking the user, or starts an interactive sign-in
 * when no account is signed in. The token result goes back to the manager.
 */
public class CurrentAccountCallback implements ISingleAccountPublicClientApplication.CurrentAccountCallback {
    public final OneDriveAuthManager manager;

    public CurrentAccountCallback(OneDriveAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAccountLoaded(IAccount account) {
        if (account != null) {
            // A known account gets its token silently from its own authority, with no UI shown.
            manager.accountClient.acquireTokenSilentAsync(OneDriveAuthManager.SCOPES, account.getAuthority(),
                    new OneDriveAuthCallbackB(manager));
        } else {
            // With no account, an interactive sign-in starts on the manager's activity, using an
            // empty login hint.
            manager.accountClient.signIn(manager.activity, "", OneDriveAuthManager.SCOPES,
                    new OneDriveAuthCallbackA(manager));
        }
    }

    /**
     * onAccountLoaded follows with the new account, so nothing is done here.
     */
    @Override
    public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
    }

    @Override
    public void onError(MsalException e) {
        // Load failures go to the manager like any other auth error.
        manager.onAuthError(e);
    }
}
