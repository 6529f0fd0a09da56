/*
 * Drives an RFID reader that takes short ASCII commands ended by a carriage return (0x0D), on top
 * of RfidScanner. startConfig sends a bare CR and queues the tag-type and version commands.
 * sendCommand builds each command's bytes, and processCommandResponse parses each reply, then
 * sends the next queued command or calls finishMode. Writing splits the user data on newlines into
 * pages and sends one WB command per page. Reading issues one RB command per extra page once a tag
 * payload arrives. CMD_DATA is static and patched in place, so all instances share its rows, and a
 * Timer defers a read or write while m_iMode is not 0.
 */
package com.garrobex.scanners;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class idChampDX1Scanner extends RfidScanner {
	String TAG = "idChampDX1";
	/**
	 * Command ids double as row indexes into CMD_DATA, so each value must match the position of
	 * its row there.
	 */
	protected static final byte CMD_SET_TAG_TYPE = 0x01;
	protected static final byte CMD_SET_LTG = 0x02;
	protected static final byte CMD_READ_RSD = 0x03;
	protected static final byte CMD_READ_VER = 0x04;
	protected static final byte CMD_WRITE_BLOCK = 0x05;
	protected static final byte CMD_READ_BLOCK = 0x06;
	protected static final byte CMD_BEEP_ON = 0x07;
	protected static final byte CMD_BEEP_OFF = 0x08;
	protected static final byte CMD_RAT = 0x09;
	protected static final byte CMD_WAT = 0x0A;
	protected static final byte CMD_WRITE_EM4100 = 0x0B;
	protected static final byte CMD_READ_EM4100 = 0x0C;
	protected static final byte CMD_SET_DEFAULT_TRANSPONDER = 0x0D;
	protected static final byte CMD_EMPTY = 0x0E;
	protected int m_iResponseCode = 0;
	/**
	 * One row per command id. Empty rows belong to commands whose bytes are built elsewhere
	 * (WRITE_BLOCK) or that have none here. The last row, used for CMD_EMPTY, is a lone CR.
	 * Characters at index 2 (and 3 for RB) are overwritten by the make* methods before sending.
	 */
	protected static byte[][] CMD_DATA = new byte[][] {
		new byte[] {}, 
		new byte[] {'S', 'T', '3',		0x0D}, // SET_TAG_TYPE
		new byte[] {'L', 'T', 'G',		0x0D}, // SET_LTG
		new byte[] {'R', 'S', 'D',		0x0D}, // READ_RSD
		new byte[] {'V', 'E', 'R',		0x0D}, 
		new byte[] {}, // WRITE_BLOCK 
		new byte[] {'R', 'B', '0', '1',	0x0D}, // READ_BLOCK 
		new byte[] {'S', 'B', '1',		0x0D}, // BEEP_ON
		new byte[] {'S', 'B', '0',		0x0D}, // BEEP_OFF
		new byte[] {}, 
		new byte[] {},
		new byte[] {},
		new byte[] {},
		new byte[] {'S', 'D', '2',		0x0D}, // DEFAULT_TRANSPONDER
		new byte[] {0x0D} };
	private int m_iDataOffset = 0;
	private String m_strUserData; 
	String[] strPages; // m_strUserData split by lines
	/**
	 * Zero-based index into strPages of the next page to write; the address sent is one higher.
	 */
	int iCurrentPage = 0;
	/**
	 * Zero-based count of pages already read; the next RB address is this value plus one.
	 */
	int iCurrentPageRead = 0;
	/**
	 * Total pages to read, including the one delivered with the tag payload; set by
	 * setUserDataSize.
	 */
	int iCountReadPages = 1;
	/**
	 * Numeric tag-type id that is turned into the digit of the ST and SD commands.
	 */
	byte iCurTagType = DX1TagType.FDXB_HDX.id;
	String m_strLatestEPC = "";
	String m_strLatestUD = "";
			
	DX1TagType tagType;
	public enum DX1TagType {
		EM4100(0), T55XX(1), FDXB_HDX(2), TIRIS(3), EM4205_EM4305(4);
		 
		private final byte id;
		/**
		 * The id is narrowed to a byte so it can be added straight into a command character.
		 */
		DX1TagType(int id) { this.id = (byte)id; }
		public int getType() { return id; }
	}
	
	Context mContext;
	
	public idChampDX1Scanner(String address, String name,
			ScannerCallbacks callbacks, int iMode, Context context) {
		super(address, name, callbacks, iMode);
		ScannerHandler.gLogger.putt("idChampDX1Scanner scanner object created\n");
		
		mContext = context;
		
		m_iScannerType = 32;
		m_iActionByte = 0x0D;
		m_iStartByte = 0;
		
		tagType = DX1TagType.TIRIS;
		
		ScannerHandler.gLogger.putt("idChampDX1Scanner scanner object created END\n");
	}
	
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("idChampDX1Scanner.startConfig\n");
		super.startConfig();
		
		// Retry count for commands sent during configuration and later.
		m_iCmdRetry = 3;
		ScannerParams params = scan_params;
		tagType = getTagType(params);
		ScannerHandler.gLogger.putt("idChampDX1Scanner getTagType: %d\n", tagType.getType());
		
		iCurTagType = tagType.id;
		// FDXB_HDX tags post no user data and TIRIS tags post no EPC, so formatData and
		// parsePacket skip that part.
		if( iCurTagType == DX1TagType.FDXB_HDX.getType() )
			super.m_bUserDataPost = false;
		else
		if( iCurTagType == DX1TagType.TIRIS.getType() )
			super.m_bEpcPost = false;
				
		// The bare CR goes out first; the two queued commands follow one per reply via
		// getNextCommand. An error reply to the CR is not shown as a dialog.
		putCommand(CMD_SET_TAG_TYPE);
		putCommand(CMD_READ_VER);
		sendCommand(CMD_EMPTY);
	}
	
	private DX1TagType getTagType(ScannerParams scan_params)
	{
		// Any mode string that matches none of the five names falls back to TIRIS.
		if( scan_params.rfid_scanfob_nfc_mode.equals(Constants.DX1_TAG_TYPE[0]) ) return DX1TagType.EM4100; else
		if( scan_params.rfid_scanfob_nfc_mode.equals(Constants.DX1_TAG_TYPE[1]) ) return DX1TagType.T55XX; else
		if( scan_params.rfid_scanfob_nfc_mode.equals(Constants.DX1_TAG_TYPE[2]) ) return DX1TagType.FDXB_HDX; else
		if( scan_params.rfid_scanfob_nfc_mode.equals(Constants.DX1_TAG_TYPE[3]) ) return DX1TagType.TIRIS; else
		if( scan_params.rfid_scanfob_nfc_mode.equals(Constants.DX1_TAG_TYPE[4]) ) return DX1TagType.EM4205_EM4305; else
		return DX1TagType.TIRIS;
	}
	
	void makeTagTypeCommand(byte tagType)
	{
		// Adding 0x30 turns ids 0 to 4 into the ASCII digits '0' to '4'; for example TIRIS (3)
		// gives 0x33, so the row reads "ST3\r".
		CMD_DATA[CMD_SET_TAG_TYPE][2] = (byte)(tagType + 0x30);
	}
	
	void makeDefaultTransponderCommand(byte tagType)
	{
		// Same digit conversion as for ST; TIRIS gives "SD3\r".
		CMD_DATA[CMD_SET_DEFAULT_TRANSPONDER][2] = (byte)(tagType + 0x30);
	}
	
	protected byte[] makeWriteCurrentPageCommand(DX1TagType tagType)
	{
		// Only TIRIS gets a write command; every other tag type returns null.
		if( tagType.getType() == DX1TagType.TIRIS.getType() )
			return makeWriteCurrentPageCommandTIRIS();
		else
			return null;
	}

	protected byte[] makeWriteCurrentPageCommandTIRIS()
	{ // one row of m_strUserData, padded with '0' to 16 characters
		final int MAX_ROW_SIZE = 16;
		byte[] cmd = null;
		String data = strPages[iCurrentPage];
		if( data != null )
		{
			ScannerHandler.gLogger.putt(String.format("idChampDX1Scanner.makeWriteCurrentPageCommandTIRIS:\n%s\n",data));
			byte[] bData = data.getBytes();
			// Page text longer than 16 bytes is cut to 16.
			int iSize = bData.length <= MAX_ROW_SIZE ? bData.length : MAX_ROW_SIZE;
			// "WB" + page address (2 hex digits) + data + "\r"
			String sAddr = String.format("%02X",iCurrentPage+1);
			
			// Layout is 'W','B', two address chars, 16 data bytes and a CR, 21 bytes in all.
			cmd = new byte[21];
			
			cmd[0] = 'W';
			cmd[1] = 'B';
			cmd[2] = (byte)sAddr.charAt(0);
			cmd[3] = (byte)sAddr.charAt(1);
			
			// For the page "ABC" at index 0 the result is "WB01ABC" followed by thirteen '0'
			// characters and a CR.
			System.arraycopy(bData, 0, cmd, 4, iSize);
			
			int i=4+iSize;
			for(; i < 20; i++)
				cmd[i] = '0';
			cmd[20] = 0x0D;
			
			// This decoded string is only used for the log line below.
			String s = "";
			try {
				s = new String( cmd, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ScannerHandler.gLogger.putt(String.format("idChampDX1Scanner.makeWriteCurrentPageCommandTIRIS formatted:\n%s\n", s));
		}

		return cmd;
	}

	protected byte[] makeReadPageCommandTIRIS(byte addr)
	{ // "RB%02X\r"
		// For address 1 the row becomes "RB01\r". The shared static row itself is returned, so a
		// later call overwrites it.
		String sAddr = String.format("%02X",addr);
		CMD_DATA[CMD_READ_BLOCK][2] = (byte)sAddr.charAt(0);
		CMD_DATA[CMD_READ_BLOCK][3] = (byte)sAddr.charAt(1);
		return CMD_DATA[CMD_READ_BLOCK];
	}
	
	@Override
	protected void sendCommand(int iCommand) {
		ScannerHandler.gLogger.putt("idChampDX1.sendCommand: %d\n", iCommand);
		// Cleared so a status code from an earlier reply is not read as this command's result.
		m_iResponseCode = 0;
		super.sendCommand(iCommand);
		switch (iCommand) {
		case CMD_SET_TAG_TYPE:
			makeTagTypeCommand(iCurTagType);
			sendData(CMD_DATA[iCommand]);
			break;
		case CMD_SET_DEFAULT_TRANSPONDER:
			makeDefaultTransponderCommand(iCurTagType);
			sendData(CMD_DATA[iCommand]);
			break;
		case CMD_WRITE_BLOCK:
			sendData(makeWriteCurrentPageCommand(tagType));
			break;
		case CMD_READ_BLOCK:
			// The stored count is zero-based, so after one page read this requests address 02.
			sendData(makeReadPageCommandTIRIS((byte)(iCurrentPageRead+1))); // page starts at 01
			break;
		default:
				sendData(CMD_DATA[iCommand]);
		}
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer data) {
		super.processCommandResponse(data);
		
		ScannerHandler.gLogger.putt("idChampDX1.processCommandResponse: LastCmdSent=%d\n", m_iLastCmdSent);
		// -1 marks a reply that is not a status code. Only an exactly two-character payload is
		// checked against OK or ?0 to ?4. This calls the base parsePacket directly, not the
		// override below.
		m_iResponseCode = -1;
		boolean bCmdProcessed = super.parsePacket(data);
		if( bCmdProcessed )
		{
			if( m_strTrueData.length() == 2 )
			{
				m_iResponseCode = parseResponseCode(m_strTrueData);
				// Error codes are shown to the user, except for the reply to the bare CR sent at
				// the start of configuration.
				if( m_iResponseCode != 0 && m_iLastCmdSent != CMD_EMPTY ) showConformationDialog(String.format("Reader returned error: %s", responseCodeToString(m_iResponseCode)));
			}
			
			ScannerHandler.gLogger.putt("idChampDX1.processCommandResponse:parsePacket.res=%B ResponseCode:%d[%s]  data[l=%d]:%s\n", bCmdProcessed,m_iResponseCode, responseCodeToString(m_iResponseCode), m_strTrueData.length(), m_strTrueData);
			
			switch( m_iLastCmdSent )
			{
				case CMD_READ_VER:
					if( isFirstConfig )
					{
						showToast(String.format("FIRMWARE VERSION: %s", m_strTrueData));
						isFirstConfig = false;
					}
					break;
				case CMD_WRITE_BLOCK:
					if( m_iResponseCode == 0 )
					{
						// Each OK moves to the next page. When every page is written, message 129
						// carries 1. A failure sends 129 with 0 and clears the queue, so no
						// further pages are sent.
						iCurrentPage++;
						if( strPages != null ) ScannerHandler.gLogger.putt("idChampDX1.processCommandResponse: iCurrentPage:%d [%d]\n", iCurrentPage, strPages.length);
						if( iCurrentPage == strPages.length ) 
						{
							showToast("User Data written OK");
							SendMessage(129, 1, null);
						}
					}else
					{	
						showToast("Could not write User Data: " + responseCodeToString(m_iResponseCode)); 
						SendMessage(129, 0, null);
						m_lstCommands.clear();
					}
					break;
				case CMD_READ_BLOCK:
					ScannerHandler.gLogger.putt("idChampDX1. READ_BLOCK:Page=%d Res=%d\n",iCurrentPageRead,m_iResponseCode);
					// A -1 here means the reply was page content, not a status. It is appended to
					// m_strLatestUD, with the delimiter between pages unless the delimiter is
					// DATA_DELIMITER_NEWPOST[4]; in that case each page is posted at once.
					// Returning false waits for the status reply, which is what advances the page
					// count.
					if( m_iResponseCode == -1 )
					{
						String strUD = super.formatUserData(m_strTrueData, m_strUserDataPostingFormat);
						if( m_strLatestUD.length() > 0 && !m_strDelimiter.equals(Constants.DATA_DELIMITER_NEWPOST[4]) ) m_strLatestUD += m_strDelimiter;
						m_strLatestUD += strUD;
						
						ScannerHandler.gLogger.putt("detected UD: %s\n", m_strLatestUD);
						
						if( m_strDelimiter.equals(Constants.DATA_DELIMITER_NEWPOST[4]) && m_strLatestUD.length() > 0 )
						{ 
							super.postData(m_strLatestUD);
							m_baTrueData.clear();
							m_strTrueData = "";
							m_strLatestUD = "";
						}
						
						bCmdProcessed = false;
					}else
					{	
						// Any status reply, including an error code, counts the page as done.
						iCurrentPageRead++;
						ScannerHandler.gLogger.putt("idChampDX1. Page=%d\n",iCurrentPageRead);
					}
					
					// After the last page the collected data is posted, and bCmdProcessed becomes
					// true so the next queued command or finishMode follows.
					if( iCurrentPageRead == iCountReadPages ) 
					{
						ScannerHandler.gLogger.putt("idChampDX1.last part data received\n");
						postUserData();
						m_strLatestUD = "";

						bCmdProcessed = true;
					}
					break;
				default:
					break;
			}
		
		
		// Chains the command queue: each processed reply triggers the next send until the queue is
		// empty.
		if( bCmdProcessed )
		{
			int nextCommand = getNextCommand();
			if (nextCommand > -1) {
				sendCommand(nextCommand);
			} else {
				super.finishMode();
			}
		}
		}
		ScannerHandler.gLogger.putt("idChampDX1.processCommandResponse: return %B\n", bCmdProcessed);
		return bCmdProcessed;
	}
	
	void postUserData()
	{
		// Buffers are cleared before posting so the same bytes are not parsed again as a new
		// packet.
		m_baTrueData.clear();
		m_strSavedData.clear();
		m_strTrueData = "";
		super.postData(m_strLatestUD);
		m_strLatestUD = "";
		showProgress(false, null);
	}
	
	@Override
	protected void noResponse() {
		ScannerHandler.gLogger.putt("idChampDX1.noResponse\n");
		// Mode 6 is set by writeUserDataLocal, so the write progress indicator is hidden when a
		// block write gets no reply.
		if( m_iMode == 6)
		{
			if( m_iLastCmdSent == CMD_WRITE_BLOCK ) 
				showProgress(false, null);
		}
		super.noResponse();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer data) {
		// Two-character status replies are consumed here: buffers are cleared and true is
		// returned. Any other payload is a tag read, posted directly or used to start a multi-page
		// read, and false is returned.
		boolean res = super.parsePacket(data);
		ScannerHandler.gLogger.putt("idChampDX1.parsePacket: %B\n", res);
		if( res )
		{
			if( m_strTrueData.length() == 2 )
			{
				int iResponseCode = parseResponseCode(m_strTrueData);
				if( iResponseCode >= 0 )
				{
					ScannerHandler.gLogger.putt("idChampDX1.parsePacket.isResponse: %d\n", iResponseCode);
					m_baTrueData.clear();
					m_strSavedData.clear();
					m_strTrueData = "";
					res = true;
				}
			}else
			if( m_bUserDataPost && iCountReadPages > 1 )
			{ 
				// The tag payload is kept as the first page, so reading resumes at page 2.
				m_strLatestEPC = m_strTrueData;	
				m_strLatestUD = super.formatUserData(m_strTrueData, m_strUserDataPostingFormat);

				ScannerHandler.gLogger.putt("detected UD: %s\n", m_strLatestUD);
				
				if( m_strDelimiter.equals(Constants.DATA_DELIMITER_NEWPOST[4]) && m_strTrueData.length() > 0 )
				{ 
					String strUD = super.formatUserData(m_strTrueData, m_strUserDataPostingFormat);
					super.postData(strUD);
					m_strLatestUD = "";
				}
				
				ScannerHandler.gLogger.putt("idChampDX1.parsePacket. m_strLatestEPC_ud= %s\n", m_strLatestEPC);

				// Set to 1 so the RB commands ask for addresses 02 up to iCountReadPages. With
				// four pages, prepareReadUD issues three reads: 02, 03 and 04.
				iCurrentPageRead = 1;
				m_baTrueData.clear();
				m_strSavedData.clear();
				m_strTrueData = "";
				
				m_lstCommands.clear();
				// If another mode is active, the read starts from the timer; otherwise it starts
				// now.
				if( m_iMode != 0 )
					startWaitAnswerTimer(8);
				else
					prepareReadUD();
				res = false;
				showProgress(true, "Reading tag...");
			}else
			{	
				// Single-read path: the same payload serves as both EPC and user data, and
				// formatData picks which parts to post.
				m_strLatestEPC = m_strTrueData;
				m_strLatestUD = m_strTrueData;
				
				ScannerHandler.gLogger.putt("idChampDX1.parsePacket. m_strLatestEPC= %s\n", m_strLatestEPC);
							
				m_baTrueData.clear();
				m_strTrueData = "";
				String strData = formatData();
				super.postData(strData);
				res = false;
			}
		}
		return res;
	}
	
	public void prepareReadUD()
	{
		ScannerHandler.gLogger.putt("idChampDX1.prepareReadUD\n");
		
		// Mode 8 matches the case the timer task uses to call this method.
		m_iMode = 8;
		
		int i = 2;
		// Pages 2 to iCountReadPages-1 are queued and one more is sent now, so iCountReadPages-1
		// reads in all.
		for(; i < iCountReadPages; i++) putCommand(CMD_READ_BLOCK);	
			
		sendCommand(CMD_READ_BLOCK);
	}
	
	public void writeUserData(String data, int iOffset) {
		ScannerHandler.gLogger.putt("idChampDX1.writeUserData\n");
		
		m_strUserData = data;
		// Each newline-separated line becomes one page: "a\nb" gives two pages. String.split drops
		// trailing empty lines.
		strPages = m_strUserData.split("\n");
		m_iDataOffset = iOffset;
		
		// While another mode is active, the write is deferred to the timer; mode 6 makes it call
		// writeUserDataLocal.
		if( m_iMode != 0 )
			startWaitAnswerTimer(6);
		else
			writeUserDataLocal();
	}
	
	public void writeUserDataLocal()
	{
		if( strPages != null && strPages.length > 0)
		{
			ScannerHandler.gLogger.putt("idChampDX1.writeUserData[pages: %d]: %s\n", strPages.length, m_strUserData);
			
			m_iMode = 6;
			
			m_lstCommands.clear();
			
			iCurrentPage = 0;
			
			// strPages.length-1 writes are queued and one is sent now, one WB per page in order.
			for(int i = 1; i < strPages.length; i++) putCommand(CMD_WRITE_BLOCK);	
				
			sendCommand(CMD_WRITE_BLOCK);
		}
	}
	
	public void readUserData(int iOffset, int iLength, String postUrl)
	{
		ScannerHandler.gLogger.putt("idChampDX1.readUserData: iOffset:%d iLength:%d\n", iOffset, iLength);
	}
	
	@Override
	void setUserDataSize(String sizeMB) {
		ScannerHandler.gLogger.putt("idChampDX1.setUserDataSizePages: %s\n", sizeMB);
		try
		{
			// Non-numeric input keeps the previous count. Any count above 17 is reset to 1.
			iCountReadPages = Integer.parseInt(sizeMB);
			ScannerHandler.gLogger.putt("user data size in pages: %d\n", iCountReadPages);
		}catch(NumberFormatException e){
		}
		
		if( iCountReadPages > 17 ) iCountReadPages = 1;
	}
	
	TimerTask taskTimeoutTimeout = null;
	Timer timerTimeoutTimeout = null;
	
	protected void startWaitAnswerTimer(final int mode)
	{
		ScannerHandler.gLogger.putt("idChampDX1Scanner.startAnswerTimer\n");
		
		stopWaitAnswerTimer();

		// The task stops its own timer before working, so although it is scheduled at a fixed rate
		// it acts once. It runs on the Timer's thread, not the caller's.
		taskTimeoutTimeout = new TimerTask() {
		        public void run() {
		        	stopWaitAnswerTimer();
		        	
		        	switch( mode )
		        	{
		        	case 8: prepareReadUD(); 
		        		break;
		        	case 6: writeUserDataLocal();
		        		break;
		        	}
		        }
		};
		
		if (taskTimeoutTimeout != null)
		{
			// First run after 300 ms.
			final int DELAY = 300;
			timerTimeoutTimeout = new Timer();
			if( timerTimeoutTimeout != null )
				timerTimeoutTimeout.scheduleAtFixedRate(taskTimeoutTimeout, DELAY, DELAY);
			else
				ScannerHandler.gLogger.putt("idChampDX1Scanner.startAnswerTimer. timerAnswerTimeout = null\n");
		}else
			ScannerHandler.gLogger.putt("idChampDX1Scanner.startAnswerTimer. taskAnswerTimeout = null\n");
	}
	
	
	/**
	 * Cancels and drops both the task and the timer, and does nothing when none is running.
	 */
	protected void stopWaitAnswerTimer()
	{
		ScannerHandler.gLogger.putt("idChampDX1Scanner.stopAnswerTimer\n");
		if( taskTimeoutTimeout != null )
		{
			taskTimeoutTimeout.cancel();
			taskTimeoutTimeout = null;
		}
		
		if( timerTimeoutTimeout != null )
		{
			timerTimeoutTimeout.cancel();
			timerTimeoutTimeout = null;
		}
	}
	
	
	protected String formatData()
	{
		String strResultData = "";
		
		// Result is the formatted EPC, then the delimiter, then the formatted user data; either
		// part is left out when its flag is off.
		if( m_bEpcPost )
			strResultData = super.formatEPC_TID_CSNData(m_strLatestEPC,
                                                                                m_strEpcPostingFormat,
                                                                                scan_params.byteOrderPost);
		if( m_bUserDataPost )
		{
			String strUD = super.formatUserData(m_strLatestUD,
					m_strUserDataPostingFormat);
			if (strResultData.length() > 0)
				strResultData += m_strDelimiter;
			strResultData += strUD;
		}
		return strResultData;
	}
	
	private int parseResponseCode(String data)
	{
		ScannerHandler.gLogger.putt("idChampDX1.parseResponseCode: %s\n", data);
		int iResult = -1;
		// Maps OK to 0 and ?0 to ?4 to codes 1 to 5. Anything else gives -1, which callers treat
		// as data, not a status.
		if( data.equals("OK") ) {iResult = 0;} else
		if( data.equals("?0") ) {iResult = 1;} else
		if( data.equals("?1") ) {iResult = 2;} else
		if( data.equals("?2") ) {iResult = 3;} else
		if( data.equals("?3") ) {iResult = 4;} else
		if( data.equals("?4") ) {iResult = 5;}
		
		return iResult;
	}
	
	private String responseCodeToString(int iResponseCode)
	{
		String sResult = "Unknown error";
		switch(iResponseCode)
		{
			case 0: sResult = "Successful"; break;
			case 1: sResult = "Command not understood"; break;
			case 2: sResult = "Tag not present"; break;
			case 3: sResult = "Tag failure to Read/Write"; break;
			case 4: sResult = "Access to Block 0 not allowed"; break;
			case 5: sResult = "Page address invalid for this tag"; break;
		}
		return sResult;
	}
}
