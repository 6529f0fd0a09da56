/*
 * Drives a laser distance meter through packets tagged by characteristic UUID. Commands go out as
 * bytes looked up in CMD_DATA through sendCommand. Incoming packets, from both parsePacket and
 * processCommandResponse, go to parseResultDISTO, which splits a 36-character UUID prefix from the
 * value bytes, decodes the value little-endian by UUID and leaves the result text in m_baTrueData.
 * Distance readings also pass through prepareValue, which converts units, optionally rounds down
 * with calculate1onRoundDown and adds a unit suffix, all steered by scan_params. startConfig and
 * setConstantRead share bConstReadProc, which records whether tracking was started so that
 * startConfig can stop it later.
 */
package com.garrobex.scanners;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DISTOLeicaScanner extends Scanner {

	/**
	 * These values index CMD_DATA, so each must stay in 1..5; index 0 of CMD_DATA holds an empty
	 * array.
	 */
	private static final byte CMD_LASER_ON = 1;
    private static final byte CMD_LASER_OFF = 2;
    private static final byte CMD_TRIGGER_DISTANCE_MEASUREMENT = 3;
    private static final byte CMD_START_TRACKING = 4;
    private static final byte CMD_STOP_TRACKING = 5;
    
    // command bytes sent to the device, indexed by the CMD_* values
    private static final byte CMD_DATA[][] = {
    	new byte[0],
    		{111},
    		{112},
    		{103},
    		{116},
    		{115},
    };

	/**
	 * Incoming packets are matched against these strings with a case-sensitive equals on their
	 * first 36 characters, so the exact spelling, including letter case, decides which branch
	 * runs.
	 */
	public static final String DISTO_CHARACTERISTIC_DISTANCE = "3ab10101-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT = "3ab10102-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_INCLINATION = "3ab10103-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT = "3ab10104-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION = "3ab10105-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT = "3ab10106-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE = "3ab10107-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_VERTICAL_INCLINE = "3ab10108-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_STATE_RESPONSE = "3ab1010A-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_MODEL_NAME = "3ab1010C-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_COMMAND = "3ab10109-f831-4395-b29d-570977d5bf94";

	/**
	 * The base constructor runs first; this device then sets its own type and zero start and
	 * action bytes in the base-class fields.
	 */
	DISTOLeicaScanner(String strAddress, String strName, ScannerCallbacks recvScan, int iGScanCfg){
		super(strAddress, strName, recvScan,iGScanCfg);
		m_iScannerType = 29;
		m_iStartByte = 0;
		m_iActionByte = 0;
		
		ScannerHandler.gLogger.putt("DISTO Leica scanner object created\n");
	}

	/**
	 * True while this object has started tracking, so startConfig sends the stop command only when
	 * tracking was on; setConstantRead also updates it.
	 */
	boolean bConstReadProc = false;
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.startConfig\n");
		// Base configuration runs before any tracking command is sent, and finishMode is called
		// last on every path.
		super.startConfig();

		if (scan_params.rfid_constant_read) { // constant read enabled: start tracking
			sendCommand(CMD_START_TRACKING);
			bConstReadProc = true;
		}
		else
			if (bConstReadProc) { // switch off constant scanning if it was enabled
				sendCommand(CMD_STOP_TRACKING);
				bConstReadProc = false;
			}
		finishMode();
	}
	

	@Override
	protected void sendCommand(int cmd) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.sendCommand[%d]\n", cmd);
		ScannerHandler.gLogger.put(CMD_DATA[cmd]);
		sendData(CMD_DATA[cmd]);
	}
	
    public void setConstantRead(boolean bOn, boolean command) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.setConstantRead with send command\n");

		// m_iMode is set even when command is false; in that case nothing is sent and
		// bConstReadProc is left unchanged.
		m_iMode = 3;
	    if (command) {
	        if (bOn) {
				sendCommand(CMD_START_TRACKING);
				bConstReadProc = true;
	        }
	        else {
				sendCommand(CMD_STOP_TRACKING);
				bConstReadProc = false;
	        }
	    }
	}
    

	public void Measurement() {
    	ScannerHandler.gLogger.putt("DISTOLeicaScanner.Measurement\n");

    	// In constant-read mode only the trigger is sent; otherwise CMD_LASER_ON is sent first and
    	// the trigger second, in that order.
    	if (scan_params.rfid_constant_read) {
			sendCommand(CMD_TRIGGER_DISTANCE_MEASUREMENT);
    	}
    	else{
			sendCommand(CMD_LASER_ON);
			sendCommand(CMD_TRIGGER_DISTANCE_MEASUREMENT);
    	}
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer baLastBarCode) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.processCommandResponse\n");

		return parseResultDISTO(baLastBarCode);
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer baLastBarCode) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.parsePacket\n");

		return parseResultDISTO(baLastBarCode);
	}

	// packet layout: 36-character characteristic UUID followed by the value bytes
	boolean parseResultDISTO(ByteArrayBuffer baLastBarCode){
		boolean bRet;
		int iSize = baLastBarCode.length();
		byte[] bBuf = baLastBarCode.toByteArray();
		
		// A packet of 36 bytes or fewer has no value bytes; it clears both output buffers and
		// returns false.
		if (baLastBarCode.length() > 36) {
			// The UUID is the first 36 characters of the decoded bytes, while the value starts at
			// byte offset 36; the two agree only when each prefix byte decodes to one character.
			String strUUID = new String(baLastBarCode.toByteArray()).substring(0, 36);
			byte[] bData = new byte[iSize - 36]; 
			System.arraycopy(bBuf,36,bData,0,bData.length);

			ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. L=%d UUID=%s data[%d]:\n", iSize, strUUID, bData.length);
			ScannerHandler.gLogger.putHex(bData);
			
			String strUUID_Value = "";
			
			// little-endian view of the value bytes
			ByteBuffer ldBB = ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN);
			
			if (strUUID.equals(DISTO_CHARACTERISTIC_DISTANCE)) {
				// Each branch checks the value length before reading it; a short value returns
				// false at once and leaves m_baTrueData and m_strSavedData as they were.
				if (bData.length < 4)
					return false;
				float fValue = ldBB.getFloat();
				// Distance is the only reading passed through prepareValue; the other floats are
				// printed raw after a label.
				strUUID_Value = prepareValue(fValue);
			} else if (strUUID.equals(DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT)) {
				if (bData.length < 2)
					return false;
				// getShort is signed, so unit codes above 32767 appear as negative numbers.
				int iVal = ldBB.getShort();
				strUUID_Value = "Distance Unit: " + String.valueOf(iVal);
			} else if (strUUID.equals(DISTO_CHARACTERISTIC_INCLINATION)) {
				if (bData.length < 4)
					return false;
				float fValue = ldBB.getFloat();
				strUUID_Value = "Inclination: " + String.valueOf(fValue);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT)) {
				if (bData.length < 2)
					return false;
				int iVal = ldBB.getShort();
				strUUID_Value = "Inclination Unit: " + String.valueOf(iVal);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION)) {
				if (bData.length < 4)
					return false;
				float fValue = ldBB.getFloat();
				strUUID_Value = "Direction: " + String.valueOf(fValue);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT)) {
				if (bData.length < 2)
					return false;
				int iVal = ldBB.getShort();
				strUUID_Value = "Direction Unit: " + String.valueOf(iVal);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE)) {
				if (bData.length < 4)
					return false;
				float fValue = ldBB.getFloat();
				strUUID_Value = "Horizontal Incline: " + String.valueOf(fValue);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_VERTICAL_INCLINE)) {
				if (bData.length < 4)
					return false;
				float fValue = ldBB.getFloat();
				strUUID_Value = "Vertical Inlince: " + String.valueOf(fValue);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_STATE_RESPONSE)) {
				if (bData.length < 4)
					return false;
				int iVal = ldBB.getInt();
				strUUID_Value = "State Response: " + String.valueOf(iVal);
			}else if (strUUID.equals(DISTO_CHARACTERISTIC_MODEL_NAME)) {
				// The model name is shown as a toast and not stored. For it, as for any UUID not
				// listed here, m_baTrueData ends up empty, yet the method still returns true.
				if (bData.length < 8)
					return false;
				showToast("Model name: "+new String(bData));
				strUUID_Value = "";
			}
			ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. Result:\n%s\n", strUUID_Value);
			m_baTrueData.clear();
			m_strSavedData.clear();
			m_baTrueData.append(strUUID_Value.getBytes(), 0, strUUID_Value.length());
			bRet = true;
		} else {
			ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. L=%d  return\n", iSize);
			m_baTrueData.clear();
			m_strSavedData.clear();
			bRet = false;
		}
		
		return bRet;
	}
	

    /**
     * As the log line labels them, bBeep turns rounding on, tid_posting_format picks the step,
     * tag_type picks the unit and batch_mode adds a suffix. For example, with tag_type equal to
     * UNIT_TYPES[1], a value of 1.0 becomes 3.28084. That prints as 3.2808 without rounding, or as
     * 3.25 when rounding with step 1/4, with ft added when batch_mode is set.
     */
    private String prepareValue(float value) {
        ScannerHandler.gLogger.putt("DISTOLeicaScanner.prepareValue. Round enable :%b, Round value: %s , Unit type: %s\n",
				scan_params.bBeep, scan_params.tid_posting_format, scan_params.tag_type);
        String dispStr;
		if(scan_params.tag_type.equals(Constants.UNIT_TYPES[1])) {
			float feetVal = (float) (value * 3.28084);
			if (scan_params.bBeep) {
				dispStr = String.format("%.2f", calculate1onRoundDown(feetVal, scan_params.tid_posting_format));
			} else {
				dispStr = String.format("%.4f", feetVal);
			}
			if (scan_params.batch_mode)
				dispStr += "ft";
		} else if(scan_params.tag_type.equals(Constants.UNIT_TYPES[2])) {
			float inchesVal = (float) (value * 39.37);
			if (scan_params.bBeep) {
				dispStr = String.format("%.2f", calculate1onRoundDown(inchesVal, scan_params.tid_posting_format));
			} else {
				dispStr = String.format("%.4f", inchesVal);
			}
			if (scan_params.batch_mode)
				dispStr += "in";
		} else{
			// Any tag_type other than the two checked values is printed unconverted, with the m
			// suffix.
			if (scan_params.bBeep) {
				dispStr = String.format("%.2f", calculate1onRoundDown(value, scan_params.tid_posting_format));
			} else {
				dispStr = String.format("%.4f", value);
			}
			if (scan_params.batch_mode)
				dispStr += "m";
		}
		return dispStr;
	}
    
    /**
     * Rounds down to the step named by format by truncating twice, and any other format string
     * uses the 1/4 step. For 3.7 with 1/8: 8*3.7/0.125 = 236.8 truncates to 236, times 0.125 gives
     * 29.5, which truncates to 29, and 29 divided by 8 gives 3.625. Negative values truncate
     * toward zero.
     */
    private float calculate1onRoundDown(float value, String format) {
		switch (format) {
		case "1/2":
			return (int) ((int) (2.0f * value / 0.5f) * 0.5f) / 2.0f;
		case "1/4":
			return (int) ((int) (4.0f * value / 0.25f) * 0.25f) / 4.0f;
		case "1/8":
			return (int) ((int) (8.0f * value / 0.125f) * 0.125f) / 8.0f;
		}
    	return (int) ((int) (4.0f * value / 0.25f) * 0.25f) / 4.0f;
    }

}
