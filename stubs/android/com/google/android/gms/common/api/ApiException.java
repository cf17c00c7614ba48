// Stand-in for Google Play services base (com.google.android.gms:play-services-base), written for this build; not the library.
package com.google.android.gms.common.api;

/** A failed Play services call, with its status code (12501: the person cancelled sign-in). */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
