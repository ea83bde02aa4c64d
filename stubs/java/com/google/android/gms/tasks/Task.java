// Stand-in for Google Play services' Task: Play services can't be had here. Tasks.forResult makes
// a finished one.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** The listener runs on the main thread, as in Play services. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
