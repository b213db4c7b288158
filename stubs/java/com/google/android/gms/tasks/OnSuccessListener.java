// Stand-in for Play services' OnSuccessListener (a task library's type): receives a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
