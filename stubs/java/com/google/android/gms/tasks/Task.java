// Stand-in for the Tasks API (com.google.android.gms.tasks.Task): the result of an asynchronous
// call. Tasks.forResult makes a finished, successful one.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
