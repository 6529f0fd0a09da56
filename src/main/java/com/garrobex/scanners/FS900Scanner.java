/*
 * Drives an RFID reader over a byte stream. Command rows from CMD_DATA are sent with a CRC-16
 * trailer, and reply bytes gathered in m_strSavedData are split into CRC-checked packets. The
 * start-search methods run only when m_iMode is 0: they clear the command queue, set mode 2 and
 * send. processCommandResponse then routes each reply by m_iLastCmdSent to a handler that drains
 * packets through processCommonResponse and getNextPacket. Tag packets are decoded by parseData
 * into m_baData and posted through formatRfidData. In single-read mode the first tag triggers
 * sendStopSearchTags, which may queue a product-info request behind the stop command.
 */
package com.garrobex.scanners;

public class FS900Scanner extends RfidScanner {
	/**
	 * Holds byte 2 of the last matched command reply; in this class it is only written and logged.
	 */
	private byte m_bLastResponseStatus = 0x00;

	/**
	 * Each constant is a row index into CMD_DATA, and the switch in processCommandResponse
	 * compares m_iLastCmdSent against these same values.
	 */
	private static final byte CMD_TAG_INDICATION		= 0;
	private static final byte CMD_START_TAG_EPC			= 1;
	private static final byte CMD_START_TAG_TID			= 2;
	public static final byte CMD_START_SEARCH_TAG_EPC	= 3;
	private static final byte CMD_START_SEARCH_TAG_TID	= 4;
	private static final byte CMD_STOP_SEARCH_TAGS		= 5;
	private static final byte CMD_GET_READER_NAME		= 6;
	private static final byte CMD_GET_PRODUCT_INFO		= 7;

	private static final String STR_START_SEARCH_TAGS = "Searching for TAGs...";

	/**
	 * Each row is a packet body without CRC: the first value is the command code, which
	 * getNextPacket also uses to recognise replies. The second value equals the row's element
	 * count, e.g. {0xC0, 0x03, 0x01} has three values. This matches getNextPacket, which reads
	 * total length as that byte plus 2 CRC bytes. Row 0 is used only as the tag-indication code to
	 * match against.
	 */
	public static final short [][] CMD_DATA = {
			{0x0001}, // сообщение об обнаруживании метки
			{0x00BF, 0x0004, 0x0001, 0x000A}, // старт поиска метки по EPC-коду
			{0x00BF, 0x0004, 0x0002, 0x000A}, // старт поиска метки по TID-коду
			{0x00C0, 0x0003, 0x0001}, // команда для старта поиска меток
			{0x00C0, 0x0003, 0x0002}, // команда для старта поиска меток по коду TID
			{0x00C1, 0x0002}, // Команда на остановку поиска меток.
			{0x00D2, 0x0002}, // команда для получения имени reader'а
			{0x00C5, 0x0002}, // команда для получения произвольной информации о продукте
	};

	/**
	 * Payload of the last tag packet; parseData replaces it on each call, possibly with an empty
	 * buffer.
	 */
	public ByteArrayBuffer m_baData = null;

	FS900Scanner(String strAddress, String strName, ScannerCallbacks intCallback, int inMode) {
		super(strAddress, strName, intCallback, inMode);
		// Base-class settings; none of them is read in this class.
		m_iScannerType = 4;
		m_iStartByte = 0x02;
		m_iActionByte = 13;
		ScannerHandler.gLogger.putt("FS900 scanner object created\n");
	}

	@Override
	protected void sendCommand(int inIndex) {
		ScannerHandler.gLogger.putt("FS900Scanner.sendCommand\n");

		super.sendCommand(inIndex);

		// For CMD_STOP_SEARCH_TAGS the packet is 4 bytes: 0xC1, 0x02, CRC high byte, CRC low byte.
		final int crcLen = 2;
		// The CRC covers the command body only. Because every table value fits in one byte, it
		// matches the byte-array CRC used to check replies.
		int crc = calculateChecksum(CMD_DATA[inIndex]);
		int full_len = CMD_DATA[inIndex].length + crcLen;
		byte [] baPacket = new byte[full_len];

		for(int i=0; i<CMD_DATA[inIndex].length; i++)
			baPacket[i] = (byte)CMD_DATA[inIndex][i];

		// CRC - старший байт спереди, младший сзади
		baPacket[full_len-2] = (byte)((crc >> 8) & 0xff);
		baPacket[full_len-1] = (byte)(crc & 0xff);
		sendData(baPacket);
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("FS900Scanner.startConfig\n");

		super.startConfig();

		// No FS900-specific configuration runs here; the mode is finished at once.
		finishMode();
	}

	public boolean sendStartSearchTagsEPC() {
		ScannerHandler.gLogger.putt("FS900Scanner.sendStartSearchTagsEPC\n");

		boolean bRet = true;

		// Mode 0 is the only state in which a search starts; otherwise the method returns false
		// and sends nothing.
		if(m_iMode == 0) {
			showProgress(true, STR_START_SEARCH_TAGS);
			// Dropping queued commands means the next reply is handled only against this start
			// command.
			m_lstCommands.clear();
			m_iMode = 2;
			sendCommand(CMD_START_SEARCH_TAG_EPC);
		}
		else {
			ScannerHandler.gLogger.putt("already waiting for response\n");
			bRet = false;
		}

		return bRet;
	}

	public boolean sendStartSearchTagsTID() {
		ScannerHandler.gLogger.putt("FS900Scanner.sendStartSearchTagsTID\n");

		boolean bRet = true;

		if(m_iMode == 0) {
			showProgress(true, STR_START_SEARCH_TAGS);
			m_lstCommands.clear();
			m_iMode = 2;
			sendCommand(CMD_START_SEARCH_TAG_TID);
		}
		else {
			ScannerHandler.gLogger.putt("already waiting for response\n");
			bRet = false;
		}

		return bRet;
	}

	public boolean sendStopSearchTags() {
		ScannerHandler.gLogger.putt("FS900Scanner.sendStopSearchTags\n");

		boolean bRet = true;

		// Unlike the start methods, this ignores m_iMode, so it can interrupt a running search; it
		// always returns true. m_strScannerFW must be non-null here.
		m_lstCommands.clear();
		m_iMode = 2;
		if(m_strScannerFW.length() == 0)
			putCommand(CMD_GET_PRODUCT_INFO);
		sendCommand(CMD_STOP_SEARCH_TAGS);

		return bRet;
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer baData) {
		boolean bRet = super.processCommandResponse(baData);
		ScannerHandler.gLogger.putt("FS900Scanner.processCommandResponse\n");
		int inCmdCode = -1;

		// Commands outside these four cases are left alone, and the result of the base class is
		// returned.
		switch(m_iLastCmdSent) {
			case CMD_START_SEARCH_TAG_EPC:
				// There is no finishMode branch here, so an empty queue leaves the search running.
				// Later tag packets keep arriving while m_iLastCmdSent still names the start
				// command.
				if(processStartSearchTagEpcResponse()) {
					inCmdCode = getNextCommand();
					if(inCmdCode > -1)
						sendCommand(inCmdCode);
				}
				break;

			case CMD_START_SEARCH_TAG_TID:
				if(processStartSearchTagTidResponse()) {
					inCmdCode = getNextCommand();
					if(inCmdCode > -1)
						sendCommand(inCmdCode);
				}
				break;

			case CMD_STOP_SEARCH_TAGS:
				// Once the stop reply is accepted and no command is queued, finishMode ends the
				// sequence.
				if(processStopSearchTagsResponse()) {
					inCmdCode = getNextCommand();
					if(inCmdCode > -1)
						sendCommand(inCmdCode);
					else
						finishMode();
				}
				break;

			case CMD_GET_PRODUCT_INFO:
				if(processGetProductInfoResponse()) {
					inCmdCode = getNextCommand();
					if(inCmdCode > -1)
						sendCommand(inCmdCode);
					else
						finishMode();
				}
				break;
		}

		return bRet;
	}

	private boolean processStartSearchTagEpcResponse() {
		ScannerHandler.gLogger.putt("FS900Scanner.processStartSearchTagEpcResponse\n");

		boolean bRet = false;

		// Reads packets until none is complete. A null also comes back on a CRC mismatch, so one
		// corrupt packet ends the loop for this call.
		byte [] baData = processCommonResponse();

		while(baData != null) {
			// A command reply must be longer than 2 bytes so that the status at index 2 exists.
			if((byte)CMD_DATA[CMD_START_SEARCH_TAG_EPC][0] == baData[0] && baData.length > 2) {
				ScannerHandler.gLogger.putt("Response is OK\n");
				bRet = true;
				m_bLastResponseStatus = baData[2];
				ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
			}
			else if((byte)CMD_DATA[CMD_TAG_INDICATION][0] == baData[0]) {
				ScannerHandler.gLogger.putt("Got DATA!!!\n");
				parseData(baData);

                postData(formatRfidData(m_baData));

				// In single-read mode this returns at once, with packets after this one left
				// buffered. The value is false, so the caller sends no queued command before the
				// stop reply.
				if(!m_bConstantRead) {
					showProgress(false, null);
					finishMode();

					// как только получили метку, прекращаем читать
					sendStopSearchTags();
					return false;
				}

				// In constant-read mode draining continues, and true lets the caller send any
				// queued command.
				bRet = true;
			}

			baData = processCommonResponse();
		}

		ScannerHandler.gLogger.putt("Response is FAIL\n");

		return bRet;
	}

	private boolean processStartSearchTagTidResponse() {
		ScannerHandler.gLogger.putt("FS900Scanner.processStartSearchTagTidResponse\n");

		boolean bRet = false;

		byte [] baData = processCommonResponse();

		while(baData != null) {
			if((byte)CMD_DATA[CMD_START_SEARCH_TAG_TID][0] == baData[0] && baData.length > 2) {
				ScannerHandler.gLogger.putt("Response is OK\n");
				bRet = true;
				m_bLastResponseStatus = baData[2];
				ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
			}
			else if((byte)CMD_DATA[CMD_TAG_INDICATION][0] == baData[0]) {
				ScannerHandler.gLogger.putt("Got DATA!!!\n");
				parseData(baData);

                postData(formatRfidData(m_baData));

				if(!m_bConstantRead) {
					showProgress(false, null);
					finishMode();

					// как только получили метку, прекращаем читать
					sendStopSearchTags();
					return false;
				}

				bRet = true;
			}

			baData = processCommonResponse();
		}

		ScannerHandler.gLogger.putt("Response is FAIL\n");

		return bRet;
	}

	private String formatRfidData(ByteArrayBuffer baData) {
	    String strRet = "";

        ScannerHandler.gLogger.putt("FS900SCanner.formatRfidData\n");

        if(m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])) {
            // HEX
            strRet = "";
            // HEX output: bytes 0xE2, 0x00 give "E200".
            for(int i = 0; i < baData.length(); i++)
                strRet += String.format("%02X", (byte)baData.byteAt(i) & 0xFF);
        }
        else if(m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])) {
            // ASCII
            ScannerHandler.gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", baData.length());
            byte b;
            for(int i = 0; i < baData.length(); i++) {
                b = (byte)baData.byteAt(i);
                // The byte widens to a signed int, so bytes 0x80 to 0xFF are negative and are
                // never counted as letters or digits; 0x5F is the underscore. %C upper-cases, so
                // bytes 'a', '1', 0x2D give "A1<2D>".
                if(Character.isLetterOrDigit(b) || (b == 0x5F))
                    strRet += String.format("%C", b);
                else
                    strRet += String.format("<%02X>", b);
            }
        }
        else if(m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3])) {
            // DECIMAL
            strRet = "";
            // Decimal values are joined with no separator: bytes 0x01, 0xFF give "1255".
            for(int i = 0; i < baData.length(); i++)
                strRet += String.format("%d", (byte)baData.byteAt(i) & 0xFF);
        }
        else {
            // binary???
            strRet = "";
        }

        ScannerHandler.gLogger.putt("formatRfidData - converted\n");

	    return strRet;
    }

	private boolean processStopSearchTagsResponse() {
		ScannerHandler.gLogger.putt("FS900Scanner.processStopSearchTagsResponse\n");

		boolean bRet = false;

		byte [] baData = processCommonResponse();

		while(baData != null) {
			if((byte)CMD_DATA[CMD_STOP_SEARCH_TAGS][0] == baData[0] && baData.length > 2) {
				ScannerHandler.gLogger.putt("Response is OK\n");
				bRet = true;
				m_bLastResponseStatus = baData[2];
				ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
				// Stops at the first stop reply, so later bytes stay buffered. Tag packets read
				// before it are dropped.
				break;
			}
			else if((byte)CMD_DATA[CMD_TAG_INDICATION][0] == baData[0]) {
				ScannerHandler.gLogger.putt("have DATA packet instead of STOP\n");
			}

			baData = processCommonResponse();
		}

		if(!bRet)
			ScannerHandler.gLogger.putt("Response is FAIL\n");

		return bRet;
	}

	private boolean processGetProductInfoResponse() {
		ScannerHandler.gLogger.putt("FS900Scanner.processGetProductInfoResponse\n");

		boolean bRet = false;

		byte [] baData = processCommonResponse();

		while(baData != null) {
			// The reply must reach index 16, because firmware and serial are read from bytes 9 to
			// 16.
			if((byte)CMD_DATA[CMD_GET_PRODUCT_INFO][0] == baData[0] && baData.length > 16) {
				ScannerHandler.gLogger.putt("Response is OK\n");
				bRet = true;
				m_bLastResponseStatus = baData[2];
				// %02X prints a byte as two unsigned hex digits: bytes 0x01, 0x02, 0x0A give
				// "01020A".
				m_strScannerFW = String.format("%02X%02X%02X", baData[9], baData[10], baData[11]);
				ScannerHandler.gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
				m_strScannerSN = String.format("%02X%02X%02X%02X%02X", baData[12], baData[13], baData[14], baData[15], baData[16]);
				ScannerHandler.gLogger.putt("Scanner SN: %s\n", m_strScannerSN);
				sendString(109, -1, m_strScannerSN);
				sendString(111, -1, m_strScannerFW);
				break;
			}
			else if((byte)CMD_DATA[CMD_TAG_INDICATION][0] == baData[0]) {
				ScannerHandler.gLogger.putt("have DATA packet instead of STOP\n");
			}

			baData = processCommonResponse();
		}

		if(!bRet)
			ScannerHandler.gLogger.putt("Response is FAIL\n");

		return bRet;
	}

	private byte [] processCommonResponse() {
		ScannerHandler.gLogger.putt("FS900Scanner.processCommonResponse\n");
		byte [] baRecv = null;

		byte [] temp = m_strSavedData.toByteArray();
		ScannerHandler.gLogger.putt("Data begin (%d):\n", temp.length);
		ScannerHandler.gLogger.putHex(temp, 5);

		// Any packet returned is at least 2 bytes long, so the CRC indices below stay in range.
		baRecv = getNextPacket();

		if(baRecv != null) {
			// The last two bytes carry the CRC, high byte first, computed over all bytes before
			// them.
			int iCalcCrc = calculateChecksum(baRecv, baRecv.length - 2);
			ScannerHandler.gLogger.putt("calculated CRC: %X\n", iCalcCrc);
			ScannerHandler.gLogger.putt("received CRC: %X%X\n", baRecv[baRecv.length - 2], baRecv[baRecv.length - 1]);

			if(baRecv[baRecv.length - 2] == (byte)((iCalcCrc >> 8) & 0xff) &&
					baRecv[baRecv.length - 1] == (byte)(iCalcCrc & 0xff)) {
				ScannerHandler.gLogger.putt("CRC is EQUAL\n");
			}
			else {
				ScannerHandler.gLogger.putt("CRC is NOT equal\n");
				baRecv = null;
			}
		}

		return baRecv;
	}

	private byte [] getNextPacket() {
		byte [] baResult = null;

		ScannerHandler.gLogger.putt("FS900Scanner.getNextPacket\n");

		// At least 4 bytes must be buffered before a search starts; with fewer, null comes back
		// and the buffer is unchanged.
		if(m_strSavedData.length() > 3) {
			int pos;
			byte b;
			// проверим, не валяется ли в начале мусор
			pos = -1;
			// Bytes skipped before a candidate start byte are removed only once a packet is
			// extracted or an unparsed code is dropped. While a packet is incomplete, they stay in
			// the buffer.
			for(int i = 0; i < m_strSavedData.length(); i++) {
				b = (byte)m_strSavedData.byteAt(i);
				// This accepts more start codes than the branch below parses. An accepted but
				// unparsed code is dropped from the buffer together with the bytes before it.
				if((b == 0x01) ||
						(b == 0x05) ||
						(((byte)0xBF <= b) && (b <= (byte)0xC1)) ||
						(((byte)0xC3 <= b) && (b <= (byte)0xC7)) ||
						(((byte)0xCA <= b) && (b <= (byte)0xD0)) ||
						(((byte)0xD2 <= b) && (b <= (byte)0xD4)) ||
						(((byte)0xD8 <= b) && (b <= (byte)0xDB)))
				{ // обнаружили байт, с которого может начинаться пачка данных
					pos = i;
					break;
				}
				ScannerHandler.gLogger.putt("detected BAD data at position: %d\n", i);
			}

			if((pos == -1) || (pos >= m_strSavedData.length())) { // начало пачки не найдено
				ScannerHandler.gLogger.putt("begin of packet not found - quit\n");
				return baResult;
			}

			ScannerHandler.gLogger.putt("begin of packet found at %d\n", pos);
			b = (byte)m_strSavedData.byteAt(pos);

			// 0xC0 is shared by the EPC and TID search replies, so both handlers accept either.
			if((b == (byte)CMD_DATA[CMD_START_SEARCH_TAG_EPC][0]) ||
					(b == (byte)CMD_DATA[CMD_START_SEARCH_TAG_TID][0]) ||
					(b == (byte)CMD_DATA[CMD_STOP_SEARCH_TAGS][0]) ||
					(b == (byte)CMD_DATA[CMD_TAG_INDICATION][0]) ||
					(b == (byte)CMD_DATA[CMD_GET_READER_NAME][0]) ||
					(b == (byte)CMD_DATA[CMD_GET_PRODUCT_INFO][0])) { // это начинается пачка данных от сканера
				if(pos + 1 >= m_strSavedData.length()) { // length byte not received yet
					ScannerHandler.gLogger.putt("length of packet not received yet\n");
					return baResult;
				}
				int inDataLen = 2 + (m_strSavedData.byteAt(pos + 1) & 0xFF); // length byte at 1st position + 2 crc bytes
				int iDataLen = m_strSavedData.length();
				// Example: buffer FF C1 02 h l holds a start at pos 1 with length byte 2, so
				// inDataLen is 4 and 5 bytes are needed. The packet C1 02 h l is copied out, and
				// the leading FF is discarded along with it.
				if(iDataLen >= (inDataLen + pos)) { // all packet found
					// выбираем один пакет, остаток сохраняем в m_strSavedData
					baResult = new byte[inDataLen];
					byte [] temp = m_strSavedData.toByteArray();
					System.arraycopy(temp, pos, baResult, 0, inDataLen);
					m_strSavedData.clear();
					if((iDataLen - inDataLen - pos) > 0)
						m_strSavedData.append(temp, inDataLen + pos, iDataLen - inDataLen - pos);
				}
			}
			else {
				ScannerHandler.gLogger.putt("response is not detected: %d\n", b);
				byte [] temp = m_strSavedData.toByteArray();
				int iDataLen = m_strSavedData.length();
				m_strSavedData.clear();
				if((iDataLen - pos - 1) > 0)
					m_strSavedData.append(temp, pos + 1, iDataLen - pos - 1);
				// Each pass removes at least one byte, so the recursion ends once 3 or fewer bytes
				// remain.
				return getNextPacket();
			}
		}

		return baResult;
	}

	public void parseData(byte [] baPacket) {
		ScannerHandler.gLogger.putt("parse data\n");

		// Length byte 0x1A (26) leaves 12 after the 14 subtracted below, so bytes 4 to 15 become
		// the payload. If the length byte is 14 or less, m_baData stays empty.
		int iLen = (baPacket.length > 1) ? (baPacket[1] & 0xFF) : 0; // without startByte

		iLen -= (1 + 1 + 12);

		m_baData = new ByteArrayBuffer(0);
		// The bound check keeps the copy inside the packet even if the length byte claims more
		// than arrived.
		if(iLen > 0 && (4 + iLen) <= baPacket.length)
			m_baData.append(baPacket, 4, iLen);
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer baData) {
		// Data arriving outside a command exchange is logged and not consumed.
		ScannerHandler.gLogger.putt("FS900Scanner.parsePacket: have data out of command mode.\n");

		return false;
	}

	// CRC-16, полином 0x8408, начальное значение 0
	public static final int calculateChecksum(short data[]) {
		// Processes the low 8 bits of each value, least significant bit first. When the data bit
		// equals the register's low bit, the register only shifts; otherwise it shifts and XORs
		// 0x8408. Higher bits of a short are never consumed.
		int data_len = data.length;
		int a2 = 0;
		for(int j=0; j<data_len; j++) {
			int a1 = data[j], k;
			for(k=0; k<8; k++) {
				if (a1 % 2 == a2 % 2) {
					a2 >>= 1;
					a1 >>= 1;
				} else {
					a2 = a2 >> 1 ^ 0x8408;
					a1 >>= 1;
				}
			}
		}
		return a2;
	}

	public static final int calculateChecksum(byte data[], int data_len) {
		int a2 = 0;
		for(int j=0; j < data_len; j++) {
			// The 0xFF mask matters: a negative byte would give a remainder of -1, which never
			// equals a2 % 2, so the XOR branch would run wrongly.
			int a1 = data[j] & 0xFF, k;
			for(k=0; k<8; k++) {
				if (a1 % 2 == a2 % 2) {
					a2 >>= 1;
					a1 >>= 1;
				} else {
					a2 = a2 >> 1 ^ 0x8408;
					a1 >>= 1;
				}
			}
		}
		return a2;
	}
}
