/*
 * Passes the result of an authentication request to an AccountActivity: success hands the account
 * to AccountActivity.updateAccount, cancel clears the status text, and error shows the text from
 * OneDriveAuthManager.describeError.
 */
package app.backup;

import com.zenvaria.codeguard.AccountActivity;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

public class MsalAuthCallback implements AuthenticationCallback {

    public final AccountActivity activity;

    public MsalAuthCallback(AccountActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {

        AccountActivity.updateAccount(activity, authenticationResult.getAccount());
    }

    @Override
    public void onCancel() {

        activity.statusView.setText("");
    }

    @Override
    public void onError(MsalException exception) {

        activity.statusView.setText(OneDriveAuthManager.describeError(exception));
        OneDriveAuthManager authManager = activity.oneDriveAuthManager;
        AccountChangeCallback callback = new AccountChangeCallback(activity);
        // The current account is queried only once the auth manager is initialised, and
        // AccountChangeCallback receives the answer asynchronously.
        if (authManager.initialized) {
            authManager.accountClient.getCurrentAccountAsync(callback);
        }
    }

}
