// Stand-in for Google Sign-In GoogleSignInOptions and its Builder; the options are not used.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            return this;
        }

        /**
         * Unlike the real Builder, this one drops the requested scopes and server auth code
         * settings.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
