// Stand-in for Google Sign-In (play-services-auth) GoogleSignIn. A sign-in started by the app completes
// at once for a local account with a made-up server auth code; nothing is checked, no Google service
// is reached, and no licence or purchase state is touched.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /** A result intent means the sign-in went through; a missing one (cancelled) gives the error. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return data != null && account != null ? new Task<>(account, null)
                : new Task<GoogleSignInAccount>(null, new Exception("12501: sign-in cancelled"));
    }
}
