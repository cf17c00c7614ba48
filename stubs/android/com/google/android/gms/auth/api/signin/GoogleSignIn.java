// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), written for this build; not the library.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of sign-in. The result Intent of a sign-in carries the chosen account as the extras
 * {@link #EXTRA_EMAIL} and {@link #EXTRA_NAME}; its id token is {@code stub-google:<email>:<name>},
 * which the replacement backend reads in place of a Google-signed token.
 */
public final class GoogleSignIn {
    public static final String EXTRA_EMAIL = "stub_google_email";
    public static final String EXTRA_NAME = "stub_google_name";
    /** The library's status code for a sign-in the person cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account the result carries, or a failed task (cancelled) when it carries none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        String name = data.getStringExtra(EXTRA_NAME);
        return Tasks.forResult(new GoogleSignInAccount("stub-google:" + email + ":" + (name == null ? "" : name)));
    }
}
