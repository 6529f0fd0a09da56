/*
 * Carries ten reader calls over a binder. A caller gets an IBarcodeReader from asInterface, which
 * returns the service object itself when it lives in the same process and otherwise wraps the
 * binder in a Proxy. Proxy writes the interface token and arguments into a parcel, transacts,
 * checks the reply's exception header and reads the result; Stub.onTransact checks the token,
 * calls the implementing method and writes the header and result. Both sides must agree on each
 * call's transaction code and on the order of values in each parcel.
 */
package com.zallalio.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The "bcr" service's binder interface, as its AIDL compiler would write it: BCRManager calls it
 * through the Proxy, BCRInterfaceManager implements the Stub.
 */
public interface IBarcodeReader extends IInterface {
    int BCREnable() throws RemoteException;
    int BCRDisable() throws RemoteException;
    int BCRGetStatus() throws RemoteException;
    int BCRSendCommand(String command) throws RemoteException;
    String BCRGetFirmwareVersion() throws RemoteException;
    byte[] BCRReadBarcode() throws RemoteException;
    BCRConfig getBCRConfig() throws RemoteException;
    void setBCRConfig(BCRConfig config) throws RemoteException;
    int BCRSendCommandWithResult(String command) throws RemoteException;
    int BCRSimulateKeycode(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IBarcodeReader {
        private static final String DESCRIPTOR = "com.zallalio.barcode.IBarcodeReader";
        /**
         * Codes rise by one from FIRST_CALL_TRANSACTION in method order; the range check in
         * onTransact relies on them being consecutive, so a new call needs the next code and a
         * wider check.
         */
        static final int TRANSACTION_BCREnable = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_BCRDisable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_BCRGetStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_BCRSendCommand = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_BCRGetFirmwareVersion = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_BCRReadBarcode = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getBCRConfig = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setBCRConfig = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_BCRSendCommandWithResult = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * The highest code, which bounds the range check and is the only code left for the default
         * case.
         */
        static final int TRANSACTION_BCRSimulateKeycode = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object, so in-process callers skip parcels entirely.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBarcodeReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the service's own process this yields the Stub itself, and calls become plain
            // Java calls.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBarcodeReader) {
                return (IBarcodeReader) local;
            }
            // Otherwise every call crosses the binder; each asInterface call makes a new Proxy
            // around the same binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered with the descriptor alone, before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the ten defined here go to Binder's own handling, which deals with its
            // system codes and returns false for unknown ones.
            if (code < TRANSACTION_BCREnable || code > TRANSACTION_BCRSimulateKeycode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the parcel's leading token isn't DESCRIPTOR, so a
            // parcel written for another interface is refused.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_BCREnable:
                    reply.writeNoException();
                    reply.writeInt(BCREnable());
                    break;
                case TRANSACTION_BCRDisable:
                    reply.writeNoException();
                    reply.writeInt(BCRDisable());
                    break;
                case TRANSACTION_BCRGetStatus:
                    reply.writeNoException();
                    reply.writeInt(BCRGetStatus());
                    break;
                case TRANSACTION_BCRSendCommand: {
                    // Reads the single string the Proxy wrote after the token; the method runs
                    // before the exception header is written.
                    int result = BCRSendCommand(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_BCRGetFirmwareVersion: {
                    String result = BCRGetFirmwareVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_BCRReadBarcode: {
                    byte[] result = BCRReadBarcode();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    break;
                }
                case TRANSACTION_getBCRConfig: {
                    BCRConfig result = getBCRConfig();
                    reply.writeNoException();
                    // A leading 1 or 0 marks whether a config follows, so a null config crosses as
                    // a lone 0 and the Proxy's getBCRConfig returns null for it.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_setBCRConfig:
                    // Mirrors Proxy.setBCRConfig: a nonzero flag means a BCRConfig follows,
                    // rebuilt by its CREATOR; a zero passes null to setBCRConfig.
                    setBCRConfig(data.readInt() != 0 ? BCRConfig.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    break;
                case TRANSACTION_BCRSendCommandWithResult: {
                    int result = BCRSendCommandWithResult(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                // The range check and the nine cases above leave only
                // TRANSACTION_BCRSimulateKeycode to reach this branch.
                default: {
                    int result = BCRSimulateKeycode(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            // True tells the binder the call was handled and the reply is to be sent back.
            return true;
        }

        private static class Proxy implements IBarcodeReader {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the reply is read past its exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes a two-way call that blocks until the service's reply arrives.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows in this process any exception the service side recorded in the
                    // reply header.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never receives it;
                    // on success the caller owns it and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled on every path, so a caller must not touch data after
                    // passing it in.
                    data.recycle();
                }
                return reply;
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the token that the Stub checks with enforceInterface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the one int result; the finally recycles the reply even when reading
                    // throws.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int BCREnable() throws RemoteException {
                return callInt(TRANSACTION_BCREnable, request());
            }

            @Override
            public int BCRDisable() throws RemoteException {
                return callInt(TRANSACTION_BCRDisable, request());
            }

            @Override
            public int BCRGetStatus() throws RemoteException {
                return callInt(TRANSACTION_BCRGetStatus, request());
            }

            @Override
            public int BCRSendCommand(String command) throws RemoteException {
                Parcel data = request();
                // Token first, then the command string, the order onTransact reads them in.
                data.writeString(command);
                return callInt(TRANSACTION_BCRSendCommand, data);
            }

            @Override
            public String BCRGetFirmwareVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_BCRGetFirmwareVersion, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public byte[] BCRReadBarcode() throws RemoteException {
                Parcel reply = call(TRANSACTION_BCRReadBarcode, request());
                try {
                    // createByteArray gives null when the service wrote a null array, and a copy
                    // of the bytes otherwise.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public BCRConfig getBCRConfig() throws RemoteException {
                Parcel reply = call(TRANSACTION_getBCRConfig, request());
                try {
                    // Nonzero flag: a config follows and CREATOR rebuilds it; zero: the service
                    // returned null.
                    return reply.readInt() != 0 ? BCRConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setBCRConfig(BCRConfig config) throws RemoteException {
                Parcel data = request();
                if (config != null) {
                    data.writeInt(1);
                    config.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // The reply holds only the exception header, which call has already checked, so it
                // is recycled at once.
                call(TRANSACTION_setBCRConfig, data).recycle();
            }

            @Override
            public int BCRSendCommandWithResult(String command) throws RemoteException {
                Parcel data = request();
                data.writeString(command);
                return callInt(TRANSACTION_BCRSendCommandWithResult, data);
            }

            @Override
            public int BCRSimulateKeycode(byte[] codes) throws RemoteException {
                Parcel data = request();
                // writeByteArray writes the length then the bytes; a null array is read back as
                // null by createByteArray in onTransact.
                data.writeByteArray(codes);
                return callInt(TRANSACTION_BCRSimulateKeycode, data);
            }
        }
    }
}
