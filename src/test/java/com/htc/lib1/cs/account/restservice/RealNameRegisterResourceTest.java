/*
 * Runs RealNameRegisterResource against StoreStub's local server in one ordered scenario: register
 * a phone number, verify codes for it, then call with an unknown key. Each refused call is checked
 * by the exception type and error code that the resource maps from the server's reply.
 */
package com.htc.lib1.cs.account.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.vpc.testing.StoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Real-name registration and verification, and the errors the resource maps. */
@RunWith(RobolectricTestRunner.class)
public class RealNameRegisterResourceTest {

    @Test
    public void registerAndVerifyAndTheMappedErrors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the resource's CN endpoint fallback at the stub's /RCN/SS path.
        ShadowSystemProperties.override("debug.myhtc.cnuri.fallback", StoreStub.base() + "/RCN/SS");
        RealNameRegisterResource resource = new RealNameRegisterResource(app, StoreStub.token("player@store.example"), "vpc");

        try {
            resource.registerSMS("5550100");
            fail("a number that is not in China format is refused");
        } catch (RealNameRegisterResource.RegisterPhoneNumberHttpException e) {
            assertEquals(RealNameRegisterResource.RegisterPhoneNumberHttpException.ErrorCode.PhoneNumberIsNotChinaFormat, e.getError());
        }

        // Must succeed before the verify calls, which use the token it returns.
        RealNameRegister.RegisterResponse registered = resource.registerSMS("13800138000");
        assertTrue(registered.isValid());
        try {
            // A valid token with a wrong code, so only the code is at fault.
            resource.verifyVerificationCode(registered.token, "000000");
            fail("a wrong code is refused");
        } catch (RealNameRegisterResource.VerifyPhoneNumberHttpException e) {
            assertEquals(RealNameRegisterResource.VerifyPhoneNumberHttpException.ErrorCode.MissMatchedVerificationCode, e.getError());
        }
        try {
            // The code that succeeds below, sent with a token the stub never issued.
            resource.verifyVerificationCode("no-such-token", "138000");
            fail("an unknown token is refused");
        } catch (RealNameRegisterResource.VerifyPhoneNumberHttpException e) {
            assertEquals(RealNameRegisterResource.VerifyPhoneNumberHttpException.ErrorCode.DecodeTokenFailed, e.getError());
        }
        RealNameRegister.VerifyResponse verified = resource.verifyVerificationCode(registered.token, "138000");
        // Code 0 marks success, and the response carries the account id the stub assigns.
        assertEquals(0, verified.code);
        assertEquals("u-1001", verified.accountId);

        try {
            // A key the stub does not know is passed in place of the token, and the resulting
            // error has no mapped code.
            new RealNameRegisterResource(app, "no-such-key", "vpc").registerSMS("13800138000");
            fail("an unknown account is refused");
        } catch (HttpException e) {
            // An error with no code of its own reaches the general reader with the server's words.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid AuthKey"));
        }
    }
}
