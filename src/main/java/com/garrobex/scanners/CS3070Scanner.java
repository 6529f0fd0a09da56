package com.garrobex.scanners;

/**
 * The CS3070 barcode scanner (Scanfob-CS3070- names): barcodes as the base scanner reads them.
 */
public class CS3070Scanner extends Scanner {

	CS3070Scanner(String strAddr, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		m_iScannerType = 25;
		ScannerHandler.gLogger.putt("CS3070 scanner object created\n");
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("CS3070Scanner.startConfig\n");
		super.startConfig();
		// nothing to configure: set-up is done at once
		finishMode();
	}
}
