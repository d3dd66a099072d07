package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for play-services-auth's sign-in activity (not in the build). It signs in the local
 * account (system properties codeguard.google.email and codeguard.google.name, with plain
 * defaults), keeps it as the last signed-in account and returns it the way the real activity does.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Returns at once; the real one lets the user choose.
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = new GoogleSignInAccount(System.getProperty("codeguard.google.email", "user@localhost"),
                System.getProperty("codeguard.google.name", "Local User"));
        GoogleSignIn.storage(this).edit().putString("email", account.getEmail())
                .putString("displayName", account.getDisplayName()).apply();
        setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        finish();
    }
}
