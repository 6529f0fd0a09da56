/*
 * Cuts an incoming scale reading down to the span between a fixed begin pattern and a fixed end
 * pattern and hands that span to the base parsePacket; startConfig only runs the base
 * configuration and then finishMode.
 */
package com.garrobex.scanners;

public class Digiweigh101Scanner extends Scanner {
    String m_strResponse = "";
	Digiweigh101Scanner(String strAddress, String strName, ScannerCallbacks recvScan, int iGScanCfg){
		super(strAddress, strName, recvScan, iGScanCfg);
		m_iScannerType = 10;
		m_iStartByte = 0;
		m_iActionByte = 13;
		ScannerHandler.gLogger.putt("Digiweigh101 scanner object created\n");
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("Digiweigh101.startConfig\n");
		super.startConfig();
		finishMode();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer baLastBarCode) {
		boolean bRet = false;
		String strEndPtrn = new String(new byte[] { (byte) 0xa, (byte) 0x54, (byte) 0x41,
				(byte) 0x52, (byte) 0x45, (byte) 0xd,
				(byte) 0xa, (byte) 0x4e, (byte) 0x45,
				(byte) 0x54, (byte) 0xd, (byte) 0xa,
				(byte) 0xa, (byte) 0xa});

		String strBeginPtrn = new String(new byte[] { (byte) 0x47, (byte) 0x52,
				(byte) 0x4f, (byte) 0x53,
				(byte) 0x53});

		int iPtrnEnd;
		int iPtrnBegin;

		String strResponse = new String(baLastBarCode.toByteArray());

		iPtrnBegin = strResponse.indexOf(strBeginPtrn);
		// The end pattern is searched from the begin index, or from 0 when no begin was found, so
		// an end that occurs before the begin is skipped.
		iPtrnEnd = strResponse.indexOf(strEndPtrn, Math.max(iPtrnBegin, 0));

		if (iPtrnEnd == -1)
			ScannerHandler.gLogger.putt("DIgiweigh - junk not found\n");
		else if (iPtrnBegin == -1)
			ScannerHandler.gLogger.putt("DIgiweigh - begin not found\n");
		else {
			// The kept text includes the begin pattern but not the end pattern; when either
			// pattern is missing, the buffer is left untouched and false is returned.
			String strMassage = strResponse.substring(iPtrnBegin,iPtrnEnd);
			baLastBarCode.clear();
			baLastBarCode.append(strMassage.getBytes(),0,strMassage.length());

			ScannerHandler.gLogger.putt("DIgiweigh - found junk, removed\n");
			bRet = super.parsePacket(baLastBarCode);
		}
		return bRet;
	}
    	
}
