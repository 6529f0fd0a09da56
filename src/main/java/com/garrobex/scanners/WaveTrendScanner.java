/*
 * Cuts incoming bytes into 38-byte frames that open with a fixed five-byte header, checks two
 * checksums on each frame and stores its tag, CSC and TAC fields as decimal text. parsePacket
 * finds the header and waits until a whole frame has arrived. It then hands exactly 38 bytes to
 * parseData and moves the bytes after the frame into m_strSavedData. parseData fills m_strTrueData
 * and m_baTrueData only when both CalcChecksum1 and CalcChecksum2 match.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class WaveTrendScanner extends Scanner
{
	static final int PACKET_LENGTH = 38;
	
	private static final byte[] PROTOCOL_BEGIN = new byte[] {0x55, (byte)0x20, 0x50, 0x01, 0x02};
	private static String STR_PROTOCOL_BEGIN;

	String m_strResponse = "";

	WaveTrendScanner(String _strDeviceName, String _strDeviceAddr, ScannerCallbacks _scb, int _iDebugMode)
	{
		super(_strDeviceName, _strDeviceAddr, _scb, _iDebugMode);

		m_iScannerType = 9;
		m_iStartByte = 0;
		m_iActionByte = 13;

		gLogger.putt("WaveTrend scanner object created\n");

		// Built with ISO-8859-1. The char index found with it is used as a byte
		// offset into _data, which holds only while each byte decodes to one char.
		STR_PROTOCOL_BEGIN = new String(PROTOCOL_BEGIN, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void startConfig()
	{
		gLogger.putt("WaveTrendScanner.startConfig\n");

		// No setup commands are sent here; finishMode runs right after the base step.
		super.startConfig();

		finishMode();
	}

	@Override
	//return true when something parsed
	protected boolean parsePacket(ByteArrayBuffer _data)
	{
		boolean	bDone = true;
		gLogger.putt("WaveTrendScanner.parsePacket\n");

		String str = new String(_data.toByteArray(), StandardCharsets.ISO_8859_1);

		gLogger.putt("packet: (%d-%d)\n", str.length(), _data.length());
		gLogger.putHex(_data.toByteArray());

		int iProtocolBegin = str.indexOf(STR_PROTOCOL_BEGIN);
		// With fewer than 38 bytes and no header, everything is kept, since the header may still
		// be arriving.
		if(PACKET_LENGTH > _data.length() && -1 == iProtocolBegin)
		{
			gLogger.putt("packet is not full\n");
			bDone = false;
		}
		else if(-1 == iProtocolBegin)
		{
			// A full frame's worth of bytes with no header cannot start a frame, so all but the
			// last bytes that may begin a split header are dropped.
			byte[] tail = subarray(_data, _data.length() - (PROTOCOL_BEGIN.length - 1), PROTOCOL_BEGIN.length - 1);
			_data.clear();
			_data.append(tail, 0, tail.length);
			bDone = false;
			gLogger.putt("packet begin not found\n");
		}
		else
		{
			gLogger.putt("packet begin found at %d\n", iProtocolBegin);
			// A whole frame is present when the header index plus 38 does not pass the buffer end.
			// For example, a header at 3 in 50 bytes gives 3+38-50 = -9, so bytes 3..40 form the
			// frame.
			if(0 >= iProtocolBegin + PACKET_LENGTH - _data.length())
			{
				byte[] temp;
				if(iProtocolBegin + PACKET_LENGTH >= _data.length())
					temp = subarray(_data, iProtocolBegin, _data.length() - iProtocolBegin);
				else
					temp = subarray(_data, iProtocolBegin, PACKET_LENGTH);

				gLogger.putt("packet end %d\n", iProtocolBegin + PACKET_LENGTH);
				// False when parseData rejects a checksum; the frame is consumed either way.
				bDone = parseData(temp);

				// The bytes after the frame start the next search; in the example above these are
				// the 9 bytes 41..49.
				temp = subarray(_data, iProtocolBegin + PACKET_LENGTH, _data.length() - (iProtocolBegin + PACKET_LENGTH));
				m_strSavedData.clear();
				m_strSavedData.append(temp, 0, temp.length);
				
				gLogger.putt("new saved packet length %d\n", m_strSavedData.length());
			}
			else
			{
				bDone = false;
				gLogger.putt("packet is not full\n");
			}
		}
			
		return bDone;
	}

	/**
	 * Copies _size bytes starting at _from; the range must lie inside the buffer or the array
	 * indexing throws.
	 */
	private byte[] subarray(ByteArrayBuffer _data, int _from, int _size)
	{
		byte[]	res = new byte[_size];
		byte[]	orig = _data.toByteArray();

		for(int i=0; i< _size;i++)
		{
			res[i] = orig[i + _from];
		}

		return res;
	}

	public boolean parseData(byte[] _data)
	{
		gLogger.putt("parseData\n");

		gLogger.putHex(_data);

		// Checksum1 covers bytes 8, 9 and 13..25 and is stored at byte 28; checksum2 covers bytes
		// 1..36 and is stored at byte 37.
		byte calc1Checksum = (byte)CalcChecksum1(_data, 26);
		byte act1Checksum = _data[28];

		if(calc1Checksum != act1Checksum)
		{
			gLogger.putt("Checksum1 is wrong: %d must be %d\n", calc1Checksum, act1Checksum);
			return false;
		}

		byte calc2Checksum = (byte)CalcChecksum2(_data, _data.length - 1);
		byte act2Checksum = _data[37];
		
		if(calc2Checksum != act2Checksum)
		{
			gLogger.putt("Checksum2 is wrong: %d must be %d\n", calc2Checksum, act2Checksum);
			return false;
		}
		
		gLogger.putt("Detected TagID: <%02X><%02X><%02X><%02X>\n", _data[21], _data[22], _data[23], _data[24]);
		gLogger.putt("Detected CSC: <%02X><%02X><%02X>\n", _data[18], _data[19], _data[20]);
		gLogger.putt("Detected TAC: <%02X><%02X><%02X><%02X>\n", _data[14], _data[15], _data[16], _data[17]);
		
		byte[] TAC = new byte[4];
		byte[] TagID = new byte[4];
		byte[] CSC = new byte[3];
		
		System.arraycopy(_data, 14, TAC, 0, 4);
		System.arraycopy(_data, 21, TagID, 0, 4);
		System.arraycopy(_data, 18, CSC, 0, 3);
		
		// BigInteger reads the bytes as an unsigned big-endian magnitude.
		// Tag bytes 80 00 00 01 print as 2147483649.
		BigInteger wtTAC = new BigInteger(1, TAC);
		BigInteger wtTagID = new BigInteger(1, TagID);
		BigInteger wtCSC = new BigInteger(1, CSC);
		
		// For example, TagID 00 00 01 02, CSC 00 00 0A and TAC 00 00 00 05 give "258,10,5".
		String sTagID = wtTagID.toString();
		String sCSC = wtCSC.toString();
		String sTAC = wtTAC.toString();
		
		
		//Format value as "TagID,CSC,TAC" string 
		m_strTrueData = new String(sTagID + "," + sCSC + "," + sTAC);
		
		m_baTrueData.clear();
		m_baTrueData.append(m_strTrueData.getBytes(), 0, m_strTrueData.length());

		gLogger.putt("result value: %s\n", m_strTrueData);
		return true;
	}

	/**
	 * Adds bytes 8 and 9, then bytes 13 up to _iDataSize-1, reducing mod 256 after each step.
	 * Signed bytes can make chk negative, but it stays congruent mod 256 to the unsigned sum, so
	 * the byte cast gives the right value: 0x90 + 0x80 = -240, which casts to 0x10.
	 */
	short CalcChecksum1(byte[] _pData, int _iDataSize)
	{
		short chk, i;
		chk = (short) ((short) _pData[8] + (short) _pData[9]);
		chk = (short) (chk % 256);
		for (i = 13; i < _iDataSize; i++)
		{
			chk += (short) _pData[i];
			chk %= 256;
		}
		return chk;
	}

	/**
	 * XORs bytes 1 up to _iDataSize-1, leaving out header byte 0; sign extension sets only high
	 * bits, which the byte cast drops.
	 */
	short CalcChecksum2(byte[] _pData, int _iDataSize)
	{
		short chk = 0, i;
		for (i = 1; i < _iDataSize; i++)
			chk ^= _pData[i];
		return chk;
	}

}
