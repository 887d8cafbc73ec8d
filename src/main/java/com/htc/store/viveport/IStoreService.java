/*
 * Binder contract through which a client runs store operations by sending a numeric API id, a list
 * of string parameters and an IStoreResultListener. Results never come back as a return value; the
 * service reports them later by calling done on the listener, which travels as a binder. As with
 * the listener, Stub unpacks calls on the service side and Proxy packs them on the client side.
 * asInterface chooses between the local object and a Proxy.
 */
package com.htc.store.viveport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IStoreService extends IInterface {

    void call(int Api_Id, List<String> colParameters, IStoreResultListener IStoreResultListener) throws RemoteException;

    abstract class Stub extends Binder implements IStoreService {
        private static final java.lang.String DESCRIPTOR = "com.htc.store.viveport.IStoreService";

        static final int TRANSACTION_call = 1;

        public Stub() {
            // Registers the descriptor so asInterface can return this object directly to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStoreService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process is used directly; a foreign one gets a Proxy that
            // forwards every call over transact.
            if (((iin != null)
                    && (iin instanceof IStoreService))) {
                return ((IStoreService) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_call: {
                    // The descriptor token must match before anything is read; the reads then
                    // follow the write order in Proxy.call: int, string list, listener binder.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.util.List<String> _arg1;
                    // A list sent as null comes out as null here, which is the case the
                    // invalidate-token handler tests for.
                    _arg1 = data.createStringArrayList();
                    IStoreResultListener _arg2;
                    // The listener arrives as the client's binder and is wrapped so the service
                    // can call back; a null binder gives a null listener.
                    _arg2 = IStoreResultListener.Stub.asInterface(data.readStrongBinder());
                    this.call(_arg0, _arg1, _arg2);
                    // Only confirms that call returned normally; results for the client travel
                    // separately through the listener.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStoreService {
            private IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void call(int Api_Id, java.util.List<String> colParameters, IStoreResultListener IStoreResultListener) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the id, the list and the listener binder in the order onTransact
                    // reads them back.
                    _data.writeInt(Api_Id);
                    _data.writeStringList(colParameters);
                    // A null listener is sent as a null binder, so the service's handlers receive
                    // null.
                    _data.writeStrongBinder((((IStoreResultListener != null)) ? (IStoreResultListener.asBinder()) : (null)));
                    // Blocks until the service's call method returns, while the listener may be
                    // called during that time or after it.
                    mRemote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels are returned to the pool in finally, even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
