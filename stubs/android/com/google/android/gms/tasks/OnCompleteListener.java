// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), written for this build; not the library.
package com.google.android.gms.tasks;

/** Called with the finished task, successful or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
