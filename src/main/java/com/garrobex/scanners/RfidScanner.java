package com.garrobex.scanners;

import java.math.BigInteger;

/**
 * Base class for RFID scanners.
 */
public class RfidScanner extends Scanner {
	protected boolean m_bConstantRead = false;
	protected boolean m_bRssiPost = false;
	protected String m_strEpcPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[1];
	protected String m_strTidPostingFormat = "";
	protected String m_strUTidUPostingFormat = "";
	protected String m_strUserDataPostingFormat = "";
	protected String m_strDelimiter = "";

	protected boolean m_bEpcPost = true;
	protected boolean m_bTidPost = false;
	protected boolean m_bUTidUPost = false;
	protected boolean m_bUserDataPost = false;
	protected boolean m_isReadOnlyUserDataNDEF = false;

	protected int m_iUserDataSize = 64;

	protected int m_iEpcOffset = 0;


	RfidScanner(String scannerHandle, String address, ScannerCallbacks callback, int scanMode){
		super(scannerHandle, address, callback, scanMode);
	}	
	
	public void setConstantRead(boolean bConstantRead){
		m_bConstantRead = bConstantRead;
		ScannerHandler.gLogger.putt("RfidScanner.setConstantRead: %s\n", bConstantRead ? "true" : "false");
	}

	public void setRssiPost(boolean bRssiPost){
		m_bRssiPost = bRssiPost;
		ScannerHandler.gLogger.putt("RfidScanner.setRSSIpost: %s\n", bRssiPost ? "true" : "false");
	}

	public void setEpcPostingFormat(String epcPostingFormat){
		ScannerHandler.gLogger.putt("RfidScanner.setEpcPostingFormat: %s\n", epcPostingFormat);
		m_strEpcPostingFormat = epcPostingFormat;
		// Posting is off only when the format equals the first list entry. A null format throws
		// here.
		m_bEpcPost = !m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	public void setTidPostingFormat(String tidPostingFormat){
		ScannerHandler.gLogger.putt("RfidScanner.setTidPostingFormat: %s\n", tidPostingFormat);
		m_strTidPostingFormat = tidPostingFormat;
		m_bTidPost = !m_strTidPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	public void setUTidUPostingFormat(String uTidUPostingFormat){
		ScannerHandler.gLogger.putt("RfidScanner.setUTidUPostingFormat: %s\n", uTidUPostingFormat);
		m_strUTidUPostingFormat = uTidUPostingFormat;
		m_bUTidUPost = !m_strUTidUPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	public void setUserDataPostingFormat(String userDataPostingFormat){
		ScannerHandler.gLogger.putt("RfidScanner.setUserDataPostingFormat: %s\n", userDataPostingFormat);
		m_strUserDataPostingFormat = userDataPostingFormat;
		m_bUserDataPost = !m_strUserDataPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	public void setIsReadOnlyUserDataNDEF(boolean isReadOnlyUserDataNDEF){
		ScannerHandler.gLogger.putt("RfidScanner.setIsReadOnlyUserDataNDEF: %b\n", isReadOnlyUserDataNDEF);
		m_isReadOnlyUserDataNDEF = isReadOnlyUserDataNDEF;
	}

	public void setDelimiter(String delimiter){

		ScannerHandler.gLogger.putt("RfidScanner.setDelimiter: %s\n", delimiter);
		// A value that matches none of these leaves the current delimiter unchanged.
		if (delimiter.equalsIgnoreCase("space"))		//space
			m_strDelimiter = " ";
		if (delimiter.equalsIgnoreCase("comma"))	//comma
			m_strDelimiter = ",";
		if (delimiter.equalsIgnoreCase("dot"))		//dot
			m_strDelimiter = ".";
		if (delimiter.equalsIgnoreCase("off"))		//off
			m_strDelimiter = "";
		if (delimiter.equalsIgnoreCase(Constants.DATA_DELIMITER_NEWPOST[4]))
			m_strDelimiter = Constants.DATA_DELIMITER_NEWPOST[4];
	}

	public void setScanningTime(int duration){}

	public void setIntervalTime(int duration){}

	public void setPower(int power){}

	public void writeNDEFMessage(String URI_link, byte[] firstPartKey, int dataLength){

	}
	
	public void writeNDEFMessageWithReadCheck(String URI_link, byte[] firstPartKey, int dataLength){

	}

	/**
	 * Set user data size.
	 * @param size  user data size specified as: '64', '4', '2k'
	 */
	void setUserDataSize(String size){
		ScannerHandler.gLogger.putt("RfidScanner.setUserDataSize: %s\n", size);
		int multiplier = 1;

		if (size.endsWith("K") || size.endsWith("k")){
			size = size.substring(0, size.length() - 1);
			multiplier = 1024;
		}

		try {
			m_iUserDataSize = multiplier * Integer.parseInt(size);
			ScannerHandler.gLogger.putt("user data size in bytes: %d\n", m_iUserDataSize);
		} catch(NumberFormatException ex) {
			ScannerHandler.gLogger.putt("RfidScanner.setUserDataSize: invalid size, keeping %d: %s\n", m_iUserDataSize, ex.toString());
		}
	}

	/**
	 * Reverse the character order within every group of four characters.
	 */
	public static String hexToGenProb1(String hex){
		// Groups are taken left to right and each is reversed in place: "01234567" gives
		// "32107654", and "012345" gives "3210" then "54", so "321054". Input of length 0 or 1
		// gives "".
		int idx;
		int pos = 0;
		String result = "";

		if (hex == null || hex.length() <= 1)
			return result;
		
		try{
			/*
			 * Move every dword (0123) on corresponding elem (3210)
			 */
			for (pos = 0; pos < hex.length(); pos += 4) {     // note the increment is 4, since we're grabbing 4 at a time
				// A group is reversed only while five characters are left from pos. The last
				// group, even a full one of four, is always reversed in the catch block below.
				String sub = hex.substring(pos, pos + 5);     // throws once fewer than five digits remain
				for (idx = 0; idx < 4; idx++)
					result += sub.charAt(3 - idx);            // take characters in reverse as we go, forming a new string with the reversed sequence
			}
		}catch(IndexOutOfBoundsException ex){
			/*
			 * Reverse the remaining trailing digits
			 */
			if (pos < hex.length())
			{
				String sub = hex.substring(pos);     // grab the remaining digits
				for (idx = 0; idx < sub.length(); idx++)
					result += sub.charAt(sub.length() - 1 - idx);
			}
		}

		return result;
	}

	public static final String genProb1ToHex(String str){
		return str;
	}

	public static String formatEPC_TID_CSNData(String data, String formatSelected, String byteOrderSelected){
		ScannerHandler.gLogger.putt("formatEPC_TID_CSNData byte order: %s\n", byteOrderSelected);
		ScannerHandler.gLogger.putt("formatEPC_TID_CSNData converter: %s\n", formatSelected);

		// Bytes are reversed only for even-length input: "A1B2C3" becomes "C3B2A1". Odd-length
		// data keeps its order.
		if(data.length()%2 == 0 &&
				byteOrderSelected.contentEquals(Constants.DATA_POSTING_BYTE_ORDER[1])){
			ScannerHandler.gLogger.putt("change byte order to little endian\n");

			int byteLength = data.length();
			String inverseData = "";
			while(byteLength > 0){
				inverseData += data.substring(byteLength - 2, byteLength);
				byteLength -= 2;				
			}
			ScannerHandler.gLogger.putt("change byte order to little endian rsult = %s\n", inverseData);
			data = inverseData;
		}

		if (formatSelected.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])){
			ScannerHandler.gLogger.putt("newPACS received HEX values\n");
			//nothing to do get HEX as is
		}else if (formatSelected.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])){
			ScannerHandler.gLogger.putt("try to convert ASCII\n");
			//convert to ASCII
			String newPostData = hexToAscii(data);
			data = new String(newPostData);
		}else if (formatSelected.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[5])){
			ScannerHandler.gLogger.putt("try to convert gen-prob1\n");
			// This format decodes hex to characters first and then reverses each group of four
			// characters.
			String newPostData = hexToGenProb1(hexToAscii(data));
			data = new String(newPostData);
		}else if (formatSelected.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[6])){
			ScannerHandler.gLogger.putt("try to convert RFID Journal 2013\n");
			String newPostData = hexToRFIDJournal2013(data);
			data = new String(newPostData);
		}else{
			//convert to DEC
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC\n");
			data = hexToBigDec(data);	
		}
		ScannerHandler.gLogger.putt("formatEPC_TID_CSNData result: %s\n", data);
		return data;
	}

	protected static String formatUserData(String data, String formatSelected){
		ScannerHandler.gLogger.putt("selected converter: %s\n", formatSelected);
		if (formatSelected.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[1])){
			ScannerHandler.gLogger.putt("newPACS received HEX values\n");
			//nothing to do get HEX as is
		}else if (formatSelected.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[2])){
			ScannerHandler.gLogger.putt("try to convert ASCII\n");
			//convert to ASCII
			String newPostData = hexToAscii(data);
			data = new String(newPostData);
		}else if (formatSelected.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])){
			ScannerHandler.gLogger.putt("try to get NDEF\n");
			try{
				// toByteArray gives the minimal two's-complement form: leading zero bytes are
				// dropped, and 0x00 is prepended when the top bit is set. Empty or non-hex data is
				// caught below and returned unchanged.
				String NDEFMessage = getNdefRecordsFromUserData(new BigInteger(data, 16).toByteArray());
				if (NDEFMessage != null){
					ScannerHandler.gLogger.putt("### found NDEF records  newPACS it ###\n");
					data = NDEFMessage;
				}else
					ScannerHandler.gLogger.putt("###  NDEF records NOT found ###\n");
			}catch(NumberFormatException ex){
				ScannerHandler.gLogger.putt("formatUserData NumberFormatException %s\n", ex.toString());
			}
		}else if (formatSelected.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[6])){
			ScannerHandler.gLogger.putt("try to convert RFID Journal 2013\n");
			String newPostData = hexToRFIDJournal2013(data);
			data = new String(newPostData);
		}else{
			//convert to DEC
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC\n");
			data = hexToBigDec(data);
		}
		return data;
	}

	/**
	 * Helper method for converting data from hex to ASCII.
	 * Conversion stops at the first zero byte.
	 * @param hex input string to be converted
	 * @return ASCII string
	 */
	protected static String hexToAscii(String hex) {
		int i;
		ScannerHandler.gLogger.putt("try to convert HEX to ASCII\n");
		String ascii = new String("");
		int value = 0;

		if (hex == null || hex.length() <= 1)
			return ascii;

		byte[] values = hex.getBytes();

		// A leading 0x7F character is skipped, so pairs are read from index 1.
		if(((short)values[0]) == 0x7F)
			i = 1;
		else
			i = 0;

		// A trailing odd character is ignored. A non-hex pair counts as zero and ends the output:
		// "41420043" gives "AB".
		for (; i < values.length - 1; i += 2) {
			String nextByte = hex.substring(i, i+2);
			try{
				value = Integer.decode("0x"+nextByte);
			}catch(NumberFormatException ex){
				value = 0;
				ScannerHandler.gLogger.putt("hexToAscii.NumberFormatException\n");
			}
			if (value == 0)
				break;
			ascii += String.format("%c", value);
		}
		return ascii;
	}

	protected static String arrayToString(byte[] data, int length) {
		String hex = new String("");
		int i;

		// A length of -1 means the whole array.
		if (length == -1)
			length = data.length;

		for (i = 0; i < length; i++)
			hex += String.format("%02X", data[i]);

		return hex;
	}

	/**
	 * Convert hex to decimal value.
	 * @param hex  string to convert
	 * @return converted to decimal string
	 */
	protected static String hexToDec(String hex) {
		int i;
		String decimal = new String("");
		int value;

		byte[] values = hex.getBytes();

		// Byte values are joined with no separator: "0A0B" gives "1011". A non-hex pair clears
		// what was collected so far, but later pairs are still appended.
		for (i = 0; i < values.length - 1; i += 2) {
			String nextByte = hex.substring(i, i+2);
			try{
				value = Integer.decode("0x"+nextByte);
				decimal += String.format("%d", value);
			}catch(NumberFormatException ex){
				decimal = "";
			}
		}
		return decimal;
	}

	protected static String hexToBigDec(String hex) {
		ScannerHandler.gLogger.putt("hexToBigDec: \"%s\"\n", hex);
		BigInteger bigVal = null;
		try{
			//Truncate \r\n forConverting
			if (hex.endsWith("\r\n")){
				bigVal = new BigInteger(hex.replace("\r\n", ""), 16);
			}else{
				bigVal = new BigInteger(hex, 16);
			}
			ScannerHandler.gLogger.putt("hexToBigDec result: \"%s\"\n", bigVal.toString());
			return bigVal.toString();
		}catch(NumberFormatException ex){
			ScannerHandler.gLogger.putt("unable to convert hex to DEC: %s\n", ex.toString());
		}
		return "";
	}

	/**
	 * Helper method for converting integer size to 'number bytes' or 'number kbytes' string.
	 * @param size number of bytes
	 * @return string 'number bytes' or 'number kbytes'
	 */
	public static String prepareUserDataSizeMsg(int size){
		String sizeMsg;
		// From 8 KB upward the size is shown in whole kbytes, truncated: 9000 gives "8 kbytes" and
		// 4096 gives "4096 bytes".
		if (size >= 8*1024)
			sizeMsg = Integer.toString(size/1024) + " kbytes";
		else
			sizeMsg = Integer.toString(size) + " bytes";

		return sizeMsg;
	}

	/**
	 * Helper method for converting array of bytes to hex string.
	 * @param data  bytes array
	 * @return output hex string
	 */
	public static String binToHex(byte[] data) {
		int i;
		String hex = new String("");

		// Null input gives "".
		if (data != null)
			for (i = 0; i < data.length; i++)
				hex += String.format("%02X", data[i]);

		return hex;
	}

	/* byte[] <- hex */
	public static byte[] asciiToHex(String hex) {
		ByteArrayBuffer data = new ByteArrayBuffer(1);
		int value;

		// Odd input gets a leading zero: "ABC" becomes "0ABC", giving 0x0A, 0xBC. Non-hex pairs
		// are skipped, so the array can come out shorter.
		if ((hex.length() % 2) == 1)
			hex = "0" + hex;

		byte[] values = hex.getBytes();
		for (int i = 0; i < values.length - 1; i += 2) {
			String nextByte = hex.substring(i, i + 2);
			try {
				value = Integer.decode("0x" + nextByte);
				data.append(value);
			} catch (NumberFormatException ex) {
				ScannerHandler.gLogger.putt("can't convert block to int: %s\n", nextByte);
			}
		}
		return data.toByteArray();
	}

	/**
	 * Decode data according to RFID Journal 2013.
	 * Bytes are read from the end to the start. Start (0x02) and end (0x1A) markers
	 * and null bytes are dropped, the 0x14 separator is replaced with a comma.
	 * @param data hex to decode
	 * @return decoded data
	 */
	public static String hexToRFIDJournal2013(String data){
		ScannerHandler.gLogger.putt("hexToRFIDJournal2013\n");
		ScannerHandler.gLogger.putt("data in Scanfob hex: %s\n", data);

		String ascii = new String("");
		if (data == null || data.length() <= 1)
			return ascii;

		int value;

		//walk the byte pairs from the end
		for (int i = (data.getBytes()).length - 1; i > 0; i -= 2) {
			String nextByte = data.substring (i - 1, i + 1);
			try{
				value = Integer.decode("0x"+nextByte);
			}catch(NumberFormatException ex){
				ScannerHandler.gLogger.putt("Integer.decode NumberFormatException %s\n", ex.getMessage());
				continue;
			}
			ScannerHandler.gLogger.putt("decoded value: %d\n", value);
			if(value == 0x02){
				ScannerHandler.gLogger.putt("start marker found\n");
			}else if(value == 0x1A){
				ScannerHandler.gLogger.putt("end marker found\n");
			}else if(value == 0x00){
				ScannerHandler.gLogger.putt("null found, don't place it\n");
			}else{
				if(value == 0x14){
					value = 44;
					ScannerHandler.gLogger.putt("separator found\n");
				}
				ascii += String.format("%c", value);
			}
		}
		ScannerHandler.gLogger.putt("data in ascii after decoding: %s\n", ascii);
		return ascii;
	}

	public static final String convertToScanfob(String inputHexStr){
		String result = "", current = "";
		String input = inputHexStr;
		ScannerHandler.gLogger.putt("convert to Scanfob format\n");
		// Input length must be even. With an odd length, the last step asks for substring(-1, 1)
		// and throws.
		for(int count = input.length(); count > 0; count -= 2){
			current = input.substring(count - 2, count) + current;
			// Each 4-byte group keeps its inner order, but groups are output last-first:
			// "0011223344556677" gives "4455667700112233". A leftover of fewer than 4 bytes is
			// dropped.
			if(current.length() == 8){
				result += current;
				current = "";
			}
		}
		return result;
	}

	/**
	 * Determine card type based on data returned after detection.
	 *  
	 * @param atqa response
	 * @param sak   response
	 * @param ats   response, is not used yet
	 * @param uid   actual card UID/serial number
	 * @return card type
	 */
	public static final int getCardType(byte[] atqa, byte sak, byte[] ats, byte[] uid){
		// atqa must hold at least two bytes. sak is compared unsigned, and a null uid always gives
		// 0. ats is not read.
		if( (atqa[0]==0x00) && (atqa[1]==0x04) && ((sak&0xFF)==0x08) && (uid!=null) && (uid.length==4)){
			return 1;
		}
		if( (atqa[0]==0x00) && (atqa[1]==0x44) && ((sak&0xFF)==0x00) && (uid!=null) && (uid.length==7) ){
			return 2;
		}
		if( (atqa[0]==0x03) && (atqa[1]==0x44) && ((sak&0xFF)==0x20) && (uid!=null) && (uid.length==7) ){
			return 3;
		}

		return 0;
	}
	
	protected void WriteIdReturn(){
		SendMessage(158, -1, null);
	}
}
