package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.io.Serializable;

/**
 * Stand-in for play-services-auth's GoogleSignInAccount (not in the build): the signed-in Google
 * account, carried in the sign-in result intent.
 */
public class GoogleSignInAccount implements Serializable {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
