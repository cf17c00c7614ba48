// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), written for this build; not the library.
package com.google.android.gms.tasks;

/** Called with the exception of a failed task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
