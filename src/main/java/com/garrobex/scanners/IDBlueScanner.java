package com.garrobex.scanners;

public class IDBlueScanner extends RfidScanner {
	
	// IDBlue commands
	private static final byte CMD_START_SCAN				= 1;
	private static final byte CMD_SET_CONT_MODE			= 2;
	private static final byte CMD_SAVE_PROPERTIES	= 3;
	private static final byte CMD_NO_OP 							= 4;
	private static final byte CMD_GET_STATUS 			  = 5;
	
	// command data
	private static int CHAMP_START = 6;
	private static byte HEADER_BYTE = 0x70;
	private static short ACK = (short)0xF1;
	private static short NACK = 0x1F;
	/**
	 * Rows are indexed by the CMD_ constants, so row 0 is a filler and the order must not change.
	 * Except for the no-op, which is answered by ACK, a row's first byte is also the code its
	 * response frame starts with.
	 */
	private static final short[][] CMD_DATA = { // command bytes, checksum is appended when sent
		{1}, { 0x32, 0x00, 0x01, 0x01 } , { 0x08, 0x00, 0x03, 0x00, 0x00, 0x01 }, {0x10, 0x00, 0x00}, 
		{0x00, 0x00, 0x00}, {0x23, 0x00, 0x00}
	};
	// incoming command data
	String m_strResponse = "";
	ByteArrayBuffer m_baData = null;

	/**
	 * Constructor
	 * 
	 * @param addr
	 * @param name
	 * @param cb
	 * @param port
	 */
	IDBlueScanner(String addr, String name, ScannerCallbacks cb, int port)
	{
		super(addr, name, cb, port);
		m_iScannerType = 0x05;
		m_iStartByte = '\0';
		m_iActionByte = '\r';
		ScannerHandler.gLogger.putt("IDBlue scanner object created\n");
	}

	
	@Override
	protected void sendCommand(int iCmd)
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.sendCommand\n" );
		super.sendCommand(iCmd);
		
		// The checksum is the XOR of all command bytes. For {0x32, 0x00, 0x01, 0x01} it is 0x32,
		// and for the no-op row it is 0.
		int checksum = calculateChecksum(CMD_DATA[iCmd]);
		int size = CMD_DATA[iCmd].length;
		byte[] arrCmdData = new byte[size + 1];
		for (int i = 0; i < size; ++i)
		{
			arrCmdData[i] = (byte)CMD_DATA[iCmd][i];
		}
		arrCmdData[size] = (byte)checksum;
		sendData(arrCmdData);
	}

	/**
	 * Sends start scanning command
	 * 
	 * @return true if command start was successful , false otherwise
	 */
	public boolean sendStartScanning()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.sendStartScanning\n" );
		boolean bSuccess = true;
		// m_iMode 2 marks a command awaiting its response. Any non-zero value makes these senders
		// refuse.
		if (m_iMode == 0)
		{
			m_lstCommands.clear();
			m_iMode = 2;
			putCommand(CMD_START_SCAN);
			// Continuous mode is set first. START_SCAN waits in the queue until the SET_CONT_MODE
			// response has been processed.
			sendCommand(CMD_SET_CONT_MODE);
		}
		else
		{
			ScannerHandler.gLogger.putt("already waiting for response\n");
			bSuccess = false;
			// Returns false, yet START_SCAN is still queued behind the command in progress.
			putCommand(CMD_START_SCAN);
		}
		return bSuccess;

	}

	/**
	 * Sends set continuous mode command
	 * 
	 * @return true if command start was successful , false otherwise
	 */
	public boolean sendSetContinuousMode()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.sendSetContinuousMode\n" );
		if (m_iMode == 0)
		{
			m_lstCommands.clear();
			m_iMode = 2;
			putCommand(CMD_SET_CONT_MODE);
			putCommand(CMD_NO_OP);
			// The no-op goes out now, and SET_CONT_MODE and a second no-op are queued to follow
			// it.
			sendCommand(CMD_NO_OP);
			return true;
		}
		ScannerHandler.gLogger.putt("already waiting for response\n");
		return false;
	}

	/**
	 * Sends save properties command
	 * 
	 * @return true if command start was successful , false otherwise
	 */
	public boolean sendSaveProperties()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.sendSaveProperties\n" );
		if (m_iMode == 0) {
			m_lstCommands.clear();
			m_iMode = 2;
			sendCommand(CMD_SAVE_PROPERTIES);
			return true;
		}
		ScannerHandler.gLogger.putt("already waiting for response\n");
		return false;
	}

	@Override
	public void startConfig()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.startConfig\n" );
		super.startConfig();
		// GET_STATUS is sent directly, without checking m_iMode or clearing the queue.
		sendCommand(CMD_GET_STATUS);
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer byteArrayToSend)
	{
		boolean retVal = super.processCommandResponse(byteArrayToSend);
		ScannerHandler.gLogger.putt("IDBlueScanner.processCommandResponse\n" );
		// After a good response, the next queued command is sent. With an empty queue the scanner
		// returns to barcode mode, except after GET_STATUS, which calls finishMode. After a failed
		// response nothing is sent.
		switch (m_iLastCmdSent) {
			case CMD_START_SCAN:
				if (processStartScanResponse())
				{
					int nCmd = getNextCommand();
					if (nCmd > -1)
						sendCommand(nCmd);
					else
						setBarcodeMode();
				}
				break;
			case CMD_SET_CONT_MODE:
				if (processSetContModeResponse()) {
					int nCmd = getNextCommand();
					if (nCmd > -1)
						sendCommand(nCmd);
					else
						setBarcodeMode();
				}
				break;
			case CMD_SAVE_PROPERTIES:
				if (processSavePropertiesResponse()) {
					int nCmd = getNextCommand();
					if (nCmd > -1)
						sendCommand(nCmd);
					else
						setBarcodeMode();
				}
				break;
			case CMD_NO_OP:
				if (processNoOpResponse()) {
					int nCmd = getNextCommand();
					if (nCmd > -1)
						sendCommand(nCmd);
					else
						setBarcodeMode();
				}
				break;
			case CMD_GET_STATUS:
				if (processGetStatusResponse()) {
					int nCmd = getNextCommand();
					if (nCmd > -1)
						sendCommand(nCmd);
					else
						finishMode();
				}
				break;
		}
		return retVal;
	}

	/**
	 * Processes StartScan command response
	 * 
	 * @return true if command was executed successfully, false otherwise
	 */
	boolean processStartScanResponse()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.processStartScanResponse\n" );
		boolean response = true;
		byte[] arrResponse = (byte[]) processCommonResponse();
		// Frames for other commands are dropped. A null from processCommonResponse ends the search
		// with failure, even if good frames remain buffered. That null means no complete frame or
		// a bad checksum.
		while (arrResponse != null)
		{
			if (((byte)CMD_DATA[CMD_START_SCAN][0]) == arrResponse[0])
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				// setBarcodeMode runs here and runs again in processCommandResponse when the queue
				// is empty.
				setBarcodeMode();
				return response;
			}
			arrResponse = (byte[]) processCommonResponse();
		}
		ScannerHandler.gLogger.putt("Response is FAIL\n" );
		response = false;
		return response;
	}

	/**
	 * Processes SetContMode command response
	 * 
	 * @return true if response is OK, false otherwise
	 */
	boolean processSetContModeResponse()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.processSetContModeResponse\n" );
		boolean response = false;
		byte[] arrResponse = (byte[]) processCommonResponse();
		while (arrResponse != null)
		{
			if (((byte)CMD_DATA[CMD_SET_CONT_MODE][0]) == arrResponse[0])
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				response = true;
				return response;
			}
			arrResponse = (byte[]) processCommonResponse();
		}
		ScannerHandler.gLogger.putt("Response is FAIL\n" );
		return response;
	}
	
	/**
	 * Processes SaveProperties command response
	 * 
	 * @return true if response is OK, false otherwise
	 */
	boolean processSavePropertiesResponse()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.processSavePropertiesResponse\n" );
		boolean response = false;
		byte[] arrResponse = (byte[]) processCommonResponse();
		while (arrResponse != null)
		{
			if (((byte)CMD_DATA[CMD_SAVE_PROPERTIES][0]) == arrResponse[0])
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				response = true;
				return response;
			}
			arrResponse = (byte[]) processCommonResponse();
		}
		ScannerHandler.gLogger.putt("Response is FAIL\n" );
		return response;
	}
	
	/**
	 * Processes NoOp command response
	 * 
	 * @return true if response is OK, false otherwise
	 */
	boolean processNoOpResponse()
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.processNoOpResponse\n" );
		boolean response = false;
		byte[] arrResponse = (byte[]) processCommonResponse();
		while (arrResponse != null)
		{
			// Both sides are cast to byte because bytes are signed. 0xF1 kept as a short would
			// never equal a received byte.
			if (((byte)ACK) == arrResponse[0])
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				response = true;
				return response;
			}
			arrResponse = (byte[]) processCommonResponse();
		}
		ScannerHandler.gLogger.putt("Response is FAIL\n" );
		return response;
	}

	/**
	 * Processes GetStatus command response
	 * 
	 * @return true if response is OK, false otherwise
	 */
	boolean processGetStatusResponse() {
		ScannerHandler.gLogger.putt("IDBlueScanner.processGetStatusResponse\n" );
		boolean response = true;
		byte[] arrResponse = (byte[]) processCommonResponse();
		while (arrResponse != null)
		{
			// The frame must reach index 7, since the firmware text is read from bytes 5 to 7.
			if (arrResponse.length > 7 && ((byte)CMD_DATA[CMD_GET_STATUS][0]) == arrResponse[0])
			{
				ScannerHandler.gLogger.putt("Response is OK\n" );
				// %02X prints a negative Byte as its unsigned value, so bytes 0x01 0x2A 0xF1 give
				// "012AF1".
				m_strScannerFW = String.format("%02X%02X%02X", arrResponse[5], arrResponse[6], arrResponse[7] );
				ScannerHandler.gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
				sendString(111, -1, m_strScannerFW);
				return response;
			}
			arrResponse = (byte[]) processCommonResponse();
		}
		ScannerHandler.gLogger.putt("Response is FAIL\n" );
		response = false;
		return response;
	}

	/**
	 * 
	 * @return next packet from the inner buffer, or null if there is no complete packet or its checksum is wrong
	 */
	private byte[] processCommonResponse() {
		ScannerHandler.gLogger.putt("IDBlueScanner.processCommonResponse\n" );
		byte[] arrResponse = null;
		// get saved data
		byte[] arrInput = m_strSavedData.toByteArray();
		ScannerHandler.gLogger.putt("Data begin (%d):\n", arrInput.length);
		ScannerHandler.gLogger.putHex(arrInput);
		arrResponse = getNextPacket();
		if (arrResponse != null) {
			ScannerHandler.gLogger.putt("Detected packet (%d):\n", arrResponse.length);
			ScannerHandler.gLogger.putHex(arrResponse);
			int CRC = calculateChecksum(arrResponse, arrResponse.length - 1);
			ScannerHandler.gLogger.putt("calculated CRC: %X\n", CRC);
			ScannerHandler.gLogger.putt("received CRC: %X\n", arrResponse[arrResponse.length - 1]);
			// The XOR of sign-extended bytes can be negative, so only its low eight bits are
			// compared with the received byte. A frame that fails here has already been removed
			// from the buffer and is lost.
			if (arrResponse[arrResponse.length - 1] != (byte)(CRC & 0x000000FF)) {
				ScannerHandler.gLogger.putt("CRC is NOT equal\n");
				arrResponse = null;
			}
			else
				ScannerHandler.gLogger.putt("CRC is EQUAL\n");
		}
		return arrResponse;
	}
	
	/**
	 * Raw bytes go into the same buffer that parsePacket reads, so command responses and tag
	 * packets share it.
	 */
	public void setPacket(byte[] arrPacket) {
		m_strSavedData.append(arrPacket, 0, arrPacket.length);
	}
	
	/**
	 * Takes the next complete packet from the start of the inner buffer
	 * 
	 * @return packet bytes, or null if no complete packet is available
	 */
	private byte[] getNextPacket() {
		byte[] arrResult = null;
		ScannerHandler.gLogger.putt("IDBlueScanner.getNextPacket\n" );
		if (m_strSavedData.length() > 3) {
			byte temp = (byte)m_strSavedData.byteAt(0);
			// Only frames starting with one of these codes are taken. Any other first byte leaves
			// the buffer untouched, and null is returned on every call, so the loops in the
			// process*Response methods stop at once.
			if ((temp == (byte)CMD_DATA[1][0]) || (temp == (byte)CMD_DATA[2][0]) ||
					(temp == (byte)CMD_DATA[3][0]) || (temp == (byte)CMD_DATA[4][0]) ||
					(temp == (byte)CMD_DATA[5][0]) ||
					(temp == (byte)ACK) || (temp == (byte)NACK)) {
				// Bytes 1 and 2 hold the payload length, high byte first. For example, 0x32 0x00
				// 0x01 0x01 0x32 has length 1 and size 5.
				int packetLength = ((m_strSavedData.byteAt(1) & 0xFF) << 8) + (m_strSavedData.byteAt(2) & 0xFF);
				ScannerHandler.gLogger.putt("detected packet length: %d\n", packetLength);
				int packetSize = packetLength + 4; // MSB + LSB + CMD + CHECKSUM + data = total_length
				int posLength = 0;
				int dataSize = m_strSavedData.length();
				// An incomplete frame stays buffered until more bytes arrive. A complete one is
				// cut off the front and the remainder is kept.
				if (dataSize >= posLength + packetSize) {
					arrResult = new byte[packetSize];
					byte[] data = m_strSavedData.toByteArray();
					System.arraycopy(data, posLength, arrResult, 0, packetSize);
					m_strSavedData.clear();
					m_strSavedData.append(data, posLength + packetSize, dataSize - packetSize - posLength);
				}
			}
		}
		
		return arrResult;
	}

	

	
	/**
	 * Looks for byte in byte array and returns index of this byte in array
	 * 
	 * @param arrData
	 * @param searchValue
	 * @return index of the first match, or -1 if not found
	 */
	private int findInArray(byte[] arrData, byte searchValue) {
		int res = -1;
		for (int i = 0; i < arrData.length; ++i) {
			if (arrData[i] == searchValue) {
				res = i;
				break;
			}
		}
		return res;
	}
	
	@Override
	protected boolean parsePacket(ByteArrayBuffer arrIncomingPckt)
	{
		ScannerHandler.gLogger.putt("IDBlueScanner.parsePacket\n" );
		boolean success = false;
		// append data in m_strSavedData if any, unless it is the buffer passed in
		ByteArrayBuffer fullPacket = new ByteArrayBuffer(0);
		if (arrIncomingPckt != m_strSavedData && m_strSavedData.length() > 0) {
			fullPacket.append(m_strSavedData.toByteArray(), 0, m_strSavedData.length());
		}
		fullPacket.append(arrIncomingPckt.toByteArray(), 0, arrIncomingPckt.length());
		ScannerHandler.gLogger.putt("full packet length: %d\n", fullPacket.length());
		// look for the header byte
		int curPos = findInArray(fullPacket.toByteArray(), HEADER_BYTE);
		ScannerHandler.gLogger.putt("HEADER_BYTE found at: %d\n", curPos);
		if (curPos < 0) {
			ScannerHandler.gLogger.putt("HEADER_BYTE not found\n");
			m_strSavedData.clear();
			m_strSavedData.append(fullPacket.toByteArray(), 0, fullPacket.length());
			return false;
		}
		// packet length byte lies CHAMP_START bytes after the header
		curPos += CHAMP_START;
		ScannerHandler.gLogger.putt("length pos: %d\n", curPos);
		if (curPos >= fullPacket.length()) {
			ScannerHandler.gLogger.putt("length pos not found\n");
			m_strSavedData.clear();
			m_strSavedData.append(fullPacket.toByteArray(), 0, fullPacket.length());
			return false;
		}
		int packetLength = fullPacket.byteAt(curPos) & 0xFF;
		ScannerHandler.gLogger.putt("packet length: %d\n", packetLength);
		// For example, with the header at 0 and length byte 0x0A at 6, data occupies 7..16 and
		// curPos becomes 17.
		curPos += 1 + packetLength; // position of the byte after the data block
		ScannerHandler.gLogger.putt("packet end: %d\n", curPos);
		// The byte at curPos must already have arrived. It is skipped, not checked, and the kept
		// remainder starts at curPos + 1, which is 18 in the example.
		if (curPos >= fullPacket.length()) {
			ScannerHandler.gLogger.putt("packet end is greater than received data length - interrupt\n");
			m_strSavedData.clear();
			m_strSavedData.append(fullPacket.toByteArray(), 0, fullPacket.length());
			return false;
		}
		// extract data by packet length
		
		byte[] data = new byte[packetLength];
		byte[] arrFullPckt = fullPacket.toByteArray();
		System.arraycopy(arrFullPckt, curPos - packetLength, data, 0, packetLength);
		
		data = getTagFromPacket(data);
		if (data == null) {
			ScannerHandler.gLogger.putt("TAG length does not fit packet\n");
			m_strSavedData.clear();
			// A block whose tag does not fit is discarded, and only what follows it is kept.
			if (curPos + 1 < fullPacket.length()) {
				m_strSavedData.append(fullPacket.toByteArray(), curPos + 1, fullPacket.length() - curPos - 1);
			}
			return false;
		}
		
		ScannerHandler.gLogger.putt("Extracted TAG\n");
		ScannerHandler.gLogger.putHex(data);
		
		m_baData = getDisplayable(data);
		m_strTrueData = new String(m_baData.toByteArray());
		m_baTrueData.clear();
		m_baTrueData.append(m_baData.toByteArray(), 0, m_baData.length());
		ScannerHandler.gLogger.putt("Displayable data: %s\n", m_strTrueData);
		// clear buffer
		m_strSavedData.clear();
		if (curPos + 1 < fullPacket.length()) {
			ScannerHandler.gLogger.putt("packet end pos: %d\n", curPos);
			ScannerHandler.gLogger.putt("full data length: %d\n", fullPacket.length());
			ScannerHandler.gLogger.putt("try to append rest data into global buffer: %d\n", fullPacket.length() - curPos - 1);
			m_strSavedData.append(fullPacket.toByteArray(), curPos + 1, fullPacket.length() - curPos - 1);
		}
		success = true;
		
		return success;
	}

	/**
	 * Returns data block reversed, as hex text
	 * 
	 * @param array
	 * @return
	 */
	private ByteArrayBuffer getDisplayable(byte[] array) {
		ScannerHandler.gLogger.putt("getDisplayable\n" );
		ByteArrayBuffer res = new ByteArrayBuffer(0);
		// Bytes come out in reverse order, two hex digits each, so {0x01, 0xAB} gives "AB01". An
		// empty array gives an empty buffer.
		int offset = array.length;
		while (offset != 0) {
			res.append(String.format("%02X", array[offset - 1]).getBytes(),	0, 2);
			--offset;
		}
		ScannerHandler.gLogger.putt("Displayable data lenbgth: %d\n", res.length());
		return res;
	}
	private static final byte[] getTagFromPacket(byte[] arrTagData) {
		if (arrTagData.length < 7) {
			ScannerHandler.gLogger.putt("packet length: %d\n", arrTagData.length);
			return null;
		}
		// Within the data block, byte 6 holds the tag length and the tag starts at byte 7. A
		// 15-byte block with byte 6 equal to 8 yields bytes 7..14.
		int tagLength = arrTagData[6] & 0xFF;
		ScannerHandler.gLogger.putt("TAG length: %d\n", tagLength);
		ScannerHandler.gLogger.putt("packet length: %d\n", arrTagData.length);
		if (tagLength > arrTagData.length - 7) {
			return null;
		}
		byte[] tagData = new byte[tagLength];
		System.arraycopy(arrTagData, 7, tagData, 0, tagLength);
		return tagData;
	}
	
	/**
	 * Calculates checksum for command data
	 * 
	 * @param arr	- command data
	 * @return		- checksum
	 */
	private static final int calculateChecksum(short[] arr)
	{
		// Needs a non-empty row. Since every value is below 0x100, the result fits in one byte.
		int crc = arr[0];
		for (int i = 1; i < arr.length; ++i)
			crc ^= arr[i];
		return crc;
	}
	
	/**
	 * Calculates checksum for block of data
	 * 
	 * @param arr	- buffer with data
	 * @param end	- index of last checked byte(exclude)
	 * @return		- checksum
	 */
	private static final int calculateChecksum(byte[] arr, int end)
	{
		// Bytes are sign-extended before the XOR, so the result may be negative. The caller masks
		// it to the low byte.
		int crc = arr[0];
		for (int i = 1; i < end; ++i)
			crc ^= arr[i];
		return crc;
	}
}
