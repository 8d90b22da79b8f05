// Stand-in for Google Sign-In GoogleSignInClient. The sign-in intent targets nothing real: asking for
// it signs the local account in, so the activity result only has to come back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        synchronized (GoogleSignIn.class) {
            GoogleSignIn.account = new GoogleSignInAccount("local-auth-code-" + System.currentTimeMillis());
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
