/*
 * Behaves as ScanfobQIDScanner except for its own scanner type and an iIntervalTime of 400.
 */
package com.garrobex.scanners;

public class EUAScanner extends ScanfobQIDScanner{
	EUAScanner(String strAddress, String strName, ScannerCallbacks recvScan, int iGScanCfg){
		super(strAddress, strName, recvScan,iGScanCfg);
		m_iScannerType = 24;
		iIntervalTime = 400;
		ScannerHandler.gLogger.putt("EUA scanner object created\n");
	}

}
