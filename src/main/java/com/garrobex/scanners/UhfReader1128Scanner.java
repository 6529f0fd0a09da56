/*
 * Drives an RFID reader that speaks a line-based text protocol and turns its replies into posted
 * tag data. startConfig queues the inventory or single-press command and sends the switch-user
 * command at once. Each reply handled by processCommandResponse has its prefix stripped, is acted
 * on, and triggers the next queued command until the queue is empty. When an EPC arrives and TID,
 * UTIDU or user data is wanted, read commands are queued for that EPC, and their replies are
 * merged with the stored EPC by mergeData, each field in its own format. The command text the
 * reader echoes in a CS line is kept, so a later RD reply can be told apart as a user-data or TID
 * read.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import java.math.BigInteger;

public class UhfReader1128Scanner extends RfidScanner {
	/**
	 * Holds the latest complete reply line cut from the saved buffer by processStandardResponse,
	 * prefix included until processCommandResponse strips it.
	 */
	String m_strResponse = "";
	
	private static final int CMD_CS = 0;
	private static final int CMD_EP = 1;
	private static final int CMD_BC = 2;
	private static final int CMD_DT = 3;
	private static final int CMD_DA = 4;
	private static final int CMD_PC = 5;
	private static final int CMD_CR = 6;
	private static final int CMD_OK = 7;
	private static final int CMD_ME = 8;
	private static final int CMD_ER = 9;
	private static final int CMD_SP = 10;
	private static final int CMD_RD = 11;
	
	/**
	 * Raw command bytes indexed by the command value passed to sendCommand; slots 1, 2 and 8 hold
	 * the single-press, switch-user and CMD_INVENTORY_1TAG commands, while commands 3 to 7 are
	 * built at send time. The array is static, so setPower's rewrites apply to every instance.
	 */
	private static final byte[][] CMD_DATA = {
		{
			
		},
		{	// set single press
			'.', 's', 'p', ' ', '-', 's', ' ', '.', 'i', 'v', ' ', '-', 'x', ' ', '-', 'q', 'l', ' ', 'a', 'l', 'l', ' ',
			'-', 'q', 's', ' ', 's', '0', '\r', '\n',
		},
		{	// set switch user
			'.', 's', 'a', ' ', '-', 's', ' ', 'u', 's', 'r', '\r', '\n',
		},
		{	// start inventory
			'.', 'i', 'v', ' ', '-', 'q', 's', ' ', 's', '0', '\r', '\n',
		},
		{
			
		},
		{
			
		},
		{
			
		},
		{
			
		},
		{
			'.', 's', 'p', ' ', '-', 's', ' ', '.', 'i', 'v', ' ', '-', 'x', ' ', '-', 'f', 's', ' ', 'o', 'n', '\r', '\n',
		}
	};
	
	/**
	 * Reply prefixes indexed by the CMD_CS..CMD_RD values; detectCommand takes the first entry a
	 * line starts with, so order matters, and "BC:", "OK:" and "ER:" carry no trailing space, so
	 * they match even when nothing follows the colon.
	 */
	private static final String[] CMD_NAMES = {
		"CS: ",
		"EP: ",
		"BC:",
		"DT: ",
		"DA: ",
		"PC: ",
		"CR: ",
		"OK:",
		"ME: ",
		"ER:",
		"SP: ",
		"RD: "
	};
	
	/**
	 * Session number written after "-qs s" in the start-trigger command; it stays 0 here, giving
	 * "s0".
	 */
	private int m_iSessionID = 0;

	/**
	 * Extra option appended to the start-trigger command; empty until setPower sets it, e.g. "
	 * -o15".
	 */
	private String m_strPowerOption = "";

	/**
	 * Tag values kept between replies: the EPC that read commands select on, the TID and UTIDU
	 * split from a TID read, the user data, and the command text the reader last echoed in a CS
	 * line.
	 */
	private String m_strLatestUD = "", m_strLatestEPC = "", m_strLatestTid = "", m_strLatestUTidU = "", m_strLastCmd = "";
	
	/**
	 * Command values for sendCommand and the queue; 1, 2 and 8 send fixed bytes from CMD_DATA, and
	 * 3 to 7 are formatted from current state in sendCommand.
	 */
	protected static final byte CMD_SET_SINGLE_PRESS  	        = (byte)0x01;//Custom Mode
	protected static final byte CMD_SET_SWITCH_USER     		= (byte)0x02;//Custom Mode
	protected static final byte CMD_START_TRIGGER              	= (byte)0x03;//Custom Mode
	protected static final byte CMD_READ_USER_DATA              = (byte)0x04;
	protected static final byte CMD_READ_TID                    = (byte)0x05;
	protected static final byte CMD_READ_UTIDU                  = (byte)0x06;
	protected static final byte CMD_READ_FUL_TID 		  	    = (byte)0x07;	
	protected static final byte CMD_INVENTORY_1TAG 			= (byte)0x08;

	UhfReader1128Scanner(String strAddr, String strName, ScannerCallbacks callbacks, final int scannerId) {
		super(strAddr, strName, callbacks, scannerId);
		
		m_iScannerType = 17;
		m_iActionByte = 13;
		
		gLogger.putt( "UHF1128 scanner object created\n" );
	}
	
	/**
	 * Sends one command after the base-class bookkeeping. Read commands select on the EPC stored
	 * from the last EP reply, so they only make sense after one has arrived. Offset and length
	 * pairs are: user data 0/64, TID 0/4, UTIDU 2/8, full TID 0/12. The builders halve each
	 * length, so 64 becomes -dl 20 in hex.
	 */
	@Override
	protected void sendCommand(int command) {
		gLogger.putt( "UhfReader1128Scanner.sendCommand1\n" );
		super.sendCommand(command);
		
		if (command == CMD_START_TRIGGER) {
			// Example: session 0 after setPower(5) gives ".iv -x -ql all -qs s0 -o15\r\n".
			String strSendData = String.format(".iv -x -ql all -qs s%d%s\r\n", m_iSessionID, m_strPowerOption);
			sendData(strSendData.getBytes());
		} else if (command == CMD_READ_USER_DATA) {
			sendData(makeReadUserDataCommand(0, 64, m_strLatestEPC));
		} else if (command == CMD_READ_TID) {
			sendData(makeReadTidCommand(0, 4, m_strLatestEPC));
		} else if (command == CMD_READ_UTIDU) {
			sendData(makeReadUTidUCommand(2, 8, m_strLatestEPC));
		} else if (command == CMD_READ_FUL_TID) {
			sendData(makeReadUTidUCommand(0, 12, m_strLatestEPC));
		} else {
			// Other values index CMD_DATA directly; a value past its nine slots throws
			// ArrayIndexOutOfBoundsException.
			sendData(CMD_DATA[command]);
		}
	}

	/**
	 * Sets mode 2, under which parsePacket does nothing. It queues either continuous inventory or
	 * single-press setup, depending on m_bConstantRead.
	 */
	@Override
	public void startConfig() {
		gLogger.putt( "UhfReader1128Scanner.startConfig [ConstantRead:%B]\n", m_bConstantRead );
		
		super.startConfig();
		
		m_iMode = 2;
		
		if (m_bConstantRead) {
			putCommand(CMD_START_TRIGGER);
		} else {
			putCommand(CMD_SET_SINGLE_PRESS);
		}
		
		// Sent directly, not queued; the queued command goes out once a reply has been handled by
		// processCommandResponse.
		sendCommand(CMD_SET_SWITCH_USER);
	}
	
	/**
	 * Handles one buffered reply line per call. It returns true when the line had a known prefix
	 * (or the base class already returned true), and that result also sends the next queued
	 * command. With no complete line buffered, it returns the base result and does nothing else.
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer strData) {
		boolean rc = super.processCommandResponse(strData);
		
		gLogger.putt( "UhfReader1128Scanner.processCommandResponse\n" );
		
		int cmd_id;
		
		if (processStandardResponse()) {
			if ((cmd_id = detectCommand(m_strResponse)) >= 0) {
				String strCommandPrefix = CMD_NAMES[cmd_id];
				gLogger.putt( "detected command prefix %s\n", strCommandPrefix );
				// replace removes every occurrence of the prefix in the line, not just the leading
				// one.
				m_strResponse = m_strResponse.replace(strCommandPrefix, "");
				m_strTrueData = m_strResponse;
				
				rc = true;
			}
			
			// When no prefix matched, cmd_id is -1 and the default branch clears the data.
			switch (cmd_id) {
			case CMD_BC:
			{
				postData(m_strTrueData);
			}
			break;
			case CMD_EP:
			{
				gLogger.putt("detected EPC in command response %s, newPACS it\n", m_strTrueData);
				gLogger.putt("last command: %s\n", m_strLastCmd);
				
				// With no extra field to read, the EPC is posted at once, in the EPC format and
				// posting byte order.
				if (!m_bUserDataPost && !m_bTidPost && !m_bUTidUPost) {
					m_strTrueData = formatEPC_TID_CSNData(m_strTrueData,
							m_strEpcPostingFormat, scan_params.byteOrderPost);
					postData( m_strTrueData );
				} else if (!(m_lstCommands.indexOf(Byte.valueOf(CMD_READ_TID)) >= 0
						|| m_lstCommands.indexOf(Byte.valueOf(CMD_READ_UTIDU)) >= 0
						|| m_lstCommands.indexOf(Byte.valueOf(CMD_READ_FUL_TID)) >= 0
						|| m_lstCommands.indexOf(Byte.valueOf(CMD_READ_USER_DATA)) >= 0)){
					// Reads are queued only when none is already pending in the queue. An echoed
					// ".rd" command means a read is already under way, so this EPC is ignored.
					if (m_strLastCmd.startsWith(".rd")) {
						gLogger.putt("we are in read user data mode already\n");
					} else {
						// The stored EPC becomes the -sd select value of the queued reads.
						m_strLatestEPC = m_strTrueData;
						
						gLogger.putt("detected EPC %s, try to read user data or tid\n", m_strLatestEPC);
						
						m_iMode = 2;
						
						// The full TID read is queued before user data. Its reply therefore fills
						// the TID and UTIDU fields before the user-data reply calls mergeData.
						if (m_bTidPost || m_bUTidUPost) {
							putCommand(CMD_READ_FUL_TID);
						}
						if (m_bUserDataPost) {
							putCommand(CMD_READ_USER_DATA);
						}						
					}
				} else {
					gLogger.putt("we already added commands to read ud/tid/utidu, skip EPC\n");
				}
			}
			break;
			case CMD_OK:
			{
				gLogger.putt("OK detected\n");
				
				// In constant-read mode the inventory is re-queued each time it ends with OK, and
				// likewise with ER below, so inventory keeps repeating.
				if ((m_iLastCmdSent == CMD_START_TRIGGER) && m_bConstantRead) {
					putCommand(CMD_START_TRIGGER);
					gLogger.putt("send inventory command again\n");
				}
			}
			break;
			case CMD_ER:
			{
				gLogger.putt("error detected: %s\n", m_strTrueData);
				m_strTrueData = "";
				
				if ((m_iLastCmdSent == CMD_START_TRIGGER) && m_bConstantRead) {
					putCommand(CMD_START_TRIGGER);
					gLogger.putt("send inventory command again\n");
				}
			}
			break;
			case CMD_CS:
			{
				gLogger.putt("detected command %s\n", m_strTrueData);
				// Keeping the echoed command lets RD replies tell which memory bank was read; the
				// response timer is stopped here.
				m_strLastCmd = m_strTrueData;
				m_strTrueData = "";

				stopResponseTimer();
			}
			break;
			case CMD_RD:
			{
				// Both tests run, but a single echoed command names only one bank.
				if (m_strLastCmd.contains("-db usr")) {
					gLogger.putt("response for read user data received\n");
					m_strLatestUD = m_strTrueData;
					
					m_strTrueData = mergeData(m_strLatestUD);
					postData( m_strTrueData );
				}
				if (m_strLastCmd.contains("-db tid")) {
					gLogger.putt("response for read TID received\n");
					// Example: a 24-character payload gives an 8-character TID and a 16-character
					// UTIDU. A payload shorter than 8 characters makes substring throw.
					m_strLatestTid = m_strTrueData.substring(0, 8);
					m_strLatestUTidU = m_strTrueData.substring(8);
					
					// When user data is also wanted, nothing is posted yet; the user-data reply
					// later merges the TID stored here.
					if (!m_bUserDataPost) {
						m_strTrueData = mergeData(m_strLatestTid);
						postData( m_strTrueData );
					}
				}
			}
			break;
			case CMD_DA:
			case CMD_CR:
			case CMD_DT:
			case CMD_PC:
			{
				// do nothing
			}
			break;
			case CMD_SP:
			{
				m_strTrueData = "";
			}
			break;
			case CMD_ME:
			{
				m_strTrueData = "";
			}					
			break;
			default:
			{
				gLogger.putt("command not detected\n");
				m_strTrueData = "";
			}
			}

			// After a recognised reply the next queued command goes out. An empty queue
			// (getNextCommand returns -1) means setup is finished, and message 156 is sent.
			if (rc) {
				int next_cmd;
				
				if ((next_cmd = getNextCommand()) > -1) {
					sendCommand(next_cmd);
				} else {
					gLogger.putt("UhfReader1128Scanner. setup done\n");
					
					SendMessage(156, -1, null);
				}
			}
		}
		
		gLogger.putt( "UhfReader1128Scanner.processCommandResponse [END]\n" );
		
		return rc;
	}
	
	/**
	 * Cuts the first CRLF-terminated line from the saved bytes into m_strResponse and keeps the
	 * rest for later calls. It returns false, leaving the buffer as it was, when no CRLF has
	 * arrived yet. Example: "OK:\r\nEP: 3000" gives "OK:" and keeps "EP: 3000".
	 */
	boolean processStandardResponse() {
		boolean rc = true;
		
		gLogger.putt( "UhfReader1128Scanner.processStandardResponse\n" );
		
		String strData = new String(m_strSavedData.toByteArray());
		
		int end_of_packet_pos;
		if ((end_of_packet_pos = strData.indexOf("\r\n")) >= 0) {
			m_strResponse = strData.substring(0, end_of_packet_pos);

			final String strDataRest = strData.substring(end_of_packet_pos + 2);
			
			m_strSavedData.clear();
			m_strSavedData.append(strDataRest.getBytes(), 0, strDataRest.length());
			
			gLogger.putt("%s\n", strDataRest);
		} else
			rc = false;
		
		return rc;
	}

	/**
	 * Acts only in mode 0, classifying the base-class parse result by prefix. BC data is posted,
	 * EP and RD data stay in m_strTrueData, and control replies are cleared.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer strData) {
		// The packet is handled here but never reported as parsed
		boolean rc = false;
		
		gLogger.putt("UhfReader1128Scanner.parsePacket, mode: %d\n", m_iMode);
		
		if (m_iMode == 0) {
			final boolean parsed = super.parsePacket(strData);
			
			if (parsed) {
				int cmd_id;
				
				if ((cmd_id = detectCommand(m_strTrueData)) >= 0) {
					String strCommandPrefix = CMD_NAMES[cmd_id];
					gLogger.putt( "detected command prefix %s\n", strCommandPrefix );
					m_strTrueData = m_strTrueData.replace(strCommandPrefix, "");
				}
				
				switch (cmd_id) {
				case CMD_BC:
				{
					postData( m_strTrueData );
				}
				break;
				case CMD_EP:
				{
					gLogger.putt("detected EPC in parse %s, newPACS it\n", m_strTrueData);
				}
				break;
				case CMD_OK:
				{
					m_strTrueData = "";
				}
				break;
				case CMD_ER:
				{
					gLogger.putt("error detected: %s\n", m_strTrueData);
					m_strTrueData = "";
				}
				break;
				case CMD_CS:
				{
					// parse commands, do not need to show to user
					m_strTrueData = "";
				}
				break;
				case CMD_RD:
				{
					gLogger.putt("have user data response in parse\n");
				}
				break;
				case CMD_DA:
				case CMD_CR:
				case CMD_DT:
				case CMD_PC:
				{
					// do nothing
				}
				break;
				case CMD_SP:
				{
					m_strTrueData = "";
				}
				break;
				case CMD_ME:
				{
					m_strTrueData = "";
				}					
				break;
				default:
				{
					gLogger.putt("command not detected\n");
					m_strTrueData = "";
				}
				}
			}
		}
		
		return rc;
	}
	
	// Read user data at given position.
	// pos = position of user data
	// length = length of user data to read
	protected byte[] makeReadUserDataCommand(final int pos, final int length, final String epc) {
		// Builds a user-bank read that selects the tag by EPC. -do is pos in four hex digits, -dl
		// is length halved in two hex digits, and -sl is the EPC's hex length halved and times
		// eight. Example: pos 0, length 64 and a 24-character EPC give -do 0000, -dl 20, -sl 60.
		gLogger.putt("makeReadUserDataCommand for tag %s at pos %d with length %d\n", epc, pos, length / 2);
		
		final String strData = String.format(".rd -x -db usr -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				pos,	// -do
				length / 2,	// -dl
				epc,	// -sd
				epc.length() / 2 * 8 // -sl
				);
		
		gLogger.putt("read user data command: %s\n", strData);
		
		return strData.getBytes();
	}
	
	// Read TID at given position
	protected byte[] makeReadTidCommand(final int pos, final int length, final String epc) {
		// Same layout against the tid bank; sendCommand passes pos 0 and length 4, giving -do 0000
		// -dl 02.
		gLogger.putt("makeReadTidCommand for tag %s at pos %d with length %d\n", epc, pos, length / 2);
		
		final String strData = String.format(".rd -x -db tid -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				pos,	// -do
				length / 2,	// -dl
				epc,	// -sd
				epc.length() / 2 * 8 // -sl
				);
		
		gLogger.putt("read TID command: %s\n", strData);
		
		return strData.getBytes();
	}
	
	// Read TID memory (UTIDU or full TID) at given position
	protected byte[] makeReadUTidUCommand(final int pos, final int length, final String epc) {
		// Same string as makeReadTidCommand. UTIDU uses pos 2 and length 8 (-do 0002 -dl 04), and
		// full TID uses pos 0 and length 12 (-dl 06).
		gLogger.putt("makeReadUTidUCommand for tag %s at pos %d with length %d\n", epc, pos, length / 2);
		
		final String strData = String.format(".rd -x -db tid -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				pos,	// -do
				length / 2,	// -dl
				epc,	// -sd
				epc.length() / 2 * 8 // -sl
				);
		
		gLogger.putt("read UTIDU command: %s\n", strData);
		
		return strData.getBytes();
	}
	
	/**
	 * Returns the index of the first CMD_NAMES entry the text starts with, or -1 if none does;
	 * e.g. "EP: 3000" gives 1 (CMD_EP).
	 */
	private int detectCommand(final String strData) {
		int rc = -1;
		
		for (int i = 0; i < CMD_NAMES.length; i++) {
			if (strData.startsWith(CMD_NAMES[i])) {
				rc = i;
				
				break;
			}
		}
			
		return rc;
	}
	
	/*
	 * Starts an inventory operation.
	 */
	public boolean sendStartTrigger() {
		// Clearing the queue drops pending reads, so the EP check in processCommandResponse will
		// queue reads again for the next EPC.
		gLogger.putt( "UhfReader1128Scanner.sendStartTrigger\n" );
		
		m_lstCommands.clear();
		
		sendCommand(CMD_START_TRIGGER);
		
		return true;
	}
	
	@Override
	/*
	 * This command is used to set power.
	 */
	public void setPower(int power_level) {
		// Pull 1128 from lowest power: 10dbm to highest power: 29db
		// one position per 1 dbm

		power_level += 10;

		// The caller's level is offset by 10, then clamped to 10..29: 5 becomes 15; 25 becomes 35,
		// then 29; -3 becomes 7, then 10.
		gLogger.putt( "UhfReader1128Scanner.setPower: %d (local power = %d)\n", power_level - 10, power_level );
		
		if (power_level > 29) {
			power_level = 29;
		}
		
		if (power_level < 10) {
			power_level = 10;
		}
		
		gLogger.putt( "UhfReader1128Scanner.setPower: %d\n", power_level );
		
		String s1 = String.format(".sp -s .iv -x -ql all -qs s3 -o%d\r\n", power_level);
		String s2 = String.format(".iv -x -ql all -qs s3 -o%d\r\n", power_level);
		// Appended to the start-trigger command, which sendCommand formats afresh on each send.
		m_strPowerOption = String.format(" -o%d", power_level);
		
		// Slot 1 is what CMD_SET_SINGLE_PRESS sends, so later single-press setup carries the new
		// power.
		CMD_DATA[CMD_EP] = s1.getBytes().clone();
		CMD_DATA[CMD_DT] = s2.getBytes().clone();
	}
	
	/**
	 * Chooses a conversion by matching fmt against entries 1 to 4 of the posting format list: hex
	 * kept, ASCII, whole-number decimal, per-byte decimal. Any other format returns the input
	 * unchanged, and an empty whole-number result keeps the hex.
	 */
	protected String formatData1128(String tag_data, final String fmt) {
		if (fmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])) {
			gLogger.putt("newPACS received HEX values\n");
		} else if (fmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])) {
			gLogger.putt("try to convert ASCII\n");
			final String converted = hexToAscii1128(tag_data);
			tag_data = new String(converted);
		} else if (fmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3])) {
			gLogger.putt("try to convert HEX to DEC\n");
			final String converted = hexToBigDec1128(tag_data);
			if (converted.length() > 0)
				tag_data = new String(converted);
		} else if (fmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[4])) {
			gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");
			final String converted = hexToDec1128(tag_data);
			tag_data = new String(converted);
		}
		
		return tag_data;
	}
	
	/**
	 * Joins the stored EPC, TID and UTIDU and the given user data, in that order, with
	 * m_strDelimiter, each in its own posting format, according to the post flags. Single fields
	 * and pairs are listed one by one. Three or more fields require EPC, TID and user data, with
	 * UTIDU optional. Any other combination, including no flags, returns "". Example: EPC and user
	 * data with delimiter "," give "<epc>,<ud>".
	 */
	protected String mergeData(final String strUd) {
		String merged_data = "";
    	
    	if (m_bEpcPost && !m_bTidPost &&!m_bUTidUPost && !m_bUserDataPost) {
    		merged_data = formatData1128(m_strLatestEPC, m_strEpcPostingFormat);
    	} else if (!m_bEpcPost && m_bTidPost && !m_bUTidUPost && !m_bUserDataPost) {
    		merged_data = formatData1128(m_strLatestTid, m_strTidPostingFormat);
   		} else if (!m_bEpcPost && !m_bTidPost && m_bUTidUPost && !m_bUserDataPost) {
   			merged_data = formatData1128(m_strLatestUTidU, m_strUTidUPostingFormat);
		} else if (!m_bEpcPost && !m_bTidPost && !m_bUTidUPost && m_bUserDataPost) {
    		merged_data = formatData1128(strUd, m_strUserDataPostingFormat);
    	} else if (m_bEpcPost && m_bTidPost && !m_bUTidUPost && !m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestEPC, m_strEpcPostingFormat);
    		final String p2 = formatData1128(m_strLatestTid, m_strTidPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
    	} else if (m_bEpcPost && !m_bTidPost && !m_bUTidUPost && m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestEPC, m_strEpcPostingFormat);
    		final String p2 = formatData1128(strUd, m_strUserDataPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
		} else if (!m_bEpcPost && m_bTidPost && !m_bUTidUPost && m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestTid, m_strTidPostingFormat);
    		final String p2 = formatData1128(strUd, m_strUserDataPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
    	} else if (m_bEpcPost && !m_bTidPost && m_bUTidUPost && !m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestEPC, m_strEpcPostingFormat);
    		final String p2 = formatData1128(m_strLatestUTidU, m_strUTidUPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
		} else if (!m_bEpcPost && m_bTidPost && m_bUTidUPost && !m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestTid, m_strTidPostingFormat);
    		final String p2 = formatData1128(m_strLatestUTidU, m_strUTidUPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
		} else if (!m_bEpcPost && !m_bTidPost && m_bUTidUPost && m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestUTidU, m_strUTidUPostingFormat);
    		final String p2 = formatData1128(strUd, m_strUserDataPostingFormat);

    		merged_data = p1 + m_strDelimiter + p2;
    	} else if (m_bEpcPost && m_bTidPost && m_bUserDataPost) {
    		final String p1 = formatData1128(m_strLatestEPC, m_strEpcPostingFormat);
    		gLogger.putt("EPC: %s\n", p1);
    		final String p2 = formatData1128(m_strLatestTid, m_strTidPostingFormat);
    		gLogger.putt("TID: %s\n", p2);
    		merged_data = p1 + m_strDelimiter + p2;
    		if (m_bUTidUPost) {
        		final String p2a = formatData1128(m_strLatestUTidU, m_strUTidUPostingFormat);
        		gLogger.putt("UTIDU: %s\n", p2a);
        		merged_data += m_strDelimiter + p2a;
    		}
    		final String p3 = formatData1128(strUd, m_strUserDataPostingFormat);
    		gLogger.putt("UD: %s\n", p3);
    		merged_data += m_strDelimiter + p3;
    	}
    	
    	return merged_data;
	}
	
    // Convert pairs of hex digits to ASCII characters
    //
    // "41" -> 65 -> 'A'
    //
	private String hexToAscii1128(final String in) {
		// A leading byte of 127 is skipped, then each hex pair becomes one character. A pair that
		// fails to parse is logged and skipped, an odd last digit is ignored, and the result is
		// trimmed. Null or one-character input gives "". Example: "4142" gives "AB".
		String result = new String("");
		
		if (in != null) {
			if (in.length() > 1) {
				final byte[] char8 = in.getBytes();
				int idx = 0;

				if ((short)char8[0] == 127) {
					idx++;
				}
				
				while (idx < (char8.length - 1)) {
					final String char8Part = in.substring(idx, idx + 2);
					try {
						final int char16 = Integer.decode("0x" + char8Part);
						result += String.format("%c", char16);
					} catch (NumberFormatException e) {
						// just skip
						gLogger.putt("can't convert block to int: %s from %s\n", char8Part, in);
					}
					idx += 2;
				}
			}
		}
		
		return result.trim();
	}
    // Convert pairs of hex digits to concatenated decimal values
    //
    // "41" -> "65"
    //
	private String hexToDec1128(final String in) {
		// Each hex pair becomes its decimal value, appended with no padding or separator, and an
		// odd last digit is ignored; e.g. "4142" gives "6566".
		String result = new String("");

		final byte[] char8 = in.getBytes();
		int idx = 0;
		
		while (idx < (char8.length - 1)) {
			final String char8Part = in.substring(idx, idx + 2);
			try {
				final int char16 = Integer.decode("0x" + char8Part);
				result += String.format("%d", char16);
			} catch (NumberFormatException e) {
				// Error occurred, fallback
				result = "";
			}
			idx += 2;
		}
				
		return result;
	}

	private String hexToBigDec1128(final String in) {
		// Parses the whole string as one base-16 number, e.g. "0100" gives "256". Empty or non-hex
		// input gives "", which formatData1128 treats as keep the hex.
		String result = new String("");

		gLogger.putt("hexToBigDec: %s\n", in);
		
		try {
			final BigInteger val = new BigInteger(in, 16);

			result = val.toString();
		} catch (NumberFormatException e) {
			// Error occurred, fallback
			gLogger.putt("can't convert HEX to DEC: %s\n", e.toString());
			result = "";
		}
				
		return result;
	}
}
