/*
 * Keeps only a set of scopes; the real builder also offers ID-token, server-auth-code and account
 * options.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for play-services-auth's GoogleSignInOptions (not in the build): the scopes a sign-in
 * asks for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new HashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))));

    final Set<Scope> scopes;

    GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private final Set<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
