/*
 * Defines a Binder interface for one synchronous call that carries five strings and an IJsHost
 * callback across processes and returns a string. Stub receives incoming transactions and unpacks
 * them into call, while Proxy packs a caller's arguments into a Parcel for a remote Binder.
 * asInterface chooses between the in-process object and a Proxy. Proxy's write order and Stub's
 * read order must match exactly, or arguments land in the wrong parameters.
 */
package dev.melvito.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the script sandbox: a single synchronous call that also
 * hands over an {@link IJsHost} callback.
 */
public interface IJsSandbox extends IInterface {
    public static final String DESCRIPTOR = "dev.melvito.player.IJsSandbox";

    public String call(String site, String runtime, String rule,
                       String method, String args, IJsHost host) throws RemoteException;

    abstract class Stub extends Binder implements IJsSandbox {
        /**
         * Value 1 equals FIRST_CALL_TRANSACTION, so onTransact checks the interface token on this
         * code.
         */
        static final int TRANSACTION_call = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder to an IJsSandbox interface, generating a proxy if
         * needed.
         */
        public static IJsSandbox asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local object when the Binder lives in this process, so the call skips
            // parceling; a remote Binder gets wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IJsSandbox))) {
                return ((IJsSandbox)iin);
            }
            return new IJsSandbox.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // Reads the token that Proxy writes first with writeInterfaceToken; a different
            // descriptor makes the call fail before any argument is read.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it answers with the descriptor
            // and no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_call: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    IJsHost _arg5;
                    // A null binder in the Parcel turns into a null host here, so implementations
                    // of call must allow a missing callback.
                    _arg5 = IJsHost.Stub.asInterface(data.readStrongBinder());
                    String _result = this.call(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Writes the no-error marker before the result, because Proxy runs
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Other codes, including system ones, get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IJsSandbox {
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
            public String call(String site,
                               String runtime,
                               String rule,
                               String method,
                               String args,
                               IJsHost host) throws RemoteException {
                // Both Parcels come from a shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(site);
                    _data.writeString(runtime);
                    _data.writeString(rule);
                    _data.writeString(method);
                    _data.writeString(args);
                    _data.writeStrongInterface(host);
                    // Flags of 0 make this a blocking two-way call that waits for the reply.
                    mRemote.transact(IJsSandbox.Stub.TRANSACTION_call, _data, _reply, 0);
                    // Rethrows in this process any exception the remote side recorded in the
                    // reply, before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Does nothing: call returns null and there is no Binder to return, so callers must handle
     * null from either method.
     */
    class Default implements IJsSandbox {

        @Override
        public String call(String site,
                           String runtime,
                           String rule,
                           String method,
                           String args,
                           IJsHost host) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
