/*
 * Extracts the weight that follows a fixed begin pattern up to the next carriage return and
 * normalises it to a kilogram number. It then replaces the buffer with that number plus a carriage
 * return and delegates to the base parsePacket.
 */
package com.garrobex.scanners;

public class Digiweigh102Scanner extends Scanner {
    String m_strResponse = "";
	Digiweigh102Scanner(String strAddress, String strName, ScannerCallbacks recvScan, int iGScanCfg){
		super(strAddress, strName, recvScan, iGScanCfg);
		m_iScannerType = 11;
		m_iStartByte = 0;
		m_iActionByte = 13;
		ScannerHandler.gLogger.putt("Digiweigh102 scanner object created\n");
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("Digiweigh102.startConfig\n");
		super.startConfig();
		finishMode();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer baLastBarCode) {
		ScannerHandler.gLogger.putt("DIgiweigh - parsePacket\n");

		byte[] brstEnd = { (byte) 0xD };
		String strEndPtrn = new String(brstEnd);

		String strBeginPtrn = new String(new byte[] { (byte) 0x47, (byte) 0x52,
				(byte) 0x4f, (byte) 0x53,
				(byte) 0x53});

		int iPtrnEnd;
		int iPtrnBegin;
		String strResponse = new String(baLastBarCode.toByteArray());

		iPtrnBegin = strResponse.indexOf(strBeginPtrn);
		// With no begin pattern, or no carriage return after it, the method returns false and
		// leaves the buffer untouched.
		if(iPtrnBegin == -1) {
			ScannerHandler.gLogger.putt("DIgiweigh - GROSS begin not found\n");
			return false;
		}

		iPtrnEnd = strResponse.indexOf(strEndPtrn, iPtrnBegin);
		if (iPtrnEnd == -1) {
			ScannerHandler.gLogger.putt("GROSS end not found\n");
			return false;
		}

		// The begin pattern itself is dropped, and surrounding spaces are trimmed.
		String strMassage = strResponse.substring(iPtrnBegin + strBeginPtrn.length(),iPtrnEnd).trim();
		if(strMassage.endsWith("lb")){
			// A value ending in lb is converted to kilograms with two decimals: 12.5lb gives
			// 12.5*0.453592 = 5.66990, printed as 5.67. replace removes every occurrence, not just
			// the suffix, and if the number fails to parse, the stripped text is kept unconverted.
			strMassage = strMassage.replace("lb", "");
			ScannerHandler.gLogger.putt("pounds detected: %s\n", strMassage);
			try {
				strMassage = String.format("%.02f", Float.valueOf(strMassage) * 0.453592f);
				ScannerHandler.gLogger.putt("round weight in kg: %s\n", strMassage);
			} catch (NumberFormatException e){
				ScannerHandler.gLogger.putt("float parse exception: %s\n", e.toString());
			}
		}
		else if(strMassage.endsWith("kg")){
			strMassage = strMassage.replace("kg", "");
		}
		// The trailing carriage return restores the end byte that the substring cut off.
		strMassage += "\r";
		baLastBarCode.clear();
		baLastBarCode.append(strMassage.getBytes(),0,strMassage.length());
		return super.parsePacket(baLastBarCode);
	}

}
