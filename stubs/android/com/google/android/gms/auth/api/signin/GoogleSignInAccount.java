// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), written for this build; not the library.
package com.google.android.gms.auth.api.signin;

/** The account a sign-in returned; its id token is the one the app sends to the backend. */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
