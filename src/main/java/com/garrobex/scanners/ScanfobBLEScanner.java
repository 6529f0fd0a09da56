/*
 * Bluetooth LE Scanfob driver, distinguished from the base Scanfob only by its type code.
 */
package com.garrobex.scanners;

/**
 * Scanfob connected over Bluetooth LE.
 */
public class ScanfobBLEScanner extends ScanfobScanner {

	ScanfobBLEScanner(String strAddr, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		// Set after super so that 21 is the value kept.
		m_iScannerType = 21;
		ScannerHandler.gLogger.putt("ScanfobBLEScanner object created\n");
	}
}
