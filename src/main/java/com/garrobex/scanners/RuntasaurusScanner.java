/*
 * Keeps a four-switch device in a request loop. Configuration resets a jewel colour animation and
 * asks for state. Each successfully parsed packet is answered with a LED command, built from the
 * last switch string plus the next animation step, and then another state request.
 */
package com.garrobex.scanners;

public class RuntasaurusScanner extends iRuntScanner {
	/**
	 * Five RGB triples follow the leading byte: switch LEDs one to four, then the jewel; index 19
	 * receives the computed CRC.
	 */
	byte[] CMD_DEFAULT_LEDS = {
			3,
			100,  0,  0,
			 0, 100,  0,
			 0,   0,100,
			20,   0,100,
			30, 100,  0,//rgb jewel
			 0,   0,  0,
			(byte) 0x29//crc
	};

	int m_iResponseNumber = 0;
	int RED_MAX = 8;
	int RED_DELTA = 1;
	int GREEN_MAX = 32;
	int GREEN_DELTA = 8;
	int BLUE_MAX = 50;
	int BLUE_DELTA = 10;

	int m_iRed = 0;
	int m_iGreen = 0;
	int m_iBlue = 0;
	boolean m_bCalcJevel = true;

	RuntasaurusScanner(String scannerHandle, String address, ScannerCallbacks callback, int scanMode){
		super(scannerHandle, address, callback, scanMode);
		SWITCH_NUM = 4;
		ScannerHandler.gLogger.putt("Runtasaurus scanner object created\n");
	}

	@Override
	public void startConfig(){
		ScannerHandler.gLogger.putt("RuntasaurusScanner.startConfig\n");
		super.startConfig();

		m_iRed = 0;
		// A previous run may leave RED_DELTA negative, so the red ramp restarts upward.
		RED_DELTA = Math.abs(RED_DELTA);
		m_iGreen = 0;
		m_iBlue = 0;
		m_iResponseNumber = 0;

		sendGetStateCommand();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer buffer) {
		ScannerHandler.gLogger.putt("RuntasaurusScanner.parsePacket\n");
		boolean bRet = super.parsePacket(buffer);

		if (bRet){
			sendSetLedsCommand();
			sendGetStateCommand();
		}

		return bRet;
	}

	protected byte[] makeSetLedsCommand() {
		byte[] cmd = (byte[])CMD_DEFAULT_LEDS.clone();

		// Each switch digit present sets its LED to 30,100,0; LEDs of absent digits keep the
		// template colours.
		if (m_strLastSwitches.contains("1")){
			cmd[1] = 30;   //led1 on 
			cmd[2] = 100;
			cmd[3] = 0;
		}

		if (m_strLastSwitches.contains("2")){
			cmd[4] = 30; //led2 on 
			cmd[5] = 100;
			cmd[6] = 0;
		}

		if (m_strLastSwitches.contains("3")){
			cmd[7] = 30; //led3 on 
			cmd[8] = 100;
			cmd[9] = 0;
		}

		if (m_strLastSwitches.contains("4")){
			cmd[10] = 30; //led4 on 
			cmd[11] = 100;
			cmd[12] = 0;
		}

		if (m_bCalcJevel){
			calcJevelValue();
		}

		cmd[13] = (byte)m_iRed;
		cmd[14] = (byte)m_iGreen;
		cmd[15] = (byte)m_iBlue;

		byte crc = calcCRC(cmd);
		cmd[19] = crc;

		ScannerHandler.gLogger.putt("CRC for set leds command: %02X\n", crc);

		return cmd;
	}

	/**
	 * Steps 1-16 bounce red between 0 and 8 while blue fades by 10; steps 17-32 bounce green by 8,
	 * peaking at 40 before turning, while red fades; steps 33-48 bounce blue by 10, peaking at 60,
	 * while green fades.
	 */
	protected void calcJevelValue() {
		m_iResponseNumber += 1;

		if (m_iResponseNumber <= 16){
			m_iRed += RED_DELTA;
			if (m_iRed >= RED_MAX || m_iRed < 1){
				RED_DELTA = -RED_DELTA;
			}

			if (m_iBlue >= Math.abs(BLUE_DELTA)){
				m_iBlue -= Math.abs(BLUE_DELTA);
			}
			GREEN_DELTA = Math.abs(GREEN_DELTA);
		}

		if (m_iResponseNumber > 16 && m_iResponseNumber <= 32){
			m_iGreen += GREEN_DELTA;
			if (m_iGreen > GREEN_MAX || m_iGreen <= 0){
				GREEN_DELTA = -GREEN_DELTA;
			}

			if (m_iRed >= Math.abs(RED_DELTA)){
				m_iRed -= Math.abs(RED_DELTA);
			}
			BLUE_DELTA = Math.abs(BLUE_DELTA);
		}

		if (m_iResponseNumber > 32 && m_iResponseNumber <= 48){
			m_iBlue += BLUE_DELTA;
			if (m_iBlue > BLUE_MAX || m_iBlue <= 0){
				BLUE_DELTA = -BLUE_DELTA;
			}

			if (m_iGreen >= Math.abs(GREEN_DELTA)){
				m_iGreen -= Math.abs(GREEN_DELTA);
			}
			RED_DELTA = Math.abs(RED_DELTA);
		}

		// Step 49 matches no phase, so that call only resets the counter and leaves the colours
		// unchanged.
		if (m_iResponseNumber > 48){
			m_iResponseNumber = 0;		
		}

		ScannerHandler.gLogger.putt("calcJevelValue: %02X, %02X, %02X\n", m_iRed, m_iGreen, m_iBlue);
	}

	protected void sendSetLedsCommand() {
		byte[] cmd = makeSetLedsCommand();

		sendData(cmd);
	}
}
