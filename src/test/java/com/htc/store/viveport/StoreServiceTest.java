/*
 * Binds StoreService directly and calls it with an API code, a list of string parameters and a
 * listener. The call helper waits until the listener records a code. The order matters: the token
 * request comes before sign-in and is refused. Then GET_ACCOUNTS is granted and the user signs in,
 * after which token, config and update check succeed. Finally an owned app's download is queued on
 * the shadow DownloadManager, and an unowned one is refused.
 */
package com.htc.store.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import com.htc.vpc.jobs.HomeTest;
import com.htc.vpc.testing.StoreStub;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app binds the store service for its token, config, update check and downloads. */
@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {

    /** What the service reported to the caller's listener. */
    static class Result extends IStoreResultListener.Stub {
        /**
         * These fields are volatile because the service may call done on another thread while the
         * test polls.
         */
        volatile Integer code;
        volatile String message;

        @Override
        public void done(int code, String message) {
            // The message is written before the code. The waiting side polls only the code, so
            // once it sees a code, the message is already set.
            this.message = message;
            this.code = code;
        }
    }

    @Test
    public void aBoundCallerGetsTokenConfigUpdateAndTheDownloadOfAnOwnedApp() throws Exception {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        IStoreService store = IStoreService.Stub.asInterface(Robolectric.buildService(StoreService.class).create().get()
                .onBind(new Intent("com.htc.store.viveport.IStoreService")));
        // Before sign-in, the token request returns CB_NOT_SIGN_IN.
        assertEquals(StoreService.CB_NOT_SIGN_IN, call(store, StoreService.API_getAuthToken).code.intValue());

        // GET_ACCOUNTS is granted before sign-in, as AccountTest also does.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        StoreStub.signIn(HomeTest.startHome());
        Result token = call(store, StoreService.API_getAuthToken);
        assertEquals(StoreService.CB_SUCCESS, token.code.intValue());
        assertTrue(token.message.length() > 0);
        // The config answer is plain text, not JSON.
        assertEquals("release", call(store, StoreService.API_getConfig).message);
        Result update = call(store, StoreService.API_checkUpdate);
        assertEquals(StoreService.CB_SUCCESS, update.code.intValue());
        assertEquals(3145, new JSONObject(update.message).getJSONObject("global").getInt("versionCode"));

        // The stub's VR7 entitlement makes app-asteroid-miner downloadable; the library test lists
        // Asteroid Miner after the same call.
        StoreStub.own("player@store.example", "VR7");
        // The parameters are the app id, the title and the package name.
        Result download = call(store, StoreService.API_requestDownload, "app-asteroid-miner", "Asteroid Miner", "com.example.asteroidminer");
        assertEquals(StoreService.CB_SUCCESS_DOWNLOD_BEGIN, download.code.intValue());
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The request points at the stub's download path, built as base + "/download/" + app id +
        // ".apk".
        assertEquals(StoreStub.base() + "/download/app-asteroid-miner.apk", shadowOf(request).getUri().toString());

        Result unowned = call(store, StoreService.API_requestDownload, "app-not-owned", "Other", "com.example.other");
        // A refused download reports the begin code negated.
        assertEquals(-StoreService.CB_SUCCESS_DOWNLOD_BEGIN, unowned.code.intValue());
    }

    /**
     * The listener is created per call. With no parameters, the service gets an empty list.
     */
    private static Result call(IStoreService store, int api, String... parameters) throws Exception {
        Result result = new Result();
        store.call(api, Arrays.asList(parameters), result);
        StoreStub.await(() -> result.code != null);
        return result;
    }
}
