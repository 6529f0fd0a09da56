/*
 * Reads fixed 20-byte frames whose last byte is the low 8 bits of the sum of the first 19, and
 * reports pressed switches from frames whose first byte is 2. parsePacket checks the sum, stores a
 * good frame in m_baTrueData and moves the rest of the buffer into m_strSavedData.
 * updateSwitchStates turns the switch bytes into a "switch" variable.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class iRuntScanner extends Scanner
{
	/**
	 * This value is also the index into CMD_DATA. Entry 1 ends in 0x01, the sum of its first 19
	 * bytes, so it keeps the same checksum rule.
	 */
	private static final byte CMD_GET_STATE  = 0x01;
	// our commands
	private static final byte[][] CMD_DATA =
		{{}
		,{0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		  0x00, 0x00, 0x00, 0x01}
		};

	String m_strResponse;
	// indexes for switches
	protected String[] m_aiSwitchIndex = new String[] 
			{"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18"};
	protected String m_strLastSwitches;
	protected int SWITCH_NUM; 
	// basic constructor
	iRuntScanner(String _strDeviceName, String _strDeviceAddr, ScannerCallbacks _scb, int _iDebugMode)
	{
		super(_strDeviceName, _strDeviceAddr, _scb, _iDebugMode);
		m_strResponse = "";
		m_strLastSwitches = "";
		SWITCH_NUM = 18; // default switches number
		
		m_iScannerType = 13;
		m_iStartByte = 0;
		m_iActionByte = 0;
		m_iMode = 0;

		gLogger.putt("iRunt scanner object created\n");
	}
	@Override
	public void startConfig()
	{
		gLogger.putt("iRuntScanner.startConfig\n");
		super.startConfig();
		// we don't need to call something, so we call finish of the config
		finishMode();
	}
	// main parser - parse packets
	@Override
	protected boolean parsePacket(ByteArrayBuffer _data)
	{
		boolean bDone = true;
		gLogger.putt("iRuntScanner.parsePacket\n");
		if(_data.length() >= 20)
		{
			byte[] packet = _data.toByteArray().clone();
			int crc = 0;
			for(int i = 0; i < 19; i++)
				crc += packet[i];
			
			// Masking keeps the sum mod 256 whatever the byte signs are, so it matches the
			// unsigned checksum byte.
			crc &= 0xFF;
			int packet_crc = (packet[19] & 0xFF);
			gLogger.putt("calc CRC: %X\n", crc);
			gLogger.putt("rece CRC: %X\n", packet_crc);
			if(crc == packet_crc)
			{
				gLogger.putt("CRC is correct\n");
				m_baTrueData.clear();
				// m_strTrueData is built from the whole buffer copy, while m_baTrueData takes only
				// the 20 frame bytes.
				m_strTrueData = new String(packet);
				m_baTrueData.append(packet, 0, 20);
				if(packet[0] == 2) // switches
				{
					gLogger.putt("have switch status response\n");
					updateSwitchStates(packet);
				}
			}
			else
			{
				bDone = false;
				gLogger.putt("CRC is WRONG!!!(%X:%X)\n", crc, packet_crc);
			}

			// On a bad checksum only the first byte is dropped, so the next call looks for a
			// frame starting one byte later.
			int iSkip = (crc == packet_crc) ? 20 : 1;
			m_strSavedData.clear();
			if(packet.length > iSkip)
			{
				byte [] new_packet = new byte[packet.length - iSkip];
				System.arraycopy(packet, iSkip, new_packet, 0, packet.length - iSkip);
				m_strSavedData.append(new_packet,0,packet.length - iSkip);
			}
		}
		else
		{
			// Below 20 bytes, m_strSavedData is left untouched so more bytes can arrive.
			bDone = false;
		}
		return bDone;
	}
	/**
	 * Scans bytes 1..SWITCH_NUM and joins, with "+", the labels of those whose bit 0 is set; bytes
	 * 1 and 3 set give "1+3". SWITCH_NUM must not exceed 18, the number of labels. The variable is
	 * pushed only when a switch is pressed.
	 */
	protected void updateSwitchStates(byte[] packet)
	{
		int i;
		m_strLastSwitches = "";
		for(i = 1; i <= SWITCH_NUM; i++)
		{
			if(isPressed(packet[i]))
				m_strLastSwitches += m_aiSwitchIndex[i - 1] + "+";
		}
		if(m_strLastSwitches.length() > 0) // remove last "+"
		{
			m_strLastSwitches = m_strLastSwitches.substring(0, m_strLastSwitches.length() - 1);
			MgapPushVariable("switch", m_strLastSwitches);
			gLogger.putt("detected switches: %s\n", m_strLastSwitches);
		}
		else
		{
			gLogger.putt("no switches detected\n");
		}
	}
	protected boolean isPressed(byte val)
	{
		return ((val & 0x01) == 0x01) ? true : false;
	}
	/**
	 * Uses the same rule as parsePacket: it adds all but the last byte and keeps the low 8 bits.
	 */
	protected byte calcCRC(byte[] packet)
	{
		int real_crc = 0;
		for(int i = 0; i < packet.length - 1; i++)
			real_crc += packet[i];
		byte byte_crc = (byte)(real_crc & 0xFF);
		return byte_crc;
	}
	// send command
	protected void sendGetStateCommand()
	{
		super.sendCommand(CMD_GET_STATE);
		sendData(CMD_DATA[CMD_GET_STATE]);
	}
}
