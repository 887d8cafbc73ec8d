package com.htc.store.licensing.util;

import android.content.SharedPreferences;

/**
 * Preferences whose values are stored obfuscated; a value that does not unobfuscate reads as the
 * default.
 */
public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    /**
     * Pending edits: created by the first putString and cleared by commit, so several puts go out
     * in one commit.
     */
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
        mPreferences = preferences;
        mObfuscator = obfuscator;
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    public String getString(String key, String defValue) {
        // Reads go to the stored preferences, so values put but not yet committed are not seen
        // here.
        String stored = mPreferences.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        String value = mObfuscator.unobfuscate(stored, key);
        return value == null ? defValue : value;
    }

    public void commit() {
        if (mEditor != null) {
            // commit writes synchronously. The editor is dropped afterwards so the next put starts
            // a new one.
            mEditor.commit();
            mEditor = null;
        }
    }
}
