/*
 * Checks how LicenseValidator maps service response codes to callback results. Each call builds a
 * new validator whose callback writes one string into a one-slot array, runs verify with a freshly
 * generated RSA key, and returns that string. The key has never signed anything, so data marked as
 * licensed can never pass the signature check. Every case here is expected to end in a deny,
 * except code 3, which becomes an error.
 */
package com.htc.store.licensing;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The refusal rules: each service code maps to its deny or error; a licence with a bad signature is denied. */
@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {

    private static String answer(int code, String data, String signature) throws Exception {
        PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        // A one-slot array lets the anonymous callback store its result; the slot stays null if no
        // callback runs.
        final String[] result = new String[1];
        LicenseValidator validator = new LicenseValidator(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                result[0] = "allow";
            }

            @Override
            public void deny(int reason) {
                result[0] = "deny " + reason;
            }

            @Override
            public void applicationError(int errorCode) {
                result[0] = "error " + errorCode;
            }
        }, 1, "app-space-voyage", "device-1", "1", "com.htc.vpc", RuntimeEnvironment.getApplication());
        // The result is read right after this call, so verify must call the callback
        // synchronously.
        validator.verify(key, code, data, signature);
        return result[0];
    }

    @Test
    public void serviceCodesMapToTheirDeniesAndErrors() throws Exception {
        // Codes 4 and 0x101 both map to deny -2, and the unknown code 9999 falls back to deny -1,
        // like code 1. Code 3 is the only one that becomes applicationError, with 307.
        assertEquals("deny -1", answer(1, "", ""));
        assertEquals("error 307", answer(3, "", ""));
        assertEquals("deny -2", answer(4, "", ""));
        assertEquals("deny -2", answer(0x101, "", ""));
        assertEquals("deny -3", answer(2561, "", ""));
        assertEquals("deny -5", answer(2562, "", ""));
        assertEquals("deny -6", answer(2563, "", ""));
        assertEquals("deny -1", answer(9999, "", ""));
    }

    @Test
    public void aLicensedAnswerWithABadOrMissingSignatureIsDenied() throws Exception {
        // Three lines separated by newlines; the first two match the app id and device id given to
        // the validator.
        String data = "app-space-voyage\ndevice-1\neyJpc3N1ZVRpbWUiOjAsImV4cGlyYXRpb25UaW1lIjo5OTk5OTk5OTk5OTk5fQ==";
        // "AAAA" decodes as Base64 but is not a signature from this key. "not base64 !" cannot be
        // decoded at all. Code 2 with an empty signature is also denied with -1.
        assertEquals("deny -1", answer(0, data, "AAAA"));
        assertEquals("deny -1", answer(0, data, "not base64 !"));
        assertEquals("deny -1", answer(2, data, ""));
    }
}
