package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

/**
 * Stand-in for google-api-client-android's GoogleAccountCredential (not in the build): the Drive
 * credential. The real one gets an OAuth2 token for the selected account from Play services; this
 * one signs every request with the local token: the system property codeguard.google.token, by
 * default "local-" followed by the selected account name.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    /**
     * Ignores context and scope, which the real one uses for tokens.
     */
    public GoogleAccountCredential(Context context, String scope) {
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.selectedAccount = accountName == null ? null : new Account(accountName, "com.google");
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> r.getHeaders().setAuthorization("Bearer "
                + System.getProperty("codeguard.google.token", "local-" + selectedAccount.name)));
    }
}
