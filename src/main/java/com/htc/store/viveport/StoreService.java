/*
 * Bound Android service that exposes the IStoreService binder and routes each call by its API id.
 * Token requests go to the HTC account manager. Settings and launcher requests start activities.
 * Download, install and progress queries go to PackageHelper, and update checks go to UpdateUtil.
 * Every outcome reaches the client through listener.done with one of the CB_ codes. Tokens arrive
 * later in AccountManager callbacks and are kept in tokenCache, so a later invalidate request with
 * no argument can still name the last token. mAccountMgr is created on first use and then reused.
 */
package com.htc.store.viveport;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.vpc.account.AbsAccountFacade;
import com.htc.vpc.utils.PackageHelper;
import com.htc.vpc.utils.UpdateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StoreService extends Service {

    private static final String TAG = "StoreService";
    /**
     * Api_Id values matched by the binder's switch; a client must send these exact numbers, and
     * anything else is answered as unknown.
     */
    final static public int API_getAuthToken = 0x8001;
    final static public int API_invalidateAuthToken = 0x8002;
    final static public int API_getConfig = 0x8011;
    final static public int API_openAppSettings = 0x8012;
    final static public int API_open2DDtore = 0x8013;
    final static public int API_downloadGetSpeedMB = 0x8a22;
    final static public int API_downloadGetPercentage = 0x8a23;
    final static public int API_requestDownload = 0x8A24;
    final static public int API_requestSilentInstall = 0x8A25;
    final static public int API_isInstalling = 0x8A26;
    public static final int API_hasInstallPermission = 0x8A28;
    final static public int API_requestDownloadAndInstall = 0x8A27;
    final static public int API_checkUpdate = 0x8A29;
    /**
     * Codes passed as the first argument of done: the success and status values are zero or
     * positive, and every error value is negative.
     */
    final static public int CB_SUCCESS = 0x64;
    final static public int CB_SUCCESS_DOWNLOD_BEGIN = 0xD2;
    final static public int CB_SUCCESS_DOWNLOAD = 0xDC;
    final static public int CB_SUCCESS_INSTALL = 0xE6;
    final static public int CB_COMPLETED = 0xC8;
    final static public int CB_No_Update = 0x12C;
    final static public int CB_Has_Update = 0x136;
    final static public int CB_Force_Update = 0x140;
    final static public int CB_Updating = 0x1E;
    final static public int CB_UNKNOWN = 0x0;
    final static public int CB_ERROR_UNKNOWN = -100;
    final static public int CB_ERROR_CONTACTING_SERVER = -110;
    final static public int CB_ERROR_SERVER_FAILURE = -120;
    final static public int CB_ERROR_APPLICATION = -130;
    final static public int CB_ERROR_DOWNLOD_BEGIN = -210;
    final static public int CB_ERROR_DOWNLOAD = -220;
    final static public int CB_ERROR_INSTALL = -230;
    final static public int CB_NOT_SIGN_IN = -300;
    private static String sServerUri = null;
    /**
     * Runs for each client call; each case reads its arguments from the list by position, so the
     * client must send them in the order the called method lists them.
     */
    private final IStoreService.Stub mBinder = new IStoreService.Stub() {

        @Override
        public void call(int Api_Id, List<String> parameters, IStoreResultListener listener)
                throws RemoteException {
            switch (Api_Id) {
                case API_getAuthToken:
                    getAuthToken(listener);
                    break;
                case API_invalidateAuthToken:
                    // A null list means "invalidate whatever token was cached last"; otherwise
                    // element 0 is the token to drop.
                    String token = parameters == null ? null : parameters.get(0);
                    invalidateAuthToken(token);
                    break;
                case API_getConfig:
                    getConfig(listener);
                    break;
                case API_openAppSettings:
                    openAppSettings();
                    break;
                case API_open2DDtore:
                    open2DStore();
                    break;
                case API_requestDownload:
                    // Positions 0, 1 and 2 are the package id, package name and MD5, in that
                    // order; the listener is passed on for results.
                    requestDownload(
                            parameters.get(0),
                            parameters.get(1),
                            parameters.get(2),
                            listener);
                    break;
                case API_requestDownloadAndInstall:
                    requestDownloadAndInstall(
                            parameters.get(0),
                            parameters.get(1),
                            parameters.get(2),
                            listener);
                    break;

                case API_checkUpdate:
                    checkUpdate(listener);
                    break;
                case API_requestSilentInstall:
                    // For silent install, position 0 is the package name and position 1 the file.
                    requestSilentInstall(parameters.get(0),
                            parameters.get(1),
                            listener);
                    break;
                case API_downloadGetPercentage:
                    getDownloadPercent(parameters.get(0),
                            listener);
                    break;
                case API_downloadGetSpeedMB:
                    getDownloadSpeed(parameters.get(0),
                            listener);
                    break;
                case API_isInstalling:
                    isPackageInstalling(parameters.get(0),
                            listener);
                    break;
                case API_hasInstallPermission:
                    hasInstallPermission(listener);
                    break;
                default: {
                    // The client still gets an answer: for example id 0x9000 is reported as
                    // CB_ERROR_UNKNOWN with the message "Unknown API call : 9000".
                    String errStr = "Unknown API call : " + Integer.toHexString(Api_Id);
                    Log.e(TAG, errStr);
                    listener.done(CB_ERROR_UNKNOWN, errStr);
                }
            }
        }
    };
    /**
     * Starts as null and is filled in by TryCreateAccountMgr, then kept for the life of the
     * service.
     */
    private HtcAccountManager mAccountMgr = null;
    /**
     * Last token read in a getAuthToken or sign-in callback; each callback clears it first, so a
     * failed fetch leaves null.
     */
    private String tokenCache = null;

    private void log(final String msg) {
        Log.v(TAG, msg);
    }

    @Override
    public void onCreate() {
        log(Looper.getMainLooper().getThread() == Thread.currentThread() ? "on UI Thread." : "Not on UI thread");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "StoreService onDestroy()");
    }

    private void invalidateAuthToken(String authTokenCache) throws RemoteException {
        log("*** invalidateAuthToken ***");
        // With no token given, fall back to the cached one; if that is also null, nothing is
        // invalidated.
        if (authTokenCache == null) {
            log("*** invalidateAuthToken(null) ***");
            authTokenCache = tokenCache;
        } else {
            // Only the token's hashCode is logged, never the token text.
            log("*** invalidateAuthToken*** : " + authTokenCache.hashCode());
        }
        if (authTokenCache == null) {
            Log.w(TAG, "ignore invalidateAuthToken because tokenCache==null!");
        } else {
            // A null listener is passed, so if the manager cannot be created the invalidate is
            // silently skipped.
            if (TryCreateAccountMgr(null)) {
                mAccountMgr.invalidateAuthToken(authTokenCache);
            }
        }
    }

    private void getAuthToken(final IStoreResultListener listener) throws RemoteException {
        log("*** getAuthToken ***");
        if (TryCreateAccountMgr(listener)) {
            // Only the first HTC account is used; with none, the service goes to the sign-in flow.
            Account[] accounts = AbsAccountFacade.getHtcAccountsByType_safe(mAccountMgr);
            if (accounts != null && accounts.length > 0) {
                Log.d(TAG, "accounts.length = " + accounts.length + "***" + getPackageName());
                mAccountMgr.getAuthToken(accounts[0],
                        "default", null, false,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                // Cleared before the fetch so that any exception below leaves
                                // null, which turns into CB_NOT_SIGN_IN for the client.
                                tokenCache = null;
                                try {
                                    Bundle bnd = future.getResult();
                                    tokenCache = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                                    uploadToken(tokenCache);
                                    Log.d(TAG, "**** GetAuthTokenCompleteCallback =: "
                                            + (tokenCache == null ? "null" : tokenCache.hashCode()));
                                } catch (OperationCanceledException e) {
                                    Log.d(TAG, "Operation has been canceled: ", e);
                                } catch (AuthenticatorException e) {
                                    Log.e(TAG, "AccountManager reports an error: ", e);
                                } catch (IOException e) {
                                    Log.e(TAG, "AccountManager reports an error: ", e);
                                }

                                try {
                                    // An empty token counts as not signed in, the same as null.
                                    if (tokenCache == null || tokenCache.isEmpty()) {
                                        listener.done(CB_NOT_SIGN_IN, null);
                                    } else {
                                        listener.done(CB_SUCCESS, tokenCache);
                                    }
                                } catch (RemoteException e) {
                                    // A failed callback, for example because the client is gone,
                                    // is only logged; the token stays cached.
                                    e.printStackTrace();
                                }

                            }
                        }, null);
            } else {
                // No account exists yet, so adding one is tried, and that flow reports back on the
                // same listener.
                signInAndGetAuthToken(mAccountMgr, listener);
            }

        }
    }

    public void signInAndGetAuthToken(HtcAccountManager aMgr, final IStoreResultListener listener) throws RemoteException {
        log("*** signInAndGetAuthToken ***");

        // Without the GET_ACCOUNTS permission no account is added and the client is told at once
        // that it is not signed in.
        if (!hasContactPermission()) {
            log("signIn: no ContactPermission!");
            listener.done(CB_NOT_SIGN_IN, null);
        } else {
            // The result bundle is handled like getAuthToken's: read KEY_AUTHTOKEN, cache it, then
            // report CB_SUCCESS with the token or CB_NOT_SIGN_IN.
            aMgr.addAccount(null, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    tokenCache = null;
                    try {
                        Bundle bnd = future.getResult();
                        tokenCache = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                        uploadToken(tokenCache);
                        Log.d(TAG, "**** GetAuthTokenCompleteCallback =: "
                                + (tokenCache == null ? "null" : tokenCache.hashCode()));
                    } catch (OperationCanceledException e) {
                        Log.d(TAG, "Operation has been canceled: ", e);
                    } catch (AuthenticatorException e) {
                        Log.e(TAG, "AccountManager reports an error: ", e);
                    } catch (IOException e) {
                        Log.e(TAG, "AccountManager reports an error: ", e);
                    }

                    try {
                        if (tokenCache == null || tokenCache.isEmpty()) {
                            listener.done(CB_NOT_SIGN_IN, null);
                        } else {
                            listener.done(CB_SUCCESS, tokenCache);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        }
    }

    protected boolean hasContactPermission() {
        // Checks the runtime grant of GET_ACCOUNTS for this service's own package.
        final int hasContactPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS);
        return hasContactPermission == PackageManager.PERMISSION_GRANTED;
    }

    void openAppSettings() {
        String pkgName = this.getPackageName();
        // The settings page opened is for the fixed package "com.htc.vpc", not this service's
        // package; pkgName is only logged.
        String appId = "com.htc.vpc";
        Log.d(TAG, "openAppSettings: pkgName=" + pkgName + ", appId=" + appId);
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + appId));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required to start an activity from a Service context; SINGLE_TOP reuses the
        // activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // Sleeps the handling thread for 2.3 s before launching, and because the client's
            // transact is blocking, the client waits too.
            Thread.sleep(2300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "startActivity AppSetting");
        startActivity(intent);
    }

    void open2DStore() {
        String pkgName = getPackageName();
        String appId = "com.htc.vpc";
        // Uses the launcher intent of this service's own package, found through PackageManager.
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);

        Log.d(TAG, "open2DStore: pkgName=" + pkgName + ", appId=" + appId);
        try {
            Thread.sleep(2300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "startActivity open2DStore");
        startActivity(LaunchIntent);
    }

    public void requestDownload(String packageID, String packageName, String packageMd5, IStoreResultListener IStoreResultListener) {
        log("*** requestDownload ***");
        // Results for the client come from PackageHelper through the listener passed on here, not
        // from this method.
        PackageHelper.getInstance(this).requestDownload(packageID, packageName, packageMd5, IStoreResultListener);
    }

    public void requestDownloadAndInstall(String packageID, String packageName, String packageMd5, IStoreResultListener IStoreResultListener) {
        log("*** requestDownloadAndInstall ***");
        PackageHelper.getInstance(this).requestDownloadAndInstall(packageID, packageName, packageMd5, IStoreResultListener);
    }

    public void checkUpdate(IStoreResultListener IStoreResultListener) {
        log("*** checkUpdate ***");
        // The update outcome reaches the client through the listener passed to checkUpdateFor3D.
        UpdateUtil.getInstance(this).checkUpdateFor3D(IStoreResultListener);
    }

    public void getDownloadPercent(String packageID, IStoreResultListener IStoreResultListener) throws RemoteException {
        log("*** getDownloadPercent ***");
        float result = PackageHelper.getInstance(this).getDownloadPercent(packageID);
        // Any negative value is reported as CB_ERROR_UNKNOWN, and the number is always sent as
        // text: 42.5 gives CB_SUCCESS with "42.5", and -1.0 gives CB_ERROR_UNKNOWN with "-1.0".
        IStoreResultListener.done(result < 0 ? CB_ERROR_UNKNOWN : CB_SUCCESS, Float.toString(result));
    }

    public void getDownloadSpeed(String packageID, final IStoreResultListener IStoreResultListener) throws RemoteException {
        log("*** getDownloadSpeed ***");
        float result = PackageHelper.getInstance(this).getDownloadSpeed(packageID);
        // Same mapping as the percentage: a negative speed gives CB_ERROR_UNKNOWN, and the value
        // goes out as a Float string.
        IStoreResultListener.done(result < 0 ? CB_ERROR_UNKNOWN : CB_SUCCESS, Float.toString(result));
    }

    public void requestSilentInstall(String packageName, String file, IStoreResultListener IStoreResultListener) throws RemoteException {
        log("*** requestSilentInstall ***");
        // getInstance runs first with its result discarded; the install itself goes through the
        // static call below, with this service as context.
        PackageHelper.getInstance(this);
        PackageHelper.request3DSilentInstall(this, packageName, file, IStoreResultListener);
    }

    public void isPackageInstalling(String packageName, IStoreResultListener IStoreResultListener) throws RemoteException {
        log("*** isPackageInstalling ***");
        PackageHelper ph = PackageHelper.getInstance(this);
        boolean result = ph.isPackageInstalling(packageName);
        if (result) {
            // The message repeats the package name, for example "com.x:is installing"; a package
            // that is not installing is reported as CB_ERROR_UNKNOWN.
            IStoreResultListener.done(CB_SUCCESS, packageName + ":is installing");
        } else {
            IStoreResultListener.done(CB_ERROR_UNKNOWN, packageName + ":is not installing");
        }
    }

    public void hasInstallPermission(IStoreResultListener IStoreResultListener) throws RemoteException {
        // The answer is carried only by the code: CB_SUCCESS when granted, CB_ERROR_UNKNOWN
        // otherwise, with an empty message in both cases.
        boolean result = PackageHelper.hasInstallPermission(getApplicationContext());
        log("*** hasInstallPermission *** " + result);
        if (result) {
            IStoreResultListener.done(CB_SUCCESS, "");
        } else {
            IStoreResultListener.done(CB_ERROR_UNKNOWN, "");
        }
    }

    private void getConfig(IStoreResultListener IStoreResultListener) throws RemoteException {
        // The config value sent is the fixed string "release", not read from the build settings.
        String result = "release";
        log("*** getConfig *** " + result);
        IStoreResultListener.done(CB_SUCCESS, result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the same mBinder instance, so all clients share one
        // dispatcher and one tokenCache.
        log("onBind->" + intent);
        // Return the interface
        return mBinder;
    }

    /**
     * Returns true once mAccountMgr exists. If creation fails, the field stays null, so the next
     * call tries again, and a non-null listener is told CB_ERROR_UNKNOWN.
     */
    private boolean TryCreateAccountMgr(IStoreResultListener IStoreResultListener) throws RemoteException {
        if (mAccountMgr == null) {
            mAccountMgr = HtcAccountManagerCreator.get().create(this);
            if (mAccountMgr == null) {
                if (IStoreResultListener != null)
                    IStoreResultListener.done(CB_ERROR_UNKNOWN, " HtcAccountManagerCreator.create() error !");
                return false;
            } else {
                log("*** HtcAccountManagerCreator.create() OK ***");
            }
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand() : LicensingService-->" + intent + " : " + flags + " : " + startId);
        // Lifts every StrictMode thread check on the thread running onStartCommand, which is the
        // main thread; this happens only when the service is started, not when it is only bound.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    void uploadToken(String token) {

    }

    @NonNull
    private static void appendString(StringBuilder message, InputStream is)
            throws IOException {
        if (is != null) {

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            for (; ; ) {
                String line;
                line = br.readLine();
                if (line == null) {
                    break;
                }

                if (line.startsWith("GIF89")) {
                    message.append("{\"GIF\":\"89\"}");
                    break;
                } else {
                    message.append(line);
                }
            }
        } else {
            Log.e(TAG, "appendString InputStream ==null! ignore...");
        }
    }
}
