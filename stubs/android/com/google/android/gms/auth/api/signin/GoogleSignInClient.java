// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), written for this build; not the library.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts a sign-in. The account picker is not rebuilt: the sign-in Intent goes out as the app
 * launches it, and whoever answers it (the driver, as a person choosing an account) hands the
 * account back in the result Intent; see {@link GoogleSignIn#getSignedInAccountFromIntent}.
 */
public class GoogleSignInClient {
    /** The action of the library's sign-in Intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {}

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** No account is cached between sign-ins here, so there is nothing to sign out of. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
