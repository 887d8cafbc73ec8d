/*
 * Builds per-class log tags and passes messages straight to Android's Log.
 */
package com.htc.vpc.common;

import android.util.Log;

/**
 * The app's log wrapper: one tag per class.
 */
public class Logger {

    private static final String PREFIX = "VPC.";

    /**
     * For example, App.class gives "VPC.App".
     */
    public static String getLogTag(Class<?> cls) {
        return PREFIX + cls.getSimpleName();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
