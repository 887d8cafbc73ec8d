/*
 * Bound service that answers license checks from client apps over the ILicensingService binder.
 * Each checkLicense() call queues a LicenseWorker on a single background HandlerThread, so checks
 * run one at a time away from the binder thread. A worker needs the AuthToken that onBind()
 * creates. It fetches a tag from the tag server, then asks the DRM server for a signed license,
 * trying each step up to three times. Finally it hands the result code, the signed text and the
 * signature to the caller's ILicenseResultListener. Country setting changes and onBind() both
 * refresh Server.sServerUri.
 */
package com.htc.store.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.htc.store.AuthToken;
import com.htc.store.Server;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.common.VpcSettingsMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class LicensingService extends Service implements VpcSettingsMonitor {
    private static final String TAG = "LicensingService";

    /**
     * These are the codes sent to the listener; their values match the codes LicenseValidator maps
     * to allow, deny or error.
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;
    private static final int ERROR_NOT_MARKET_MANAGED = 3;
    private static final int ERROR_OVER_QUOTA = 5;
    private static final int ERROR_SERVER_FAILURE = 4;
    private static final int LICENSED = 0;
    private static final int NOT_LICENSED = 1;
    private static final int LICENSED_OLD_KEY = 2;

    private static final int NOT_SIGN_IN = 2561;
    private static final int LICENSE_EXPIRED = 2562;
    private static final int EXCEED_MAX_DEVICES = 2563;

    @Override
    public void onCountrySettingsChanged(UserCountrySettings countrySettings) {
        Log.v(TAG, "[onCountrySettingsChanged] New settings=" + countrySettings.getCountry());
        // Re-reads the DRM server URL so that later requests go to the server for the new country.
        Server.sServerUri = VpcConfigs.getViveportServerUrl(this, VpcConfigs.ViveService.DRM);
    }

    private final ILicensingService.Stub mBinder = new ILicensingService.Stub() {
        @Override
        public void checkLicense(long nonce, String appId, String versionCode, ILicenseResultListener listener) throws RemoteException {

            // A new worker is built for each call, so it captures that call's appId, versionCode
            // and listener.
            class LicenseWorker implements Runnable {
                private final ILicenseResultListener mListener;

                public LicenseWorker(ILicenseResultListener listener) {
                    mListener = listener;
                }

                @Override
                public void run() {
                    log("checkLicense : "+Thread.currentThread());

                    // check if it is signed in
                    String authKey = null;
                    // mToken is set only in onBind(). If it is null or yields no key, the client
                    // gets NOT_SIGN_IN with empty data and no request is made.
                    if(mToken != null) {
                        // call async first then wait
                        mToken.asyncGetAuthKey();
                        authKey = mToken.get();
                    }

                    if(authKey == null || authKey.isEmpty()) {
                        Log.e(TAG, "cannot get authkey !!! ");
                        verifyLicense(new LicenseData(NOT_SIGN_IN));
                        return;
                    }

                    LicenseData licenseData = new LicenseData(NOT_LICENSED, "", "");
                    int rCode = NOT_LICENSED;

                    // Allows up to three tag attempts with a one-second pause after each failure;
                    // a success breaks out before the pause, and a pause also follows the last
                    // failed attempt.
                    int retryCount = 3;
                    for(int i = 0; i< retryCount; i++) {
                        Log.d(TAG, "getEcTag: "+(i+1));
                        licenseData = getEcTag();
                        rCode = licenseData.mResponseCode;
                        if(rCode == LICENSED) break;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "sleep error!");
                        }
                    }

                    // A tag failure (not licensed, connection error or server failure) is passed
                    // on as-is, with empty data.
                    if(rCode != LICENSED) {
                        verifyLicense(licenseData);
                        return;
                    }

                    String ecTag = licenseData.mMessage;
                    // The secure Android ID is sent as the hardware id and is also put into the
                    // signed text returned to the client.
                    String hmdId = Settings.Secure.getString(getContentResolver(), "android_id");

                    retryCount = 3;
                    for (int i = 0; i< retryCount; i++) {
                        Log.d(TAG, "getLicense: "+(i+1));
                        licenseData = getLicense(ecTag, hmdId);
                        rCode = licenseData.mResponseCode;
                        // Only connection errors, server failures and LICENSED_OLD_KEY are
                        // retried; any other code is final. If all three attempts return a retried
                        // code, the last result is still sent.
                        if(rCode != ERROR_CONTACTING_SERVER && rCode != ERROR_SERVER_FAILURE && rCode != LICENSED_OLD_KEY ) break;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "sleep error!");
                        }
                    }

                    verifyLicense(licenseData);
                }

                private LicenseData getEcTag() {
                    //get ec tag
                    StringBuilder retText = new StringBuilder();

                    String strQuery = Server._getTagServer();
                    String strContent = String.format("{\"platform\" : \"Android\", \"version\" : \"%s\", \"osBits\" : \"%s\"}", "16", "64");
                    int rCode = Server._httpPost(strQuery, strContent, retText, mToken.get());

                    LicenseData licenseData;
                    if (rCode != 200) {
                        Log.e(TAG, "get ecTags error !!! " + rCode + " : " + retText);
                        int responseCode = NOT_LICENSED;
                        // HTTP status 0 (no response) maps to ERROR_CONTACTING_SERVER, 500 and
                        // above maps to ERROR_SERVER_FAILURE, and any other non-200 status maps to
                        // NOT_LICENSED.
                        if(rCode==0) responseCode = ERROR_CONTACTING_SERVER;
                        else if(rCode>=500) responseCode = ERROR_SERVER_FAILURE;
                        licenseData = new LicenseData(responseCode, "", "");
                    } else {
                        // strip the enclosing braces of the body object
                        String ecTag = retText.substring(1, retText.length() - 1);
                        // The tag goes into the license request body unquoted, so it must be a
                        // sequence of JSON members. For example, a body of {"a":1} gives the tag
                        // "a":1.
                        licenseData = new LicenseData(LICENSED, ecTag, "");
                    }
                    return licenseData;
                }

                private LicenseData getLicense(String ecTag, String hmdId) {
                    int responseCode = NOT_LICENSED;

                    StringBuilder retText = new StringBuilder();

                    String strQuery = String.format("%s/api/drm/v1/u/license", Server._getDrmServer());
                    // The JSON body is built by hand: the ids are quoted, the tag is inserted raw
                    // between them, and versionId is a number when it parses as a long.
                    String strContent = String.format("{\"appId\": %s,\"hmdId\": %s,%s,\"versionId\": %s}", JSONObject.quote(appId), JSONObject.quote(hmdId), ecTag, toJsonNumber(versionCode));

                    int rCode = Server._httpPost(strQuery, strContent, retText, mToken.get());

                    String strMsg = retText.toString();
                    JSONObject jsonObject;
                    try {
                        // A body that is not a JSON object ends as ERROR_SERVER_FAILURE before the
                        // HTTP status is looked at.
                        jsonObject = new JSONObject(strMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new LicenseData(ERROR_SERVER_FAILURE);
                    }

                    if (rCode != 200) {
                        Log.w(TAG, "get license error !!! " + rCode + " : " + strMsg);

                        // A 403 carries a code of the form 400.NNN in its body. For example,
                        // 400.301 splits into 400 and 301 and maps to EXCEED_MAX_DEVICES.
                        if (rCode == 403) {
                            try {
                                String errCode = jsonObject.getString("code");
                                String[] arr = errCode.split("\\.");
                                if(arr.length != 2) {
                                    Log.e(TAG, "failed to split  errCode: " + errCode + ", arr.length= "+ arr.length);
                                    return new LicenseData(ERROR_SERVER_FAILURE);
                                }

                                if(!arr[0].equals("400")) {
                                    Log.e(TAG, "Server returns unknown errCode: " + errCode);
                                    return new LicenseData(ERROR_SERVER_FAILURE);
                                }

                                try {
                                    int errorValue = Integer.parseInt(arr[1]);
                                    switch (errorValue) {
                                        case 201:
                                            return new LicenseData(ERROR_NOT_MARKET_MANAGED);
                                        // 204 sets LICENSED_OLD_KEY and goes on to read the
                                        // license fields from the body. Any value not listed
                                        // leaves NOT_LICENSED, which is returned below.
                                        case 204: responseCode = LICENSED_OLD_KEY; break; // revoke
                                        case 203:
                                        case 302: return new LicenseData(LICENSE_EXPIRED);
                                        case 301: return new LicenseData(EXCEED_MAX_DEVICES);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "failed to parse errCode to int: " + errCode);
                                    return new LicenseData(ERROR_SERVER_FAILURE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return new LicenseData(ERROR_SERVER_FAILURE);
                            }

                        } else if (rCode == 0) {
                            return new LicenseData(ERROR_CONTACTING_SERVER);
                        } else if (rCode >= 500) {
                            return new LicenseData(ERROR_SERVER_FAILURE);
                        }
                    } else {
                        responseCode = LICENSED;
                    }

                    if(responseCode == NOT_LICENSED) {
                        return new LicenseData(NOT_LICENSED);
                    }

                    String encodedLicense = jsonObject.optString("encodedLicense");
                    String signature = jsonObject.optString("signature");
                    // The signed text becomes the app id, hardware id and license on three lines,
                    // the layout ResponseData.parse() expects; an empty license stays empty.
                    if(!encodedLicense.isEmpty()) {
                        encodedLicense = appId + "\n" + hmdId + "\n" + encodedLicense;
                    }

                    LicenseData licenseData = new LicenseData(responseCode, encodedLicense, signature);
                    return licenseData;
                }

                /**
                 * For example, 42 stays the number 42, while 1.0 does not parse as a long and
                 * becomes the quoted string "1.0".
                 */
                private String toJsonNumber(String value) {
                    try {
                        return String.valueOf(Long.parseLong(value));
                    } catch (NumberFormatException e) {
                        return JSONObject.quote(value);
                    }
                }

                /**
                 * Sends the result across the binder; if the call fails with a RemoteException,
                 * that is only printed and the client gets nothing.
                 */
                private void verifyLicense(LicenseData licenseData) {

                    int responseCode = licenseData.mResponseCode;
                    String signedData = licenseData.mMessage;
                    String signature = licenseData.mSignature;
                    Log.d(TAG, String.format("verifyLicense: 0x%X, %d, %d", responseCode, signedData.length(), signature.length()));

                    try {
                        mListener.verifyLicense(responseCode, signedData,signature);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * Holds the result of one request. The one-argument form fills in empty strings,
                 * so verifyLicense() can log their lengths without null checks.
                 */
                class LicenseData {
                    final int mResponseCode;
                    final String mMessage;
                    final String mSignature;

                    public LicenseData(int responseCode, String message, String signature) {
                        this.mResponseCode = responseCode;
                        this.mMessage = message;
                        this.mSignature = signature;
                    }
                    public LicenseData(int responseCode) {
                        this.mResponseCode = responseCode;
                        this.mMessage = "";
                        this.mSignature = "";
                    }
                }

            }

            // Returns at once; the listener is called later from the worker thread.
            mHandler.post(new LicenseWorker(listener));
        }
    };

    private Handler mHandler;
    private void log(String msg) {
        Log.v(TAG, msg);
    }
    public LicensingService() {
        super();
        log("********  LicensingService = " + this);
        // One worker thread serves the service for its whole life. The Handler posts to its
        // looper, so queued checks run in arrival order.
        HandlerThread thread = new HandlerThread("LicensingService worker thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Reassigned on every onBind(); workers read it when they run, not when they are queued.
     */
    AuthToken mToken;
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind" + " (" + VpcConfigs.getCountryCode(this) + ") --> " + intent);
        VpcConfigs.registerSettingsMonitor(this, this);

        //signin
        mToken = new AuthToken(this);
        mToken.asyncGetAuthKey();

        // Set here so that requests made right after binding use the current country's server.
        Server.sServerUri = VpcConfigs.getViveportServerUrl(this, VpcConfigs.ViveService.DRM);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand() : " + TAG + "-->" + intent+ " : "+flags+" : "+startId);

        // Allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // A thread policy applies only to the calling thread, here the main thread; the worker
        // thread is not affected.
        StrictMode.setThreadPolicy(policy);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
