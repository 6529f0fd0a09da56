package com.garrobex.scanners;

/**
 * The vWand RFID reader: its tags come in as the base scanner reads them.
 */
public class VWandScanner extends RfidScanner {

	VWandScanner(String strAddr, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		m_iScannerType = 19;
		ScannerHandler.gLogger.putt("vWand scanner object created\n");
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("VWandScanner.startConfig\n");
		super.startConfig();
		// nothing to configure: set-up is done at once
		finishMode();
	}

	/**
	 * The code holds no vWand write command, so a write is answered as failed.
	 */
	public void writeUserData(String data, int iOffset) {
		ScannerHandler.gLogger.putt("vWand.writeUserData is not supported\n");
		showToast("vWand: writing user data is not supported");
		sendWriteUDResponse(0);
	}
}
