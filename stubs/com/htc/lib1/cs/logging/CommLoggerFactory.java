/*
 * Stand-in for the account library's logger factory (outside library).
 */
package com.htc.lib1.cs.logging;

public class CommLoggerFactory {

    private final String mTag;

    public CommLoggerFactory(Object owner) {
        mTag = owner.getClass().getSimpleName();
    }

    public HtcLogger create() {
        return new HtcLogger(mTag);
    }
}
