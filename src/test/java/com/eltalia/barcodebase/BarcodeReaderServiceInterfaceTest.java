/*
 * Checks a full AIDL round trip for setReaderOutputConfiguration. A Proxy writes the call into a
 * Parcel, and an anonymous Binder passes it only through transact. The real Stub code reads the
 * ReaderOutputConfiguration back and calls the stubbed method. That method's return value then
 * travels back through the reply Parcel to the caller.
 */
package com.eltalia.barcodebase;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.eltalia.barcode.decoder.KeyboardEmulationType;
import com.eltalia.barcode.decoderparams.ReaderOutputConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call through the interface's Proxy reaches its Stub across a binder with its parcelable intact, and the reply comes back. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderServiceInterfaceTest {

    @Test
    public void proxyCallReachesStubWithItsParcelable() throws Exception {
        // useConstructor runs Stub's real constructor, and CALLS_REAL_METHODS keeps its real
        // onTransact. Only setReaderOutputConfiguration is replaced.
        final BarcodeReaderServiceInterface.Stub service = mock(BarcodeReaderServiceInterface.Stub.class,
                withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
        // A one-element array lets the lambda store the field it saw.
        final KeyboardEmulationType[] seen = new KeyboardEmulationType[1];
        doAnswer(call -> {
            seen[0] = call.<ReaderOutputConfiguration>getArgument(0).enableKeyboardEmulation;
            return 7;
        }).when(service).setReaderOutputConfiguration(any());
        // a binder from another process: only transact reaches the service
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // The anonymous Binder has no local interface attached, so asInterface returns a Proxy and
        // the call has to be marshalled.
        BarcodeReaderServiceInterface proxy = BarcodeReaderServiceInterface.Stub.asInterface(remote);
        ReaderOutputConfiguration config = new ReaderOutputConfiguration();
        // The last enum value is used because an unmarshalled default would be unlikely to match
        // it by chance.
        config.enableKeyboardEmulation = KeyboardEmulationType.values()[KeyboardEmulationType.values().length - 1];

        assertEquals(7, proxy.setReaderOutputConfiguration(config));
        assertEquals(config.enableKeyboardEmulation, seen[0]);
    }
}
