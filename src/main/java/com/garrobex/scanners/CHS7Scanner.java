/*
 * Reads frames from a scanner that gets no setup commands: startConfig ends configuration at once,
 * and processCommandResponse returns only the superclass result. parsePacket finds three fixed
 * identifier bytes, reads the length byte just before them, copies the payload into m_strTrueData
 * and m_baTrueData, and keeps any bytes after the frame in m_strSavedData for the next call.
 */
package com.garrobex.scanners;

import java.nio.charset.StandardCharsets;

public class CHS7Scanner extends Scanner {
	
	String	m_strResponse = "";

	CHS7Scanner( String strScannerName, String strScannerAddress, ScannerCallbacks cbListener, int iScannerType )
	{
		super( strScannerName, strScannerAddress, cbListener, iScannerType );
		// Overwrites the type passed to the superclass.
		m_iScannerType = 15;
		m_iStartByte = 0;
		m_iActionByte = 13;
		ScannerHandler.gLogger.putt( "CHS7 scanner object created\n" );
	}
	
	public void startConfig() {
		ScannerHandler.gLogger.putt( "CHS7Scanner.startConfig\n" );
		super.startConfig();
		finishMode();
	}
	
	protected boolean processCommandResponse( ByteArrayBuffer frame ) {
		
		boolean bRet = super.processCommandResponse(frame);
		
		ScannerHandler.gLogger.putt( "CHS7Scanner.processCommandResponse\n" );
		
		switch( m_iLastCmdSent ){
			default:
				break;
		}
		return bRet;
	}
	
	protected boolean parsePacket(ByteArrayBuffer packet ) {
		boolean bRet = true;
		String	strIdent = new String( new byte[]{(byte) 0xF3, (byte) 0x00, (byte) 0x00}, StandardCharsets.ISO_8859_1 );
		String strPacket = new String( packet.toByteArray(), StandardCharsets.ISO_8859_1 );
		int		pos = strPacket.indexOf(strIdent);
		// pos > 0 rejects a match at index 0, where no length byte could precede it.
		if( pos > 0 ) {
			pos--;	// step back to the length byte preceding the identifier
			int len = packet.byteAt(pos);
			ScannerHandler.gLogger.putt( "CHS7 packet length: %d\n", len );
			// The payload is bytes pos+5 to pos+len-1; for example, a length byte at index 2 with
			// len 9 copies 4 bytes from index 7 and keeps the bytes from index 13 on.
			if( len >= 5 && packet.length() >= pos + len + 2 && strPacket.length() >= pos + len ) {
				byte[] bytes = new byte[len-5];
				strPacket.getBytes(pos+5, pos+len, bytes, 0);
				m_strTrueData = new String( bytes );
				m_baTrueData.clear();
				m_baTrueData.append(bytes, 0, len-5);
				m_strSavedData.clear();
				if( strPacket.length() > pos + len + 2 ) {
					String		strRemains = strPacket.substring(pos + len + 2);
					m_strSavedData.append(strRemains.getBytes( StandardCharsets.ISO_8859_1 ), 0, strRemains.length());
				}
			}
			else
				bRet = false;
		}
		else
			bRet = false;
		return bRet;
		
	}
	
}
