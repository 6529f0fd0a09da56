/*
 * Treats a GPS receiver as a scanner whose packets are NMEA sentences: parsePacket lets the base
 * class extract one sentence, restores its leading '$', and parseResultGPS decodes it and sends
 * the resulting position through SendMessage.
 */
package com.garrobex.scanners;

import com.garrobex.scanners.utils.NMEA;

public class BlueSnapGPSScanner extends Scanner {
	
	BlueSnapGPSScanner(String strName,
					   String strAddress,
					   ScannerCallbacks handler,
					   int iScannerType)
    {
		super(strName, strAddress, handler, iScannerType);
		
		// Overrides whatever iScannerType the caller passed.
		m_iScannerType = 30;

		// NMEA sentences start with '$' and end with CR LF, so the line feed marks the end of one.
		m_iStartByte = '$';
		m_iActionByte = 0x0A;
	}
	
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("BlueSnapGPSScanner.startConfig\n");

		super.startConfig();
		
		finishMode();
	}

    @Override
    protected boolean parsePacket(ByteArrayBuffer baBuffer) {
		boolean bResult = false;
		
		ScannerHandler.gLogger.putt("BlueSnapGPSScanner.parsePacket\n");

		if(baBuffer != null)
		{
			// The copy is taken before parsePacketOrig runs, so the length test does not depend on
			// what that call does to baBuffer.
			ByteArrayBuffer baBufferCopy = new ByteArrayBuffer(baBuffer.length());
			baBufferCopy.append(baBuffer.toByteArray(), 0, baBuffer.length());

		   	if ( super.parsePacketOrig(baBuffer) && (baBufferCopy.length() > 1)) {
		   		String strNMEA = "$" + m_strTrueData;
		   		// then the chunk's next sentence, if one is complete
		   		bResult = parseResultGPS(strNMEA) || (!m_strSavedData.isEmpty() && parsePacket());
		   	}
		}
		
		return bResult;
	}
    
    /**
     * Always returns false, so parsePacket's result comes only from the follow-up parse of saved
     * data.
     */
    boolean parseResultGPS(String strData) {
		int iLength = strData != null ? strData.length() : 0;
		if (strData != null && strData.length() > 0) {
			ScannerHandler.gLogger.putt("BlueSnapGPSScanner.parseResultGPS. L=%d:\n%s\n",
					iLength, strData);

			ScannerHandler.gLogger.putHex((byte[]) null);

			NMEA nmeaParser = new NMEA();

			if (nmeaParser.parse(strData) != null) {
				String pos = nmeaParser.position.toString();
				ScannerHandler.gLogger.putt("BlueSnapGPSScanner.parseResultGPS. Result [Quality: %d]:\n%s\n", nmeaParser.position.quality, pos);
				SendMessage(168, 0, nmeaParser.position);
			} else {
				ScannerHandler.gLogger.putt("BlueSnapGPSScanner.parseResultGPS. unknown format\n");
			}
			
			// Both branches clear the parsed data; the rest of the chunk stays for the next sentence.
			m_baTrueData.clear();
		} else {
			ScannerHandler.gLogger.putt("BlueSnapGPSScanner.parseResultGPS. L=%d  return\n", iLength);
			
			m_baTrueData.clear();
		}
		
		return false;
	}
}
