/*
 * Drives an RFID reader over a byte stream. It sends a fixed inventory request with a CRC-16
 * appended, collects the reply bytes in the inherited m_strSavedData buffer, and cuts out one
 * length-prefixed frame at a time. Frame parses a cut frame, checks its CRC and, for inventory
 * replies, splits the payload into EPC strings that processStandardFrame posts one by one.
 * processCommandResponse ties these together: after a correct inventory frame it sends the command
 * getNextCommand returns, or calls finishMode. A one-shot timer clears the buffer when a partial
 * frame stops growing, and releaseResource cancels it.
 */
package com.garrobex.scanners;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CFRu5103Scanner extends RfidScanner {
	
	// Commands
	protected final static byte	CMD_INVENTORY = 1 ;
	
	
	// CMD parameters	
	private static final byte[][] CMD_DATA = new byte[][] {
		{},
		{(byte) 0x04, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00}
	};
		
	
	/**
	 * Holds the buffer contents seen on the previous incomplete pass; an unchanged value on the
	 * next pass means no bytes arrived in between.
	 */
	String		lastReceivedData;	
	/**
	 * Non-null only while a clear timer is pending, which stops processStandardFrame from starting
	 * a second one.
	 */
	TimerTask	taskClearData;
	Timer	timerClearData;
	
	/**
	 * Frame layout is [Len][Adr][reCmd][Status][Data...][CRC LSB][CRC MSB], Len+1 bytes in all,
	 * since Len does not count itself.
	 */
	public static class Frame {
		int		Len;
		int		Adr;
		int		reCmd;
		int		Status;
		byte[]	Data;
		int		msbCrc;
		int		lsbCrc;
		/**
		 * Stays false when the constructor's length check fails, so a short frame is reported as
		 * incorrect.
		 */
		boolean		bFrameCorrect = false;
		
		String[] list_epc;
		
		Frame( byte[] FrameBytes ) {
			Len = FrameBytes[0] & 0xff;
			// The frame needs at least the five fixed bytes after Len, and Len < length guarantees
			// that index Len (the CRC MSB) exists.
			if( Len >= 5 && Len < FrameBytes.length ) {
				Adr = FrameBytes[1] & 0xff;
				reCmd = FrameBytes[2] & 0xff;
				Status = FrameBytes[3] & 0xff;
				// Len 5 means no payload, so Data stays null.
				if( Len > 5 ) {
					Data = new byte[Len - 5];
					System.arraycopy(FrameBytes, 4, Data, 0, Len - 5 );
				}
				lsbCrc = FrameBytes[Len - 1] & 0xff;
				msbCrc = FrameBytes[Len ] & 0xff;
				// The CRC covers Len-1 bytes, from the length byte through the last payload byte;
				// for example, Len 7 checks indices 0 to 5 against bytes 6 and 7.
				int crc = CFRu5103Scanner.calcCRC16( FrameBytes, Len-1 );	// CRC is LSB, MSB order
				int crcInFrame = lsbCrc | (msbCrc << 8)&0xFF00;
				bFrameCorrect = crc == crcInFrame; 
				
				ScannerHandler.gLogger.putt( "Received frame for command %02X\n", reCmd);
				ScannerHandler.gLogger.putt( "Frame length %d\n", Len);
				ScannerHandler.gLogger.putt( "Command status %02X\n", Status);
				ScannerHandler.gLogger.putt( "Received CRC: %02X\n", crcInFrame);
				ScannerHandler.gLogger.putt( "Calculated CRC: %02X\n", crc);
				ScannerHandler.gLogger.putt( "Frame is correct: %B\n", bFrameCorrect);
				
				// This runs even when the CRC check failed, so callers look at isFrameCorrect
				// before using the EPC list.
				processCommand();
			}
			else 
				ScannerHandler.gLogger.putt( "Received frame has length %d but expected %d\n", FrameBytes.length, Len);			
		}
		
		/**
		 * Only inventory replies are parsed; any other command code leaves list_epc null.
		 */
		void processCommand() {
			switch( reCmd ) {
				case CMD_INVENTORY:
					processInventory();
					break;
				default:
					break;
			}
		}
		
		/**
		 * The payload is a count byte followed by that many [length][EPC bytes] records; for
		 * example, 02 02 AA BB 01 CC gives two EPCs, from AA BB and from CC, with data_pos moving
		 * 1, 4, 6.
		 */
		void processInventory() {
			if( Data != null ) {
				int epc_packet_count = Data[0] & 0xFF;
				ScannerHandler.gLogger.putt( "Datected %d EPC packets\n", epc_packet_count);
				this.list_epc = new String[epc_packet_count];
				
				int data_pos = 1;
				int p = 0;
				for( ; p < epc_packet_count; ++p ) {
					// Stops when the count claims more records than the bytes hold, so nothing is
					// read past the end of Data.
					if( data_pos >= Data.length )
						break;
					int epc_len = Data[data_pos] & 0xFF;
					// A record whose stated length runs past the end is dropped, along with every
					// record after it.
					if( data_pos + 1 + epc_len > Data.length )
						break;
					byte[] epc = new byte[epc_len];
					System.arraycopy(Data, data_pos+1, epc, 0, epc_len);					
					list_epc[p] = arrayToString( epc, epc.length );
					data_pos += epc_len + 1;
				}
				// Trims the unused null slots so the array holds only the parsed EPCs.
				if( p < epc_packet_count )
					this.list_epc = Arrays.copyOf( list_epc, p );
			}
			else
				ScannerHandler.gLogger.putt( "No EPC packets detected\n");
		}
		
		public boolean isFrameCorrect() {
			return bFrameCorrect;
		}
		
		byte[] getData() {
			return Data;
		}
		
		public String[] getEpcList() {
			return list_epc;
		}
		
	};
	
	CFRu5103Scanner( String strScannerName, String strScannerAddress, ScannerCallbacks cbListener, int iScannerType )
	{
		super( strScannerName, strScannerAddress, cbListener, iScannerType );
		// The scanner type argument is passed to the superclass and then overwritten with 102.
		m_iScannerType = 102;
	}
	
	// Public API
	
	public void startConfig() {
		// Inventory is sent right after base configuration, which starts the reply cycle handled
		// in processCommandResponse.
		super.startConfig();
		
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.startConfig\n");		
		sendCommand( CMD_INVENTORY );
	}

	protected void sendCommand( int nCmd ) {	
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.sendCommand\n");
		super.sendCommand(nCmd);
		// applyCRC16 writes into the static CMD_DATA row and returns that same array, so each send
		// recomputes the CRC over the same leading bytes.
		sendData( applyCRC16( CMD_DATA[nCmd] ) );
		
		// Inventory is also handed to putCommand after each send; what getNextCommand later
		// returns depends on that inherited queue.
		if( nCmd == CMD_INVENTORY )
			putCommand( CMD_INVENTORY );
	}
	
	protected boolean processCommandResponse(ByteArrayBuffer frame) {
		
		boolean bRet = super.processCommandResponse( frame );	
		
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.processCommandResponse\n");
		
		// The reply is judged by the last command sent; an incomplete inventory frame leaves bRet
		// as the superclass set it.
		switch( m_iLastCmdSent) {
			case CMD_INVENTORY:
				if( processStandardFrame() ) {
					bRet = true;
					putCommand( CMD_INVENTORY );
				}
				break;
			default:
				break;
		}
		
		// On success the next command is sent, or finishMode is called when getNextCommand returns
		// -1 or less.
		if( bRet ) {
			int nextCmd = getNextCommand();
			if( nextCmd > -1 ) {
				sendCommand( nextCmd );
			}
			else {
				finishMode();
			}
		}
		return bRet;
	}
	
	
	
	/**
	 * Returns true only when a whole frame was cut from the buffer and its CRC matched; every EPC
	 * of that frame is then passed to postData in order.
	 */
	boolean	processStandardFrame() {
		boolean bRet = false;
		Frame frame;
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame:");
		ScannerHandler.gLogger.putHex( m_strSavedData.toByteArray() );
		
		if( m_strSavedData.length() >= 5 ) {
			int frameLen = m_strSavedData.byteAt(0) & 0xFF;
			// Len does not count itself, so a frame is complete at Len+1 bytes; for example, a
			// first byte of 0x11 needs 18 buffered bytes.
			if( frameLen + 1 > m_strSavedData.length() ) {
				//wait more data
				if( lastReceivedData != null && lastReceivedData.equals( m_strSavedData.toString() ) ) {					
					if( taskClearData == null )
						startClearDataTimer( 1000, 1000000 );
				}
				else {
					//new data received. we remove clear data task here
					stopClearDataTimer();
				}
				lastReceivedData = m_strSavedData.toString();
				ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame len > m_strSavedData.length exit\n");
			}
			else {
				stopClearDataTimer();
				byte[] frameByte = new byte[frameLen + 1];
				System.arraycopy(m_strSavedData.toByteArray(), 0, frameByte, 0, frameLen + 1);
				
				// Bytes after the frame may start the next one, so they are put back into the
				// buffer; for example, 20 buffered bytes with Len 0x11 leave 2.
				if( m_strSavedData.length() > frameLen + 1 ) {
					//remove frame from received data
					ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame remove frame from received data\n");
					byte[] leave_data = new byte[m_strSavedData.length() - (frameLen + 1)];					
					System.arraycopy(m_strSavedData.toByteArray(), frameLen + 1, leave_data, 0, m_strSavedData.length()-(frameLen + 1));
					m_strSavedData.clear();
					m_strSavedData.append(leave_data, 0, leave_data.length);	//store leave data in received data
					ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame remove frame from received data. We leave:\n");
					ScannerHandler.gLogger.putHex( m_strSavedData.toByteArray() );
				}
				else {
					//all received data get
					m_strSavedData.clear();
				}				
				
				// The frame is built after the buffer is trimmed, so a frame with a bad CRC is
				// still removed and is not parsed again.
				frame = new CFRu5103Scanner.Frame( frameByte );
				if( frame.isFrameCorrect() ) {
					bRet = true;
					ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame frame correct!!!\n" );
					if( frame.getData() != null ) {
						ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame frame correct payload NOT null!!!\n" );
						String[] list_epc = frame.getEpcList();
						if( list_epc != null ) {
							ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame frame correct epc_list NOT null!!!\n" );
							for( String epc: list_epc ) {
								postData( epc );
							}
						}
					}					
				}
				else {
					ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame frame not correct\n" );
				}
				
			}
		}
		else {
			//wait more data
			if( lastReceivedData != null && lastReceivedData.equals( m_strSavedData.toString() ) ) {
				
				if( taskClearData == null )
					startClearDataTimer( 1000, 1000000 );
			}
			else {
				//new data received. we remove clear data task here
				stopClearDataTimer();
			}
			lastReceivedData = m_strSavedData.toString();
			ScannerHandler.gLogger.putt( "CFRu5103Scanner.processStandardFrame m_strSavedData.length()<5");
		}
		
		return bRet;
	}
	
	
	/**
	 * Writes the CRC of all but the last two bytes into those two bytes, low byte first, changing
	 * the passed array.
	 */
	protected static byte[] applyCRC16( byte[] data ) {
		int bytes_count = data.length - 2;
		int crc = calcCRC16(data, bytes_count);
		data[data.length - 2] = (byte) (crc & 0xFF);
		data[data.length - 1] = (byte) ((crc >> 8) & 0xFF);
		return data;
	}
	
	/**
	 * Bitwise CRC-16 with start value 0xFFFF, polynomial 0x8408 (0x1021 bit-reversed) and no final
	 * XOR, over bytes_count bytes from index 0.
	 */
	protected static int calcCRC16( byte[] data, int bytes_count ){
		int crc = 0xFFFF;
		int poly = 0x8408;
		for( int i = 0; i < bytes_count; ++i ){
			crc = crc & 0xFFFF;
			crc = (crc ^ ((int) (data[i] & 0xFF)));
			crc = crc & 0xFFFF;
			for( int j=0; j<8; j++ ) {
				if( (crc & 0x00000001) == 1 ) {
					crc = ((crc >> 1) ^ poly);
					crc = crc & 0xFFFF;
				}
				else {
					crc = (crc >> 1);
					crc = crc & 0xFFFF;
				}
			}
		}
		crc = crc & 0xFFFF;		
		return crc;
	}

	/**
	 * Lets code outside the class parse a raw frame without a scanner instance.
	 */
	static public Frame instantiateFrame( byte[] frameBytes ) {
		return new Frame( frameBytes );
	}	
	
	@Override
	public void releaseResource() {
		super.releaseResource();
		
		// Cancels any pending clear so that no buffer clear runs after release.
		stopClearDataTimer();
	}
	
	/**
	 * Only delay is passed to schedule, so the task runs once on the Timer's own thread; the
	 * period argument is not passed on.
	 */
	protected void startClearDataTimer(int delay, int period) {
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.startClearDataTimer\n");
		taskClearData = new TimerTask() {
			@Override
			public void run() {
				ScannerHandler.gLogger.putt( "CFRu5103Scanner.startClearDataTimer CLEAR\n");
				m_strSavedData.clear();
			}
		};
		
		timerClearData = new Timer();
		timerClearData.schedule(taskClearData, delay);
	}	
	
	/**
	 * Only logs when nothing is pending; resetting both fields to null lets startClearDataTimer
	 * run again.
	 */
	protected void stopClearDataTimer() {
		ScannerHandler.gLogger.putt( "CFRu5103Scanner.stopClearDataTimer\n");
		if (taskClearData != null) {
			taskClearData.cancel();
			taskClearData = null;
		}
		if (timerClearData != null) {
			timerClearData.cancel();
			timerClearData = null;
		}
	}
}
