/*
 * Treats every non-empty chunk of received bytes as one complete message. parsePacket copies the
 * chunk, removes a greeting marker and empties m_strSavedData. No command carries data, and
 * setFilter swaps the greeting text that is removed from the string form.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class WiSnapScanner extends Scanner
{
	/**
	 * Only index 0 exists and it holds an empty command, so sendCommand accepts only 0.
	 */
	private static final byte[][] CMD_DATA =
		{  {}  // no such command
		};
	
	private static String FIRST_PACKET = "*HELLO*";
	private static String FIRST_PACKET1 = "LLO*";

	WiSnapScanner(String _strDeviceName, String _strDeviceAddr, ScannerCallbacks _scb, int _iDebugMode)
	{
		super(_strDeviceName, _strDeviceAddr, _scb, _iDebugMode);

		m_iScannerType = 100;
		m_iStartByte = 0;
		m_iActionByte = 13;

		gLogger.putt("WiSnap scanner object created\n");
	}

	@Override
	public void startConfig()
	{
		gLogger.putt("WiSnapScanner.startConfig\n");
		super.startConfig();
		finishMode();
	}

	@Override
	protected void sendCommand(int _iCMD)
	{
		gLogger.putt("WiSnapScanner.sendCommand\n");
		super.sendCommand(_iCMD);
		sendData(CMD_DATA[_iCMD]);
	}

	@Override
	//return true when something parsed
	protected boolean parsePacket(ByteArrayBuffer _data)
	{
		boolean	bDone = true;
		gLogger.putt("WiSnapScanner.parsePacket\n");

		if(0 < _data.length())
		{
			gLogger.putt("wisnap packet: %d\n", _data.length());
			gLogger.putHex(_data.toByteArray());

			m_strTrueData = new String(_data.toByteArray());

			int iStart = 0;
			int iLen = _data.length();

			int iPos = m_strTrueData.indexOf(FIRST_PACKET1);
			m_baTrueData.clear();

			// When the marker is found, the marker and every
			// byte before it are dropped.
			if(0 <= iPos)
			{
				iStart = iPos + FIRST_PACKET1.length();
				iLen = _data.length() - iPos - FIRST_PACKET1.length();
			}

			// For example, "*HELLO*AB" finds "LLO*" at 3, so iStart is 7 and iLen is 2, giving
			// "AB".
			m_baTrueData.append(_data.toByteArray(), iStart, iLen);

			gLogger.putt("wisnap parsed packet:\n");
			gLogger.putHex(m_baTrueData.toByteArray());
			

			// The string form is cleaned separately: first the filter text is removed, then any
			// leftover "LLO*".
			if(m_strTrueData.contains(FIRST_PACKET))
				m_strTrueData = m_strTrueData.replace(FIRST_PACKET, "");

			if(m_strTrueData.contains(FIRST_PACKET1))
				m_strTrueData = m_strTrueData.replace(FIRST_PACKET1, "");

			m_strSavedData.clear();
		}
		else
			bDone = false;
		return bDone;
	}
	
	/**
	 * The field is static, so a new filter applies to every instance; FIRST_PACKET1 stays as it
	 * is.
	 */
	public static void setFilter(String _strFilter)
	{
		FIRST_PACKET = _strFilter;
	}
}
