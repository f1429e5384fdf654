// Stand-in for com.google.android.gms.tasks.Task of Google's tasks library. The location stand-in
// finishes its work at once, so a Task here has already succeeded without a result: a success
// listener added to it is called straight away, a failure listener never.
package com.google.android.gms.tasks;

public class Task<TResult> {

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(null);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
