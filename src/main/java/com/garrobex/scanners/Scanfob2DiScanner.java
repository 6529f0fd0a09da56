/*
 * Configures a scanner by queuing setup commands and starting tag detection. It then chains each
 * handled response to the next queued command, ending in finishMode after the recorded last setup
 * command or in setBarcodeMode otherwise.
 */
package com.garrobex.scanners;

public class Scanfob2DiScanner extends ScanfobScanner {
	int lastConfigCmd;

	Scanfob2DiScanner(String scannerHandle, String address, ScannerCallbacks callback, int scanMode){
		super(scannerHandle, address, callback, scanMode);
		m_iScannerType = 16;
		m_iStartByte = 2;
		m_iActionByte = 3;
		ScannerHandler.gLogger.putt("Scanfob2Di scanner object created\n");
	}

	@Override
	public void startConfig(){
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.startConfig\n");

		m_iMode = 3;

		putCommand(9);
		putCommand(10);
		putCommand(11);
		// lastConfigCmd records which setup command counts as last, so the response handler knows
		// when to call finishMode.
		lastConfigCmd = 11;

		if (m_iBtTimeout >= 0){
			putCommand(13);
			lastConfigCmd = 13;
		}

		if(scan_params.rfid_constant_read)
			putCommand(21);
		else
			putCommand(22);

		sendCommand(6);
	}

	@Override
	protected void noResponse(){
		// A missing reply to command 6 re-queues it with three retries and sends command 14 first.
		if (m_iLastCmdSent == 6){//retry tag detection up to 3 times
			m_iCmdRetry = 3;
			putCommand(6);
			sendCommand(14);
		}else{
			super.noResponse();
		}
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer response){
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.processCommandResponse\n");
		boolean bRet = super.processCommandResponse(response);

		if (!bRet){
			switch(m_iLastCmdSent){
			// When the parent leaves a reply to command 10 unhandled, it goes through the standard
			// response check instead.
			case 10:
				bRet = processStandardResponse();
				break;
			default:
				break;
			}
			
			if (bRet){
				int nextCmd = getNextCommand();
	
				if (nextCmd > -1) {
					sendCommand(nextCmd);
				}else if(m_iLastCmdSent == lastConfigCmd){
					finishMode();
				}else{
					setBarcodeMode();
				}
			}
		}

		return bRet;
	}	
}
