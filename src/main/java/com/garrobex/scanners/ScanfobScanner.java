/*
 * Drives a barcode scanner over a byte link by writing command byte sequences and matching each
 * reply to the command last sent. startConfig queues a startup sequence (serial number, beep,
 * firmware, then batch or wedge commands) and sends one command directly. Each reply reaches
 * processCommandResponse, which uses processStandardResponse to split the saved bytes at the ACK
 * or NACK byte, handles the text by m_iLastCmdSent, then sends the next queued command or calls
 * finishMode. A firmware reply with certain markers starts a Timer that polls the battery, and
 * parsePacket handles a pending battery reply before scan data. The timer callback and the reply
 * path both read and write m_iMode and the saved-data buffer.
 */
package com.garrobex.scanners;

import android.annotation.SuppressLint;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ScanfobScanner extends Scanner {

	/**
	 * Command numbers double as row indexes into CMD_DATA; the values run from 1 to 23 with no
	 * gaps.
	 */
	protected static final byte CMD_GET_BATT = 10;
	protected static final byte CMD_CLEAR_POSTAMBLE = 9;
	protected static final byte CMD_BEEP_OFF = 8;
	protected static final byte CMD_BEEP_ON = 7;
	private static final byte CMD_SET_SUFFIX_CR = 4;
	protected static final byte CMD_READ_SCANNER_SN = 1;
	protected static final byte CMD_GET_FW = 11;
	protected static final byte CMD_SET_BT_TIMEOUT = 13;
	protected static final byte CMD_SET_STX_LF = 12;
	protected static final byte CMD_SET_PREFIX_STX = 3;
	protected static final byte CMD_SET_STX_CR = 5;
	protected static final byte CMD_SET_STX_ETX = 6;
	protected static final byte CMD_ENABLEBATCH2005 = 16;
	protected static final byte CMD_ENABLEWEDGE2005 = 17;
	protected static final byte CMD_SETTIME = 15;
	protected static final byte CMD_WC = 14;
	protected static final byte CMD_BATCH_GET_SCANS = 18;
	protected static final byte CMD_BATCH_CLEAR_SCANS = 19;
	protected static final byte CMD_BATCH_GET_SCAN_CNT = 20;
	protected static final byte CMD_CONSTANT_SCAN_ON = 21;
	protected static final byte CMD_CONSTANT_SCAN_OFF = 22;
	private static final byte CMD_BEAM = 2;
	protected static final byte CMD_SAVE = 23;
	

	/**
	 * Row n must match the constant whose value is n, because sendCommand's default case sends
	 * CMD_DATA[cmd] unchanged; cmd must therefore lie between 0 and 23, and row 0 sends nothing.
	 */
	private static final byte[][] CMD_DATA =
		{
			{},	// no command
			{27, 77, 13},	// CMD_READ_SCANNER_SN
			{27, 84, 82, 73, 71, 13},	// CMD_BEAM
			{27, 82, 89, 49, 66, 13},	// CMD_SET_PREFIX_STX
			{27, 82, 90, 49, 77, 13},	// CMD_SET_SUFFIX_CR
			{27, 82, 89, 49, 66, 82, 90, 49, 77, 13},	// CMD_SET_STX_CR
			{27, 82, 89, 49, 66, 82, 90, 49, 67, 13},	// CMD_SET_STX_ETX
			{27, 87, 56, 13},	// CMD_BEEP_ON
			{27, 87, 48, 13},	// CMD_BEEP_OFF
			{27, 80, 83, 13},	// CMD_CLEAR_POSTAMBLE
			{27, 93, 66, 65, 84, 84, 13},	// CMD_GET_BATT
			{27, 90, 49, 13},	// CMD_GET_FW
			{27, 82, 89, 49, 66, 82, 90, 49, 74, 13},	// CMD_SET_STX_LF
			{27, 65, 68, 48, 51, 13},	// CMD_SET_BT_TIMEOUT
			{27, 87, 67, 13},	// CMD_WC
			{},	// CMD_SETTIME (built in sendCommand)
			{27, 93, 68, 84, 77, 69, 43, 80, 13},	// CMD_ENABLEBATCH2005
			{27, 93, 68, 84, 77, 68, 13},	// CMD_ENABLEWEDGE2005
			{27, 43, 45, 77, 68, 76, 68, 45, 43, 13},	// CMD_BATCH_GET_SCANS
			{27, 43, 45, 77, 67, 76, 82, 45, 43, 13},	// CMD_BATCH_CLEAR_SCANS
			{27, 78, 13},	// CMD_BATCH_GET_SCAN_CNT
			{27, 84, 82, 73, 71, 79, 78, 13},	// CMD_CONSTANT_SCAN_ON
			{27, 84, 82, 73, 71, 79, 70, 70, 13},	// CMD_CONSTANT_SCAN_OFF
			{27, 90, 50, 13}	// CMD_SAVE
		};  	
	
	/**
	 * A buffer made of only this byte is treated by parsePacket as a lost-connection notice.
	 */
	private static int FBTA_BYTE = 0xa6; 
	
	/**
	 * Formatted into the timeout command as two digits; setBtTimeout stores -1 for "select", 0 for
	 * "never", or a number of minutes.
	 */
	int m_iBtTimeout = 3;
	
	/**
	 * Text that came before the ACK or NACK byte in the latest reply; the response handlers read
	 * it after calling processStandardResponse.
	 */
	String m_strResponse = "";
	
	/**
	 * Clock text captured when the set-time command is built, and shown later in the result toast.
	 */
	String m_strSetTimeValue = "";
	
	/**
	 * Both fields are null while battery polling is off; setShowBatt checks the task for null to
	 * decide whether to start polling.
	 */
	TimerTask taskGetBattLvl = null;
	Timer timerGetBattLvl = null;
	
	/**
	 * Set by setBatchMode and read by startConfig to choose between the batch sequence and the
	 * wedge command.
	 */
	boolean bBATCH_MODE = false;
	boolean bAUTOCLEAR_BATCH = false;
	boolean bSETUP_TIME = false;
	
	ScanfobScanner(String scanner_addr, String deviceName, ScannerCallbacks mgap, int iModel)
	{
		super(scanner_addr, deviceName, mgap, iModel);
		m_iScannerType = 3;
		m_iStartByte = 0x02;
		m_iActionByte = 10;
		ScannerHandler.gLogger.putt("Scanfob scanner object created\n");
	}

	/**
	 * Sets m_iMode to 3 before anything is sent, then sends the on or off command directly rather
	 * than queuing it.
	 */
	public void setConstantRead(boolean start)
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.setConstantRead: %B\n", start);
		
		m_iMode = 3;
		if (start)
			sendCommand(CMD_CONSTANT_SCAN_ON);
		else
			sendCommand(CMD_CONSTANT_SCAN_OFF);
	}
	
	
	
	/**
	 * The base class runs first, then the bytes are written: the set-time and timeout commands are
	 * built at send time, and every other command comes straight from CMD_DATA.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	protected void sendCommand(int cmd)
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.sendCommand[%d]\n", cmd);
		super.sendCommand(cmd);
		
		switch (cmd)
		{
		case CMD_SETTIME:
			
			Calendar now = Calendar.getInstance();
			// m_strSetTimeValue follows the yyyy-MM-dd HH:mm:ss pattern, while szTime is "SDT"
			// followed by a four-digit year and two digits each for month, day, hour, minute and
			// second; both come from the same Calendar instant, so they agree.
			m_strSetTimeValue = String.format("%tF %tT", now, now);
			String szTime = String.format("SDT%tY%tm%td%tH%tM%tS", now, now, now, now, now, now);
			ScannerHandler.gLogger.putt("ScanfobScanner.CMD_SETTIME: %s (%s)\n", szTime, m_strSetTimeValue);
			
			// The escape prefix, the text and the carriage return go out as three separate
			// sendData calls, in that order.
			byte[] esc = {0x1B};
			byte[] cr = {0x0D};
			sendData(esc);
			sendData(szTime.getBytes());
			sendData(cr);
			
			break;
		
		case CMD_SET_BT_TIMEOUT:
			
			// %02d pads the value: 3 becomes "03" and 0 becomes "00", while -1 is written as "-1".
			String strValue = String.format("\u001bAD%02d\r", m_iBtTimeout);
			sendData(strValue.getBytes());
			
			break;
			
		default:
			
			sendData(CMD_DATA[cmd]);		// no args commands are send straight here
			break;
		
		}
	}



	/**
	 * Battery polling stops first and restarts only when the firmware reply is recognised and
	 * show_batt is set. Every startup command is queued with putCommand; only CMD_SET_STX_LF is
	 * sent at once.
	 */
	@Override
	public void startConfig()
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.startConfig\n");
		super.startConfig();
		
		// stop getting battery levels
		stopGetBattLvlTimer();
		
		// send commands
		putCommand(CMD_READ_SCANNER_SN);
		
		if (scan_params.bBeep)
			putCommand(CMD_BEEP_ON);
		else
			putCommand(CMD_BEEP_OFF);
		
		putCommand(CMD_GET_FW);
		
		if(bBATCH_MODE == true)				// if saved batch scans, send them one by one and wait for prompt in response
		{
			putCommand(CMD_ENABLEBATCH2005);
			putCommand(CMD_BATCH_GET_SCAN_CNT);
			putCommand(CMD_BATCH_GET_SCANS);
			if (bAUTOCLEAR_BATCH)		// autoclear scans
				putCommand(CMD_BATCH_CLEAR_SCANS);
		}
		else
			putCommand(CMD_ENABLEWEDGE2005);
		
		// Sent directly after the queue is filled; its reply in processCommandResponse starts
		// pulling the queued commands through getNextCommand.
		sendCommand(CMD_SET_STX_LF);
	}

	/**
	 * Only stores the flags; they take effect at the next startConfig.
	 */
	public void setBatchMode(boolean flag, boolean bAutoclear, boolean bSetTime) 
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.setBatchMode:%B autoclear:%B SetupTime\n", flag, bAutoclear, bSetTime);

		bBATCH_MODE = flag;
		bAUTOCLEAR_BATCH = bAutoclear;
		bSETUP_TIME = bSetTime;
	}
	
	/**
	 * The outcome arrives later: processCommandResponse calls setCurrentTimeResult when it handles
	 * the CMD_SETTIME reply.
	 */
	@Override
	public void setCurrentTime()
	{		
		ScannerHandler.gLogger.putt("ScanfobScanner.setCurrentTime\n");
		super.setCurrentTime();
		sendCommand(CMD_SETTIME);
	}

	@Override
	protected void setCurrentTimeResult(boolean success) 
	{	
		super.setCurrentTimeResult(success);
		
		// The success text includes m_strSetTimeValue from the latest CMD_SETTIME build.
		String szText = ( success == true ) ? "Scanfob" + (char)0x00AE + " 2002 clock set to " + m_strSetTimeValue : "Unable to set current time";
		showToast(szText);
	}	
	

	/**
	 * Setting m_iMode to 3 before sending means a second call made before this one finishes goes
	 * to the queue.
	 */
	public void issueBeam()
	{
		if (m_iMode == 0)	// if idle, send
		{
			m_iMode = 3;	
			sendCommand(CMD_BEAM);
		}
		else								// else put to queue
			putCommand(CMD_BEAM);
	}

	
	/**
	 * True means the reply to m_iLastCmdSent was consumed, and either the next queued command is
	 * sent or finishMode runs; false means the bytes were not a complete command reply. The base
	 * result stands for commands not listed below, and for the serial-number and firmware cases
	 * when their parse fails.
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer response) 
	{
		boolean res = true;
		
		res = super.processCommandResponse(response); 
		
		ScannerHandler.gLogger.putt("ScanfobScanner.processCommandResponse. m_iLastCmdSent:%d\n", m_iLastCmdSent);
		
		switch (m_iLastCmdSent)
		{
		case CMD_READ_SCANNER_SN:
			if (processReadScannerSNResponse())
				res = true;				
			break;
			
		case CMD_GET_FW:
			if (processGetFwResponse())
				res = true;
			break;
			
		case CMD_GET_BATT:
			{
				int iBattLevelRes = processGetBattResponse();
				
				// Code 2, a reply without a valid percentage, still counts as handled so the queue
				// moves on; code 1, where no terminator was found, leaves res at the base result.
				if ((iBattLevelRes == 0) || (iBattLevelRes == 2)) 
					res = true;
			}			
			break;
			
		case CMD_SET_BT_TIMEOUT:
		case CMD_SET_PREFIX_STX:
		case CMD_SET_STX_LF:
		case CMD_SET_SUFFIX_CR:
		case CMD_SET_STX_CR:			
		case CMD_SET_STX_ETX:
		case CMD_BEEP_ON:
		case CMD_BEEP_OFF:
		case CMD_CLEAR_POSTAMBLE:
		case CMD_CONSTANT_SCAN_ON:
		case CMD_CONSTANT_SCAN_OFF:
		case CMD_BEAM:
		case CMD_ENABLEBATCH2005:
		case CMD_ENABLEWEDGE2005:
		case CMD_BATCH_CLEAR_SCANS:
		case CMD_SAVE:
		case CMD_WC:
			
			// For these commands only the presence of an ACK or NACK matters; the text before it
			// is only logged.
			res = processStandardResponse();
			ScannerHandler.gLogger.putt("response: %s\n", m_strResponse);

			break;

		case CMD_SETTIME:
			
			if (processStandardResponse() == true)
			{
				setCurrentTimeResult(true);
				res = true;
			}
			else
				setCurrentTimeResult(false);
			break;
			
		case CMD_BATCH_GET_SCANS:			// if batch scans, send them one by one and wait for prompt in response
			res = ProcessGetScansAnswer();
			break;
			
		case CMD_BATCH_GET_SCAN_CNT:
			res = ProcessGetScansCnt();
			break;
			
		}
		
		if (res) 
		{
			int l_iLastCmd = m_iLastCmdSent;
			// Cleared before the next command is chosen, so no command is left pending when
			// finishMode runs on an empty queue.
			m_iLastCmdSent = 0;
			
			int iNextCmd = getNextCommand();					
			
			// A value of -1 or less from getNextCommand ends the sequence through finishMode.
			if (iNextCmd > -1)
				sendCommand(iNextCmd);
			else
				finishMode();
		}
		else
		{
			// When no reply terminator was found, the buffer is tried as scan data, except while a
			// firmware request is pending. A successful parse posts m_strTrueData and still
			// returns false.
			if (m_iLastCmdSent != CMD_GET_FW)
			{
				if (parsePacket() == true)
				{
					postData(m_strTrueData);
					res = false;
				}
			}
		}

		return res;
	}
	
	
	/**
	 * Example: the reply "85%\r" loses its carriage return, passes the check (it ends with % and
	 * is 3 characters long), becomes 85 and is pushed as "85%". "150%" is clamped to 100. "1000%"
	 * is longer than four characters and gives code 2.
	 */
	int processGetBattResponse()
	{
		int result = 1;	// 0 - good response, 1 - no response, 2 - no percent in response
		ScannerHandler.gLogger.putt("ScanfobScanner.processGetBattResponse\n");
		
		// read the response
		boolean res = processStandardResponse();
		
		if (res)
			result = 0;		
		else
			result = 1;

		if ((res) && (m_strResponse.length() > 0))
		{
			boolean parse_success = true;
			m_strBattLvl = m_strResponse.replace("\r", "");
			
			// so we get percent char we assume that it is a percentage
			if ((!m_strBattLvl.endsWith("%")) || (m_strBattLvl.length() > 4))
				parse_success = false;
			
			if (parse_success)
			{
				m_strBattLvl = m_strBattLvl.replace("%", "");
				
				int iLevel = 0;						
				try
				{
					iLevel = Integer.parseInt(m_strBattLvl);
				}
				catch (NumberFormatException e)
				{}
				
				// Clamps values above 100 in both the text and the number passed to sendString;
				// values from 0 to 100 pass unchanged.
				if(iLevel > 100)
				{
					m_strBattLvl = String.valueOf(100);
					iLevel = 100;
				}
				
				MgapPushVariable("batt_level", m_strBattLvl+"%");
				ScannerHandler.gLogger.putt("Response is OK, batt level: %s\n", m_strBattLvl);
				sendString(125, iLevel, m_strBattLvl+"%");
			}
			else
			{
				ScannerHandler.gLogger.putt("ScanfobScanner.processGetBattResponse. No percent: %s\n", m_strResponse);
				result = 2;
			}
		}
		else
			result = 1;
		
		ScannerHandler.gLogger.putt("ScanfobScanner.processGetBattResponse. Res: %d\n", result);
		return result;
	}


	/**
	 * Stores the whole text before the terminator as the serial number and reports it through
	 * sendString; with no terminator, nothing changes.
	 */
	boolean processReadScannerSNResponse()
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.processReadScannerSNResponse\n");
		
		// read the response
		boolean res = processStandardResponse();
		
		if (res)
		{
			m_strScannerSN = m_strResponse;
			sendString(109, -1, m_strScannerSN);
			ScannerHandler.gLogger.putt("Response is OK, scanner SN: %s\n", m_strScannerSN);
		}
		
		return res;
	}	

	
	boolean processGetFwResponse()
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.processGetFwResponse\n");
		
		// read the response
		boolean res = processStandardResponse();
		
		if (res)
		{			
			String fw = m_strResponse;
			ScannerHandler.gLogger.putt("Response is OK, FW: %s\n", fw);
			
			// Only firmware strings containing one of these markers start polling: the first poll
			// comes after 2 s, then one every 120 s. Stopping the timer first keeps a single Timer
			// alive.
			if (fw.contains("RFLS") || fw.contains("RFNS") || fw.contains("_SIO_"))	// RFLS RFNS _SIO_
			{
				ScannerHandler.gLogger.putt("scanfob 2005 detected\n");
				if (scan_params.show_batt)
				{
					stopGetBattLvlTimer();
					startGetBattLvlTimer(2000, 120000);
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Splits m_strSavedData at the first ACK, or at the first NACK when there is no ACK anywhere.
	 * Either byte returns true, so true means a reply ended, not that the command was accepted.
	 * Example: the bytes "12", 0x06, "AB" give m_strResponse "12" and leave "AB" in the buffer.
	 * With neither byte present, the buffer and m_strResponse stay as they are.
	 */
	boolean processStandardResponse()
	{
		boolean res = false;
		
		// ISO-8859-1 maps each byte to one char and back, so string indexes match byte positions
		// and the remainder is restored byte for byte.
		String szBuf = new String(m_strSavedData.toByteArray(), StandardCharsets.ISO_8859_1);
		
		// simply search for first occurrence of 0x06 in the buffer, all before it is message, after - next batch data
		int iPrefix = szBuf.indexOf(0x06); // ACK
		if (iPrefix == -1) 
			iPrefix = szBuf.indexOf(0x15);	// NACK
		if (iPrefix >= 0)
		{
			m_strResponse = szBuf.substring(0, iPrefix);
			String szNextData = szBuf.substring(iPrefix + 1);
			m_strSavedData.clear();
			byte[] nextBytes = szNextData.getBytes(StandardCharsets.ISO_8859_1);
			m_strSavedData.append(nextBytes, 0, nextBytes.length);
			res = true;
		}
		
		return res;
	}
		
	
	/**
	 * A count of exactly "0" clears the pending command and calls setBarcodeMode. The method still
	 * returns true whenever a terminator was found, so processCommandResponse moves on to the next
	 * queued command.
	 */
	boolean ProcessGetScansCnt()
	{
		boolean res = false;
		
		// read the response
		res = processStandardResponse();
		
		if ((res) && (m_strResponse.length() > 0))
		{
			
			ScannerHandler.gLogger.putt("N: %s\n", m_strResponse);
			
			if (m_strResponse.equals("0"))
			{
				m_iLastCmdSent = 0;					// return switch to barcode mode
				setBarcodeMode();
			}
		}

		return res;
	}
	

	boolean ProcessGetScansAnswer()
	{
		boolean res = false;
		res = processStandardResponse();
		return res;
	}

	
	/**
	 * A pending battery request is handled before anything else. A good reading is consumed and
	 * returns true, and a missing terminator returns false. A reply without a percentage falls
	 * through to the single-byte checks below.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer szBuf) 
	{
		boolean res = true;
		byte[] buf = szBuf.toByteArray();
		
		ScannerHandler.gLogger.putt("first bytes\n");
		ScannerHandler.gLogger.putHex(buf);
		
		if (m_iLastCmdSent == CMD_GET_BATT) // first process batt response
		{
			int iBattLevelRes = processGetBattResponse();
			
			if (iBattLevelRes == 0)
			{
				m_iLastCmdSent = 0;
				return res;
			}
			else if (iBattLevelRes == 1)
				return false;
		}
		
		// Only a buffer of exactly one byte is dropped this way; a 0x06 among other bytes goes to
		// the base parser.
		if ((buf.length == 1) && (buf[0] == (byte) 0x06))
		{
			ScannerHandler.gLogger.putt("detected command response in BARCODE mode. remove\n");
			m_strSavedData.clear();					// for some reason 0x06 is sometimes received in barcode mode
			res = false;
		}
		else if ((buf.length == 1) && (buf[0] == (byte) FBTA_BYTE))
		{
			m_strSavedData.clear();
			ScannerHandler.gLogger.putt("FBTA byte captured\n");
			sendString(134, 0, null);	// notify that BT connection is lost
			res = false;
		}
		else	// we have all the data
			res = super.parsePacket(szBuf);
		
		return res;
	}
	

	
	/**
	 * Reads scan_params.show_batt and changes state only when it disagrees with whether a task
	 * exists, so repeated calls do not start a second Timer. On this path the first poll comes
	 * after 200 ms.
	 */
	public void setShowBatt()
	{
		ScannerHandler.gLogger.putt("setShowBatt: %s\n", (scan_params.show_batt) ? "yes" : "no");
		if ((scan_params.show_batt == false) && (taskGetBattLvl != null))
			stopGetBattLvlTimer();
		else if ((scan_params.show_batt == true) && (taskGetBattLvl == null))
			startGetBattLvlTimer(200, 120000);
	}
	
				
	@Override
	public void notifyConnection(int state) 
	{
		ScannerHandler.gLogger.putt("notifyconnection: %d\n", state);
		
		// Polling stops for connection states 4 and 0 only when show_batt is set; other states
		// leave the timer running.
		if (((state == 4) || (state == 0)) && scan_params.show_batt)
		{
			if (timerGetBattLvl != null)
				stopGetBattLvlTimer();
		}
	}
	
	public String getBattLvl()
	{
		return m_strBattLvl;
	}
	
	/**
	 * An empty string leaves the value unchanged, and "5 min" becomes 5. Other text must parse as
	 * an integer once " min" is removed, or Integer.parseInt throws NumberFormatException. The
	 * stored value is sent only when CMD_SET_BT_TIMEOUT is issued.
	 */
	public void setBtTimeout(String strTimeOut)
	{
		ScannerHandler.gLogger.putt("setBtTimeout: %s\n", strTimeOut);
		if (strTimeOut.length() >0)
		{
			if (strTimeOut.equalsIgnoreCase("select"))
				{m_iBtTimeout = -1;}
			else 
				if(strTimeOut.equalsIgnoreCase("never"))
					{m_iBtTimeout = 0;}
			else
				{m_iBtTimeout = Integer.parseInt(strTimeOut.replace(" min", ""));}	
		}
	}

	
	/**
	 * Each call makes a new Timer whose background thread calls sendGetBattLvl at a fixed rate:
	 * first after delay ms, then every period ms. Callers here either stop any earlier timer first
	 * or start only when none exists.
	 */
	protected void startGetBattLvlTimer(int delay, int period) 
	{
		ScannerHandler.gLogger.putt("startGetBattLvlTimer\n");
		taskGetBattLvl = new TimerTask() 
		{
			@Override
			public void run() 
			{
				sendGetBattLvl();
			}
		};
		timerGetBattLvl = new Timer();
		timerGetBattLvl.scheduleAtFixedRate(taskGetBattLvl, delay, period);
	}

	/**
	 * Cancels and nulls both the task and the timer, so the null checks elsewhere see polling as
	 * off; a second call does nothing more.
	 */
	protected void stopGetBattLvlTimer() 
	{
		ScannerHandler.gLogger.putt("stopGetBattLvlTimer\n");
		if (taskGetBattLvl != null) {
			taskGetBattLvl.cancel();
			taskGetBattLvl = null;
		}

		if (timerGetBattLvl != null) {
			timerGetBattLvl.cancel();
			timerGetBattLvl = null;
		}
	}

	/**
	 * Runs on the timer thread. If m_iMode is already 1, the request is queued; otherwise mode 1
	 * is set and the command is sent at once.
	 */
	protected void sendGetBattLvl() 
	{
		ScannerHandler.gLogger.putt("sendGetBattLvl. Mode: %d\n", m_iMode);
		if (m_iMode != 1)
		{
			ScannerHandler.gLogger.putt("sendGetBattLvl\n");
			m_iMode = 1;		
			sendCommand(CMD_GET_BATT);
		}
		else
			putCommand(CMD_GET_BATT);
	}

	
	/**
	 * A missed battery reply only clears the pending command; every other command gets the base
	 * timeout handling.
	 */
	@Override
	protected void noResponse() 
	{
		ScannerHandler.gLogger.putt("ScanfobScanner.noResponse\n");
		
		ScannerHandler.gLogger.putt("Last command sent: %d\n", m_iLastCmdSent);
		
		if (m_iLastCmdSent != CMD_GET_BATT)
			super.noResponse();
		else
		{
			m_iLastCmdSent = 0;
		}
	}

	
	/**
	 * Also stops the polling timer, whose thread would otherwise keep calling sendGetBattLvl.
	 */
	@Override
	public void releaseResource()
	{
		super.releaseResource();
		stopGetBattLvlTimer();
	}	
}
