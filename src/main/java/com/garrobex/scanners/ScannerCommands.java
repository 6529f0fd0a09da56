package com.garrobex.scanners;

import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.ArrayList;

/**
 * Operations the app calls on any connected scanner or reader. Implementations may ignore methods
 * that their hardware lacks.
 */
public interface ScannerCommands {

	/**
	 * Called after the connection is up and before scanning.
	 */
	void startConfig();							// prepares scanner for work after connection
	/**
	 * Variant that takes the configuration to apply.
	 */
	void StartConfig(ScannerParams params);
	void startDisconnect();
	
	/**
	 * sends attach data in raw mode 
	 * @param aData data to send
	 */
	void attach(ByteArrayBuffer aData);
	
	/**
	 * sends attach data with characteristic set in aData 
	 * @param aData data to send
	 */
	void attach_with_characteristic(ByteArrayBuffer aData);
	void Logging(boolean bEnable, String szLogLevel);
	void clearCache();							// clears cached scans
	void TimeoutWriteEPC();						// called when rs4 write epc times out
	
	boolean sendStartTrigger(); 				// called from gui to start scan
	void sendStopSearchTags(); 					// called from gui to stop tag search
	void StartRfidSearchTag(ScannerParams params);
	/**
	 * The RSSI and TID flags choose extra data posted with each tag during constant read.
	 */
	void setConstantRead(boolean flag, boolean bRSSIRead, boolean bTIDRead);	// enables/disables constant read
	void readUserData(int iSectorNumber, int offset, String userdata_size);  // reads userdata from sector
	void writeUserData(String sKey, String userData, int iSectorNumber); // writes userdata to sector
	void writeEPC(String szEPC);

	void setCurrentTime();
	void issueBeam();
	void startBatch();
	void BlueSnapSetup(String szCfgID, String szCfgFileName, boolean bConfigMode, boolean bResetProfile);
	void setShowBatt(boolean bShowBatt);
	String getData();
	String getDeviceAddr();
	
	/**
	 * 
	 * @param iIndex - action index to set
	 */
	void setActionByte(int iIndex);
	/**
	 * Returns the index last stored by setActionByte.
	 */
	int getActionByte();
	
	/**
	 * 
	 * @param iIndex - start char index to set
	 */
	void setStartByte(int iIndex);
	/**
	 * Returns the index last stored by setStartByte.
	 */
	int getStartByte();
	
	
	/**
	 * In raw mode incoming data skips the scanner data parser.
	 */
	void setRawMode(boolean bEnable);			// set scanner in raw mode (without posting to scanner data parser)
	void setupRS4ContactlessConfig(RS4ContactlessConfig pConfig);
	void startRS4ContactlessConfigReading();
	void notifyConnection(int iConnState);
	void setBleName(String name);
	
	ArrayList<String> getBatchBarcodes();
	void releaseResource();
	boolean setRTSline(int iPort, int iState);
	int getMode();								// returns current mode - scanning, config, idle 
	void lockTag(String strAccessPassword );					// locking rs4 tag
	void writeNDEFMessage(String menuId, byte[] aData, int iSectorNumber);
	void writeNDEFMessageWithReadCheck(String menuId, byte[] aData, int iSectorNumber);
	void setIsReadOnlyUserDataNDEF(boolean aFlag);
	void setUserDataPostingFormat(String format);

	ByteArrayBuffer getDataArray();
	/**
	 * Parses whatever is buffered and reports whether a packet was found.
	 */
	boolean parse();
	int getScannerType();
}
