/*
 * Wraps java.util.Base64. Decoding uses the MIME decoder, which skips characters outside the
 * alphabet such as line breaks, and a null input decodes as empty. The decoder's
 * IllegalArgumentException becomes the checked Base64DecoderException. Encoding is standard Base64
 * with padding and no line breaks.
 */
package com.htc.store.licensing.util;

/**
 * Base64 (standard alphabet) for licences, signatures and keys.
 */
public class Base64 {

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text == null ? "" : text);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
