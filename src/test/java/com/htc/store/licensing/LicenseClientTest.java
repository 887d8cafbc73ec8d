/*
 * Checks the licence through three client paths against one bound LicensingService. Api.init
 * reports its status before it returns. LicenseCheckerPolling runs asynchronously and is polled
 * through getResult. Api.getLicense answers through a callback. For a signed-in player who does
 * not own the app, the two licence checks end in a deny. A malformed game key is rejected before
 * any request. bind is shared with LicensingServiceTest.
 */
package com.htc.store.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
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

/** A game's licence check through the SDK client and the store's service ends in a deny. */
@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {

    /** Binds LicensingService as another app would, and answers binds of the store's licensing action with it. */
    static ILicensingService bind(Application app) {
        // Creates the service and takes the binder it returns for the licensing action, the same
        // binder another app would receive.
        IBinder binder = Robolectric.buildService(LicensingService.class).create().get()
                .onBind(new Intent(ILicensingService.ACTION));
        // Makes bindService calls for this component return that same binder. This must happen
        // before Api or LicenseCheckerPolling try to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), LicensingService.class.getName()), binder);
        return ILicensingService.Stub.asInterface(binder);
    }


    @Test
    public void theSdkClientEndsInDeny() throws Exception {
        // Chooses the stub user; signIn later signs this user in.
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        bind(app);
        StoreStub.signIn(Robolectric.buildActivity(Activity.class).setup().get());
        // A freshly generated RSA public key, X.509-encoded as Base64 without line breaks. It is
        // well formed but has signed nothing, so it is accepted as a key.
        String gameKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        // The value -1 shows in a failure whether the callback ran at all.
        AtomicInteger status = new AtomicInteger(-1);
        Api.init(app, (s, message) -> status.set(s), "app-space-voyage");
        // Read without waiting, so init must call the callback before it returns.
        assertEquals(1, status.get());

        LicenseCheckerPolling polling = new LicenseCheckerPolling(app, "app-space-voyage", gameKey);
        polling.checkAccess();
        // Polls until the checker leaves CHECK_IN_PROGRESS.
        StoreStub.await(() -> polling.getResult() != LicenseCheckerPolling.CHECK_IN_PROGRESS);
        assertEquals(LicenseCheckerPolling.DENY_NOT_LICENSED, polling.getResult());

        AtomicReference<String> answer = new AtomicReference<>();
        Api.getLicense(app, (Api.GetLicenseCallback) (s, message) -> answer.set(s + " " + message), "app-space-voyage", gameKey);
        StoreStub.await(() -> answer.get() != null);
        // The callback's status and message joined by a space: a deny with reason -1, the same
        // reason LicenseValidator gives for service code 1.
        assertEquals("deny -1", answer.get());

        LicenseCheckerPolling badKey = new LicenseCheckerPolling(app, "app-space-voyage", "not a key");
        badKey.checkAccess();
        // No wait here: an unparsable key is reported synchronously, before any bind.
        assertEquals(LicenseCheckerPolling.ERROR_INVALID_PUBLIC_KEY, badKey.getResult());
    }
}
