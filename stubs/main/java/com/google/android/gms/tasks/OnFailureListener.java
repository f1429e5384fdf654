// Stand-in for com.google.android.gms.tasks.OnFailureListener of Google's tasks library.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
