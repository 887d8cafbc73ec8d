package com.htc.store.licensing.util;

/**
 * Hides stored values from a reader of the preferences file; key binds each value to its entry.
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    /** null when the value was not made by this obfuscator for this key. */
    String unobfuscate(String obfuscated, String key);
}
