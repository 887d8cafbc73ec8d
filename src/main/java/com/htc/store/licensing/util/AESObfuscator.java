package com.htc.store.licensing.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC) over the value and its key, under a key made from the salt, the package and the device,
 * so that a stored licence serves only on this device for this app. Each value gets a random IV,
 * stored before it.
 */
public class AESObfuscator implements Obfuscator {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    /**
     * Separates the entry key from the value inside the plaintext.
     */
    private static final String SEPARATOR = "\n";

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(packageName.getBytes(StandardCharsets.UTF_8));
            digest.update(deviceId == null ? new byte[0] : deviceId.getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes of the SHA-256 digest form an AES-128 key. A null device id is
            // hashed as no bytes.
            mKey = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal((key + SEPARATOR + original).getBytes(StandardCharsets.UTF_8));
            // Layout is 16 IV bytes, then the ciphertext. copyOf extends the IV array to the full
            // length before the ciphertext is copied in behind it.
            byte[] out = Arrays.copyOf(iv, IV_SIZE + sealed.length);
            System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
            return Base64.encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated);
            // Input no longer than the IV holds no ciphertext; PKCS5 padding makes any real
            // ciphertext at least one 16-byte block.
            if (in.length <= IV_SIZE) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_SIZE));
            String plain = new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), StandardCharsets.UTF_8);
            String prefix = key + SEPARATOR;
            // Under key "k", the plaintext "k\nv" gives "v". A value sealed under any other key
            // fails this prefix test and reads as null.
            return plain.startsWith(prefix) ? plain.substring(prefix.length()) : null;
        } catch (Base64DecoderException | GeneralSecurityException e) {
            return null;
        }
    }
}
