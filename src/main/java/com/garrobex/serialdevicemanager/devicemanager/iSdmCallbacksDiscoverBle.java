/*
 * Receives a BLE scan's results: each device found with its RSSI, its end, or an error.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

public interface iSdmCallbacksDiscoverBle {
    void onFoundDeviceBLE(BluetoothDevice device, int rssi);

    void onScanFinishedBLE();

    void onErrorDiscoverBLE(String error);
}
