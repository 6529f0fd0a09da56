/*
 * Scanfob 4000i driver, distinguished from the base Scanfob only by its scanner type code.
 */
package com.garrobex.scanners;

/**
 * Scanfob 4000i (names starting Scanfob-j).
 */
public class Scanfob4000iScanner extends ScanfobScanner {

	Scanfob4000iScanner(String strAddr, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		// Set after super so that 26 is the value this object keeps.
		m_iScannerType = 26;
		ScannerHandler.gLogger.putt("Scanfob4000iScanner object created\n");
	}
}
