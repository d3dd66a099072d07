// Stand-in for MSAL (com.microsoft.identity.client, Microsoft Authentication Library for Android), which
// is not served; only the members the app calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
