package com.garrobex.serialdevicemanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Gives the hidden RFCOMM-channel sockets (secure and insecure) that the SPP link opens the same shadow socket as Robolectric's SDP one, so a test can feed it. */
@Implements(BluetoothDevice.class)
public class RfcommChannelShadow extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(null);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(null);
    }
}
