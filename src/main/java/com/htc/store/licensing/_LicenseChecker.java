/*
 * Checks the app's licence against one store package. checkAccess reports an application error
 * when the public key did not decode. Otherwise it lets a LicenseValidator accept a test or cached
 * licence, or binds the store's licensing service and sends it checkLicense with the validator's
 * nonce. The one-way answer arrives on a binder thread and is posted to the main looper before the
 * validator reads it. The connection's answer method lets only the first of answer, send failure
 * or disconnect reach the callback, and unbinds at that moment.
 */
package com.htc.store.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the app's licence with one store package: a built-in test licence or the cached licence
 * allows at once; otherwise the store's LicensingService is asked and LicenseValidator reads its
 * answer. Each check answers its callback once.
 */
class _LicenseChecker {
    private static final String TAG = "_LicenseChecker";

    /**
     * A negative deny reason, used when the service cannot be resolved, bound or reached, or when
     * it disconnects before answering.
     */
    private static final int DENY_NO_SERVICE = -4;
    /**
     * Positive application error codes: the public key did not decode, or the licensing calls
     * threw a SecurityException.
     */
    private static final int ERROR_INVALID_PUBLIC_KEY = 5;
    private static final int ERROR_MISSING_PERMISSION = 6;

    private final Context mContext;
    private final String mServicePackage;
    private final String mAppId;
    private final PublicKey mPublicKey;
    private final String mDeviceId;
    private final String mVersionCode;
    /**
     * Main-looper handler. Binder answers are posted here so validation runs on the main thread,
     * and onDestroy can drop them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Gives each check a fresh nonce.
     */
    private final SecureRandom mRandom = new SecureRandom();

    _LicenseChecker(Context context, String servicePackage, String appId, String encodedPublicKey) {
        // Keeps the application context when there is one, so neither the binding nor this object
        // holds the caller's own context. Falls back to the given context when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mServicePackage = servicePackage;
        mAppId = appId;
        // Null when the key does not decode; every checkAccess then ends in
        // ERROR_INVALID_PUBLIC_KEY.
        mPublicKey = decodePublicKey(encodedPublicKey);
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Sent to the service as text; "0" when this package cannot be found.
        mVersionCode = versionCodeOf(mContext);
    }

    private static PublicKey decodePublicKey(String encoded) {
        try {
            // The text is Base64 of an X.509 public key. Any Base64, key-spec or runtime error
            // gives null instead of failing the constructor.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encoded)));
        } catch (Base64DecoderException | java.security.GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "Invalid public key", e);
            return null;
        }
    }

    private static String versionCodeOf(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * synchronized serialises only the setup of each check. The answer comes later and
     * asynchronously, after this has returned.
     */
    synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (mPublicKey == null) {
            callback.applicationError(ERROR_INVALID_PUBLIC_KEY);
            return;
        }
        // Each check gets its own validator with a new random nonce, and that nonce is sent to the
        // service below.
        final LicenseValidator validator = new LicenseValidator(callback, mRandom.nextInt(), mAppId, mDeviceId,
                mVersionCode, mServicePackage, mContext);
        // The cache is consulted only when the test licence does not match. Either one allows at
        // once, without binding the service.
        if (validator.verifyTestApp(mPublicKey) || validator.verifyCache(mPublicKey)) {
            callback.allow();
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            // One flag per connection, read and set only inside answer, so the first answer wins.
            private boolean mAnswered;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Inside the anonymous listener, this would be the listener. answer needs the
                // connection itself to unbind it.
                final ServiceConnection self = this;
                try {
                    ILicensingService.Stub.asInterface(service).checkLicense(validator.getNonce(), mAppId, mVersionCode,
                            new ILicenseResultListener.Stub() {
                                @Override
                                public void verifyLicense(final int responseCode, final String signedData, final String signature) {
                                    // verifyLicense runs on a binder thread. Posting moves
                                    // validation and the callback to the main looper, where
                                    // onDestroy can still cancel it.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            answer(self, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The validator decides allow or deny from the
                                                    // response code, signed data and signature, using
                                                    // this checker's public key.
                                                    validator.verify(mPublicKey, responseCode, signedData, signature);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                } catch (RemoteException e) {
                    // The request never reached the service, so the check ends the same way as
                    // when there is no service.
                    answer(this, new Runnable() {
                        @Override
                        public void run() {
                            callback.deny(DENY_NO_SERVICE);
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect before any answer denies the check. After an answer, answer ignores
                // it because mAnswered is already set.
                answer(this, new Runnable() {
                    @Override
                    public void run() {
                        callback.deny(DENY_NO_SERVICE);
                    }
                });
            }

            /** Runs the first answer only, then lets the service go. */
            private synchronized void answer(ServiceConnection connection, Runnable answer) {
                if (!mAnswered) {
                    mAnswered = true;
                    // Unbinding comes before the callback runs, so the binding is released even if
                    // the callback throws.
                    mContext.unbindService(connection);
                    answer.run();
                }
            }
        };
        try {
            // setPackage restricts the action to the configured store package, so a service with
            // the same action in another app is not picked.
            Intent intent = new Intent(ILicensingService.ACTION).setPackage(mServicePackage);
            android.content.pm.ResolveInfo service = mContext.getPackageManager().resolveService(intent, 0);
            if (service == null) {
                Log.w(TAG, "No licensing service in " + mServicePackage);
                callback.deny(DENY_NO_SERVICE);
                return;
            }
            // An explicit component, taken from the resolved service, is set so bindService
            // receives an explicit intent.
            intent.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
            // bindService returns false when it cannot bind. No connection callback will follow,
            // so the check is denied here.
            if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "Cannot bind the licensing service of " + mServicePackage);
                callback.deny(DENY_NO_SERVICE);
            }
        } catch (SecurityException e) {
            // resolveService or bindService can throw this when the app lacks a permission the
            // service requires. It is reported as an application error, not as a deny.
            Log.e(TAG, "No permission to check the licence with " + mServicePackage, e);
            callback.applicationError(ERROR_MISSING_PERMISSION);
        }
    }

    void onDestroy() {
        // Drops every posted answer that has not run yet, so a destroyed owner gets no later
        // callback from them.
        mHandler.removeCallbacksAndMessages(null);
    }

    void clearCache() {
        // Delegates to LicenseValidator.clearCache with this checker's context and store package.
        LicenseValidator.clearCache(mContext, mServicePackage);
    }
}
