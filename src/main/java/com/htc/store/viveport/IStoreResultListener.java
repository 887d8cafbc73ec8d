/*
 * Binder contract for a one-method callback that carries an int result code and a message string
 * between processes. The implementing side extends Stub, whose onTransact unpacks incoming calls
 * and dispatches them to done. A caller in another process gets a Proxy, which packs the same two
 * values and sends them. asInterface picks the direct object or a Proxy. Both sides must share the
 * descriptor string and transaction code 1.
 */
package com.htc.store.viveport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStoreResultListener extends IInterface {

    void done(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IStoreResultListener {

        private static final java.lang.String DESCRIPTOR = "com.htc.store.viveport.IStoreResultListener";

        static final int TRANSACTION_done = 1;

        public Stub() {
            // Registering the descriptor here lets queryLocalInterface find this object when the
            // binder lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStoreResultListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process yields the object itself, so calls skip parceling;
            // only a foreign binder is wrapped in a Proxy.
            if (((iin != null)
                    && (iin instanceof IStoreResultListener))) {
                return ((IStoreResultListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the framework with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_done: {
                    // Rejects a parcel whose leading token is not this descriptor, then reads the
                    // int and the string in the exact order Proxy.done wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.done(_arg0, _arg1);
                    // Pairs with readException on the proxy side, which sees no error here.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this stub does not know are left to the Binder base class.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStoreResultListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void done(int code, java.lang.String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token written first is what enforceInterface checks on the receiving
                    // side, and the write order here must match the read order in onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(message);
                    // Flag 0 makes this a blocking call: it returns only after the remote done has
                    // run, and readException rethrows any exception the other side reported.
                    mRemote.transact(Stub.TRANSACTION_done, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels from obtain() come from a shared pool and are handed back in
                    // finally, so they return to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
