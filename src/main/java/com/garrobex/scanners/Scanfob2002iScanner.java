/*
 * Scanfob 2002i driver, distinguished from the base Scanfob only by its scanner type code.
 */
package com.garrobex.scanners;

/**
 * Scanfob 2002i (names starting Scanfob-!).
 */
public class Scanfob2002iScanner extends ScanfobScanner {

	Scanfob2002iScanner(String strAddr, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		// Set after super so that 27 is the value this object keeps.
		m_iScannerType = 27;
		ScannerHandler.gLogger.putt("Scanfob2002iScanner object created\n");
	}
}
