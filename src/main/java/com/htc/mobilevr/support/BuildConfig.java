package com.htc.mobilevr.support;

/**
 * Build settings of the launcher's support library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
