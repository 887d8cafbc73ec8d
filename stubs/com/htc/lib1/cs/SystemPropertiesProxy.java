/*
 * Stand-in for the account library's access to Android system properties (outside library).
 */
package com.htc.lib1.cs;

import android.content.Context;
import android.os.SystemProperties;

public class SystemPropertiesProxy {
    /** The property, or "" when it is not set. */
    public static String get(Context context, String key) {
        return SystemProperties.get(key, "");
    }
}
