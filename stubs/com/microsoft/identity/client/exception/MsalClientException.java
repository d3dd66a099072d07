// Stand-in for MSAL (com.microsoft.identity.client, Microsoft Authentication Library for Android), which
// is not served; only the members the app calls.
package com.microsoft.identity.client.exception;

/** An error raised on the device, not by the sign-in service. */
public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
