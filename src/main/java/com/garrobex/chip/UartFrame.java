/*
 * Builds and parses HDLC-style serial frames: a 0x7E flag, an address byte, the command payload, a
 * 16-bit FCS sent high byte first, and a closing 0x7E. Any 0x7D or 0x7E inside the frame is
 * byte-stuffed. Outgoing frames come from the constructor plus toBytes, or from buildFrame.
 * Incoming bytes collect in the caller's ByteArrayBuffer; getUartFrame cuts one flag-delimited
 * packet from it, unescapes it, checks the FCS and fills payload through processResponse.
 */
package com.garrobex.chip;

import org.apache.http.util.ByteArrayBuffer;

class UartFrame {
	byte address;
	public UartCommand payload = new UartCommand();
	public short fcs;
	
	public UartFrame() {
		
	}
	
	/**
	 * Each int is cast to byte, which keeps only its low 8 bits, so 0x1FF becomes 0xFF.
	 */
	public UartFrame(int address, int type, int command, int argument, int extraArgument, byte[] data) {
		this.address = (byte)address;
		payload.type = (byte) type;
		payload.command = (byte) command;
		payload.argument = (byte) argument;
		payload.extraArgument = (byte) extraArgument;
		payload.setData(data);
	}
	
	/**
	 * Example: a 10-byte payload gives a 15-byte packet. The FCS is computed over indexes 1 to 11
	 * (address and payload) and stored at 12 and 13, with the closing flag at 14. Escaping can
	 * make the result longer. Returns null when payload is null.
	 */
	public byte[] toBytes() {
		byte[] r;
		if ( payload == null )
			r = null; 
		else {
			byte[] p = payload.toBytes();
			byte[] packet = new byte[p.length + 5] ;// 7E, address, payload, FCS (2 bytes), 7E

			packet[0] = 0x7e;
			packet[1] = address;
			System.arraycopy(p, 0, packet, 2, p.length);
			final short fcs = calcFcs(packet, 1, p.length+1);
			packet[packet.length-3] = (byte)((fcs>>8)&0xff);
			packet[packet.length-2] = (byte)(fcs&0xff);
			packet[packet.length-1] = 0x7e;
			r = escape(packet);
		}
		return r;
	}
	
	/**
	 * Assumes src starts and ends with a flag. Those two bytes are copied unchanged so they still
	 * delimit the frame.
	 */
	protected byte[] escape(byte[] src) {
		ByteArrayBuffer ba = new ByteArrayBuffer(0);
		ba.append(src[0]);//0x7e
		for (int i=1;i<src.length-1;i++) {
			if (src[i] == 0x7d) {// 0x7D and 0x7E inside the frame are sent as two-byte sequences
				ba.append(0x7d); ba.append(0x5d);
				BasicChip.logger.putt("updated 0x7D\n");
			} else if (src[i] == 0x7e) {
				ba.append(0x7d); ba.append(0x5e);
				BasicChip.logger.putt("updated 0x7E\n");
			} else {
				ba.append(src[i]);
			}
		}
		ba.append(src[src.length-1]);//0x7e
		return ba.toByteArray();
	}
	
	/**
	 * The lookahead src[i+1] stays in bounds because the loop stops before the last byte. A 0x7D
	 * followed by any other byte is kept as it is.
	 */
	protected byte[] unescape(byte[] src) { 
		ByteArrayBuffer ba = new ByteArrayBuffer(0);
		ba.append(src[0]);//0x7e
		for (int i=1;i<src.length-1;i++) {
			if (src[i] == 0x7d && src[i+1] == 0x5e) {
				BasicChip.logger.putt("updated 7D 5E\n");
				ba.append(0x7e);
				i++;
			} else if (src[i] == 0x7d && src[i+1] == 0x5d) {
				BasicChip.logger.putt("updated 7D 5D\n");
				ba.append(0x7d);
				i++;
			} else {
				ba.append(src[i]);
			}
		}
		ba.append(src[src.length-1]);//0x7e
		return ba.toByteArray();
	}
	
	/**
	 * Bitwise CRC over numDataBytes bytes starting at index step, least significant bit first.
	 * When the low bits of the running value and the data differ, the shift is followed by an XOR
	 * with 0x8408. The value starts at 0xFFFF and is inverted at the end. The result is a signed
	 * short, so callers mask it with 0xFFFF before comparing.
	 */
	public static short calcFcs(byte[] pDataBuf, int step, int numDataBytes) { 
	    int  iTmp, iFcs = 0xffff;
	    int  iDataByte = 0;
	    while( numDataBytes > 0 ) {     
	        iTmp = pDataBuf[step+iDataByte] & 0xff;
	        iDataByte ++;
	
	        for(int iIndex = 0; iIndex < 8; iIndex ++, iTmp >>= 1 ) {
	            if( (iFcs % 2) == (iTmp % 2) ) {
	                iFcs >>= 1;
	            } else {
	            	iFcs >>= 1;
	            	iFcs ^= 0x8408;
	            }
	        }
	        numDataBytes--;
	    }
	    iFcs ^= 0xffff;
	    return (short)iFcs;
	}
	
	/**
	 * The length input.length - 4 leaves out the opening flag, the two FCS bytes and the closing
	 * flag, which covers the same address-plus-payload span that toBytes summed. On a mismatch,
	 * address, fcs and payload stay unchanged and the method returns false.
	 */
	public boolean parseFrame(byte[] uartPacket) {
		boolean bR = false;
		byte[] input = unescape( uartPacket );
		//FCS should be the following bytes
		final int packetFcs = ((input[input.length-3]&0xff)<<8) | (input[input.length-2]&0xff);
		final int calcFCS = calcFcs(input, 1, input.length-4)&0xffff;
		BasicChip.logger.putt("parseUartPacket\n");
		BasicChip.logger.putt("calcFCS: %04X\n", calcFCS);
		BasicChip.logger.putt("FCS: %04X\n", packetFcs);
		if ( calcFCS != packetFcs ) {
			BasicChip.logger.putt("FCS is wrong, stop processing packet\n");
		} else {
			address = (byte) (input[1]&0xff);
			fcs = (short) packetFcs;
			processResponse(input);
			bR = true;
		}
		return bR;
	}
	
	/**
	 * Layout: [1] address, [2] type, [3..6] data length (little-endian), [7] command, [8]
	 * argument, [9] extraArgument, [10..11] attributes (little-endian), [12..] data. Frames
	 * shorter than 12 bytes keep only type and rawResponse.
	 */
	void processResponse(byte[] buf) {
		BasicChip.logger.putt("processStandardUARTResponse\n");

		payload.type = (byte) (buf[2]&0xff);
		if ( buf.length < 12 ) {
			payload.rawResponse = (byte[]) buf.clone();
		} else {
			// buf still holds the two FCS bytes and the closing flag here, so buf.length - 12
			// counts those three bytes together with the data.
			payload.setDataLength((buf[6]&0xff)<<24 | (buf[5]&0xff)<<16 | (buf[4]&0xff)<<8 | (buf[3]&0xff) );
			payload.command = buf[7];
			payload.argument = buf[8];
			payload.extraArgument = buf[9];
			//buf[10..11] iAttr
			int iAttr = (int) ((buf[11]&0xff)<<8 | (buf[10]&0xff));
			payload.attributes = (short)iAttr;
			if ( payload.getDataLength() > buf.length - 12 ) {
				BasicChip.logger.putt("data length %d exceeds received frame size, data ignored\n", payload.getDataLength());
			} else if ( payload.getDataLength() > 0 ) {
				BasicChip.logger.putt("instructions detected, length = %d\n", payload.getDataLength());
				byte[] p = new byte[payload.getDataLength()];
				System.arraycopy(buf, 12, p, 0, payload.getDataLength());
				payload.setData(p);
				BasicChip.logger.putHex(p);
			}
			BasicChip.logger.putt("processStandardUARTResponse - OK\n");
		}
	}	
	public final static byte[] buildFrame(int address, int type, int command, int argument, int extraArgument, byte[] data) {
		return new UartFrame(address, type, command, argument, extraArgument, data).toBytes();
	}
	
	private static int indexOfByte(byte symbol, byte[] array, int iOffset) {
		int r = -1;
		for(int i=iOffset;i<array.length;i++) {
			if ( array[i] == symbol) {
				r = i;
				break;
			}
		}
		return r;
	}
	
	/**
	 * Example: the buffer AA 7E 01 02 7E 7E 05 yields the packet 7E 01 02 7E and keeps 7E 05 for
	 * the next call; the leading AA is dropped. Without a closing flag nothing is removed and null
	 * is returned. Two adjacent flags are discarded as leftover.
	 */
	private static byte[] extractPacket(ByteArrayBuffer ba) {
		byte[] uartPacket = null;
		BasicChip.logger.putt("createUARTPacket: %d\n", ba.length());
		BasicChip.logger.putHex(ba.toByteArray());
		int iStart = indexOfByte((byte)0x7e, ba.toByteArray(), 0);
		int iEnd = -1;
		if (iStart != -1) {
			BasicChip.logger.putt("start UART packet received at %d\n", iStart );
			iEnd = indexOfByte((byte)0x7e, ba.toByteArray(), iStart+1);
			if (iEnd != -1) {
				BasicChip.logger.putt( "end UART packet received at %d\n", iEnd );
				byte[] restOfPacket = null;
				if (iEnd < ba.length()-1) {
					restOfPacket = new byte[ba.length()-iEnd-1];
					System.arraycopy(ba.toByteArray(), iEnd+1,
	    					restOfPacket, 0,
	    					ba.length()-iEnd-1);
					BasicChip.logger.putt("rest of UART packet for next iteration (%d)\n", restOfPacket.length);
				}
				
				if ( iEnd - iStart > 1 ) {
					BasicChip.logger.putt("seems correct UART packet received: %d\n", iEnd-iStart+1 );
					uartPacket = new byte[iEnd-iStart+1];
					for (int i=iStart; i<iEnd+1; i++) {
						uartPacket[i-iStart] = (byte)ba.byteAt(i);
					}
					BasicChip.logger.putHex(uartPacket);
				} else {
					BasicChip.logger.putt("rest of previous UART packet found. skip it\n");
				}
				ba.clear();
				if (restOfPacket != null) {
					ba.append(restOfPacket, 0, restOfPacket.length);
				}
			}
		}
		return uartPacket;
	}
	
	/**
	 * Returns null both when no complete packet is buffered and when the FCS check fails. When the
	 * FCS check fails, the packet has already been removed from buffer.
	 */
	public static UartFrame getUartFrame(ByteArrayBuffer buffer) {
		UartFrame data = null;
		BasicChip.logger.putt("UARTFrame.getUartFrame\n");
		byte[] uartPacket = extractPacket(buffer);
		if (uartPacket != null) {
			BasicChip.logger.putt("UART packet detected!\n");
			UartFrame frame = new UartFrame();
			if ( frame.parseFrame(uartPacket) ) {
				BasicChip.logger.putt("UART packet OK!\n");
				data = frame;
			}
		}
		return data;
	}
}
