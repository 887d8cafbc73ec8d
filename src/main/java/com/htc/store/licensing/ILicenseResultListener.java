/*
 * Binder plumbing that carries a licence answer between processes. Stub.asInterface turns an
 * IBinder into either the local implementation or a Proxy. The Proxy packs verifyLicense into a
 * parcel and sends it one-way. Stub.onTransact on the receiving side reads the fields back and
 * calls the implementation. Both sides must write and read the fields in the same order (int,
 * string, string), or the values land in the wrong parameters.
 */
package com.htc.store.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the licensing service's answer: its response code, the signed licence and the
 * signature.
 */
public interface ILicenseResultListener extends IInterface {

    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {
        private static final String DESCRIPTOR = "com.htc.store.licensing.ILicenseResultListener";

        /**
         * The transaction code that Proxy and onTransact must agree on to route a call to
         * verifyLicense.
         */
        static final int TRANSACTION_verifyLicense = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object itself when it lives in this process, so the
            // call skips marshalling. Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILicenseResultListener) {
                return (ILicenseResultListener) iin;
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
                // The framework's descriptor query, answered with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_verifyLicense:
                    // Rejects a parcel whose interface token is not this descriptor, so a call
                    // meant for another interface is not misread as a licence answer.
                    data.enforceInterface(DESCRIPTOR);
                    this.verifyLicense(data.readInt(), data.readString(), data.readString());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseResultListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(responseCode);
                    data.writeString(signedData);
                    data.writeString(signature);
                    // FLAG_ONEWAY makes transact return at once, with no reply parcel. Whatever
                    // the receiver does or throws never reaches this caller.
                    mRemote.transact(Stub.TRANSACTION_verifyLicense, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
