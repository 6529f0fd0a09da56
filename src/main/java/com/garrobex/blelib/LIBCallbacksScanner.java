/*
 * Listener contract for BLE scanning: it receives each found device with its signal strength and
 * the device list, a call when the scan finishes, and error text when scanning fails.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

/**============================================================================
 * Name        : LIBCallbacksScanner.java
 * ============================================================================*/
public interface LIBCallbacksScanner {

    /**
     * EVENT COMMAND CONSTANTS
     */
    int CMD_FOUD_BLE_DEVICE = 0x01;
    int CMD_SCAN_FINISHED = 0x02;
    int CMD_ERROR_SCANNER = 0x03;

    /**
     * EVENT Callbacks - Event driven Methods
     */
    void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList list);
    void onScanFinished();
    void onErrorScanner(String error);
}
