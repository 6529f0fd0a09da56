package com.garrobex.scanners;

/**
 * The Scanfob HF: the Scanfob UHF's protocol and commands, reading NFC tags in the air protocol
 * chosen with setIsoMode.
 */
public class ScanfobHFScanner extends ScanfobUHFScanner {

	ScanfobHFScanner(String strAddress, String strName, ScannerCallbacks callbacks, int scannerId) {
		super(strAddress, strName, callbacks, scannerId);
		m_iScannerType = 7;
		ScannerHandler.gLogger.putt("ScanfobHF scanner object created\n");
	}

	/**
	 * @param mode one of Constants.SCANFOB_NFC_MODE; the command goes out with the configuration
	 */
	public void setIsoMode(String mode) {
		boolean iso15693 = Constants.SCANFOB_NFC_MODE[0].equals(mode);
		// m_ReaderMode 1 makes the HF trigger an ISO 15693 one
		m_ReaderMode = iso15693 ? 1 : 8;
		putCommand(iso15693 ? CMD_SET_ISO15693 : CMD_SET_ISO14443);
	}
}
