/*
 * Runs the account library's network calls once and prints their results instead of asserting
 * them. It fetches the privacy-policy URL, then registers a phone number for real-name SMS
 * verification using a token from the StoreStub sign-in endpoint and verifies it, and finally
 * prints the build info.
 */
package examples;

import android.app.Application;

import com.htc.lib1.cs.account.GetPrivacyPolicyUrlTask;
import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.account.restservice.RealNameRegisterResource;
import com.htc.vpc.testing.StoreStub;

import org.apache.commons.validator.rountines.BuildInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The account library's calls: the privacy policy URL, a real-name registration and its SMS code
 * verification against the server stand-in (-Dphone=... picks the number), and the build's info.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLibraryExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GetPrivacyPolicyUrlTask privacy = new GetPrivacyPolicyUrlTask(app);
        privacy.run();
        System.out.println("privacy policy: " + privacy.get());

        // The debug.myhtc.cnuri.fallback property is pointed at the server's /RCN/SS path before
        // the resource is created.
        ShadowSystemProperties.override("debug.myhtc.cnuri.fallback", StoreStub.base() + "/RCN/SS");
        String token = new JSONObject(StoreStub.call("POST", "/api/account/v1/signin",
                "{\"email\": \"player@store.example\"}")).getString("token");
        RealNameRegisterResource resource = new RealNameRegisterResource(app, token, "vpc");
        // Without -Dphone the default number is used.
        String phone = System.getProperty("phone", "13800138000");
        RealNameRegister.RegisterResponse registered = resource.registerSMS(phone);
        System.out.println("registered: " + registered.isValid());
        // The code sent is the phone's last six digits: for 13800138000, substring(5) gives
        // 138000; a number shorter than six characters would throw here.
        RealNameRegister.VerifyResponse verified = resource.verifyVerificationCode(registered.token, phone.substring(phone.length() - 6));
        System.out.println("verified: code " + verified.code + ", account " + verified.accountId);

        System.out.println("build info: " + BuildInfo.get(app));
    }
}
