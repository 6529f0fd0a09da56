/*
 * Drives a KDC200 scanner through a queued command exchange. Public entry points queue commands
 * with putCommand and start the chain by sending the wake-up command. Each parsed reply pulls the
 * next queued command until the queue is empty, then switches to barcode mode or ends the mode.
 * Every sent command arms a resend timer that repeats the last command unless a complete reply
 * stops it first. Replies build up in m_strSavedData: the standard parser cuts them at an '@'
 * terminator, while the batch download reads length-prefixed records spread over several packets.
 */
package com.garrobex.scanners;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class KDC200Scanner  extends Scanner {

	/**
	 * Payload bytes that came before the '@' terminator in the last standard reply; null when the
	 * reply held only the terminator.
	 */
	private byte[] m_btResponse = null;
	private String m_strSecureToken = new String();
	private long m_nScansNum = 0;
	/**
	 * Batch byte count from the 3-byte header of the first scans packet; zero means that header
	 * has not been read yet.
	 */
	private long m_nTotalBatchBytes = 0;
	/**
	 * Bytes consumed by the record parser so far, header included; compared with
	 * m_nTotalBatchBytes to detect the end of the download.
	 */
	private long m_nTotalReceivedBytes = 0;
	
	TimerTask taskResend = null;
	Timer timerResend = null;

	/**
	 * Command payloads indexed by the command codes below; index 0 is an empty placeholder so that
	 * each code matches its row.
	 */
	private static final byte[][] CMD_DATA = {
		new byte[]{},
		new byte[]{87},		//	1: CMD_WAKEUP
		new byte[]{77},		//	2: CMD_READ_SCANNER_SN
		new byte[]{68},		//	3: CMD_BEAM
		new byte[]{71,90,83,71},		//	4: CMD_GET_TOKEN
		new byte[]{78},		//	5: CMD_GET_SCANS_NUM
		new byte[]{80},		//	6: CMD_GET_SCANS
		new byte[]{98,84,87,48}	//	7: CMD_DISABLE_ZEROS
	};
	
	private static final byte
		CMD_WAKEUP 	= 1,
		CMD_READ_SCANNER_SN	=	2,
		CMD_BEAM 	= 3,
		CMD_GET_TOKEN = 4,
		CMD_GET_SCANS_NUM = 5,
		CMD_GET_SCANS	= 6,
		CMD_DISABLE_ZEROS = 7;

	
	KDC200Scanner(String strScannerName, String strAddress, ScannerCallbacks callbacks, int iMode) {
		
		super(strScannerName, strAddress, callbacks, iMode);
		m_iScannerType = 1;
		m_iStartByte = 0;
		m_iActionByte = 0xA;
		
		ScannerHandler.gLogger.putt("KDC200 scanner object created\n");
	}
	
	/**
	 * Cancels any earlier timer first, so at most one resend task exists at a time.
	 */
	synchronized void startResendTimer(int iDelay, int iPeriod) {
		stopResendTimer();
		taskResend = new TimerTask() {
			@Override
			public void run() {
				synchronized (KDC200Scanner.this) {
					// A task cancelled while it waits for the lock can still run once; comparing
					// it with taskResend makes such a stale task do nothing.
					if (taskResend != this) return;
					// sendCommand arms a fresh timer, so in practice the command repeats every
					// iDelay milliseconds and the fixed period is never reached.
					stopResendTimer();
					sendCommand(m_iLastCmdSent);
				}
			}
		};
		timerResend = new Timer();
		timerResend.scheduleAtFixedRate(taskResend, iDelay, iPeriod);
	}
	
	synchronized void stopResendTimer() {
		if (taskResend != null) taskResend.cancel();
		if (timerResend != null) timerResend.cancel();
		taskResend = null;
		timerResend = null;
	}

	
	public void startConfig() {
		
		super.startConfig();
		
		m_iMode = 3;
		
		// These go out in this order after the wake-up reply; the serial number comes last, so its
		// handler ends configuration through finishMode.
		putCommand(CMD_DISABLE_ZEROS);
		putCommand(CMD_GET_TOKEN);
		putCommand(CMD_READ_SCANNER_SN);
		sendCommand(CMD_WAKEUP);
	}
	
	public void issueBeam() {
		
		putCommand(CMD_BEAM);
		sendCommand(CMD_WAKEUP);
	}
	
	public void startBatch() {
    	
		super.startBatch();
		// Clearing the queue drops commands left from an earlier exchange, and zeroing the
		// counters makes processGetScans read a new length header.
		m_lstCommands.clear();
		m_nTotalBatchBytes = 0;
		m_nTotalReceivedBytes = 0;
    	m_Barcodes.clear();
	
    	putCommand(CMD_DISABLE_ZEROS);
    	putCommand(CMD_GET_TOKEN);
		putCommand(CMD_READ_SCANNER_SN);
		putCommand(CMD_GET_SCANS_NUM);
		putCommand(CMD_GET_SCANS);
		sendCommand(CMD_WAKEUP);
	 }
	
	
	@Override
	protected synchronized void sendCommand(int iCmd) {
		super.sendCommand(iCmd);
		sendData(CMD_DATA[iCmd]);
		// Resends after 2 s without a complete reply.
		startResendTimer(2000, 10000);
	}
	
	@Override
	protected synchronized boolean processCommandResponse(ByteArrayBuffer strData) {
		
		boolean bRes = super.processCommandResponse(strData);
		
		// Replies are routed by the last command sent, not by their content; a false parse result
		// sends nothing further, so the exchange waits for more data.
		switch(m_iLastCmdSent) {
		
			case CMD_WAKEUP:
			case CMD_DISABLE_ZEROS:
				if (processStandardResponse()) {
						int iCmd = getNextCommand();
						if (iCmd > -1) {
							sendCommand(iCmd);
						} else {
							setBarcodeMode();
						}
				}
				break;
			case CMD_READ_SCANNER_SN:
				if (processReadScannerSNResponse()) {
					int iCmd = getNextCommand();
					if (iCmd > -1) {
						sendCommand(iCmd);
					} else {
						// Since the serial number is the last command queued by startConfig, an
						// empty queue here ends configuration instead of entering barcode mode.
						finishMode();
					}
				}
				break;
			case CMD_BEAM:
				// The beam reply is only consumed; nothing further is sent after it.
				processStandardResponse();
				break;
				
			case CMD_GET_SCANS_NUM: 
				if (processGetScansNum()) {
					int iCmd = getNextCommand();
					if (iCmd > -1) {
						sendCommand(iCmd);
					} else {
						setBarcodeMode();
					}					
				}
				break;
				
			case CMD_GET_SCANS: 
				if (processGetScans()) {
						// Sent once the whole batch has arrived, before any remaining queued
						// command.
						SendMessage(41, -1, null);
						int iCmd = getNextCommand();
						if (iCmd > -1) {
							sendCommand(iCmd);
						} else {
							setBarcodeMode();
						}
				}
				break;
				
			case CMD_GET_TOKEN: 
				if (processReadScannerSecureToken()) {
						int iCmd = getNextCommand();
						if (iCmd > -1) {
							sendCommand(iCmd);
						} else {
							setBarcodeMode();
						}
				}
				break;
		}
		
		return bRes;
	}
	
	boolean processReadScannerSNResponse() {
		
		boolean bRes = processStandardResponse();
	
		if (bRes) {
			// An empty payload sets the serial number to an empty string.
			m_strScannerSN = (m_btResponse != null) ? new String(m_btResponse) : "";
			sendString(109, -1, m_strScannerSN);
		}
		return bRes;
	}
	
	boolean processReadScannerSecureToken() {
		
		boolean bRes = processStandardResponse();
	
		if (bRes && (m_btResponse != null) && (m_btResponse.length > 0)) {
			m_strSecureToken = new String(m_btResponse);
			sendString(119, -1, m_strSecureToken);
		} else {
			// A failed or empty reply clears the token that getSecureToken returns.
			m_strSecureToken = "";
		}
		return bRes;
	}
	
	boolean processGetScansNum() {
		
		boolean bRes = processStandardResponse();
	
		// With fewer than four payload bytes, the previous count is kept.
		if (bRes && (m_btResponse != null) && (m_btResponse.length >= 4)) {
			int iScansNum0 = ((int)m_btResponse[0]) & 0xFF;
			int iScansNum1 = ((int)m_btResponse[1]) & 0xFF;
			int iScansNum2 = ((int)m_btResponse[2]) & 0xFF;
			int iScansNum3 = ((int)m_btResponse[3]) & 0xFF;

			// Big-endian count; the first byte is widened to long before the shift so a value of
			// 0x80 or more does not go negative. Example: 00 00 01 2C gives 256 + 44 = 300.
			m_nScansNum = ((long) iScansNum0) << 24;
			m_nScansNum += iScansNum1 << 16;
			m_nScansNum += iScansNum2 << 8;
			m_nScansNum += iScansNum3;
			
			ScannerHandler.gLogger.putt("detected scans in memory: %d\n", m_nScansNum);
		}
		return bRes;
	}
		
	boolean processGetScans() {

		boolean bRes = false;		
		
		ScannerHandler.gLogger.putt("KDC200Scanner.processGetScans\n");
		
		byte[] data = m_strSavedData.toByteArray();
		
		// Any batch packet counts as progress, so the timer stops even when the batch is not yet
		// complete.
		stopResendTimer();
		
		int iOffset = 0;
		
		// the first packet starts with a 3-byte total batch length
		if ((m_nTotalBatchBytes == 0) && (m_strSavedData.length() >= 3)) {
			
			// Big-endian 24-bit length; for example 00 01 00 announces 256 bytes.
			m_nTotalBatchBytes = ((data[iOffset++] & 0xff) << 16) + ((data[iOffset++] & 0xff) << 8) + (data[iOffset++] & 0xff);
			Log.d("scanners_lib", "detected total length " + m_nTotalBatchBytes);
		}
		
		Log.d("scanners_lib", "packet length " + data.length);
		
		while ((iOffset < data.length) && (m_nTotalBatchBytes > 0)) {
			
			// Each record starts with a byte N and spans N + 1 bytes; the barcode text is the N -
			// 5 bytes that begin two bytes in. Example: N = 10 at offset 3 yields 5 bytes from
			// offset 5, and the next record starts at offset 14.
			int iBarcodeLastByte = ((int)data[iOffset]) & 0xFF;
			Log.d("scanners_lib", "barcode length " + iBarcodeLastByte);
			
			// A record that does not fit in the remaining bytes stops parsing and waits for the
			// next packet; an N below 5 also stops, since the text length would be negative.
			if ((iBarcodeLastByte >= data.length - iOffset) || (iBarcodeLastByte < 5)) {
				break;
			}
			
			byte[] barcode = new byte[iBarcodeLastByte - 5];
			System.arraycopy(data, iOffset + 2, barcode, 0, barcode.length);
			String strBarcode = new String(barcode);
			m_Barcodes.add(strBarcode);
			Log.d("scanners_lib", "barcode #" + m_Barcodes.size());
			
			iOffset +=  (iBarcodeLastByte + 1);
		}
		
		m_strSavedData.clear();
		
		// Unparsed bytes, such as a partial record, are kept for the next call.
		if (data.length - iOffset > 0) {
			m_strSavedData.append(data, iOffset, data.length - iOffset);
		}
		
		m_nTotalReceivedBytes += iOffset;
		
		Log.d("scanners_lib", "packet " + data.length);
		Log.d("scanners_lib", "offset " + iOffset);
		Log.d("scanners_lib", "rest " + m_strSavedData.length());
		Log.d("scanners_lib", "expecting " + m_nTotalBatchBytes);
		Log.d("scanners_lib", "received " + m_nTotalReceivedBytes);
		ScannerHandler.gLogger.putt("packet: %d\n", data.length);
		ScannerHandler.gLogger.putt("offset: %d\n", iOffset);
		ScannerHandler.gLogger.putt("rest: %d\n", m_strSavedData.length());
		ScannerHandler.gLogger.putt("expecting: %d\n", m_nTotalBatchBytes);
		ScannerHandler.gLogger.putt("received: %d\n", m_nTotalReceivedBytes);

		// Completion needs a known nonzero total; the received count includes the 3 header bytes.
		if ((m_nTotalReceivedBytes >= m_nTotalBatchBytes) && (m_nTotalBatchBytes > 0)) {
			Log.d("scanners_lib", "all data received");
			ScannerHandler.gLogger.putt("all data received\n");
			m_strSavedData.clear();
			bRes = true;
		}
		return bRes;
	}
	
	boolean processStandardResponse() {
		
		ScannerHandler.gLogger.putt("KDC200Scanner.processStandardResponse\n");
		boolean bRes = false;
		
		String strData = new String(m_strSavedData.toByteArray());
		// The scan count is four raw binary bytes that may equal '@', so for that command the
		// terminator search skips them.
		int iIndex = strData.indexOf('@', (m_iLastCmdSent == CMD_GET_SCANS_NUM) ? 4 : 0);
	
		if (iIndex >= 0) {
			
			stopResendTimer();
			
			ScannerHandler.gLogger.putt("response is OK\n");
		
			if (iIndex > 0) {
				// Bytes before the terminator become the payload; everything after it goes back
				// into the buffer for the next reply.
				m_btResponse = new byte[iIndex];
				byte[] savedData = m_strSavedData.toByteArray();
				System.arraycopy(savedData, 0, m_btResponse, 0, iIndex);
			} else {
				m_btResponse = null;
			}
			m_strSavedData.clear();
			
			String strRest = new String(strData.substring(++iIndex));
			m_strSavedData.append(strRest.getBytes(),0, strRest.length());
			bRes = true;
		} else {
			ScannerHandler.gLogger.putt("response is FAIL\n");
		}			
		return bRes;
	}
	
	String getSecureToken() {
		return m_strSecureToken;
	}
	
	protected boolean parsePacket(ByteArrayBuffer strData) {
		
		// A leading '@' and then a leading run of three zero bytes are removed before the base
		// parser sees the data.
		if (strData.byteAt(0) == '@') {
			
			byte[] data = strData.toByteArray().clone();
			strData.clear();
			strData.append(data, 1, data.length - 1);			
		}
		
		if ((strData.length() >= 3) && (strData.byteAt(0) == 0) && (strData.byteAt(1) == 0) && (strData.byteAt(2) == 0)) {
			
			byte[] data = strData.toByteArray().clone();
			strData.clear();
			strData.append(data, 3, data.length - 3);			
		}
		

		return super.parsePacket(strData);
	}
	
	public void releaseResource() {
		super.releaseResource();
		// Cancels a pending resend so the timer thread sends nothing after release.
		stopResendTimer();
	}
}
