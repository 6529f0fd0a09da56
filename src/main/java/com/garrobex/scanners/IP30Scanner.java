/*
 * Drives an RFID reader that uses a line-based text protocol: each command is an ASCII line ending
 * in CR LF, and replies and tag events pile up in m_strSavedData until getNextPacket cuts out one
 * complete line. startConfig queues setup commands and sends the checksum command directly, and
 * each accepted reply in processCommandResponse sends the next queued command. Tag events are
 * split into fields in the order generateSetMacroCommand requested, formatted with the matching
 * entry of m_alFormats and posted. Write mode (m_iMode 5) keeps re-reading until one tag is seen
 * three times in a row, then writes it and retries after write errors up to three failures in
 * total.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class IP30Scanner extends RfidScanner
{
	/**
	 * Command codes are indices into CMD_DATA and are also the values compared with m_iLastCmdSent
	 * when a reply is handled.
	 */
	private static final byte CMD_DISABLE_CHECKSUM = 9;
	private static final byte CMD_READ = 11;
	private static final byte CMD_SET_MACRO = 12;
	private static final byte CMD_SET_MACRO_START_EPC = 1;
	private static final byte CMD_SET_MACRO_START_RSSI = 4;
	private static final byte CMD_SET_MACRO_START_TID = 2;
	private static final byte CMD_SET_MACRO_START_UID = 3;
	private static final byte CMD_SET_MACRO_STOP = 5;
	private static final byte CMD_SET_POWER = 8;
	private static final byte CMD_SET_TRIGGER_PRESS = 6;
	private static final byte CMD_SET_TRIGGER_RELEASE = 7;
	private static final byte CMD_WRITE_ID = 10;
	/**
	 * Indexed by command code; each non-empty entry is a complete line ending in CR LF. Entry 0
	 * matches no command, and entries 10 and 12 stay empty because CMD_WRITE_ID and CMD_SET_MACRO
	 * build their bytes when sent.
	 */
	private static final byte[][] CMD_DATA 
		= new byte[][] {
			new byte[] {},
			new byte[] {'S', 'E', 'T', ' ', 'S', 'T', 'A', 'R', 'T', 'R', 'E', 'A', 'D', 'I', 'N', 'G', ' ', '=', 
				' ', '"', 'R', 'E', 'A', 'D', ' ', 'R', 'E', 'P', 'O', 'R', 'T', '=', 'E', 'V', 'E', 'N', 'T', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'S', 'E', 'T', ' ', 'S', 'T', 'A', 'R', 'T', 'R', 'E', 'A', 'D', 'I', 'N', 'G', ' ', '=', 
				' ', '"', 'R', 'E', 'A', 'D', ' ', 'T', 'A', 'G', 'I', 'D', ' ', 'R', 'E', 'P', 'O', 'R', 'T', '=', 'E', 'V', 'E', 'N', 'T', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'S', 'E', 'T', ' ', 'S', 'T', 'A', 'R', 'T', 'R', 'E', 'A', 'D', 'I', 'N', 'G', ' ', '=', 
				' ', '"', 'R', 'E', 'A', 'D', ' ', 'H', 'E', 'X', '(', '3', ':', '0', ',', '6', '0', ')', ' ', 'R', 'E', 'P', 'O', 'R', 'T', '=', 'E', 'V', 'E', 'N', 'T', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'S', 'E', 'T', ' ', 'S', 'T', 'A', 'R', 'T', 'R', 'E', 'A', 'D', 'I', 'N', 'G', ' ', '=', ' ', '"', 'R', 'E', 'A', 'D', ' ', 'R', 'S', 'S', 'I', ' ', 'T', 'A', 'G', 'I', 'D', ' ', 'E', 'P', 'C', 'I', 'D', ' ', 'H', 'E', 'X', 
				'(', '3', ':', '0', ',', '6', '0', ')', ' ', 'R', 'E', 'P', 'O', 'R', 'T', '=', 'E', 'V', 'E', 'N', 'T', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'S', 'E', 'T', ' ', 'S', 'T', 'O', 'P', 'R', 'E', 'A', 'D', 'I', 'N', 'G', ' ', '=', ' ', '"', 'R', 'E', 'A', 'D', ' ', 'S', 'T', 'O', 'P', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'T', 'R', 'I', 'G', 'G', 'E', 'R', ' ', '"', 'T', 'R', 'I', 'G', 'S', 'T', 'A', 'R', 'T', '"', ' ', 'G', 'P', 'I', 'O', 'E', 'D', 'G', 'E', ' ', '1', ' ', '0', ' ', 'F', 'I', 'L', 'T', 'E', 'R', ' ', '0', ' ', 'A', 'C', 'T', 'I', 'O', 'N', ' ', '"', 'S', 'T', 'A', 'R', 'T', 'R', 'E', 'A', 'D', 'I', 'N', 'G', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'T', 'R', 'I', 'G', 'G', 'E', 'R', ' ', '"', 'T', 'R', 'I', 'G', 'S', 'T', 'O', 'P', '"', ' ', 'G', 'P', 'I', 'O', 'E', 'D', 'G', 'E', ' ', '1', ' ', '1', ' ', 'F', 'I', 'L', 'T', 'E', 'R', ' ', '0', ' ', 'A', 'C', 'T', 'I', 'O', 'N', ' ', '"', 'S', 'T', 'O', 'P', 'R', 'E', 'A', 'D', 'I', 'N', 'G', '"', (byte)0x0D, (byte)0x0A},
			new byte[] {'A', 'T', 'T', 'R', 'I', 'B', ' ', 'F', 'S', '=', '3', '0', (byte)0x0D, (byte)0x0A},
			new byte[] {'A', 'T', 'T', 'R', 'I', 'B', ' ', 'C', 'H', 'K', 'S', 'U', 'M', '=', 'O', 'F', 'F', 'C', '9', (byte)0x0D, (byte)0x0A},
			new byte[] {},
			new byte[] {'R', 'E', 'A', 'D', (byte)0x0D, (byte)0x0A},
			new byte[] {}
		};
	/**
	 * Sent by CMD_SET_POWER as two decimal digits patched into the template; changed only through
	 * setPower.
	 */
	private int m_iPower = 30;
	/**
	 * Posting formats in the same order as the fields of a tag event; rebuilt by startConfig and
	 * indexed by field position in getConvertedTag.
	 */
	private ArrayList<String> m_alFormats = new ArrayList<String>();
	/**
	 * Id to write, set by writeEPC and reused by makeWriteIdCommand on every retry.
	 */
	protected String m_strNewTagId = "";
	protected String m_strLatestEPC = "";
	/**
	 * Number of consecutive identical reads in write mode; reaching 2 triggers the write command.
	 */
	int CntSameTag  = 0;
	/**
	 * Previous tag read in write mode, compared by CheckTag; cleared when writeEPC starts.
	 */
	String strLastReadTag="";
	/**
	 * Failed write attempts for the current id; reset on success or when the third failure gives
	 * up.
	 */
	int CntFailedAttemptWriteTag =0;
	/**
	 * Reads since writeEPC started; once above 3, a differing tag aborts write mode.
	 */
	int CntReadTags =0;
	
	IP30Scanner(String strDeviceName, String strDeviceAddress, ScannerCallbacks callbacks, int iPostingMethod)
	{
		super(strDeviceName, strDeviceAddress, callbacks, iPostingMethod);
		m_iScannerType = 8;
		m_iStartByte = 2;
		m_iActionByte = 13;
		gLogger.putt("IP30 scanner object created\n");
	}	
	
	@Override
	protected void sendCommand(int command)
	{
		gLogger.putt("IP30Scanner.sendCommand (%d)\n", command);
		super.sendCommand(command);
		
		// Cloned so that patching the power digits never alters the shared static template.
		byte[] cmdData = CMD_DATA[command].clone();
		
		switch (command)
		{
			// Returns early: the whole line comes from makeWriteIdCommand and the empty table
			// entry is never sent.
			case CMD_WRITE_ID:
				sendData(makeWriteIdCommand(m_strNewTagId));
				return;

			case CMD_READ:
				gLogger.putt("Send CMD_READ\n");
				break;
				
			// Example: m_iPower 7 formats as "07", so bytes 10 and 11 of the template become '0'
			// and '7'.
			case CMD_SET_POWER:
				String strPower = String.format("%02d", m_iPower);
				cmdData[10] = (byte)strPower.charAt(0);
				cmdData[11] = (byte)strPower.charAt(1);
				break;
				
			// Replaced by a line built from the current posting flags.
			case CMD_SET_MACRO:
				cmdData = generateSetMacroCommand();
				break;
		}
		
		sendData(cmdData);
	}
	
	/**
	 * The formats list is rebuilt before the macro is queued so field order and formats stay
	 * matched. Only the checksum command goes out now; the five queued commands follow one per
	 * accepted reply, in the order getNextCommand yields them.
	 */
	@Override
	public void startConfig()
	{
		gLogger.putt("IP30Scanner.startConfig\n");
		super.startConfig();
		m_alFormats = getFormatsList();
		
		putCommand(CMD_SET_MACRO);
		putCommand(CMD_SET_MACRO_STOP);
		putCommand(CMD_SET_TRIGGER_PRESS);
		putCommand(CMD_SET_TRIGGER_RELEASE);
		putCommand(CMD_SET_POWER);
		sendCommand(CMD_DISABLE_CHECKSUM);
	}

	/**
	 * For configuration and read commands an accepted reply triggers the next queued command; when
	 * the queue is empty after the power command in mode 3, finishMode ends configuration. An
	 * unrecognised reply returns the base-class result. Write replies have their own parser, and
	 * any other last command goes through the common parser.
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer packet)
	{
		boolean isProcessed = super.processCommandResponse(packet);
		boolean bTagFound = true;
		gLogger.putt("IP30Scanner.processCommandResponse. m_iLastCmdSent=%d\n", m_iLastCmdSent);
		
		switch (m_iLastCmdSent)
		{
			case CMD_SET_MACRO_START_EPC:
			case CMD_SET_MACRO_START_TID:
			case CMD_SET_MACRO_START_UID:
			case CMD_SET_MACRO_START_RSSI:
			case CMD_SET_MACRO_STOP:
			case CMD_SET_TRIGGER_PRESS:
			case CMD_SET_TRIGGER_RELEASE:
			case CMD_SET_POWER:
			case CMD_DISABLE_CHECKSUM:
			case CMD_READ:
			case CMD_SET_MACRO:
				if (processCommonResponse())
				{
					int iNextCmd = getNextCommand();
					
					if (iNextCmd > -1)
						sendCommand(iNextCmd);
					else if ((m_iLastCmdSent == CMD_SET_POWER) && (m_iMode == 3)) // RFID mode
						finishMode();
				}
				else
					bTagFound = isProcessed;
				break;
				
			case CMD_WRITE_ID:
				bTagFound = processCommonResponseWrTag();
				break;
				
			default:
				bTagFound = processCommonResponse();
				break;
		}

		return bTagFound;
	}

	/**
	 * Every incoming packet uses the common parser, whatever command was sent last.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer packet)
	{
		return processCommonResponse();
	}
	
	/**
	 * Field order here must match getFormatsList and getConvertedTag, which pick fields by
	 * position. Example: with only RSSI and EPC enabled the result is SET STARTREADING = "READ
	 * RSSI EPCID REPORT=EVENT" followed by CR LF.
	 */
	protected byte[] generateSetMacroCommand()
	{
		String strCommand = "SET STARTREADING = \"READ ";
		
		if (m_bRssiPost)
			strCommand += "RSSI ";
		if (m_bTidPost)
			strCommand += "HEX(2:0,8) ";
		if (m_bUTidUPost)
			strCommand += "HEX(2:0,16) ";
		if (m_bEpcPost)
			strCommand += "EPCID ";
		if (m_bUserDataPost)
			strCommand += "HEX(3:0,60) ";
		
		strCommand += "REPORT=EVENT\"\r\n";
		return strCommand.getBytes();		
	}
	
	/**
	 * Returns true only for an OK> reply or when the write is given up; a successful write returns
	 * false. A user message is built only for success or final failure.
	 */
	private boolean processCommonResponseWrTag()
	{
		gLogger.putt("IP30Scanner.processCommonResponseWrTag\n");
		String strPacket = getCommonResponse();
		boolean bMacroCmdNext = false;
		
		if (strPacket != null)
		{
			String strLocalMessage = "";
			gLogger.putt("packet found: %s\n", strPacket);
			
			if (strPacket.startsWith("OK>"))
			{
				gLogger.putt("OK detected\n");
				bMacroCmdNext = true;
			}
			else if (strPacket.startsWith("WROK"))
			{
				// The attempt count appears only after earlier failures, e.g. success after two
				// failures reads "TAG written OK [Attempts:2]".
				int CntAttemp = CntFailedAttemptWriteTag;
				strLocalMessage = String.format("TAG written OK%s", (CntAttemp > 0) ? String.format(" [Attempts:%d]", CntAttemp): "");
				sendWriteEPCResponse(1);
				CntFailedAttemptWriteTag =0;
				
			}
			else if(strPacket.startsWith("WRERR") || 
					strPacket.startsWith("MEMOVRN") ||
					strPacket.startsWith("PWERR"))
				{
				
							CntFailedAttemptWriteTag++;
							if(CntFailedAttemptWriteTag>2) // give up after 3 failed attempts
							{
								strLocalMessage = String.format("Written to the tag was failed! [attempts:%d]", CntFailedAttemptWriteTag);
								gLogger.putt("%s\n", strLocalMessage);
								sendWriteEPCResponse(0);
								bMacroCmdNext = true;
								CntFailedAttemptWriteTag =0;
							}
							else
							{
								gLogger.putt("Repeat writeEPC [attempt:%d]",CntFailedAttemptWriteTag);
								// Clearing the list is required because writeEPC refuses to start
								// while a write command is still recorded there; the retry then
								// begins again with a read cycle.
								m_lstLastCmdSent.clear();
								writeEPC( m_strNewTagId);

								
							}


			}
			
			gLogger.putt("Write Message:%s\n", strLocalMessage);
			
			// OK> replies, unmatched packets and retries leave the message empty, so nothing is
			// sent to the user.
			if (strLocalMessage.length() > 0)
			{
				synchronized (this)
				{
					SendMessage(12, -1, strLocalMessage);
				}
			}
		}
		
		return bMacroCmdNext;
	}
	
	/**
	 * Leaves write mode before reporting, on success and on failure alike.
	 */
	@Override
	protected void sendWriteEPCResponse(int status)
	{
		setBarcodeMode();
		super.sendWriteEPCResponse(status);
	}

	/**
	 * Consumes at most one buffered packet. Returns false when no complete packet is available,
	 * for an RDERR tag event, and for an unrecognised packet unless the last command was CMD_READ.
	 */
	private boolean processCommonResponse()
	{
		boolean bMacroCmdNext = false;
		gLogger.putt("IP30Scanner.processCommonResponse\n");
		String strPacket = getCommonResponse();
		
		if (strPacket != null)
		{
			gLogger.putt("packet found: %s\n", strPacket);
			
			if (strPacket.startsWith("OK>"))
			{
				gLogger.putt("OK detected\n");
				bMacroCmdNext = true;
			}
			else if (strPacket.startsWith("EVT:TAG"))
			{
				// Index 8 skips "EVT:TAG " (eight characters); a field's leading "H" marks hex data.
				String strTag = new String(strPacket.substring(8, strPacket.length())).replaceAll("(^| )H", "$1");
				
				// Example: "EVT:TAG HE2001 H00FF" becomes "E2001 00FF". An RDERR body means the
				// read failed, so nothing is posted.
				if (strTag.equalsIgnoreCase("RDERR"))
				{
					gLogger.putt("TAG ERROR detected - interrupt tag processing\n");
				}
				else
				{
					gLogger.putt("TAG detected: %s\n", strTag);
					String strFormattedTag = getConvertedTag(strTag);
					gLogger.putt("TAG converted: %s\n", strFormattedTag);
					m_strTrueData = new String(strFormattedTag);
					m_baTrueData.clear();
					postData(strFormattedTag);

					bMacroCmdNext = true;
				}
			}
			else if (strPacket.startsWith(("EVT:")))
			{
				gLogger.putt("EVENT detected\n");
				bMacroCmdNext = true;
			}
			else if (m_iLastCmdSent == CMD_READ)
			{
				gLogger.putt("TAG detected[mode=%d]: %s\n", m_iMode, strPacket);
				// Any reply containing ERR ends write mode.
				if(strPacket.contains("ERR"))
				{
					setBarcodeMode();
					gLogger.putt("reader error detected\n");
					bMacroCmdNext = true;
				}
				else
				{
					m_strTrueData = new String(strPacket);
					
					// In write mode the read is checked against the previous one, then either
					// another read or the write command is sent.
					if (m_iMode == 5) // RFID write mode
					{
						CheckTag(strPacket);
						strLastReadTag = strPacket;
						m_strLatestEPC = strPacket;
						SendWriteIdCmd();
					}
					bMacroCmdNext = true;
				}
			}
		}
		
		return bMacroCmdNext;
	}
	/**
	 * Counts reads and compares each with the previous tag. A different tag after a repeat, or
	 * after more than three reads, means more than one tag may be in view, so the user is warned
	 * and write mode is dropped. Example: reads A, A, B give CntSameTag 1 before B arrives, so B
	 * aborts; reads A, B, C, D abort at D because CntReadTags is 4.
	 */
	private void CheckTag(String newTAG) 
	{
		CntReadTags++;
		gLogger.putt("CheckTag.Start. CntSameTag=%d  newTAG=%s LastReadTag=%s\n",CntSameTag, newTAG, strLastReadTag);
		if(!strLastReadTag.equals(newTAG))   // TAGs are different
		{
			if ((CntSameTag > 0)|| (CntReadTags >3)) 
			{
				gLogger.putt("IP30Scanner.m_iMode = MODE_BARCODE;\n");
				String strLocalMessage = String.format("Must be ONLY ONE tag in view to write [Last=%s; New=%s]",strLastReadTag , newTAG);

				gLogger.putt(strLocalMessage);
				synchronized (this)
				{
					SendMessage(12, -1, strLocalMessage);				
				}
				setBarcodeMode();
			}
			// Reset whether or not the write was aborted, so the next cycle starts counting again.
			CntSameTag = 0;   // reset counter and wait for the next cycle
		}
		else // same TAG seen again
		{

			CntSameTag++;

		}
		gLogger.putt("CheckTag.End. CntSameTag=%d\n", CntSameTag);

	}			
	    /**
	     * Clears the write-mode counters and the last-command list, so a later writeEPC is not
	     * refused, then sends message 159 before the base-class switch.
	     */
	    @Override
		public void setBarcodeMode()
		{
			gLogger.putt("IP30. setBarcodeMode\n");
			CntReadTags =0;
			CntSameTag = 0;
			m_lstLastCmdSent.clear();
			SendMessage(159, -1, null);			
			super.setBarcodeMode();
		}

		/**
		 * Example from writeEPC: three identical reads leave CntSameTag at 0, 1 and 2, so only the
		 * third sends the write; each earlier read sends another CMD_READ.
		 */
		private boolean SendWriteIdCmd()
	{
		boolean bLocalMacroCmd = false;
		gLogger.putt("CheckTag.End.SendWriteIdCmd. [mode=%d] [CntSame=%d]\n", m_iMode, CntSameTag );
		if(m_iMode == 5)
		{
			if(CntSameTag >=2) // the same tag has been seen enough times
			{
				CntSameTag = 0;
				sendCommand(CMD_WRITE_ID);
			}
			else sendCommand(CMD_READ); 
			
		}
		else
			bLocalMacroCmd = true;
		return bLocalMacroCmd;
	}
	
	/**
	 * Walks the fields in the enable order used by generateSetMacroCommand; iPart indexes both the
	 * split fields and m_alFormats. RSSI, when enabled, is field 0, so later fields start at 1;
	 * otherwise the first enabled field is 0. Each value is also pushed as a named variable, and
	 * the joined text is trimmed of its leading space.
	 */
	private String getConvertedTag(String strTag)
	{
		String strEPC = "";
		int iPart = 1;
		String[] strSplitted = strTag.split(" ");
		
		
		if (strSplitted != null)
		{
			gLogger.putt("detected %d fields in TAG\n", strSplitted.length);
			
			if (m_bRssiPost)
			{
				strEPC = formatRfidData(strSplitted[0], m_alFormats.get(0));
				MgapPushVariable("RSSI", strEPC);
			}
			else
				iPart = 0;

			if (m_bTidPost)
			{
				String strTemp = formatRfidData(strSplitted[iPart], m_alFormats.get(iPart));
				strEPC += " " + strTemp;
				MgapPushVariable("TID", strTemp);
				iPart++;
			}
			
			if (m_bUTidUPost)
			{
				String strTemp = formatRfidData(strSplitted[iPart], m_alFormats.get(iPart));
				strEPC += " " + strTemp;
				MgapPushVariable("UTIDU", strTemp);
				iPart++;
			}
			
			if (m_bEpcPost)
			{
				String strTemp = formatRfidData(strSplitted[iPart], m_alFormats.get(iPart));
				strEPC += " " + strTemp;
				MgapPushVariable("EPC", strTemp);
				iPart++;
			}
			
			if (m_bUserDataPost)
			{
				String strTemp = formatRfidData(strSplitted[iPart], m_alFormats.get(iPart));
				strEPC += " " + strTemp;
				MgapPushVariable("UserData", strTemp);
				iPart++;
			}

			strEPC = strEPC.trim();
		}
		else
			gLogger.putt("fields not found in received tag\n");
		
		return strEPC;
	}

	/**
	 * RSSI always uses format list entry 1, which formatRfidData returns unchanged.
	 */
	private ArrayList<String> getFormatsList()
	{
		ArrayList<String> alFormats = new ArrayList<String>();
		
		if (m_bRssiPost)
			alFormats.add(Constants.DATA_POSTING_FORMAT_LIST[1]);
		
		if (m_bTidPost)
			alFormats.add(m_strTidPostingFormat);

		if (m_bUTidUPost)
			alFormats.add(m_strUTidUPostingFormat);
		
		if (m_bEpcPost)
			alFormats.add(m_strEpcPostingFormat);

		if (m_bUserDataPost)
			alFormats.add(m_strUserDataPostingFormat);
		
		return alFormats;
	}

	private String getCommonResponse()
	{
		gLogger.putt("IP30Scanner.getCommonResponse\n");
		return getNextPacket();
	}
	
	/**
	 * Cuts the earliest marked packet up to the next CR LF and puts any bytes after it back for
	 * the next call. Bytes before the marker are dropped. With no marker or no terminator it
	 * returns null and leaves the buffer as it was. Example: "xxOK>\r\nEVT:..." yields "OK>" and
	 * keeps "EVT:..." buffered.
	 */
	private String getNextPacket()
	{
		String strPacket = null;
		gLogger.putt("IP30Scanner.getNextPacket\n");
		String strSavedData = new String(m_strSavedData.toByteArray());
		// The earliest of the event and reply markers in the buffer marks the start of the packet.
		int iBeginIndex = strSavedData.indexOf("EVT:");
		
		if (m_iLastCmdSent == CMD_READ)
		{
			// A bare read reply starts with H; beginning at 1 drops that prefix.
			if ( (strSavedData.length() > 1) && strSavedData.startsWith("H"))
			{
				gLogger.putt("m_iLastCmdSent == CMD_READ.startsWith(H)\n");
				iBeginIndex = 1;
			}
		}	
		
		iBeginIndex = earlierIndex(iBeginIndex, strSavedData.indexOf("WROK"));
		iBeginIndex = earlierIndex(iBeginIndex, strSavedData.indexOf("WRERR"));
		iBeginIndex = earlierIndex(iBeginIndex, strSavedData.indexOf("MEMOVRN"));
		iBeginIndex = earlierIndex(iBeginIndex, strSavedData.indexOf("PWERR"));
		iBeginIndex = earlierIndex(iBeginIndex, strSavedData.indexOf("OK>"));
		
		if (iBeginIndex >= 0)
		{
			gLogger.putt("Begin of packet detected at %d\n", iBeginIndex);
			int iEndIndex = strSavedData.indexOf("\r\n", iBeginIndex);
			
			if (iEndIndex > 0)
			{
				m_strSavedData.clear();
				gLogger.putt("End of packet detected at %d\n", iEndIndex);
				strPacket = strSavedData.substring(iBeginIndex, iEndIndex);
				iEndIndex += 2;
				
				if (iEndIndex < strSavedData.length())
				{
					String strRest = new String(strSavedData.substring(iEndIndex));
					gLogger.putt("packet has rest data: %s\n", strRest);
					m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
				}
			}
		}

		return strPacket;
	}
	
	/**
	 * -1 means not found. Returns the smaller non-negative index, or -1 if both are absent: (-1,5)
	 * gives 5, (7,3) gives 3, (4,-1) gives 4.
	 */
	private static int earlierIndex(int iFirst, int iSecond)
	{
		if (iFirst == -1 || (iSecond != -1 && iSecond < iFirst))
			return iSecond;
		return iFirst;
	}

	/**
	 * A field containing DERR becomes empty. Format entry 1 passes the field through, entry 2
	 * decodes hex pairs to characters, entry 3 reads the whole field as one hex number and prints
	 * it in decimal ("1F4" gives "500", unconvertible data is kept as is), entry 4 uses hexToDec,
	 * and any other format leaves it unchanged.
	 */
	private String formatRfidData (String strData, String strFormat)
	{
		gLogger.putt("IP30Scanner.formatRfidData\n");
		String strHexData = strData;
		
		if (strHexData.contains("DERR"))
		{
			gLogger.putt("error detected in tag field\n");
			return "";
		}
		else if (strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1]))
		{
		}
		else if (strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2]))
		{
			gLogger.putt("formatRfidData - try to convert ASCII\n");
			strHexData = hexToAscii(strData);
		}
		else if (strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3]))
		{
			gLogger.putt("formatRfidData - try to convert DEC\n");
			try
			{
			    BigInteger bi = new BigInteger(strData, 16);
			    strHexData = bi.toString();
			}
			catch (NumberFormatException e)
			{
				gLogger.putt("can't convert to DEC. newPACS data as it is\n");
			}		
		}
		else if (strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[4]))
		{
			gLogger.putt("formatRfidData - try to convert DEC BYTEWISE\n");
			strHexData = hexToDec(strData);
		}
		else
		{
			gLogger.putt("data not converted\n");
		}
		
		gLogger.putt("formatRfidData - converted\n");
		return strHexData;
	}
	
	/**
	 * Strips one leading H, then turns each pair of hex digits into a character, dropping an odd
	 * final digit: "H4142" gives "AB", "414" gives "A". A pair that is not hex returns the
	 * stripped input unchanged.
	 */
	public final static String hexToAscii(String hex)
	{
		String ascii = new String("");
		int i;
		
		if (hex.startsWith("H"))
			hex = hex.substring(1);

		byte[] bytes = hex.getBytes();

		for (i = 0; i < bytes.length - 1; i += 2)
		{
			String strHex = new String("0x") + hex.substring(i, i + 2);
			try
			{
				int n = Integer.decode(strHex);
				String strCh = String.format("%c", n);
				ascii += strCh;
			}
			catch (NumberFormatException e)
			{
				gLogger.putt("unable to convert HEX to ASCII: %s\n", hex);
				return hex;
			}
		}
		
		hex = ascii;
		return hex;
	}

	/**
	 * Only stores the value; it reaches the reader the next time CMD_SET_POWER is sent, as in
	 * startConfig.
	 */
	@Override
	public void setPower(int iPower)
	{
		m_iPower = iPower;
		gLogger.putt("IP30Scanner.setPower: %d (local power = %d)\n", iPower, m_iPower);
	}
	
	/**
	 * Hands off to WriteIdReturn while a write command is still in the last-command list.
	 * Otherwise it enters mode 5, drops queued commands, starts the read cycle and resets the
	 * repeat tracking that CheckTag uses.
	 */
	public void writeEPC (String strNewTagId)
	{
		Iterator<Integer> iterator = m_lstLastCmdSent.iterator();
		
		while (iterator.hasNext() == true)
		{
			Integer item = iterator.next();
			
			if (item.intValue() == CMD_WRITE_ID)
			{
				gLogger.putt("writeId-return by reason of cmd present of m_lstLastCmdSent\n");

				WriteIdReturn();	
				return;
			}
		}
		
		CntReadTags =0;
		gLogger.putt("IP30Scanner.writeEPC (%s)\n", strNewTagId);
		m_iMode = 5;
		m_lstCommands.clear();
		m_strNewTagId = strNewTagId;
		gLogger.putt("StartWriteEPC\n");
		sendCommand(CMD_READ);
		CntSameTag = 0;
		strLastReadTag="";
	}
	
	/**
	 * Builds the fixed write prefix, then the id, then CR LF. Ids shorter than 12 characters are
	 * right-padded with '0', e.g. "ABC123" becomes "ABC123000000"; longer ids are sent unchanged.
	 */
	protected byte[] makeWriteIdCommand(String strTagId)
	{
		byte[] btWriteMarker = new byte[] {0x0D, 0x0A};		
		byte[] btWriteId = new byte[] {'W', ' ', 'H', 'E', 'X', 
			'(', '1', ':', '4', ',', '1', '2', ')', '=', 'H'};
		
		gLogger.putt("IP30Scanner.makeWriteIdCommand (%s)\n", strTagId);
		
		if (strTagId.length() < 12)
		{
			gLogger.putt("makeWriteIdCommand. Added '0'\n");
			int iTailSize = 12 - strTagId.length();
			for (int i = 0; i < iTailSize; i++)
				strTagId += "0";
		}
		
		gLogger.putt("tag length: %d\n", strTagId.length());

		ByteArrayBuffer packet = new ByteArrayBuffer(0);
		packet.append(btWriteId, 0, btWriteId.length);
		packet.append(strTagId.getBytes(), 0, strTagId.length());
		packet.append(btWriteMarker, 0, btWriteMarker.length);
		
		return packet.toByteArray();
	}
	
}
