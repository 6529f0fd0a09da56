/*
 * Callbacks a BLE scan reports to: each found device with its RSSI, errors with a code and text,
 * and the end of the scan.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

public interface iBLEScanner
{
	void onSFoundBLEDevice(BluetoothDevice device, int rssi);		
	void onSError( int code, String info );
	void onSFinishedScann();
}
