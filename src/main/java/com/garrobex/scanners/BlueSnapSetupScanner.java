/*
 * Drives a one-shot setup of a BlueSnap device over an open link: startConfig queues the setting
 * commands, then sends the command-mode entry and waits for replies. Each reply reaches
 * processCommandResponse, which picks a checker by m_iLastCmdSent; the checkers share
 * processStandardResponse, which cuts one CR-terminated line from m_strSavedData into
 * m_strResponse. On an accepted reply the response timer stops and the next queued command is
 * sent, or finishMode runs when none is left. Timeouts go to noResponse, which turns a silent
 * command-mode entry into an abort. The setters must be called before startConfig.
 */
package com.garrobex.scanners;

import android.annotation.SuppressLint;
import android.content.Context;

public class BlueSnapSetupScanner extends Scanner
{
	/**
	 * Command codes double as row indices into CMD_DATA and as the values stored in
	 * m_iLastCmdSent, so they must stay in step with the table.
	 */
	private static final byte CMD_COMMAND_MODE  = 0x01;
	private static final byte CMD_SET_ADDR      = 0x02;
	private static final byte CMD_SET_MODE      = 0x03;
	private static final byte CMD_SET_PIN       = 0x04;
	private static final byte CMD_RESET         = 0x05;
	private static final byte CMD_SET_AUTH      = 0x06;
	private static final byte CMD_ABORT         = 0x07;

	/**
	 * Fixed bytes for commands without arguments, indexed by the command codes, so row order must
	 * match their values; row 0 is empty because no code uses 0.
	 */
	private static final byte[][] CMD_DATA =
	{
		{},                                                    //0 - CMD_NONE
		{0x24, 0x24, 0x24},                                    //1 - $$$
		{0x53, 0x52, 0x2C},                                    //2 - SR,
		{0x53, 0x4D, 0x2C, 0x33, 0x0D},                        //3 - SM,3
		{0x53, 0x50, 0x2C},                                    //4 - SP,
		{0x52, 0x2C, 0x31, 0x0D},                              //5 - R,1
		{0x53, 0x4F, 0x2C},                                    //6 - SO,
		{0x2D, 0x2D, 0x2D, 0x0D},                              //7 - ---
	};

	/**
	 * Last reply line without its trailing CR, written by processStandardResponse and read by the
	 * process checkers.
	 */
	String m_strResponse = "";

	Context mContext;
	
	/**
	 * Address and PIN must be non-empty for startConfig to send anything; autoconnect adds the
	 * set-mode step and authen picks 1 or 0 for the auth command.
	 */
	String  m_strAddr          = "";
	String  m_strPin           = "";
	boolean m_bAutoconnect     = false;
	boolean m_bAuthen          = false;

	BlueSnapSetupScanner (String deviceAddress, String remoteScannerName, ScannerCallbacks callbacks, int debugFlags, Context context)
	{
		super(deviceAddress, remoteScannerName, callbacks, debugFlags);
		mContext = context;
		m_iScannerType = 103;

		// Hard code the start and end characters.
		m_iStartByte = 0;
		// Matches the CR that processStandardResponse splits replies on.
		m_iActionByte = 0x0D;

		ScannerHandler.gLogger.putt("BlueSnapSetupScanner scanner object created\n");
	}

	//-------------------------------------------------------------------------
	// Start BlueSnap configuration. It always starts with 1st command in list - CMD_COMMAND_MODE.

	@Override
	public void startConfig()
	{
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.startConfig. RemoteAddr=%s \n", m_strAddr);
		super.startConfig ();

		// A null or empty address or PIN ends the mode at once, with nothing queued or sent.
		if ((m_strAddr == null || m_strAddr.length() <= 0) || (m_strPin == null || m_strPin.length() <= 0) ) {
			super.finishMode ();
			return;
		}
		else {

			// Queue the setup commands that follow command mode.
			putCommand (CMD_SET_ADDR);
			putCommand (CMD_SET_PIN);
			// Set-mode is queued only with autoconnect, so the order is address, PIN, optional
			// mode, auth, reset.
			if (m_bAutoconnect)
				putCommand (CMD_SET_MODE);

			putCommand (CMD_SET_AUTH);
			// Reset goes last; the handlers below watch for it as the next command to send the
			// disconnect message.
			putCommand (CMD_RESET);

			// Command mode is sent directly, not queued, so it always goes first and its accepted
			// reply sends the first queued command.
			sendCommand (CMD_COMMAND_MODE);   //Send the first command to start.
		}
	}

	//-------------------------------------------------------------------------
	// Send BlueSnap command.

	@SuppressLint("DefaultLocale")
	@Override
	protected void sendCommand (int cmd)
	{
		// Recorded so processCommandResponse and noResponse know which reply or timeout they are
		// handling.
		m_iLastCmdSent = cmd;

		// Commands carrying a value are formatted here instead of using their CMD_DATA row; for
		// example m_bAuthen true gives "SA,1" followed by CR.
		if (m_iLastCmdSent == CMD_SET_AUTH) {
			int val = m_bAuthen ? 1 : 0;
			String cmdstr = String.format("SA,%d\r", val);
			sendData(cmdstr.getBytes(), 100 );
		}
		else if (m_iLastCmdSent == CMD_SET_ADDR)
		{
			String cmdstr = String.format("SR,%s\r", m_strAddr);
			sendData(cmdstr.getBytes(), 100 );
		} else if (m_iLastCmdSent == CMD_SET_PIN) {
			String cmdstr = String.format("SP,%s\r", m_strPin);
			sendData(cmdstr.getBytes(), 100 );
		}
		else
		sendData(CMD_DATA[m_iLastCmdSent], 50);


		// Every command arms the response timer; a missing reply lands in noResponse.
		startResponseTimer (5000,  5000);
	}

	//-------------------------------------------------------------------------
	// Determine what response was received from the BlueSnap as a follow up of the command it received.

	@Override
	protected boolean processCommandResponse (ByteArrayBuffer data)
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processCommandResponse\n");

		// A case returns false when no CR has arrived yet or the line lacks the expected text; in
		// the second case the line has already been consumed and the timer keeps running.
		switch (m_iLastCmdSent)
		{
			//Command $$$ response:
			case CMD_COMMAND_MODE:
			{
				if (processCommandModeResponse())
				{
					stopResponseTimer ();
					// A negative value from getNextCommand is taken to mean nothing is left to
					// send.
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
					}
					else
					{
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;

			case CMD_SET_ADDR:
			{
				if (processSetAddr())
				{
					stopResponseTimer ();
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
						// When reset is next, it is sent first, then the disconnect message and
						// the user notice follow under this object's lock; the mode, PIN and auth
						// cases repeat this.
						if (nextCmd == CMD_RESET) {
							synchronized (this) {
								sendDisconnectFromDeviceMessage();
								SendMessage(12, -1, "BlueSnap setup done, Bluetooth now disconnected.");
								ScannerHandler.gLogger.putt("BlueSnapSetupScanner.send BlueSnap setup done toast\n");
							}
						}

					}
					else
					{
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;

			case CMD_SET_MODE:
			{
				if (processSetMode())
				{
					stopResponseTimer ();
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
						if (nextCmd == CMD_RESET) {
							synchronized (this) {
								sendDisconnectFromDeviceMessage();
								SendMessage(12, -1, "BlueSnap setup done, Bluetooth now disconnected.");
								ScannerHandler.gLogger.putt("BlueSnapSetupScanner.send BlueSnap setup done toast4\n");
							}
						}

					}
					else
					{
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;

			case CMD_SET_PIN:
			{
				if (processSetPin())
				{
					stopResponseTimer ();
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
						if (nextCmd == CMD_RESET) {
							synchronized (this) {
								sendDisconnectFromDeviceMessage();
								SendMessage(12, -1, "BlueSnap setup done, Bluetooth now disconnected.");
								ScannerHandler.gLogger.putt("BlueSnapSetupScanner.send BlueSnap setup done toast2\n");
							}
						}

					}
					else
					{
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;

			case CMD_SET_AUTH:
			{
				if (processSetAuth())
				{
					stopResponseTimer ();
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
						if (nextCmd == CMD_RESET){
							synchronized(this) {
								sendDisconnectFromDeviceMessage ();
								SendMessage(12, -1, "BlueSnap setup done, Bluetooth now disconnected.");
								ScannerHandler.gLogger.putt("BlueSnapSetupScanner.send BlueSnap setup done toast3\n");
							}
						}

					}
					else {
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;

			case CMD_ABORT:
			{
				ScannerHandler.gLogger.putt("BlueSnapSetupScanner.Scanner.parse().CMD_ABORT\n");
				if (processAbort ())
				{
					ScannerHandler.gLogger.putt("BlueSnapSetupScanner.Scanner.parse().CMD_ABORT2\n");
					stopResponseTimer ();
					// The abort reply ends the mode after emptying m_lstLastCmdSent, with no
					// further command sent.
					m_lstLastCmdSent.clear ();
					finishMode ();
					bSucceeded = true;
				}
			}
			break;

			//Command R,1 response:
			case CMD_RESET:
			{
				if (processReset())
				{
					stopResponseTimer ();
					final int nextCmd = getNextCommand ();

					if (nextCmd > -1)
					{
						sendCommand (nextCmd);
					}
					else
					{
						finishMode ();
					}

					bSucceeded = true;
				}
			}
			break;
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Handle a missing response from the BlueSnap.

	@Override
	protected void noResponse ()
	{

		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.noResponse\n");
		ScannerHandler.gLogger.putt("no response for command %d\n", m_iLastCmdSent);
		// A silent abort also ends the mode, so the abort path finishes whether or not the device
		// answers.
		if (m_iLastCmdSent == CMD_ABORT) {
			ScannerHandler.gLogger.putt("no response for abort command, skip it\n");
			m_lstLastCmdSent.clear();
			finishMode();
		} else if (m_iLastCmdSent == CMD_COMMAND_MODE) {
			ScannerHandler.gLogger.putt("BlueSnapSetupScanner.noResponse m_iLastCmdSent == CMD_COMMAND_MODE\n");
			sendCommand (CMD_ABORT);    //Abort first...
		}
		else{

			ScannerHandler.gLogger.putt("BlueSnapSetupScanner.noResponse super.noResponse()\n");
			// Other commands fall back to the base class timeout handling.
			super.noResponse ();
		}
	}

	//-------------------------------------------------------------------------
	// Enter command mode response processing.

	boolean processCommandModeResponse()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processCommandModeResponse\n");

		if (processStandardResponse())
		{
			// Only a line containing CMD confirms command mode; any other line is consumed and
			// false is returned.
			if (m_strResponse.contains("CMD"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Set remote address response processing.

	boolean processSetAddr()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processSetAddr\n");

		if (processStandardResponse())
		{
			// ERR is accepted like AOK here and in the PIN, auth and mode checkers, so the
			// sequence advances either way.
			if (m_strResponse.contains("AOK"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
			else if (m_strResponse.contains("ERR"))
			{
				ScannerHandler.gLogger.putt("Response is ERR\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Abort response processing.

	boolean processAbort()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processAbort\n");

		if (processStandardResponse())
		{
			// Only END confirms the abort.
			if (m_strResponse.contains("END"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
		}
		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Set pin response processing.

	boolean processSetPin()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processSetPin\n");

		if (processStandardResponse())
		{
			if (m_strResponse.contains("AOK"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
			else if (m_strResponse.contains("ERR"))
			{
				ScannerHandler.gLogger.putt("Response is ERR\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Set re-authentication response processing.

	boolean processSetAuth()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processSetAuth\n");

		if (processStandardResponse())
		{
			if (m_strResponse.contains("AOK"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
			else if (m_strResponse.contains("ERR"))
			{
				ScannerHandler.gLogger.putt("Response is ERR\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Set mode response processing.

	boolean processSetMode()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processSetMode\n");

		if (processStandardResponse())
		{
			if (m_strResponse.contains("AOK"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
			else if (m_strResponse.contains("ERR"))
			{
				ScannerHandler.gLogger.putt("Response is ERR\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Reset response processing.

	boolean processReset()
	{
		boolean bSucceeded = false;
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.processReset\n");

		if (processStandardResponse())
		{
			// Only a line containing Reboot confirms the reset.
			if (m_strResponse.contains("Reboot"))
			{
				ScannerHandler.gLogger.putt("Response is OK\n");
				bSucceeded = true;
			}
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Standard response post processing.

	boolean processStandardResponse()
	{
		boolean bSucceeded = false;
		int     iEndIndex  = 0;

		// The buffer is decoded with the platform default charset and only its first CR is used.
		final String strData = (new String(m_strSavedData.toByteArray()));
		iEndIndex  = strData.indexOf(0x0D);

		// Without a CR the reply is incomplete: nothing is consumed and false is returned, so a
		// later call can retry with more data.
		if (iEndIndex >= 0)
		{
			ScannerHandler.gLogger.putt("BlueSnapSetupScanner.standard response is OK\n");
			m_strResponse = strData.substring(0, iEndIndex);

			// Example: buffer "AOK", CR, "\nCMD" gives m_strResponse "AOK" and keeps "\nCMD" for
			// the next call.
			final String rest = strData.substring (iEndIndex + 1);

			// Only the bytes after the CR are kept, so the next call sees just the unread data.
			m_strSavedData.clear();
			m_strSavedData.append(rest.getBytes(), 0, rest.length ());
			bSucceeded = true;
		}

		return bSucceeded;
	}

	//-------------------------------------------------------------------------
	// Set BlueSnap setup data.

	public void setRemoteAddr(String addr)
	{
		ScannerHandler.gLogger.putt("BlueSnapSetupScanner.setRemoteAddr: %s\n", addr);
		// Inserted unchanged into the SR command; must be set before startConfig.
		m_strAddr = addr;
	}

	public void setPin(String pin)
	{
		// Inserted unchanged into the SP command; null or empty stops startConfig.
		m_strPin = pin;
	}

	public void setAutoconnect(boolean autoconnect)
	{
		// True adds the set-mode command to the queue.
		m_bAutoconnect = autoconnect;
	}

	public void setAuthen(boolean authen)
	{
		// True sends 1 in the SA command, false sends 0.
		m_bAuthen = authen;
	}

	@Override
	public void releaseResource()
	{
		// Adds nothing to the base release.
		super.releaseResource ();
	}

}
