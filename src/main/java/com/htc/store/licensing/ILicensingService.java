/*
 * Binder plumbing for the store's licence check request. A client calls checkLicense through the
 * Proxy, which writes the nonce, app id, version code and the listener's binder, then sends them
 * one-way. The service side's onTransact reads them in that order and calls its implementation.
 * The result never comes back as a return value; the service later calls the passed
 * ILicenseResultListener, itself a binder object.
 */
package com.htc.store.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's licensing service: checks the signed-in user's licence of an app and answers the
 * listener.
 */
public interface ILicensingService extends IInterface {

    /** The intent action that binds the service. */
    String ACTION = "com.htc.store.licensing.ILicensingService";

    void checkLicense(long nonce, String appId, String versionCode, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        private static final String DESCRIPTOR = "com.htc.store.licensing.ILicensingService";

        /**
         * The transaction code shared by Proxy and onTransact for checkLicense.
         */
        static final int TRANSACTION_checkLicense = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILicensingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A service in the same process is used directly; a remote one is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILicensingService) {
                return (ILicensingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkLicense:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a strong binder and is wrapped back into an
                    // ILicenseResultListener. A null binder yields a null listener, because
                    // asInterface returns null for it.
                    this.checkLicense(data.readLong(), data.readString(), data.readString(),
                            ILicenseResultListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicensingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void checkLicense(long nonce, String appId, String versionCode, ILicenseResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    data.writeString(appId);
                    data.writeString(versionCode);
                    // A null listener is sent as a null binder, which the receiving side turns
                    // back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // One-way: this returns before the service has done anything, and only a later
                    // verifyLicense on the listener carries the outcome.
                    mRemote.transact(Stub.TRANSACTION_checkLicense, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
