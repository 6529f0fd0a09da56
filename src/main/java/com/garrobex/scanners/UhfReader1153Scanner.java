package com.garrobex.scanners;

/**
 * The idChamp 1153 UHF reader, which speaks the 1128's protocol.
 */
public class UhfReader1153Scanner extends UhfReader1128Scanner {

	UhfReader1153Scanner(String strAddr, String strName, ScannerCallbacks callbacks, final int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		m_iScannerType = 18;
		ScannerHandler.gLogger.putt("UHF1153 scanner object created\n");
	}
}
