/*
 * Receives a Bluetooth discovery's results: each device found with its RSSI, the end of the scan,
 * or an error text.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Calls arrive on the main thread.
 */
public interface iSdmCallbackDiscoverBluetooth {
    void onFoundBluetoothDevice(BluetoothDevice device, int rssi);

    void onScanBluetoothFinished();

    void onErrorBluetoothDiscover(String error);
}
