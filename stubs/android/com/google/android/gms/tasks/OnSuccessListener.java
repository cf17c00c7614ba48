// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), written for this build; not the library.
package com.google.android.gms.tasks;

/** Called with the result of a successful task. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
