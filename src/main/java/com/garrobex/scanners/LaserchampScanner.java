/*
 * Laserchamp scanner with no command exchange: configuration ends at once, and in LC mode each
 * packet the base parser accepts is acknowledged by echoing its last four characters, which are
 * then removed from the barcode data.
 */
package com.garrobex.scanners;

public class LaserchampScanner extends Scanner {
	
	/**
	 * Only index 0 exists, and it holds an empty payload.
	 */
	private static final byte[][] CMD_DATA = {
		new byte[]{}
	};
	
	String m_strResponse = "";
	/**
	 * LC mode is on by default; setLCMode(false) turns off both the echo and the stripping.
	 */
	private boolean m_bLcMode = true;
	private String m_strLastACK = "";
	
	LaserchampScanner(String strScannerName, String strAddress, ScannerCallbacks callbacks, int iMode) {
		
		super(strScannerName, strAddress, callbacks, iMode);
		
		m_iScannerType = 28;
		ScannerHandler.gLogger.putt("Laserchamp scanner object created\n");
		m_iStartByte = 2;
		m_iActionByte = 0xd;		
	}
	
	public void  startConfig() {
		ScannerHandler.gLogger.putt("LaserchampScanner.startConfig\n");

		super.startConfig();
		
		// No setup commands are sent, so the mode ends right after the base configuration starts.
		finishMode();	
		
	}
	
	@Override
	protected void sendCommand(int iCmd) {
		ScannerHandler.gLogger.putt("LaserchampScanner.sendCommand\n");
		super.sendCommand(iCmd);
		sendData(CMD_DATA[iCmd]);
		
	}
	
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer strData) {
		
		boolean bRes = super.processCommandResponse(strData);

		ScannerHandler.gLogger.putt("LaserchampScanner.processCommandResponse\n");
		
		switch(m_iLastCmdSent) {
		case 0:
			break;
		}
		return bRes;
	}
	
	@Override
	protected boolean parsePacket(ByteArrayBuffer strData)
	{
		boolean bRes = super.parsePacket(strData);
		
		if (bRes && m_bLcMode) {
			// In LC mode the last 4 characters are echoed back as an ACK. They are always removed
			// from the data.
			sendACK(m_strTrueData.substring(m_strTrueData.length() - 4));
			m_strTrueData = m_strTrueData.substring(0, m_strTrueData.length() - 4);		
		}
			
		return bRes;
	}
	
	public void setLCMode(boolean bLcMode) {
		m_bLcMode = bLcMode;
	}
	
	/**
	 * Builds a five-byte frame prefilled with ACK bytes and overwrites its start with the echoed
	 * characters, so a four-character echo is followed by one ACK byte; returns whether anything
	 * was sent.
	 */
	private boolean sendACK(String strACK) {
		
		boolean bRes = false; 
		byte[] btData = {6, 6, 6, 6, 6}; // 6 -> ACK
		
		// An echo equal to the last one sent is skipped, so a repeated packet tail is not
		// acknowledged twice.
		if (!m_strLastACK.contentEquals(strACK)) {
			
			System.arraycopy(strACK.getBytes(), 0, btData, 0, strACK.length());
			sendData(btData);
			m_strLastACK =  strACK;
			bRes = true;
		}
		
		return bRes;
	}
}
