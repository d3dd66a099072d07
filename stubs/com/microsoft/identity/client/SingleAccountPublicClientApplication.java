// Stand-in for MSAL (com.microsoft.identity.client, Microsoft Authentication Library for Android), which
// is not served. Signs in one plain local account (the login hint, or "local.user@localhost") without a
// browser, keeps it in the app's private preferences as MSAL keeps its cache, and hands out an access
// token of the form "msal-standin.<random>", which the Graph stand-in server accepts. Every callback is
// delivered later on the main thread, as the real library does. With the system property
// codeguard.msal.cancel=true the user closes the sign-in page: signIn ends with onCancel.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalClientException;

import java.util.UUID;

final class SingleAccountPublicClientApplication implements ISingleAccountPublicClientApplication {

    static final String AUTHORITY = "https://login.microsoftonline.com/common";

    private final SharedPreferences cache;

    SingleAccountPublicClientApplication(Context context) {
        cache = context.getSharedPreferences("com.microsoft.identity.client.standin", Context.MODE_PRIVATE);
    }

    private LocalAccount currentAccount() {
        String username = cache.getString("username", null);
        return username == null ? null : new LocalAccount(username);
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        PublicClientApplication.post(() -> callback.onAccountLoaded(currentAccount()));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        PublicClientApplication.post(() -> {
            if (currentAccount() != null) {
                callback.onError(new MsalClientException("invalid_parameter", "An account is already signed in."));
                return;
            }
            if (Boolean.getBoolean("codeguard.msal.cancel")) {
                callback.onCancel();
                return;
            }
            String username = loginHint == null || loginHint.isEmpty() ? "local.user@localhost" : loginHint;
            cache.edit().putString("username", username)
                    .putString("access_token", "msal-standin." + UUID.randomUUID().toString().replace("-", "")).commit();
            callback.onSuccess(new LocalResult(currentAccount(), cache.getString("access_token", "")));
        });
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        PublicClientApplication.post(() -> {
            LocalAccount account = currentAccount();
            if (account == null) {
                callback.onError(new MsalClientException("no_current_account", "There is no signed in account."));
            } else {
                callback.onSuccess(new LocalResult(account, cache.getString("access_token", "")));
            }
        });
    }

    @Override
    public void signOut(SignOutCallback callback) {
        PublicClientApplication.post(() -> {
            if (currentAccount() == null) {
                callback.onError(new MsalClientException("no_current_account", "There is no signed in account."));
                return;
            }
            cache.edit().clear().commit();
            callback.onSignOut();
        });
    }

    static final class LocalAccount implements IAccount {
        private final String username;

        LocalAccount(String username) {
            this.username = username;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getAuthority() {
            return AUTHORITY;
        }
    }

    static final class LocalResult implements IAuthenticationResult {
        private final IAccount account;
        private final String accessToken;

        LocalResult(IAccount account, String accessToken) {
            this.account = account;
            this.accessToken = accessToken;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }
    }
}
