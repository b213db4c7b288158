// Stand-in for Play services' Task (a task library's type): the stand-ins answer at once, so every
// Task is already complete, with a result (which may be null) or with an exception.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /**
     * On success the listener gets the result on the main looper, unless the activity has been
     * destroyed by then.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isDestroyed())
                        listener.onSuccess(mResult);
                }
            });
        }
        return this;
    }

    /**
     * Throws the task's exception when it is of the given type, any other one wrapped in a
     * RuntimeException.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException))
                throw exceptionType.cast(mException);
            throw new RuntimeException(mException);
        }
        return mResult;
    }
}
