package com.htc.viveport;

/**
 * Build settings of the SDK library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
