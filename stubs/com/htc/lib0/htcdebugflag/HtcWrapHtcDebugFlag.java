/*
 * Stand-in for the platform's debug-flag wrapper: the device's debug flag, off on this build.
 */
package com.htc.lib0.htcdebugflag;

public class HtcWrapHtcDebugFlag {
    public static boolean Htc_DEBUG_flag = false;
}
