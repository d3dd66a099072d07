/*
 * Receives the result of asking the single-account sign-in client for its current account and
 * hands it to the login screen through its static updateAccount method. A loaded account is passed
 * on as is, and an error is reported as no account at all.
 */
package app.backup;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class AccountChangeCallback implements ISingleAccountPublicClientApplication.CurrentAccountCallback {

    public final com.zenvaria.codeguard.AccountActivity login;

    public AccountChangeCallback(com.zenvaria.codeguard.AccountActivity login) {
        this.login = login;
    }

    @Override
    public void onAccountLoaded(IAccount account) {
        com.zenvaria.codeguard.AccountActivity.updateAccount(this.login, account);
    }

    @Override
    public void onError(MsalException e) {
        // A failed lookup is passed on as null, the same value the screen gets when nobody is
        // signed in.
        com.zenvaria.codeguard.AccountActivity.updateAccount(this.login, null);
    }

    @Override
    public void onAccountChanged(IAccount oldAccount, IAccount newAccount) {
    }
}
