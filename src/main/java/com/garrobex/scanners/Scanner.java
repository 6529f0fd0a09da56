/*
 * Buffers bytes arriving from a scanner connection, splits them into packets and forwards results
 * and UI requests through a callback keyed by the device address. attach or
 * attach_with_characteristic appends incoming bytes to a new-data buffer under a shared lock.
 * parse then moves them into the saved buffer and acts on the current mode: command modes go to
 * processCommandResponse, and barcode mode either posts raw bytes, batches them by a one-shot
 * timer, or cuts packets at start and action bytes. A response timer resends the last command and
 * returns to barcode mode once retries run out, and finishMode reports a configuration as done
 * once.
 */
package com.garrobex.scanners;

import com.garrobex.scanners.utils.NDEFMessageParser;
import com.garrobex.scanners.utils.NDEFMessageTVLParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 
 * Scanner base class 
 *
 */
public class Scanner {
	
	/**
	 * Set by startPostPacketByTimer and cleared by its timer task, so parse keeps at most one
	 * packet timer pending at a time.
	 */
	private boolean isPacketTimerStarted = false;
	
	// device types
	public static final int SCANNER_UNDEFINED = 0;
	public static final int SCANNER_KDC200 = 1;
	public static final int SCANNER_RESTOCK = 2;
	public static final int SCANNER_SCANFOB = 3;
	public static final int SCANNER_FS900 = 4;
	public static final int SCANNER_IDBLUE = 5;
	public static final int SCANNER_SCANFOB_UHF = 6;
	public static final int SCANNER_SCANFOB_HF = 7;
	public static final int SCANNER_IP30 = 8;
	public static final int SCANNER_WAVETREND = 9;
	public static final int SCANNER_DIGIWEIGH101 = 10;
	public static final int SCANNER_DIGIWEIGH102 = 11;
	public static final int SCANNER_PRIMESCALES101 = 12;
	public static final int SCANNER_IRUNT = 13;
	public static final int SCANNER_RUNTASAURUS = 14;
	public static final int SCANNER_CHS7 = 15;
	public static final int SCANNER_SCANFOB_2DI = 16;
	public static final int SCANNER_UHF1128 = 17;
	public static final int SCANNER_UHF1153 = 18;
	public static final int SCANNER_VWAND = 19;
	public static final int SCANNER_SCANFOB_QID = 20;
	public static final int SCANNER_SCANFOB_BLE = 21;
	public static final int SCANNER_U1862 = 22;
	public static final int SCANNER_RS4 = 23;
	public static final int SCANNER_EUA = 24;	
	public static final int SCANNER_CS3070 = 25;
	public static final int SCANNER_SCANFOB_4000I = 26;
	public static final int SCANNER_SCANFOB_2002I = 27;
	public static final int SCANNER_LC2 = 28;
	public static final int SCANNER_DISTO = 29;
	public static final int SCANNER_BLUESNAP = 101;
	public static final int SCANNER_BLUESNAP_CFRU5103 = 102;
	public static final int SCANNER_BLUESNAP_SETUP = 103;
	public static final int SCANNER_BLUESNAP_GPS = 30;
	public static final int SCANNER_NF2 = 31;
	public static final int SCANNER_IDCHAMP_DX1 = 32;
	public static final int SCANNER_BLUESNAP_RTS = 33;
	public static final int SCANNER_WISNAP = 100;	
	
	
	/**
	 * Start byte values checked by parsePacketOrig; with START_BYTE_NONE a packet is taken to
	 * begin at position 0 of the saved buffer.
	 */
	public static final int START_BYTE_NONE = 0x00;				// none
	public static final int START_BYTE_STX = 0x02;				// start of text character
	public static final int START_BYTE_BUCKS = 0x24;			// $ symbol
	/**
	 * Action bytes end a packet; with CR or LF, parsePacketOrig also strips the other half of a CR
	 * LF pair around the packet.
	 */
	public static final int ACTION_BYTE_NONE = 0x00;
	public static final int ACTION_BYTE_LF = 0x0A;				// Line Feed
	public static final int ACTION_BYTE_CR = 0x0D;				// Carriage Return
	public static final int ACTION_BYTE_ETX = 0x03;				// end of text character
	
	public static final int READ_BATTERY = 1;
	
	// tag types
	public static final int TAGTYPE_NOT_DEFINED = 0;
	public static final int TAGTYPE_NXP_MIFARE_CLASSIC_1K = 1;
	public static final int TAGTYPE_NXP_MIFARE_ULTRALIGHT = 2;
	public static final int TAGTYPE_NXP_MIFARE_DESFIRE = 3;
	
	/**
	 * Holds bRawMode and packet_by_timer, which choose how parse handles data in barcode mode.
	 */
	ScannerParams scan_params;	
	/**
	 * Guards the move from m_strNewData into m_strSavedData and the packet timer's
	 * snapshot-and-clear of the saved buffer.
	 */
	private final Object lock = new Object();
	
	// scanning modes
	public static final int MODE_BARCODE = 0;
	public static final int MODE_MAINTENACE = 2;
	public static final int MODE_CONFIG = 3;
	public static final int MODE_BATCH = 4;
	public static final int MODE_RFID_WRITE_ID = 5;
	public static final int MODE_RFID_WRITE_UD = 6;
	public static final int MODE_RFID_WRITE_LOCK_TAG = 7;
	public static final int MODE_READ_UD = 8;
	/**
	 * Read by parse and written by noResponse, which runs on the response timer's thread.
	 */
	protected volatile int m_iMode = MODE_BARCODE;
	/**
	 * FIFO queue read from index 0 by getNextCommand; startConfig, startSoftConfig and
	 * setCurrentTime empty it.
	 */
	protected Vector<Integer> m_lstCommands = new Vector<Integer>(); // commands for config and maintenance mode
	protected ArrayList<Integer> m_lstLastCmdSent = new ArrayList<Integer>(); // last commands sent
	protected int m_iStartByte = START_BYTE_NONE;
	protected int m_iActionByte = ACTION_BYTE_CR;
	/**
	 * -1 until a command is sent; sendCommand records it so noResponse can resend it, and
	 * finishMode and setBarcodeMode reset it to 0.
	 */
	protected int m_iLastCmdSent = -1;
	/**
	 * Resends left before noResponse gives up; processCommandResponse and the give-up path both
	 * reset it to 3.
	 */
	protected int m_iCmdRetry = 3;
	/**
	 * Set to SCANNER_UNDEFINED in the constructor, apart from m_DeviceType, which gets the
	 * constructor argument; while undefined, startConfig reports setup as done without entering
	 * config mode.
	 */
	protected int m_iScannerType;

	/**
	 * Bytes waiting to be parsed; parsePacketOrig may swap this object for a new one that holds
	 * only the unparsed tail.
	 */
	ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(0);
	/**
	 * Filled by the attach methods and emptied into m_strSavedData at the start of parse.
	 */
	ByteArrayBuffer m_strNewData = new ByteArrayBuffer(0);	
	/**
	 * Byte form of the last parsed packet, rebuilt from m_strTrueData after trimming; returned by
	 * getDataArray.
	 */
	ByteArrayBuffer m_baTrueData = new ByteArrayBuffer(0);
	String m_strTrueData = new String();
	String m_strDeviceId;
	String m_strScannerSN = new String();
	String m_strScannerFW = new String();
	String m_strBattLvl = new String();
	ArrayList<String> m_Barcodes = new ArrayList<String>();
	
	TimerTask taskResponseTimeout = null;
	Timer timerResponseTimeout = null;

	TimerTask taskPacketByTimer = null;
	Timer timerPacketByTimer = null;

	/**
	 * Bytes left in the saved buffer after the last successful parse, or 0 after a failed barcode
	 * parse.
	 */
	int m_iOldDataLength = 0;
	
	private volatile boolean m_bLock = false;
	
	protected int m_DeviceType = -1;
	protected String m_DeviceName = "";
	protected String m_DeviceAddr = "";
	protected String m_BleName = "";
	
	protected ScannerCallbacks m_Callbacks;

	protected boolean isFirstConfig = true;
	boolean bConfigured = false;

	/**
	 * The scannerType argument goes to m_DeviceType, while m_iScannerType starts as
	 * SCANNER_UNDEFINED.
	 */
	Scanner (String DeviceAddr, String DeviceName, ScannerCallbacks Callbacks,int scannerType){
		
		m_DeviceAddr = DeviceAddr;
		m_DeviceName = DeviceName;
		m_DeviceType = scannerType;
		m_Callbacks = Callbacks;		
		scan_params = new ScannerParams();
		m_iScannerType = SCANNER_UNDEFINED;
		
		ScannerHandler.gLogger.putt("General scanner object created\n");
	}

	@Override
	public String toString() {
		return m_DeviceAddr;
	}
	
	public int getScannerType() {
		return m_iScannerType;
	}
	
	private void lock(boolean bLock){
		m_bLock = bLock;
	}
	
	private boolean isLocked(){
		return m_bLock;
	}

	public String getData(){
		return m_strTrueData;
	}

	public ByteArrayBuffer getDataArray(){
		return m_baTrueData;
	}

	/**
	 * Empties only the saved buffer; bytes still in m_strNewData survive and reach the saved
	 * buffer on the next parse.
	 */
	public void clearCache(){
		m_strSavedData.clear();
	}
		
	public void stopScanner(){		
		clearCache();		
 	}
			
    /**
     * Only stores the bytes under the lock; nothing is parsed until parse runs.
     */
    public void attach(ByteArrayBuffer data) {    	
    	ScannerHandler.gLogger.putt("Scanner.attach[BEGIN]\n");
    	synchronized(lock){    		
    		ScannerHandler.gLogger.putHex(data.toByteArray());    		
    		m_strNewData.append(data.toByteArray(), 0, data.length());    		    		
    		ScannerHandler.gLogger.putt("Stored data length %d (attach data length: %d)\n", m_strNewData.length(), data.length());
    	}        
        ScannerHandler.gLogger.putt("Scanner.attach[END]\n");
	}
	
	public void attach_with_characteristic(ByteArrayBuffer data) {    		    			    							    		

		// Only these two types treat the data as payload and buffer it the same way attach does.
		if(m_iScannerType==Scanner.SCANNER_DISTO||m_iScannerType==Scanner.SCANNER_BLUESNAP_RTS)
		{
			ScannerHandler.gLogger.putt("Scanner.attach_wch[BEGIN]\n");
			synchronized(lock){
				ScannerHandler.gLogger.putHex(data.toByteArray());
				m_strNewData.append(data.toByteArray(), 0, data.length());
				ScannerHandler.gLogger.putt("Stored data length %d (attach_wch data length: %d)\n", m_strNewData.length(), data.length());
			}
			ScannerHandler.gLogger.putt("Scanner.attach_wch[END]\n");
		}else{
			// For all other types nothing is buffered: data longer than 36 bytes whose first 36
			// bytes, decoded as text, match the fixed identifier only has its byte at index 36
			// logged.
			if (data.length()>36){
				String TruConnect=new String(data.toByteArray());
				TruConnect=TruConnect.substring(0, 36);
				if(TruConnect.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")){ // TruConnect Mode characteristic
					ScannerHandler.gLogger.putt("Device %s: TruConnect Mode:%s",m_DeviceAddr,data.toByteArray()[36]);
				}
			}
		}
	}
	
	/**
	 * Only one packet timer runs at a time. Data arriving before it fires stays in the saved
	 * buffer and is posted together as one packet, after which the buffer is emptied and the flag
	 * cleared on the timer thread.
	 */
	private void startPostPacketByTimer(int delay){
		ScannerHandler.gLogger.putt("Scanner.startPostPacketByTimer\n");		
		isPacketTimerStarted = true;
		// Any pending command response timeout is cancelled before the packet timer is armed.
		stopResponseTimer();
			
		taskPacketByTimer = new TimerTask(){
			public void run(){				
		    	byte[] packet;
		    	// The snapshot and clear share the lock that parse uses to append, so bytes
		    	// appended before the task runs go out in this packet, and none appear in two
		    	// packets.
		    	synchronized(lock) {
		    		packet = m_strSavedData.toByteArray();
		    		m_strSavedData.clear();
		    	}
		    	postData(packet);
		    	// Cancelling its own Timer ends that timer's thread after this single run; the
		    	// flag is cleared only after posting, so parse cannot start a second timer
		    	// meanwhile.
		    	timerPacketByTimer.cancel();
		    	isPacketTimerStarted = false;
			}
		};
			
		timerPacketByTimer = new Timer();
		timerPacketByTimer.schedule(taskPacketByTimer, delay);
	}
		
	/**
	 * Returns true only when barcode-mode data was posted raw or a delimited packet was parsed;
	 * command-mode handling and timer batching both return false.
	 */
	public boolean parse() {		
		boolean res = false;
    	
		// copy new data to saved buffer (if exists)
    	synchronized(lock) {
    		// New bytes are appended after any unparsed leftovers, so a packet split across
    		// several attach calls is joined here.
    		if(m_strNewData.length() > 0) {
    			ScannerHandler.gLogger.putt("Scanner.parse[BEGIN]\n");
    			ScannerHandler.gLogger.putt("old buffer length %d\n", m_strSavedData.length());    			
    			m_strSavedData.append(m_strNewData.toByteArray(), 0, m_strNewData.length());
    			m_strNewData.clear();   
    			ScannerHandler.gLogger.putt("new buffer length %d\n", m_strSavedData.length());
    		}
    	}
    		
		// If neither buffer held data, the call does nothing and returns false.
		if (m_strSavedData.length() > 0) {
			ScannerHandler.gLogger.putt("data processing mode: %d  (bRawMode=%B)\n", m_iMode, scan_params.bRawMode);
			ScannerHandler.gLogger.putt("packet_by_timer %d\n", scan_params.packet_by_timer);
			switch(m_iMode) {    			        		
				// Mode value 1 has no named constant and is handled like the command modes.
				case 1:
				case MODE_CONFIG:
				case MODE_RFID_WRITE_ID:
				case MODE_RFID_WRITE_UD:
				case MODE_RFID_WRITE_LOCK_TAG:
				case MODE_MAINTENACE:	
				case MODE_READ_UD:
				case MODE_BATCH:
					// The base processCommandResponse returns false, so here the saved data stays
					// buffered.
					if(processCommandResponse(m_strSavedData) == true) {
						m_iOldDataLength = m_strSavedData.length();						
						ScannerHandler.gLogger.putt("command response processed. rest of data %d\n", m_strSavedData.length());
					}
					break;					
				case MODE_BARCODE:
					// Raw mode posts everything buffered as one packet, without looking for start
					// or action bytes.
					if (scan_params.bRawMode == true) {					
				        m_baTrueData.clear();						
				        postData(m_strSavedData.toByteArray());
						m_strSavedData.clear();
						res = true;
					} else {
						if(scan_params.packet_by_timer > 0) {
							ScannerHandler.gLogger.putt("packet_by_timer %d\n", scan_params.packet_by_timer);
							if(isPacketTimerStarted == false) {
								// packet_by_timer is multiplied by 5 to give the delay in
								// milliseconds; for example, 20 gives a 100 ms window in which
								// arriving bytes are gathered.
								startPostPacketByTimer(scan_params.packet_by_timer*5);
							} else {
								ScannerHandler.gLogger.putt("packet_by_timer STARTED wait for timer finish\n");
							}
						} else {
						// process barcode                            
							res = parsePacket();
                            
							// After a failure the leftover count resets to 0; after a success it
							// records whatever tail parsePacketOrig kept.
							if (res == false) {
								m_iOldDataLength = 0;    									
							} else {
							  if ((m_strSavedData != null) && (!m_strSavedData.isEmpty())) {
								// if rest of data exist
								m_iOldDataLength = m_strSavedData.length();												
							  }  								
							}
					    }
					}						
					break;
				default:
					break;
			}    				
			ScannerHandler.gLogger.putt("Scanner.parse with result: %d [END]\n", res == true ? 1 : 0);
    	}
    	
    	return res;
	}
	
	protected boolean parsePacket(){
		return parsePacket(m_strSavedData);				
	}
	
	/**
	 * Decodes the buffer with the platform default charset, then takes the text between the start
	 * byte and the first action byte after it. Example with STX start and CR action, buffer STX A
	 * B C CR LF X Y: startPos 0, startLen 1, actionPos 4, packet "ABC"; the LF after CR gives n =
	 * 2, and "XY" is kept for the next call.
	 */
	protected boolean parsePacketOrig(ByteArrayBuffer input){

		boolean res = false;
		String strData = new String(input.toByteArray());
		int startPos = -1;
		int actionPos = -1;
		int startLen = 0;
		String strPacket = null;		

		ScannerHandler.gLogger.putt("Scanner.parsePacketOrig(%d-%d): %s\n", strData.length(), input.length(), strData);		
				
		if ((m_iStartByte == START_BYTE_BUCKS) || (m_iStartByte == START_BYTE_STX)) {
			startPos = strData.indexOf(m_iStartByte);
			startLen = 1;
		} else if (m_iStartByte == START_BYTE_NONE) {
			startPos = 0;
		}
			
		// The search begins just past the start byte; Math.max turns a not-found start of -1 into
		// 0, so the search still has a valid index.
		actionPos = strData.indexOf(m_iActionByte, Math.max(startPos, 0) + startLen);

		ScannerHandler.gLogger.putt("packet: %s\n", strData);
		ScannerHandler.gLogger.putt("start byte: %X\n", m_iStartByte);
		ScannerHandler.gLogger.putt("found at: %d\n", startPos);			
		ScannerHandler.gLogger.putt("action byte: %X\n", m_iActionByte);
		ScannerHandler.gLogger.putt("found at: %d\n", actionPos);							
			
		// Outside barcode mode a missing start byte is accepted and the packet is taken from
		// position 0.
		if ((startPos != -1) || (m_iMode != MODE_BARCODE)) {
			if(startPos == -1) {
				startPos = 0;
			}						
			// Without an action byte nothing changes: the buffer is kept to wait for more data and
			// the result stays false.
			if (actionPos != -1) {						
				strPacket = strData.substring(startPos + startLen, actionPos);						
				if (actionPos + 1 < strData.length()) { //we have data after action byte
					String strTail;									
					int n = 1;
					if((m_iActionByte == ACTION_BYTE_CR) && (strData.charAt(actionPos + 1) == ACTION_BYTE_LF)) {
						n = 2;
						ScannerHandler.gLogger.putt("LF detected after CR. remove LF\n");										
					}						
					// The tail is re-encoded to bytes with the default charset and stored as a new
					// saved buffer.
					strTail = strData.substring(actionPos + n);												
					// The saved buffer is replaced by a new one holding only the tail, encoded
					// back to bytes.
					byte[] tailBytes = strTail.getBytes();
					m_strSavedData = new ByteArrayBuffer(tailBytes.length);
					m_strSavedData.append(tailBytes, 0, tailBytes.length);
					ScannerHandler.gLogger.putt("rest of data for next iteration (%d):\n",m_strSavedData.length());
					ScannerHandler.gLogger.put(m_strSavedData.toByteArray());
				} else {
					// When the action byte (or the CR LF pair) ends the data exactly, the whole
					// buffer has been used.
					clearCache();
				}
				if(strPacket != null) {
					m_strTrueData = strPacket;
					// check LF at begin of packet
					if((m_iActionByte == ACTION_BYTE_CR) && (m_strTrueData.length() > 1)) {
						if(m_strTrueData.charAt(0) == ACTION_BYTE_LF) {
							ScannerHandler.gLogger.putt("remove LF at begin of packet\n");
							m_strTrueData = m_strTrueData.substring(1);
						}
					}
							
					// With an LF action byte, a trailing CR from a CR LF ending is removed; like
					// the leading-LF check above, this applies only to packets longer than one
					// character.
					if((m_iActionByte == ACTION_BYTE_LF) && (m_strTrueData.length() > 1)) {
						if(m_strTrueData.charAt(m_strTrueData.length() - 1) == ACTION_BYTE_CR) {
						m_strTrueData = m_strTrueData.substring(0, m_strTrueData.length() - 1);
							ScannerHandler.gLogger.putt("remove CR at end of packet\n");
						}
					}							
				}						
			ScannerHandler.gLogger.putt("barcode parsed: %s (%d)\n", m_strTrueData, m_strTrueData.length());						

				// The byte form is rebuilt from the trimmed string, so it matches getData.
				m_baTrueData.clear();
				byte[] trueBytes = m_strTrueData.getBytes();
				m_baTrueData.append(trueBytes, 0, trueBytes.length);

				res = true;
				ScannerHandler.gLogger.putt("byte array has length %d\n", m_baTrueData.length());
			}
		} else {
			// No start byte was found in barcode mode: the user is warned and the whole saved
			// buffer is discarded.
			ScannerHandler.gLogger.putt("didn't find start flag!\n");
			synchronized(this) {
				showToast("Data not in expected format. Please setup start & stop flags properly.");
				SendMessage(123, -1, null);
			}
			m_strSavedData.clear();				
		}		
 
		return res;
		
	}
	/**
	 * Hook that subclasses can override; here it only delegates to parsePacketOrig.
	 */
	protected boolean parsePacket(ByteArrayBuffer input){				
		return parsePacketOrig(input);

	}
		
	/**
	 * Base handling resets the retry count and stops the response timer, then reports nothing as
	 * processed.
	 */
	protected boolean processCommandResponse(ByteArrayBuffer input){
		boolean res = false;
		m_iCmdRetry = 3;
		stopResponseTimer();
		return res;
	}
	
	
    /**
     * A null array only logs and returns; otherwise the callback gets a copy, so the caller may
     * reuse its array afterwards.
     */
    protected void sendData(byte[] bytes) {
    	if(bytes == null) {
    		ScannerHandler.gLogger.putt("Scanner.sendData: 'null'. break.\n");
    		return;
    	}
    	ScannerHandler.gLogger.putt("Scanner.sendData\n");
    	ScannerHandler.gLogger.putHex(bytes, -1);
        synchronized(this) {
        	SendMessage(103, -1, bytes.clone());
        }
    }
    
	/**
	 * Passes len as the message argument, where the one-argument form passes -1.
	 */
	protected void sendData(byte[] bytes, int len) {
		ScannerHandler.gLogger.putt("Scanner.sendData\n");
		ScannerHandler.gLogger.putHex(bytes, -1);
		synchronized(this) {
			SendMessage(103, len, bytes.clone());
		}
	}
  	
    protected void showProgress(boolean bShow, String msg) {
    	ScannerHandler.gLogger.putt("showProgress: %s\n", (bShow ? "show" : "hide"));
		synchronized(this) {
			int message = (bShow ? 116 : 117);
			SendMessage(message, -1, msg);
		}
	}
    
  	
    /**
     * ISO-8859-1 maps each character below 256 to exactly one byte, and every Java platform must
     * support it.
     */
    protected void postData(String strData){   	
    	ScannerHandler.gLogger.putt("Scanner.postData\n");
    	ScannerHandler.gLogger.putt("%s\n", strData);    
    	synchronized(this) {    		
    		
    		try {
    			SendMessage(115, -1, strData.getBytes("ISO-8859-1"));    			
    		} catch (UnsupportedEncodingException e) {
    			ScannerHandler.gLogger.putt("NDEFMessageParser getRecordData UnsupportedEncodingException %s\n", e.toString());						
    		}
    	}    	
    }
    protected void postData(byte[] arr) {
    	ScannerHandler.gLogger.putt("Scanner.postData(bytes):\n");
    	ScannerHandler.gLogger.putHex(arr);
    	synchronized(this) {
    		SendMessage(115, -1, arr);
    	}
    }
  	
	protected void putCommand(int cmd){		
		m_lstCommands.add(cmd);
	}
	
	/**
	 * Returns -1 when the queue is empty, and otherwise removes and returns the oldest command.
	 */
	protected int getNextCommand(){
		int res = -1;
		
		int len = m_lstCommands.size();
		if (len > 0){
			res = m_lstCommands.remove(0);
		}
		ScannerHandler.gLogger.putt("Scanner.getNextCommand.[L = %d] %d \n", len, res);
		return res;
	}
	
	/**
	 * Arms a timeout that first fires after 3000 ms; its task stops the timer on the first run, so
	 * the long period never repeats.
	 */
	protected void sendCommand(int cmd){
		m_iLastCmdSent = cmd;
		startResponseTimer(3000, 1000000);
	}

    protected void sendString(int what, int arg1, String strData) {
    	synchronized(this) {
    		m_Callbacks.SendMessage(m_DeviceAddr, what, arg1, strData);
    	}
    }
    
    /**
     * bConfigured is cleared so that finishMode reports completion when this configuration ends.
     */
    public void startConfig() {
		bConfigured = false; 
		ScannerHandler.gLogger.putt("Scanner.startConfig\n");		
		m_lstCommands.clear();

		if (m_iScannerType != SCANNER_UNDEFINED) {
			m_iMode = MODE_CONFIG;			
		} else {
			ScannerHandler.gLogger.putt("Scanner.startConfig.finishConfig\n");
			bConfigured = true;
			ScannerHandler.gLogger.putt("setup done\n");
			SendMessage(156, -1, null);			
		}
    }
	
    /**
     * Skips command exchange and reports setup as done at once.
     */
    public void startSoftConfig(){
		m_lstCommands.clear();
		bConfigured = true;
		ScannerHandler.gLogger.putt("startSoftConfig:setup done\n");
		SendMessage(156, -1, null);

	}
    
    public void startBatch() {
    	ScannerHandler.gLogger.putt("Scanner.startBatch\n");
    	m_iMode = MODE_BATCH;
    }

	public void setCurrentTime(){
		m_lstCommands.clear();
		m_iMode = MODE_CONFIG;
	}
    
	protected void setCurrentTimeResult(boolean res){
	}

	/**
	 * The done message goes out only when leaving config mode of a configuration not yet reported,
	 * so a second finishMode call sends nothing.
	 */
	protected void finishMode(){
		ScannerHandler.gLogger.putt("Scanner.finishConfig\n");
		if( m_iMode == MODE_CONFIG && bConfigured == false)
		{
			bConfigured = true;
			ScannerHandler.gLogger.putt("setup done\n");
			SendMessage(156, -1, null);
		}
		m_iMode = MODE_BARCODE;
		m_iLastCmdSent = 0;
	}
	
	protected void setBarcodeMode(){
		ScannerHandler.gLogger.putt("Scanner.finishMode\n");
		
		m_iMode = MODE_BARCODE;
		m_iLastCmdSent = 0;
	}
	
	/**
	 * Replaces any running response timer, so only one timeout is active at a time.
	 */
	protected void startResponseTimer(int delay, int period) {
		ScannerHandler.gLogger.putt("Scanner.startResponseTimer\n");
		stopResponseTimer();
		taskResponseTimeout = new TimerTask() {
			public void run() {
				// Stopping first prevents the fixed-rate schedule from firing again; noResponse
				// may then arm a new timer through sendCommand.
				stopResponseTimer();
				noResponse();
			}
		};
		
		if (taskResponseTimeout != null) { 
			timerResponseTimeout = new Timer();
			if (timerResponseTimeout != null) {
				timerResponseTimeout.scheduleAtFixedRate(taskResponseTimeout, delay, period);
			} else {
				ScannerHandler.gLogger.putt("Scanner.startResponseTimer. timerRenameTimeout = null\n");
			}
		} else {
			ScannerHandler.gLogger.putt("Scanner.startResponseTimer. taskAnswerTimeout = null\n");
		}
	}
	
	protected void stopResponseTimer() {
		ScannerHandler.gLogger.putt("Scanner.stopResponseTimer\n");
		if (taskResponseTimeout != null) {
			taskResponseTimeout.cancel();
			taskResponseTimeout = null;
		}
		
		if (timerResponseTimeout != null) {
			timerResponseTimeout.cancel();
			timerResponseTimeout = null;
		}
	}
	
	/**
	 * With the count at 3, three timeouts each resend the command, so it is sent four times in
	 * all; the fourth timeout shows the toast, goes back to barcode mode and resets the count to
	 * 3.
	 */
	protected void noResponse() {
		ScannerHandler.gLogger.putt("Scanner.noResponse, retry %d\n", m_iCmdRetry);
		if (m_iCmdRetry > 0) {
			ScannerHandler.gLogger.putt("resend command %d\n", m_iLastCmdSent);	
			m_iCmdRetry--;
			sendCommand(m_iLastCmdSent);
		} else {
			ScannerHandler.gLogger.putt("no response from scanner\n");
			if(m_iCmdRetry == 0) {
				showToast("No response from scanner");		
				SendMessage(170, -1, null);
			}
			m_iMode = MODE_BARCODE;
			m_iCmdRetry = 3;
		}
	}
	
	public ArrayList<String> getBatchBarcodes() {
		return m_Barcodes;
	}
	
	/**
	 * Only state 3 keeps the configured flag; any other state clears it, so the next configuration
	 * reports completion again.
	 */
	public void notifyConnection(int state) {
		if (state != 3) {
			bConfigured = false;
		}
	}
	
	protected void showToast(String msg){
		ScannerHandler.gLogger.putt(String.format("Scanner.showToast [%s][%s]: %s\n", m_DeviceAddr, m_DeviceName, msg));
		SendMessage(12, -1, msg);
	}

	protected void showShortToast(String msg){
		SendMessage(13, -1, msg);
	}
	protected void showToastInStack(String msg){
		SendMessage(14, -1, msg);
	}
	
	/**
	 * Stops only the response timeout timer.
	 */
	public void releaseResource(){
		ScannerHandler.gLogger.putt("Scanner.releaseResource\n");
		stopResponseTimer();
	}

	public void startDisconnect() {
		ScannerHandler.gLogger.putt("Scanner.startDisconnect\n");
	}
	
	/**
	 * The other notification methods call this, which tags each message with the device address
	 * before handing it to the callbacks.
	 */
	public void SendMessage(int message, int arg0, Object arg1) {		
		ScannerHandler.gLogger.putt("SendMessage %d\n", message); 
		m_Callbacks.SendMessage(m_DeviceAddr, message, arg0, arg1);
	}
	
	public void sendDisconnectFromDeviceMessage() {
		ScannerHandler.gLogger.putt("sendDisconnectFromDeviceMessage\n");
		SendMessage(162, -1, null);
	}
	
	public void sendLog() {
		ScannerHandler.gLogger.putt("Scanner.sendLog\n");
		SendMessage(171, -1, null);		
	}
	
	public void showConformationDialog(String dlgMessage) {
		SendMessage(161, -1, dlgMessage);
	}
	
	public void sendTagPresentEvent() {
		SendMessage(172, -1, null);
	}
	
	public void showConformationDialogToDisableUserDataPost(String message) {
		SendMessage(169, -1, message);
	}
	
	public void sendCloseConformationDialog() {
		SendMessage(167, -1, null);
	}
	
	public void MgapPushVariable(String key, String value) {
		m_Callbacks.MgapPushVariable(m_DeviceAddr, key, value);
	}
	
	public void sendBcReadUserDataStart() {
		ScannerHandler.gLogger.putt("sendBcReadUserDataStart\n");		
		SendMessage(148, 1, null);
	}
	
	public void sendBcReadUserDataStop(boolean bSuccess, String strData) {
		ScannerHandler.gLogger.putt("sendBcReadUserDataStop: %d\n", (bSuccess ? 1 : 0));
		SendMessage(149, (bSuccess ? 1 : 0), strData);		
	}
	
	/**
	 * Extracts the NDEF message from the TLV structure, then parses it to a string; returns null
	 * if either step gives null.
	 */
	public static String getNdefRecordsFromUserData(byte[] bytes) {
		ScannerHandler.gLogger.putt("Scanner.getNdefRecordsFromUserData START\n");
		byte[] NDEFMessageBytes = NDEFMessageTVLParser.getNDEFMessageFromTLVStructure(bytes);

		if (NDEFMessageBytes != null) {
			String strNDEFMessage = NDEFMessageParser.parseNDEFMessage(NDEFMessageBytes);
			if (strNDEFMessage != null) {
				return strNDEFMessage;
			}
		}
		return null;
	}
	
	protected void sendWriteEPCResponse(int result) {
		SendMessage(127, result, null);
	}
	
	protected void sendWriteUDResponse(int iResult) {
		SendMessage(129, iResult, null);
	}
	
	protected void setRawMode(boolean bMode) {
		ScannerHandler.gLogger.putt("Scanner.setRawMode = %B\n", bMode);
		scan_params.bRawMode = bMode;		
	}
	
	/**
	 * The value is later multiplied by 5 in parse to get the packet timer delay in milliseconds.
	 */
	protected void setPacketByTimer(int value) {
		ScannerHandler.gLogger.putt("Scanner.setPacketByTimer = %B\n", value);
		scan_params.packet_by_timer = value;		
	}
	
	/**
	 * Returns a reversed copy and leaves the input unchanged; for example, {1, 2, 3} gives {3, 2,
	 * 1}.
	 */
	protected final static byte [] changeByteOrder(byte [] arr) {
		byte [] newarr = new byte[arr.length];

		ScannerHandler.gLogger.putt("change byte order\n");

		for(int i = arr.length - 1; i >= 0; i--) {
		    newarr[arr.length - i - 1] = arr[i];
		}

		return newarr;
	}

	protected void setBleName(String mBleName) {
		m_BleName = mBleName;
	}
}
