/*
 * Calls the licensing service's checkLicense as another app would, through the binder from
 * LicenseClientTest.bind. The check helper waits until the listener receives a code. The code
 * changes with the sign-in state and with whether the store knows the app id.
 */
package com.htc.store.licensing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.htc.viveport.Api;
import com.htc.vpc.testing.StoreStub;

import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's licensing service, bound as another app binds it, maps the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {

    private static int check(ILicensingService service, String appId) throws Exception {
        // Integer.MIN_VALUE marks "no answer yet", because any real code, even a negative one,
        // differs from it.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        // The listener keeps only the response code; the signed data and the signature are
        // ignored.
        service.checkLicense(7L, appId, "1", new ILicenseResultListener.Stub() {
            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) {
                code.set(responseCode);
            }
        });
        StoreStub.await(() -> code.get() != Integer.MIN_VALUE);
        return code.get();
    }

    @Test
    public void theServiceMapsTheServersRefusals() throws Exception {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        ILicensingService service = LicenseClientTest.bind(app);
        // Before sign-in the answer is 2561, which LicenseValidator turns into deny -3.
        assertEquals("signed out", 2561, check(service, "app-space-voyage"));

        StoreStub.signIn(Robolectric.buildActivity(Activity.class).setup().get());
        // 1 is the code the validator maps to deny -1, and 3 the code it maps to error 307.
        assertEquals("not licensed", 1, check(service, "app-space-voyage"));
        assertEquals("unknown app", 3, check(service, "app-nobody-made"));
    }
}
