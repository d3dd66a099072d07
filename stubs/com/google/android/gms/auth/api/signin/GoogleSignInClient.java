package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignInClient (not in the build). The sign-in intent
 * opens the local sign-in activity; sign-out forgets the stored account.
 */
public class GoogleSignInClient {
    private final Context context;

    /**
     * The options are ignored here, unlike in the real client.
     */
    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class).setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.storage(context).edit().clear().apply();
        return Tasks.forResult(null);
    }
}
