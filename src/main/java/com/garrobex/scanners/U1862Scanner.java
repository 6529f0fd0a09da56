/*
 * Drives a serial RFID reader by sending it command lines that end in a carriage return, taken
 * from a shared command table, and steps through a queued sequence one reply at a time.
 * startConfig, readTag, writeUserData and writeEPC fill the queue, patch bytes in the table and
 * send the first command directly. Each reply then reaches processCommandResponse, which checks it
 * against the last command sent and either sends the next queued command or finishes the mode. Tag
 * data arrives through parsePacket, which drops event and trigger notices and formats EPC and user
 * data for posting. Write flags, a waiting-for-tag flag and a single-read flag link these paths,
 * and a timer ends a single read after four seconds.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import java.util.Timer;
import java.util.TimerTask;

public class U1862Scanner extends RfidScanner {

	/**
	 * Command ids. Each value is also the index of that command's bytes in CMD_DATA, so adding a
	 * command needs both an id and a table row at that index.
	 */
	private static final int CMD_DATA_SEQ_EPC_ONLY = 1;		//#@dat_seq=3,0,0<CR>
	private static final int CMD_DATA_FORMAT_HEX = 2;		//#@dat_fmt=1<CR>
	private static final int CMD_DATA_FORMAT_SEQ = 3;		//#@dat_rfseq=3,0,0,0,0<CR>
	private static final int CMD_DATA_SET_POWER = 4;		//#@rf_plv=<power><CR>
	private static final int CMD_DATA_SET_SUFFIX_IDX = 5;	//#@dat_pfxidx=6<CR>
	private static final int CMD_DATA_SET_SUFFIX_CR = 6;	//#@dat_pfx=0,0d<CR>

	private static final int CMD_SINGLE_MODE = 18;
	private static final int CMD_MULTI_TAG_MODE = 19;
	
	private static final int CMD_MULTI_TAG_CNT = 22;
	
	private static final int CMD_TRIGGER_ON = 23; //#TRIGON
	private static final int CMD_TRIGGER_OFF = 24; //#TRIGOFF
	
	private static final int CMD_ENABLE_MEMORY_MODE = 25;//#@sys_memen=1 ==> enable the memory Mode
	private static final int CMD_DISABLE_MEMORY_MODE = 26;//#@sys_memen=0 ==> disable the memory mode
	
	private static final int CMD_SYS_BATTERY = 27;			//#@sys_battery?
	
	//The following commands specify the set of parameters used by the corresponding RFID functions.	
	private static final int CMD_DATA_SEPARATOR = 16;
	private static final int CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER = 12;	
	private static final int CMD_DATA_SET_ACCESS_PARAMETER_START_FROM = 11;	
	private static final int CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH = 10;	
	private static final int CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK = 7;
	private static final int CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE = 8;
	private static final int CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH = 9;
	private static final int CMD_FUNCTION_DATA_INVENTORY = 13;	//#@rf_func=0<CR>
	private static final int CMD_FUNCTION_READ_MEMORY = 14;		//#@rf_func=1<CR>
	private static final int CMD_FUNCTION_WRITE_MEMORY = 15;	//#@rf_func=2<CR>
	
	/* The following commands specify the value to be written into the RFID Tag.	
	 * <hexadecimal value>-- hex ...(2X) x n<CR>Example:'#@rf_wbuf=2011221123420BA5<cr>'
	 **/
	private static final int CMD_STORE_DATA_IN_BUFFER = 20; //#@rf_wbuf=2011221123420BA5<CR>
	private static final int CMD_CLEAR_DATA_IN_BUFFER = 21; //#@rf_wbuf=0000<CR>
	
	private static final int CMD_TEST_MODE = 17;
	
	/**
	 * Each row holds the exact bytes sent for one command id, as text ending in 0x0D. Rows 4 and
	 * 20 start empty and are filled by setPower and by the write methods, and several other rows
	 * are patched in place before they are queued. The array is static, so every patch is shared
	 * by all instances and stays in effect for later sequences.
	 */
	private static final byte[][] CMD_DATA = new byte[][] {
		/*0x0*/  new byte[] {},
		/*0x1*/  new byte[] { '#', '@', 'd', 'a', 't', '_', 's', 'e', 'q', '=', '3', ',', '0', ',', '0', (byte) 0x0D },
		/*0x2*/  new byte[] { '#', '@', 'd', 'a', 't', '_', 'f', 'm', 't', '=', '1', (byte) 0x0D },
		/*0x3*/  new byte[] { '#', '@', 'd', 'a', 't', '_', 'r', 'f', 's', 'e', 'q', '=', '3', ',', '0', ',', '0', ',', '0', ',', '0', (byte) 0x0D },
		/*0x4*/  new byte[] {},//power setting
		/*0x5*/  new byte[] { '#', '@', 'd', 'a', 't', '_', 'p', 'f', 'x', 'i', 'd', 'x', '=', '6', (byte) 0x0D },
		/*0x6*/  new byte[] { '#', '@', 'd', 'a', 't', '_', 'p', 'f', 'x', '=', '0', ',', '0', 'd', (byte) 0x0D },
		/*0x7*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '1', (byte) 0x0D },//select the memory bank parameter
		/*0x8*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '2', (byte) 0x0D },//select the start byte parameter
		/*0x9*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '3', (byte) 0x0D },//select the data length parameter
		/*0xA*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '0', '0', (byte) 0x0D }, //'00' sets the data length in bytes
		/*0xB*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '0', '0', (byte) 0x0D }, //'00' sets the start offset
		/*0xC*/  new byte[] { '#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '3', (byte) 0x0D }, //'3' sets the memory bank number
		/*0xD*/  new byte[] { '#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '0', (byte) 0x0D }, //#@RF_FUNC=0<CR> -inventory
		/*0xE*/  new byte[] { '#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '1', (byte) 0x0D }, //#@RF_FUNC=1<CR> -read memory
		/*0xF*/  new byte[] { '#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '2', (byte) 0x0D }, //#@RF_FUNC=2<CR> -write memory
		
		/*0x10*/ new byte[] { '#', '@', 'd', 'a', 't', '_', 'r', 'f', 's', 'p', 'r', 'h', '=', '0', ',', '0', '0', ',', '0', '0', ',', '0', '0', ',', '0', '0', (byte) 0x0D },
		/*0x11*/ new byte[] { '#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '7', (byte) 0x0D }, //set C mode
		/*0x12*/ new byte[] { '#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '6', (byte) 0x0D }, //set single mode
		/*0x13*/ new byte[] { '#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '9', (byte) 0x0D }, //set Multi mode
		/*0x14*/ new byte[] {}, //data to write
		/*0x15*/ new byte[] { '#', '@', 'r', 'f', '_', 'w', 'b', 'u', 'f', '=', '0', '0', '0', '0', (byte) 0x0D }, //clear the write buffer
		/*0x16*/ new byte[] { '#', '@', 'r', 'f', '_', 'm', 't', 'a', 'g', 'c', 'n', 't', '=', '0', (byte) 0x0D },
		/*0x17*/ new byte[] { '#', 'T', 'R', 'I', 'G', 'O', 'N', (byte) 0x0D },
		/*0x18*/ new byte[] { '#', 'T', 'R', 'I', 'G', 'O', 'F', 'F', (byte) 0x0D },
		/*0x19*/ new byte[] { '#', '@', 's', 'y', 's', '_', 'm', 'e', 'm', 'e', 'n', '=', '1', (byte) 0x0D },
		/*0x1A*/ new byte[] { '#', '@', 's', 'y', 's', '_', 'm', 'e', 'm', 'e', 'n', '=', '0', (byte) 0x0D },
		/*0x1B*/ new byte[] { '#', '@', 's', 'y', 's', '_', 'b', 'a', 't', 't', 'e', 'r', 'y', '?', (byte) 0x0D } 
	};
	
	
	
	/**
	 * Matches the 0x2d separator that startReadingUserDataWithEPC sets in the reader's output, so
	 * getEPCData and getUserData split replies on the same character the reader inserts.
	 */
	public static final String SEPARATOR = "-";
	protected int m_iDataOffset = 0;
	
	/**
	 * Only the base constructor and these field settings run here. No command is sent until a
	 * configuration or write method starts a sequence.
	 */
	U1862Scanner(String strDeviceAddr, String strDeviceName, ScannerCallbacks callback, int iScannerModel) {
		super(strDeviceAddr,strDeviceName, callback, iScannerModel);
		m_iScannerType = 22;
		m_iStartByte = 0;
		m_iActionByte = CMD_FUNCTION_DATA_INVENTORY;
		gLogger.putt("U1862 scanner object created\n");
	}
	
	/**
	 * At most one of the two write flags is set at a time, because each write method refuses to
	 * start while either is set. They are cleared by the write-memory reply, by an ERR reply, or
	 * by startConfig.
	 */
	protected boolean m_bWriteUserData = false;
	protected boolean m_bWriteEPC = false;
	/**
	 * Set once the reader accepts a write. The next tag packet is taken as the write result and
	 * clears it, and while it is set the progress display stays up after the queue empties.
	 */
	boolean isWaitingForTagToWriteData = false;
	protected String m_strUserData = "";
	
	@Override
	public void startConfig() {
		super.startConfig();
		gLogger.putt("U1862Scanner.startConfig\n");
		bSingleReading = false;
    	stopTimeoutSingleReadTimer();
		showProgress(true, "Setting up the scanner...");
		
		// An unfinished write is cancelled with a notice and its flag is cleared, so the write
		// methods can be started again afterwards.
		if(m_bWriteUserData){
			gLogger.putt("U1862Scanner START CONFIG SCANNER IN PROCESS OF WRITING USER DATA\n");
			showToast("Writing User Data canceled\n start scanner config");
			m_bWriteUserData = false;
		}
    	
		if(m_bWriteEPC){	   
			gLogger.putt("U1862Scanner START CONFIG SCANNER IN PROCESS OF WRITING EPC\n");	   
			showToast("Writing EPC canceled\n  start scanner config");			
			m_bWriteEPC = false;
		}	
		
        // Chooses the sequence from the posting flags: user data only, EPC plus user data, or
        // otherwise EPC only. The last branch also covers the case where neither flag is set.
        if (!m_bEpcPost && m_bUserDataPost) {        	
        	startReadingUserData();     
		} else if (m_bEpcPost && m_bUserDataPost) {			
			startReadingUserDataWithEPC();
		} else {			
			startReadingEPC(m_bConstantRead);
		}                 	
	}
	
	/**
	 * Replaces whatever was queued and sends a single scan-mode command. True selects the row
	 * commented as C mode (rf_scan=7) and false selects multi-tag mode (rf_scan=9). readTag passes
	 * true; parsePacket and the timer pass false to leave a single read.
	 */
	public void setCMode(boolean C) {
		gLogger.putt("U1862Scanner.setCMode: %B\n", C);
		m_lstCommands.clear();
		m_iMode = 3;
		if(C){
			sendCommand(CMD_TEST_MODE);
		}else {
			sendCommand(CMD_MULTI_TAG_MODE);
		}
	}
	
	/**
	 * True from readTag until the first EPC, the timeout or noResponse. While it is true, an EPC
	 * packet ends the single read.
	 */
	boolean bSingleReading = false;
	
	public void readTag(){
		gLogger.putt("U1862Scanner.readTag\n");
		// The flag and the timer are set before the mode command goes out, so an EPC that arrives
		// quickly still finds bSingleReading true.
		bSingleReading = true;
		startTimeoutSingleReadTimer();
		setCMode(true);
	}
	
	@Override
	protected void sendCommand(int iCmd) {
		gLogger.putt("U1862Scanner.sendCommand\n");
		// Rows 4 and 20 are empty until setPower or a write method fills them, so sending those
		// ids before that sends no bytes.
		gLogger.put(CMD_DATA[iCmd]);
		super.sendCommand(iCmd);
		sendData(CMD_DATA[iCmd]);
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer parData) {
		// The base result is kept as a fallback. For the acknowledged commands below, bContinue
		// stays true when the base accepted the reply, even if processAck found no OK.
		boolean bRes = super.processCommandResponse(parData);
		gLogger.putt("U1862Scanner.processCommandResponse\n");
		boolean bContinue = bRes;
        switch(m_iLastCmdSent) {
			case CMD_DATA_SEQ_EPC_ONLY:
			case CMD_DATA_FORMAT_HEX:
			case CMD_DATA_FORMAT_SEQ:
			case CMD_DATA_SET_POWER:
			case CMD_DATA_SET_SUFFIX_IDX:
			case CMD_DATA_SET_SUFFIX_CR:
			case CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK:
			case CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE:
			case CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH:
			case CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH:
			case CMD_DATA_SET_ACCESS_PARAMETER_START_FROM:
			case CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER:
			case CMD_FUNCTION_DATA_INVENTORY:
			case CMD_FUNCTION_READ_MEMORY:
			case CMD_DATA_SEPARATOR:			
			case CMD_TEST_MODE:  
			case CMD_SINGLE_MODE:
			case CMD_MULTI_TAG_MODE:				
			case CMD_STORE_DATA_IN_BUFFER: 
	        case CMD_CLEAR_DATA_IN_BUFFER:
			case CMD_MULTI_TAG_CNT: 		
			case CMD_TRIGGER_ON:
			case CMD_TRIGGER_OFF:
			case CMD_ENABLE_MEMORY_MODE:
			case CMD_DISABLE_MEMORY_MODE:
				//without an ack the result of the base class is used
				bContinue = processAck() || bRes;
				break;
	        case CMD_SYS_BATTERY:
	        	bContinue = parseBattery();
	            break;	      	        
	        case CMD_FUNCTION_WRITE_MEMORY:
	        	gLogger.putt("U1862Scanner.processCommandResponse CMD_FUNCTION_WRITE_MEMORY\n");
	        	// The ERR check has to come before processAck, because processAck clears
	        	// m_strSavedData. Example: the reply "ERR\r" gives bErr true and processAck
	        	// returns true, so bRes becomes false, message 129 goes out with 0 and the
	        	// sequence stops.
	        	boolean bErr = new String(m_strSavedData.toByteArray()).startsWith("ERR");
	        	// When processAck returns false, the reply was neither OK nor ERR, and bRes keeps
	        	// the base result.
	        	if(processAck()){
	        		bRes = !bErr;
	        	}
	        	if(bRes){
	        		gLogger.putt("U1862Scanner.processCommandResponse CMD_FUNCTION_WRITE_MEMORY bRes=true\n");
	        		if(m_bWriteUserData){
	        			showToast("Write UserData to scanner buffer Ok");
	        		}
	        		if(m_bWriteEPC){
	        			showToast("Write EPC to scanner buffer Ok");
	        		}    
	        		
	        		showProgress(true, "Waiting for tag to write data");	      
	        		isWaitingForTagToWriteData = true;
	        	}  
	        	m_bWriteUserData = false;
	        	m_bWriteEPC = false;
				// Message 129 reports the write outcome, 1 for accepted and 0 for failed. Both
				// write flags are cleared before it is sent, in either case.
				SendMessage(129, bRes ? 1 : 0, null);	
				bContinue = bRes ? true : false;	
	            break;
	        default:
    	}
		
		// Each accepted reply sends the next queued command. When getNextCommand returns -1 the
		// mode ends, but the progress display is left up if the reader is now waiting for a tag to
		// write.
		if (bContinue) {
			int iNext = getNextCommand();
			if (iNext > -1) {
				sendCommand(iNext);
			} else {
	    		if(!isWaitingForTagToWriteData){
	       			showProgress(false, null);
	    		}
				finishMode();
			}
		}
		return bContinue;
	}
	
	@Override
	protected void noResponse() {
		gLogger.putt("U1862Scanner.noResponse\n");			
		// Clearing the single-read flag here means a late EPC no longer switches the scan mode.
		showProgress(false,null);	
		bSingleReading = false;
		super.noResponse();
	}
		
	/**
	 * Parses the battery reply. Example: "OK,76,Charging\r" splits on commas into three parts; the
	 * level "76" (with any '%' removed) is sent as message 125 with 76 and "76%". An OK reply
	 * ending in CR with a different part count is consumed without a report, and any other reply
	 * goes to processAck.
	 */
	boolean parseBattery(){
		boolean bRes = true;
		int i = 100;
		gLogger.putt("U1862Scanner parseBattery:");
		gLogger.putHex(m_strSavedData.toByteArray());

		//#@sys_battery [ok/ERR(xx)Data][CR]  ==> OK,76,Charging, or OK,73,Not Charging 
		  
		String strData = new String(m_strSavedData.toByteArray());		
		if(strData.startsWith("OK") && strData.endsWith("\r")){
			String delim = ",";			
			String[] arrData = strData.split(delim);
			if(arrData.length == 3){
				gLogger.putt("U1862Scanner. Battery level(raw): %s", arrData[1]);
				gLogger.putt("U1862Scanner. charging status: %s", arrData[2].replace("\r", ""));
				
				m_strBattLvl = arrData[1].replace("%", "");	
				i = 0;
				try{
					// If the level is not an integer, i stays 0 and that 0 is sent along with the
					// unchanged text.
					i = Integer.parseInt(m_strBattLvl);
				}catch(NumberFormatException exba){
					
				}	
				// A level above 100 is reported as 100, both as the number and as the text.
				if(i > 100){
					m_strBattLvl = String.valueOf(100);
					i = 100;
				}
				gLogger.putt("U1862Scanner batt level: %s\n",m_strBattLvl);					
				sendString(125, i, m_strBattLvl + "%");
			}
			// the reply is used up, as processAck uses up an OK
			m_strSavedData.clear();
		}else{
			bRes = processAck();
		}			 
		
		return bRes;		
	}
	
	
	/**
	 * Reads the whole saved reply as one string, so a partial reply without its CR, such as "OK",
	 * falls into the last branch, is discarded, and returns false.
	 */
	boolean processAck(){
		boolean bRes = true;
		gLogger.putt("U1862Scanner processACK:");
		gLogger.putHex(m_strSavedData.toByteArray());
		String strData = new String(m_strSavedData.toByteArray());
        // Only an exact "OK\r" (any case) counts as a plain acknowledgement. An ERR reply also
        // returns true so the sequence moves on, but during a write the remaining write steps are
        // first dropped from the queue and the failure goes out as message 129 (the final write
        // step reports its own). Anything else is discarded, and false keeps waiting for the
        // command reply.
        if(strData.equalsIgnoreCase("OK\r")){
        	gLogger.putt("U1862Scanner processACK received command response OK\n");
        	m_strSavedData.clear();	
        	 
		}else if(strData.startsWith("ERR") && strData.endsWith("\r")){
			gLogger.putt("U1862Scanner processACK received command response ERROR\n");
			m_strSavedData.clear();
			
			//error response [OK/ERR(xx)Data][CR]
			//Above ERR = “Error”; xx = “Error Code” value of the following errors.
			
			if(m_bWriteEPC){
				showToast("Writing EPC canceled\n  Get ERROR response for command");
				m_lstCommands.clear();				
				m_bWriteEPC = false;	
				if(m_iLastCmdSent != CMD_FUNCTION_WRITE_MEMORY) SendMessage(129, 0/*failure*/, null);
			}else if(m_bWriteUserData){
				showToast("Writing UserData canceled\n  Get ERROR response for command");
				m_lstCommands.clear();	
				m_bWriteUserData = false;
				if(m_iLastCmdSent != CMD_FUNCTION_WRITE_MEMORY) SendMessage(129, 0/*failure*/, null);
			}	
		}else{
			gLogger.putt("U1862Scanner processACK received packet data but wait for command response:\n");
			m_strSavedData.clear();
			bRes = false;
		}
		return bRes;		
	}
	
	@Override
	protected boolean parsePacket(ByteArrayBuffer baData) {
		boolean bRes = super.parsePacket(baData);
		// Only packets the base parser completed are examined. Both m_strTrueData and m_baTrueData
		// hold the packet and are rewritten here to the text to post.
		if (bRes) {
			gLogger.putt("U1862Scanner parsePacket detected packet: %s\n", m_strTrueData);
			if(m_strTrueData.startsWith("#@EVT") || m_strTrueData.startsWith("#@TRIGOFF") ||
			   m_strTrueData.startsWith("#@TRIGON")){			
				//events and trigger notifications are not tag data
				m_strTrueData = "";
				m_baTrueData.clear();
				// Returning false after clearing both buffers means the notice is not treated as
				// tag data.
				bRes = false; 
			}else{	
				gLogger.putt("U1862Scanner.parsePacket else\n");
		        // OK and ERR replies fall through unchanged and are copied back into m_baTrueData
		        // at the end.
		        if (m_strTrueData.startsWith("OK")) { //parameter is set successfully	              				   
					gLogger.putt("U1862Scanner.parsePacket get OK\n");
				}else if (m_strTrueData.startsWith("ERR\r")) {	          
					  gLogger.putt("U1862Scanner.parsePacket get ERR\n");
				}else{
					if (m_bWriteUserData) {		        				
						gLogger.putt("U1862Scanner parsePacket m_bWriteUserData\n");
					
					} else {
						
						// The first tag packet after a write is accepted counts as the write
						// result. It is formatted and shown with the separators removed, then both
						// buffers are cleared, yet true is returned with no data left.
						if (isWaitingForTagToWriteData) {
							//parsing write data result
							m_strTrueData = formatEPC_TID_CSNData(m_strTrueData, m_strEpcPostingFormat, scan_params.byteOrderPost);
							String data = m_strTrueData.replace(SEPARATOR, "");
							showProgress(false, null);
							showToast("Data was written to tag with EPC = " + data);															
							isWaitingForTagToWriteData = false;
							m_strTrueData = "";
							m_baTrueData.clear();
							return bRes;
						} 
						
						if (!m_bEpcPost && m_bUserDataPost) {	
							// Parse only UserData
							gLogger.putt("U1862Scanner parsePacket only newPACS UserData\n");
							m_strTrueData = formatUserData(m_strTrueData, m_strUserDataPostingFormat);
														
						} else if (m_bEpcPost && m_bUserDataPost) {
							gLogger.putt("U1862Scanner parsePacket newPACS EPC and UserData\n");
							String epcData = getEPCData(m_strTrueData);
							String userData = getUserData(m_strTrueData);
							m_strTrueData = formatEPC_TID_CSNData(epcData,m_strEpcPostingFormat, scan_params.byteOrderPost);
							m_strTrueData += m_strDelimiter + formatUserData(userData, m_strUserDataPostingFormat);
		    			} else if (m_bEpcPost) { //reading EPC
		    				gLogger.putt("U1862Scanner parsePacket newPACS EPC\n");
		    				m_strTrueData = formatEPC_TID_CSNData(m_strTrueData, m_strEpcPostingFormat, scan_params.byteOrderPost);
		    				// The first EPC of a single read stops the timer and returns the
		    				// reader to multi-tag mode.
		    				if(bSingleReading){
		    					bSingleReading = false;
		    					stopTimeoutSingleReadTimer();
		    					setCMode(false);
		    				}
						}
					}
				}
				
				// m_baTrueData is rebuilt from the formatted text so the byte form and the string
				// form agree.
				m_baTrueData.clear();
				m_baTrueData.append(m_strTrueData.getBytes(), 0, m_strTrueData.length()); 
			}
		}
		
		
		return bRes;
	}
	
	@Override
	public void setPower(int iPower) {
		gLogger.putt("U1862Scanner.setPower: %d\n", iPower);	
		
		// Caps the level at 19; for example, 25 becomes "#@rf_plv=19\r". The row is sent only when
		// a reading sequence queues CMD_DATA_SET_POWER, so the level takes effect on the next
		// startConfig.
		if(iPower > 19){
			 gLogger.putt("U1862Scanner.power is more than 19 so set it to 19 (max value for this reader)\n");
			 iPower = 19;
		}
		String strCmd;
		
		strCmd = String.format("#@rf_plv=%d\r", iPower);
        
		CMD_DATA[4] = strCmd.getBytes().clone();		
	}
	

	private static final int CONST_CMD_POS_4_CHANGE = 12;
	
    /**
     * Queues the user-data read: battery query, output sequence 4,0, hex format, power, suffix
     * setup and separator 00. Then come access parameters bank 3, start 00 and length 00, the
     * read-memory function, memory mode off and the scan mode.
     */
    private void startReadingUserData() {
    	gLogger.putt("U1862Scanner startReadingUserData:\n");
    	
    	putCommand(CMD_SYS_BATTERY);
    	//#@dat_rfseq=4,0,0,0,0
    	
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE] = '4';
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE+2] = '0';
    	
    	putCommand(CMD_DATA_FORMAT_SEQ);
    	
    	//#@dat_fmt=1<CR>
    	putCommand(CMD_DATA_FORMAT_HEX);
    	putCommand(CMD_DATA_SET_POWER);
    	putCommand(CMD_DATA_SET_SUFFIX_IDX);
    	
    	//#@dat_pfx=0,0d<CR> suffix (0x0d)
    	putCommand(CMD_DATA_SET_SUFFIX_CR);
    	
    	CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+3] = '0';
    	CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+4] = '0';
    	putCommand(CMD_DATA_SEPARATOR);
    	
    	//read from the User Bank starting at offset 0
    	putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK);
    	// Each rf_rwpr value is queued right after the rf_rwidx command that selects which
    	// parameter it sets, so these pairs must stay in order.
    	CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER][CONST_CMD_POS_4_CHANGE-2] = '3';
    	putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER);
    	
    	putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE);
    	CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-2] = '0';
    	CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-1] = '0';
    	putCommand(CMD_DATA_SET_ACCESS_PARAMETER_START_FROM);
    	
    	putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH);
    	CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-2] = '0';
    	CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-1] = '0';
    	putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH);
    	
		putCommand(CMD_FUNCTION_READ_MEMORY);
		
		//#@sys_memen=0<CR>
		putCommand(CMD_DISABLE_MEMORY_MODE);
		
		// Continuous reading uses the rf_scan=7 row. Otherwise the multi-tag count is set to 0
		// before multi-tag mode is selected.
		if(m_bConstantRead){
			putCommand(CMD_TEST_MODE);
		}else{
			putCommand(CMD_MULTI_TAG_CNT);		
			putCommand(CMD_MULTI_TAG_MODE);
		}
		
		// The first command is sent directly, and the queued ones follow from
		// processCommandResponse, one per accepted reply.
		sendCommand(CMD_DATA_SEQ_EPC_ONLY);
    	
	}
	
    /**
     * EPC-only sequence: output sequence 3,0 and separator 00, with no access parameters or
     * read-memory function. bConstantReading picks the scan mode here, as m_bConstantRead does in
     * the other two sequences.
     */
    private void startReadingEPC(boolean bConstantReading) {
    	gLogger.putt("U1862Scanner startReadingEPC\n");
    	m_lstCommands.clear();
    	putCommand(CMD_SYS_BATTERY);
    	//#@dat_rfseq=3,0,0,0,0<CR>
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE] = '3';
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE+2] = '0';
    	
    	putCommand(CMD_DATA_FORMAT_SEQ);
    	
    	//#@dat_fmt=1<CR>
    	putCommand(CMD_DATA_FORMAT_HEX);
    	putCommand(CMD_DATA_SET_POWER);
    	putCommand(CMD_DATA_SET_SUFFIX_IDX);
    	
    	CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+3] = '0';
    	CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+4] = '0';
		putCommand(CMD_DATA_SEPARATOR);
		
		putCommand(CMD_DATA_SET_SUFFIX_CR);//'#@dat_pfx=0,0d<CR>' suffix (0x0d)
    	
		putCommand(CMD_DISABLE_MEMORY_MODE);	
		
		if(bConstantReading){
			putCommand(CMD_TEST_MODE);
		}else{
			putCommand(CMD_MULTI_TAG_CNT);		
			putCommand(CMD_MULTI_TAG_MODE);
		}		
		
		sendCommand(CMD_DATA_SEQ_EPC_ONLY);
    }
    
    /**
     * Output sequence 3,4 with '-' (0x2d) as the separator that parsePacket splits on. The access
     * parameters, bank 3 from offset 00 with length 00, match the user-data sequence.
     */
    private void startReadingUserDataWithEPC() {
    	gLogger.putt("U1862Scanner startReadingUserDataWithEPC\n");
    	m_lstCommands.clear();
    	putCommand(CMD_SYS_BATTERY);
    	
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE] = '3';
    	CMD_DATA[CMD_DATA_FORMAT_SEQ][CONST_CMD_POS_4_CHANGE+2] = '4';
    	putCommand(CMD_DATA_FORMAT_SEQ);

    	//#@dat_fmt=1<CR>
    	putCommand(CMD_DATA_FORMAT_HEX);
    	putCommand(CMD_DATA_SET_POWER);
    	putCommand(CMD_DATA_SET_SUFFIX_IDX);
    	
    	//EPC and User Data are separated by '-' (0x2d)
		CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+3] = '2';
		CMD_DATA[CMD_DATA_SEPARATOR][CONST_CMD_POS_4_CHANGE+4] = 'd';    	
		putCommand(CMD_DATA_SEPARATOR);
		
		putCommand(CMD_DATA_SET_SUFFIX_CR);
		
		//read from the User Bank starting at offset 0
		putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK);
		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER][CONST_CMD_POS_4_CHANGE-2] = '3';
		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER);
		
		putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE);
		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-2] = '0';
		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-1] = '0';
		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_START_FROM);
		
		putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH);
		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-2] = '0';
		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-1] = '0';
		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH);
		
		putCommand(CMD_FUNCTION_READ_MEMORY);
    	
		putCommand(CMD_DISABLE_MEMORY_MODE);
		
		if(m_bConstantRead){
			putCommand(CMD_TEST_MODE);
		}else{
			putCommand(CMD_MULTI_TAG_CNT);		
			putCommand(CMD_MULTI_TAG_MODE);
		}		
		
		sendCommand(CMD_DATA_SEQ_EPC_ONLY);
    }
    
	public void writeUserData(String pAccessPassword, String pStrUserData, int pIiDataPos) {
		gLogger.putt("U1862Scanner writeUserData: %s, length = %d, offset =%d\n", pStrUserData, pStrUserData.length(), pIiDataPos);
		if(m_bWriteEPC){
			gLogger.putt("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING EPC\n");	   
			showToast("Can't start writing UserData\n Scanner in process of writing EPC");
		}else if(m_bWriteUserData){
			gLogger.putt("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING USER DATA\n");
			showToast("Can't start writing User Data\n Scanner in process of writing USER DATA");
		}else{
			m_iMode = 3;
			m_strSavedData.clear();				    
			m_bWriteUserData = true;	
			// Data is given as hex text, two characters per byte, and is capped at 32 bytes, which
			// is 64 characters.
			int iDefaultByteLen = 32;			
			
			if(pStrUserData.length() > iDefaultByteLen * 2){
				pStrUserData = pStrUserData.substring(0, iDefaultByteLen * 2);
				gLogger.putt("U1862Scanner writeUserData is too big, now we try to write: %s, length = %d\n", pStrUserData, pStrUserData.length());
			}
			// Example: 10 characters give 5 bytes, rounded up to 6 because odd counts are
			// incremented; 64 characters give 32, which stays. The count and the offset are each
			// written as two decimal digits, so offset 4 becomes "04".
			int iLengthInBytes = pStrUserData.length()/2;
			boolean bIsOdd = iLengthInBytes % 2 != 0;
			if(bIsOdd){
				iLengthInBytes++;
			}
			
			gLogger.putt("U1862Scanner writeUserData lengthInBytes = %d\n", iLengthInBytes);
			
			m_lstCommands.clear();
			String offsetInBytes = String.format("%02d", pIiDataPos);			
			String strLenghtInBytesToWriteToReader = String.format("%02d", iLengthInBytes);
			
			//put the set User Bank
			putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK);
			CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER][CONST_CMD_POS_4_CHANGE - 2] = '3';// '3' selects the User memory bank				
			putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER);		
    		
			//put the Data Offset
			putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE);			
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-2] = (byte) offsetInBytes.charAt(0);
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-1] = (byte) offsetInBytes.charAt(1);				
    		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_START_FROM);
    		
    		//put the set byte length
    		putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH);	
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-2] = (byte) strLenghtInBytesToWriteToReader.charAt(0);
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-1] = (byte) strLenghtInBytesToWriteToReader.charAt(1);
    		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH);// Data Write Length
    		
    		String strCmd = String.format("#@rf_wbuf=%s\r", pStrUserData);    		
    		// The hex text goes into row 20 and is sent as-is in rf_wbuf.
    		CMD_DATA[CMD_STORE_DATA_IN_BUFFER] = strCmd.getBytes().clone();   //put data to write in buffer	
			putCommand(CMD_STORE_DATA_IN_BUFFER);
			putCommand(CMD_FUNCTION_WRITE_MEMORY); 
			// The buffer-clear command goes out first. The queued steps follow, ending with the
			// write-memory function, whose accepted reply leaves the reader waiting for a tag.
			sendCommand(CMD_CLEAR_DATA_IN_BUFFER);  
		}
		//scanner should wait for the tag in range and when the tag touched the write data will be completed	    	    
	}
	
	/**
	 * Same steps and length rule as writeUserData, but it writes to bank 1 at offset 0. It also
	 * refuses to start while either write is in progress.
	 */
	public void writeEPC(String pStrValue) {
		gLogger.putt("U1862Scanner writeEPC: %s, length = %d\n", pStrValue, pStrValue.length());
		if(m_bWriteEPC){
			gLogger.putt("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING EPC\n");	   
			showToast("Can't start writing EPC\n Scanner in process of writing EPC");
		}else if(m_bWriteUserData){
			gLogger.putt("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING USER DATA\n");
			showToast("Can't start writing EPC\n Scanner in process of writing USER DATA");
		}else{		
			m_iMode = 3;
			m_strSavedData.clear();		    
			m_bWriteEPC = true;
			int iDefaultByteLen = 32;
			
			if(pStrValue.length() > iDefaultByteLen * 2){
				pStrValue = pStrValue.substring(0, iDefaultByteLen * 2);
				gLogger.putt("U1862Scanner write EPC is too big, now we try to write: %s, length = %d\n", pStrValue, pStrValue.length());
			}
			
			int lengthInBytes = pStrValue.length()/2;				
			boolean isOdd = lengthInBytes % 2 != 0;
			if(isOdd){
				lengthInBytes++;
			}
			gLogger.putt("U1862Scanner write EPC lengthInBytes = %d\n", lengthInBytes);
			
			
			int offsetInBytes = 0;
			
			m_lstCommands.clear();
			String strLenInBytes = String.format("%02d", lengthInBytes);
			String offsetInBytesStr = String.format("%02d", offsetInBytes);
			
			//put the set EPC Bank
			putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_MEM_BANK);
			CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER][CONST_CMD_POS_4_CHANGE-2] = '1';	//'1' sets the MB to EPC in the RFID Tag.		     				
			putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BANK_NUMBER);
			
			//put the Data Offset
			putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_START_BYTE);			
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-2] = (byte) offsetInBytesStr.charAt(0);
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_START_FROM][CONST_CMD_POS_4_CHANGE-1] = (byte) offsetInBytesStr.charAt(1);				
    		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_START_FROM);
    		
    		//put the set byte length
    		putCommand(CMD_DATA_SET_INDEX_OF_ACCESS_PARAMETER_DATA_LENGTH);	
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-2] = (byte) strLenInBytes.charAt(0);
    		CMD_DATA[CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH][CONST_CMD_POS_4_CHANGE-1] = (byte) strLenInBytes.charAt(1);
    		putCommand(CMD_DATA_SET_ACCESS_PARAMETER_BYTE_LENGTH);// Data Write Length
    		
    		String strCmd = String.format("#@rf_wbuf=%s\r", pStrValue);    		
    		CMD_DATA[CMD_STORE_DATA_IN_BUFFER] = strCmd.getBytes().clone();   //put data to write in buffer	
			putCommand(CMD_STORE_DATA_IN_BUFFER);
			putCommand(CMD_FUNCTION_WRITE_MEMORY);				
			sendCommand(CMD_CLEAR_DATA_IN_BUFFER);  
		}  
	}
	
	/**
	 * Maps a reader error code to a message. Any code not listed gives "Unknown error".
	 */
	private String parseErrorResponseCode(int errorCode) {
	    String message;
	    switch (errorCode) {
	        case 0xED:
	            message = "Unsupported UHF command";
	            break;
	        case 0xEE:
	            message = "Conflict in Scan Mode and RFID Function";
	            break;
	        case 0xEF:
	            message = "RFID Fail";
	            break;
	        case 0xFA:
	            message = "Invalid transmit buffer setting";
	            break;
	        case 0xFD:
	            message = "Invalid parameter in the Data field";
	            break;
	        case 0xFF:
	            message = "Invalid command or parameters";
	            break;
	        default:
	            message = "Unknown error";
	            break;
	    }
	    return message;
	}
	
	  private String getEPCData(String strData) {
		  gLogger.putt("U1862Scanner getEPCData data = %s\n", strData);
		  String str = "";
		  // With no '-' in the text, split returns the whole string as data[0], so the EPC is the
		  // entire packet.
		  String[] data = strData.split(SEPARATOR);
		    if(data != null && data.length > 0){
		    	str = data[0];		    	
		    	gLogger.putt("U1862Scanner detected EPC: %s\n", str);
		    }    
		    
		    return str;
	    }
	  
	  private String getUserData(String strData) {
		  gLogger.putt("U1862Scanner getUserData data = %s\n", strData);
		  String str = "";
		  String[] data = strData.split(SEPARATOR);
		    // Needs a second part, so a packet without '-' gives an empty string.
		    if(data != null && data.length > 1){
		    	str = data[1];		    	
		    	gLogger.putt("U1862Scanner detected User Data: %s\n", str);
		    }    
		    
		    return str;
	    }
	  
	@Override
	public void writeNDEFMessage(String pAccessPassword, byte[] pData, int pLenBytes) {		
		gLogger.putt("U1862Scanner writeNDEFMessage: NOW NOT SUPPORTED\n");		
		// Reports failure at once as message 129 with 0, without sending anything to the reader.
		SendMessage(129, 0/*failure*/, null);		
	}
	
    TimerTask taskScanning = null;
	Timer timerScanning = null;
	/**
	 * Schedules the single-read timeout 4000 ms ahead. Any earlier timer is stopped first, so only
	 * one is ever active.
	 */
	protected void startTimeoutSingleReadTimer() {
		gLogger.putt("U1862Scanner.strtTimeoutSingleReadTimer.\n");
		stopTimeoutSingleReadTimer();      	    
 	    //leave the single read mode when no tag was read before the timeout
	    taskScanning = new TimerTask() {
			public void run() {
				gLogger.putt("U1862Scanner.startScanningTimer.run()\n");
				// The task cancels its own timer on the first run, so it acts once despite
				// scheduleAtFixedRate, and it reverts the mode only if the single read is still
				// pending.
				stopTimeoutSingleReadTimer();
				if(bSingleReading){						
					setCMode(false);
				}
			}};
		timerScanning = new Timer();
		timerScanning.scheduleAtFixedRate(taskScanning, 4*1000, 4*1000);				
	}
	
	protected void stopTimeoutSingleReadTimer() {	
		// Both references are cancelled and dropped so the next start begins fresh. With nothing
		// scheduled, the call does nothing.
		if(taskScanning != null){
			gLogger.putt("U1862Scanner.stopTimeoutSingleReadTimer\n");
			taskScanning.cancel();
			taskScanning = null;
		}
		if(timerScanning != null){			
			timerScanning.cancel();
			timerScanning = null;
		}
	}
	
	@Override
	public void releaseResource(){
		gLogger.putt("U1862Scanner.releaseResource\n");
		super.releaseResource();
		// Stopping the timer here keeps the timeout from sending a mode command after the
		// resources are released.
		stopTimeoutSingleReadTimer();
	}
}
