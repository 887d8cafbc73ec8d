package com.htc.vpc.bi;

import android.content.Context;
import android.util.Log;

import com.htc.vr.bilog.BiLogger;

/**
 * BI helpers: session ids and the BI log.
 */
public class BiUtils {

    private static final int SESSION_KEY_SIZE = 16;

    /** A new random session id. */
    public static String generateSessionID(Context context) {
        return BiLogger.generateSessionKey(SESSION_KEY_SIZE);
    }

    public static class DebugLog {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void w(String tag, String msg) {
            Log.w(tag, msg);
        }
    }
}
