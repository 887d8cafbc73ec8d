/*
 * Writes debug and error lines to the Android log only when enabled. The switch is read once at
 * class load from a static boolean field of an optional class looked up by reflection. Logging is
 * also on whenever the shared debug tag is set loggable at the matching level.
 */
package com.htc.vr.bilog;

import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.lang.reflect.Field;

class DebugLog {

	private static final String TAG = "[VrBi][v" + BiLogger.VERSION + "][DebugLog]";
	@VisibleForTesting
	private static boolean LOG_FLAG = loadLogFlag();
	@VisibleForTesting
	private static boolean loadLogFlag() {
		boolean returnVal = false;
		try {
			Class<?> c = Class.forName("com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag");
			Field flag = c.getDeclaredField("Htc_DEBUG_flag");
			returnVal = flag.getBoolean(null);
			Log.i(TAG, "Debug flag: " + returnVal);
		} catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Unable to load debug flag", e);
		} catch (LinkageError le) {
			Log.e(TAG, "Unable to load debug flag", le);
		}
		return returnVal;
	}

	static void d(String tag, String log) {
		// The loggable check uses the shared DEBUG_TAG, not the caller's tag, so enabling that one
		// tag turns on output for every caller.
		if (LOG_FLAG || Log.isLoggable(BiLogger.DEBUG_TAG, Log.DEBUG)) {
			Log.d(tag, log);
		}
	}

	static void e(String tag, String log) {
		if (LOG_FLAG || Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
			Log.e(tag, log);
		}
	}

	static void e(String tag, String log, Exception ex) {
		if (LOG_FLAG || Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
			Log.e(tag, log, ex);
		}
	}

}
