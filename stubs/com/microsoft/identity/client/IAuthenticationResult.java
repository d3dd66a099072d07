// Stand-in for MSAL (com.microsoft.identity.client, Microsoft Authentication Library for Android), which
// is not served; only the members the app calls.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
