// Stand-in for Google Sign-In GoogleSignInAccount: a local account holding a server auth code.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
