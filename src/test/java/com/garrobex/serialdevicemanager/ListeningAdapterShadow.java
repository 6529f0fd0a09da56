package com.garrobex.serialdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Keeps the server socket that the SPP link listens on, so a test can connect a device to it. */
@Implements(BluetoothAdapter.class)
public class ListeningAdapterShadow extends ShadowBluetoothAdapter {
    public static BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
    }
}
