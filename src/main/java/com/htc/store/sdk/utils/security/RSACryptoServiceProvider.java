package com.htc.store.sdk.utils.security;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * The client's RSA key pair for the session-key exchange: the public key goes to the server as
 * .NET-style XML (RSAKeyValue), and what the server encrypts with it (PKCS#1 padding) is decrypted
 * here.
 */
public class RSACryptoServiceProvider {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    private static RSACryptoServiceProvider sInstance;

    private final KeyPair mKeyPair;

    public static synchronized RSACryptoServiceProvider getInstance() {
        if (sInstance == null) {
            sInstance = new RSACryptoServiceProvider();
        }
        return sInstance;
    }

    private RSACryptoServiceProvider() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            bytes = trimmed;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public String getPublicKeyAsXml() {
        RSAPublicKey key = (RSAPublicKey) mKeyPair.getPublic();
        return "<RSAKeyValue><Modulus>" + unsigned(key.getModulus()) + "</Modulus><Exponent>"
                + unsigned(key.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    /** The plain bytes, or an empty array when they were not encrypted for this key. */
    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }
}
