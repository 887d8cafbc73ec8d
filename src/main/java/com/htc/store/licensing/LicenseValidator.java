package com.htc.store.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.htc.store.licensing.util.AESObfuscator;
import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;
import com.htc.store.licensing.util.Obfuscator;
import com.htc.store.licensing.util.PreferenceObfuscator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

class LicenseValidator {
    private static final String TAG = "LicenseValidator";

    /**
     * These codes match the ones the licensing service sends; 257 to 259 are its 0x101 to 0x103
     * errors.
     */
    private static final int LICENSED = 0;
    private static final int NOT_LICENSED = 1;
    private static final int LICENSED_OLD_KEY = 2;
    private static final int ERROR_NOT_MARKET_MANAGED = 3;
    private static final int ERROR_SERVER_FAILURE = 4;
    private static final int ERROR_OVER_QUOTA = 5;
    private static final int ERROR_CONTACTING_SERVER = 257;
    private static final int ERROR_INVALID_PACKAGE_NAME = 258;
    private static final int ERROR_NON_MATCHING_UID = 259;

    /**
     * These local codes start at 2560 (0xA00). LOCAL_LICENSED marks a license replayed from the
     * cache or built in: it gets the same checks as a server license but is never cached again.
     */
    private static final int LOCAL_LICENSED = 2560;
    private static final int NOT_SIGN_IN = 2561;
    private static final int LICENSE_EXPIRED = 2562;
    private static final int EXCEED_MAX_DEVICES = 2563;

    /**
     * The service package name is appended, so each licensing service gets its own preferences
     * file; clearCache() builds the same name to find it.
     */
    private static final String PREFS_FILE = "viveport.license.";

    private final int mNonce;
    private final String mAppId;
    private final String mDeviceId;
    private final String mVersionCode;

    private LicenseCheckerCallback mCallback;
    private final Context mContext;

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private PreferenceObfuscator mPreferences;

    LicenseValidator(LicenseCheckerCallback callback,
                     int nonce, String appId, String deviceId, String versionCode,
                     String servicePackageName, Context context) {
        mCallback = callback;
        mNonce = nonce;
        mAppId = appId;
        mDeviceId = deviceId;
        mVersionCode = versionCode;
        mContext = context;

        // Use the first half of the app id as SALT.
        byte[] tmp = appId.getBytes();
        byte[] SALT = Arrays.copyOf(tmp, tmp.length/2);

        Obfuscator obfuscator = new AESObfuscator(SALT, mContext.getPackageName(), mDeviceId);
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE + servicePackageName, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
    }

    public LicenseCheckerCallback getCallback() { return mCallback; }

    public int getNonce() {
        return mNonce;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    /**
     * The signature, parsing and field checks run only for LOCAL_LICENSED, LICENSED and
     * LICENSED_OLD_KEY; every other code goes straight to the mapping switch with data left null.
     * A failed check calls deny(-1) and returns before any cache write or allow().
     */
    public void verify(PublicKey publicKey, int responseCode, String signedData, String signature) {
        Log.d(TAG, "responseCode = 0x" + Integer.toHexString(responseCode));

        ResponseData data = null;
        if (responseCode == LOCAL_LICENSED || responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
            try {
                Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                // getBytes() uses the platform default charset, so the bytes checked here must
                // equal the bytes the server signed.
                sig.update(signedData.getBytes());
                if (!sig.verify(Base64.decode(signature))) {
                    Log.e(TAG, "Signature verification failed." + signedData);
                    handleInvalidResponse();
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                // This can't happen on an Android compatible device.
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                // An unusable public key is reported as application error 5, not as a denial.
                handleApplicationError(5);
                return;
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            } catch (Base64DecoderException e) {
                Log.e(TAG, "Could not Base64-decode signature.");
                handleInvalidResponse();
                return;
            }

            //
            // Parse signedData
            //
            try {
                // The signed text must be three newline-separated fields: app id, device id and
                // the Base64 license JSON.
                data = ResponseData.parse(signedData);
                Log.d(TAG, "ResponseData = " + data);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not parse response.");
                handleInvalidResponse();
                return;
            }

            //
            // Validate response data
            //
            if(!data.appId.equals(mAppId)) {
                Log.e(TAG, "AppId don't match.");
                handleInvalidResponse();
                return;
            }

            // The test app id is accepted only with the fixed test device id and the exact issue
            // and expiration times of the built-in test license, so its result does not depend on
            // the device clock.
            if(isTestAppId()) {
                if(!data.deviceId.equals("vive1")) {
                    Log.e(TAG, "Test DeviceId don't match.");
                    handleInvalidResponse();
                    return;
                } else if(!(1457595142601L == data.issueTime && 1458225862601L == data.expirationTime) ) {
                    Log.e(TAG, "invalid test time : "+ data);
                    handleInvalidResponse();
                    return;
                }
            } else {
                if(!data.deviceId.equals(mDeviceId)) {
                    Log.e(TAG, "DeviceId don't match.");
                    handleInvalidResponse();
                    return;
                } else {
                    // The validity window is widened by 180000 ms on each side for clock skew. For
                    // example, a license issued at T is accepted from T-180000 until its
                    // expirationTime+180000.
                    long _3MIN = 3* 60 *1000 /* 3 minutes */;
                    long timeNow = System.currentTimeMillis();

                    if(timeNow < (data.issueTime - _3MIN) || timeNow > (data.expirationTime + _3MIN)) {
                        Log.e(TAG, "invalid time : "+ data + ". now = " + timeNow);
                        handleInvalidResponse();
                        return;
                    }
                }
            }
        }

        // Only server responses are cached. data is non-null here because these codes passed every
        // check above, and LOCAL_LICENSED is skipped because it already came from the cache or the
        // built-in license.
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
                saveToCache(data.encodedLicense, signature);
                break;
        }

        // The mapping is: -1 for not licensed or invalid, -2 for server or connection trouble, -3
        // for not signed in, -5 for expired and -6 for the device limit. ERROR_NOT_MARKET_MANAGED
        // becomes application error 307 instead.
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
            case LOCAL_LICENSED:
                mCallback.allow();
                break;
            case NOT_LICENSED:
                mCallback.deny(-1);
                break;

            case ERROR_NOT_MARKET_MANAGED:
                Log.w(TAG, "ERROR_INVALID_APP_ID : " + mAppId);
                handleApplicationError(307);
                break;
            case ERROR_SERVER_FAILURE:
                Log.w(TAG, "An error has occurred on the licensing server.");
                mCallback.deny(-2);
                break;
            case ERROR_OVER_QUOTA:
                Log.w(TAG, "Licensing server is refusing to talk to this device, over quota.");
                mCallback.deny(-2);
                break;
            case ERROR_CONTACTING_SERVER:
                Log.w(TAG, "Error contacting licensing server.");
                mCallback.deny(-2);
                break;
            case NOT_SIGN_IN:
                mCallback.deny(-3);
                break;
            case LICENSE_EXPIRED:
                Log.w(TAG, "license expired");
                mCallback.deny(-5);
                break;
            case EXCEED_MAX_DEVICES:
                Log.w(TAG, "exceed maximum allowed devices");
                mCallback.deny(-6);
                break;
            // This includes ERROR_INVALID_PACKAGE_NAME and ERROR_NON_MATCHING_UID, which have no
            // case of their own and so end as deny(-1).
            default:
                Log.e(TAG, "Unknown response code for license check.");
                handleInvalidResponse();
        }
    }

    private void handleApplicationError(int code) {
        mCallback.applicationError(code);
    }

    private void handleInvalidResponse() {
        mCallback.deny(-1);
    }

    /**
     * Stores the license and the signature joined by a newline under the app id key;
     * loadFromCache() splits on that same newline. The test app id is never cached.
     */
    private void saveToCache(String encodedLicense, String signature) {
        if(!isTestAppId()) {
            mPreferences.putString(mAppId, encodedLicense + "\n" +signature);
            mPreferences.commit();
        }
    }

    /**
     * Returns the license and the signature, or null when nothing is stored or the entry does not
     * split into exactly two parts.
     */
    @Nullable
    private String[] loadFromCache() {
        String data = mPreferences.getString(mAppId, null);
        String[] sl = null;
        if(data != null && !data.isEmpty()) {
            sl = data.split("\n");
            if(sl.length != 2) {
                Log.w(TAG, "wrong  license cache field#" + sl.length);
                sl = null;
            } else {
                Log.d(TAG, "loadFromCache OK");
            }
        }
        return sl;
    }

    /**
     * Static so the file can be cleared without a validator; it removes every entry in that
     * service's file, not only one app id.
     */
    public static void clearCache(Context context, String servicePackageName) {
        Log.d(TAG, "clearCache: " + servicePackageName);
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE + servicePackageName, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    /**
     * Rebuilds the three-line signed text from this validator's app id and device id plus the
     * cached license, so an entry passes only if it was signed for the same app and device. The
     * real callback is set aside during the call so the caller gets a boolean and no callback
     * fires.
     */
    public boolean verifyCache(PublicKey mPublicKey) {
        boolean allow = false;
        String[] sl = loadFromCache();
        if(sl != null) {
            LicenseCheckerCallback bakCallback = mCallback;
            AllowLicenseCheckerCallback tmp = new AllowLicenseCheckerCallback();
            mCallback = tmp;
            verify(mPublicKey, LOCAL_LICENSED, mAppId + "\n" + mDeviceId + "\n" + sl[0], sl[1]);
            // Stays false when verify() ended in deny() or applicationError().
            allow = tmp.mAllow;
            mCallback = bakCallback;
            Log.i(TAG, "verifyCache = " + allow);
        }
        return allow;
    }

    /**
     * For the test app id only, this runs the built-in signed test license through the same
     * verify() path; any other app id returns false without verifying.
     */
    public boolean verifyTestApp(PublicKey mPublicKey) {
        boolean allow = false;

        if(isTestAppId()) {
            LicenseCheckerCallback bakCallback = mCallback;
            AllowLicenseCheckerCallback tmp = new AllowLicenseCheckerCallback();
            mCallback = tmp;
            verify(mPublicKey, LOCAL_LICENSED, mAppId + "\n" + "vive1" + "\n" + "eyJpc3N1ZVRpbWUiOjE0NTc1OTUxNDI2MDEsImV4cGlyYXRpb25UaW1lIjoxNDU4MjI1ODYyNjAxfQ==", "lzIP1Oou/hSkaVdx3TRuf4JW00pqnFmu9u7GklxJpfPetADCmL1xh9gyDLI1XrQ8WceEyPTfeoHzDXeM8QK6tBTHPSFMpV9KGriPLR+0CCMa2MUeOidz+t6DVAfePvCZC51p7ASad2TLZ+1Xxk0zVOimn4cB8nZPx7te/1MGJde=");
            allow = tmp.mAllow;
            mCallback = bakCallback;
            Log.i(TAG, "verifyTestApp = " + allow);
        }

        return allow;
    }

    private boolean isTestAppId() {
        return mAppId.equals("YOUR_TEST_APP_ID");
    }


    // Records whether verify() ended in allow().
    class AllowLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * Stays false unless allow() runs, so denials and errors both read as false.
         */
        public boolean mAllow = false;
        @Override
        public void allow() {
            mAllow = true;
        }
        @Override
        public void deny(int reason) {}

        @Override
        public void applicationError(int errorCode) {}
    }
}
