/*
 * Stand-in for the account library's future task (outside library): a FutureTask that, when
 * done, calls its callback on the given handler (or the main thread).
 */
package com.htc.lib1.cs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CallbackFutureTask<T> extends FutureTask<T> {

    public interface Callback<T> {
        void run(CallbackFutureTask<T> future);
    }

    private final Callback<T> mCallback;
    private final Handler mHandler;

    public CallbackFutureTask(Callable<T> callable) {
        this(callable, null, null);
    }

    public CallbackFutureTask(Callable<T> callable, Callback<T> callback, Handler handler) {
        super(callable);
        mCallback = callback;
        mHandler = handler;
    }

    @Override
    protected void done() {
        if (mCallback != null) {
            Handler handler = mHandler != null ? mHandler : new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.run(CallbackFutureTask.this);
                }
            });
        }
    }
}
