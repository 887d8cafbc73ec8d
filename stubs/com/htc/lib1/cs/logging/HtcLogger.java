/*
 * Stand-in for the account library's logger (outside library): logs under its owner's name.
 */
package com.htc.lib1.cs.logging;

import android.util.Log;

public class HtcLogger {

    private final String mTag;

    HtcLogger(String tag) {
        mTag = tag;
    }

    /** Logs the calling method's name. */
    public void verbose() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        Log.v(mTag, stack.length > 1 ? stack[1].getMethodName() : "");
    }
}
