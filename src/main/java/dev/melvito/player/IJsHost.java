package dev.melvito.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the sandbox calls back on during {@link IJsSandbox#call}: the script's HTTP
 * requests, module source and local store. Failures come back as text starting with U+E000 "E:".
 */
public interface IJsHost extends IInterface {
    public static final String DESCRIPTOR = "dev.melvito.player.IJsHost";

    /** The script's req(url, options): JSON text of the response. */
    public String request(String url, String options) throws RemoteException;

    /** Up to 200,000 chars of a module's source from offset; "" past its end. */
    public String module(String url, int offset) throws RemoteException;

    /** op is get, set or delete; get returns the value, the others "". */
    public String store(String op, String rkey, String key, String value) throws RemoteException;

    abstract class Stub extends Binder implements IJsHost {
        /**
         * Must stay the same on both processes.
         */
        static final int TRANSACTION_request = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_module = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_store = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder to an IJsHost interface, generating a proxy if needed.
         */
        public static IJsHost asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IJsHost))) {
                return ((IJsHost)iin);
            }
            return new IJsHost.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Arguments are read in the order the Proxy writes them.
            switch (code) {
                case TRANSACTION_request: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.request(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_module: {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _result = this.module(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_store: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _result = this.store(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IJsHost {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String request(String url, String options) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(options);
                    return transact(TRANSACTION_request, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String module(String url, int offset) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeInt(offset);
                    return transact(TRANSACTION_module, _data);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String store(String op, String rkey, String key, String value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(op);
                    _data.writeString(rkey);
                    _data.writeString(key);
                    _data.writeString(value);
                    return transact(TRANSACTION_store, _data);
                } finally {
                    _data.recycle();
                }
            }

            /** A blocking two-way call; the reply parcel is recycled even when it throws. */
            private String transact(int code, android.os.Parcel _data) throws RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }
        }
    }
}
