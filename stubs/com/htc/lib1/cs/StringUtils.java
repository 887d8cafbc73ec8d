/*
 * Stand-in for the account library's string helpers (outside library).
 */
package com.htc.lib1.cs;

public class StringUtils {
    public static String ensureTrailingSlash(String text) {
        return text.endsWith("/") ? text : text + "/";
    }
}
