/*
 * Plays a game's licensing calls against the store under Robolectric, printing the results instead
 * of asserting them. It registers the app's LicensingService binder with the shadow application so
 * binding to that component reaches it, and signs the store in. It then makes a fresh RSA public
 * key the game key and calls Api.init, both Api.getLicense forms and LicenseCheckerPolling. Each
 * asynchronous answer is awaited through StoreStub.await.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.htc.store.licensing.ILicensingService;
import com.htc.store.licensing.LicenseCheckerPolling;
import com.htc.store.licensing.LicensingService;
import com.htc.viveport.Api;
import com.htc.vpc.testing.StoreStub;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's use of the SDK: Api.init, both forms of Api.getLicense and the polling checker, with
 * the store signed in and its licensing service bound; prints what comes back (the licence
 * stand-in refuses every licence).
 */
@RunWith(RobolectricTestRunner.class)
public class GameLicenseExample {

    @Test
    public void playAGame() throws Exception {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not bind real services, so the component is mapped to the binder that
        // LicensingService.onBind returns for its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), LicensingService.class.getName()),
                Robolectric.buildService(LicensingService.class).create().get().onBind(new Intent(ILicensingService.ACTION)));
        // A bare activity built through setup() is enough to host the sign-in.
        StoreStub.signIn(Robolectric.buildActivity(Activity.class).setup().get());
        String appId = "app-space-voyage";
        // A new key pair is generated every run; only its public half is used, Base64-encoded on
        // one line with NO_WRAP.
        String gameKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        Api.init(app, (status, message) -> System.out.println("init: " + status), appId);
        // One slot per getLicense form; the wait below needs both callbacks to have written their
        // slot.
        String[] done = new String[2];
        // The cast picks the GetLicenseCallback overload for the lambda.
        Api.getLicense(app, (Api.GetLicenseCallback) (status, message) -> done[0] = "getLicense: " + status + " " + message, appId, gameKey);
        Api.getLicense(app, new Api.LicenseChecker() {
            @Override
            public void onSuccess(long id, long expired, int duration, boolean trialflag) {
                done[1] = "LicenseChecker: licensed until " + expired;
            }

            @Override
            public void onFailure(int major, String minor) {
                done[1] = "LicenseChecker: failure " + major + " " + minor;
            }
        }, appId, gameKey);
        StoreStub.await(() -> done[0] != null && done[1] != null);
        System.out.println(done[0]);
        System.out.println(done[1]);

        LicenseCheckerPolling polling = new LicenseCheckerPolling(app, appId, gameKey);
        polling.checkAccess();
        // The result starts as CHECK_IN_PROGRESS, and the poll waits until it changes from that
        // value.
        StoreStub.await(() -> polling.getResult() != LicenseCheckerPolling.CHECK_IN_PROGRESS);
        System.out.println("LicenseCheckerPolling: " + polling.getResult());
    }
}
