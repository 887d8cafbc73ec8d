/*
 * Callback for a tracked operation: completion with a reason code, abort with an error, or state
 * changes with current size, total size and a Uri.
 */
package com.htc.vpc.utils;

import android.net.Uri;

public interface IProgressStateCallback {

    void onComplete(int reason);
    void onAbort(Throwable exp);
    void onStateChanged(int state, int nowSize, int totalSize, Uri src);
}
