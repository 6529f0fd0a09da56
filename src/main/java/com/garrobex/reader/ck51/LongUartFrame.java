/*
 * Wraps a LongFrame for the UART link by appending an XOR checksum of every frame byte. Sending
 * goes through buildFrame or serialize. Receiving goes through fromBuffer: extractPacket cuts one
 * complete packet off the front of a shared ByteArrayBuffer, then parse checks the checksum and
 * processResponse fills the frame. Bytes that follow the packet stay buffered, so fromBuffer can
 * be called repeatedly as data arrives.
 */
package com.garrobex.reader.ck51;

import android.util.Log;

import org.apache.http.util.ByteArrayBuffer;

import com.garrobex.chip.log.Logger;

class LongUartFrame
{
	public LongFrame frame = null;

	public LongUartFrame()
	{

		frame = new LongFrame();
	}

	public LongUartFrame(int command, int status, byte[] data)
	{

		frame = new LongFrame();
		frame.command = (byte) command;
		frame.status = (byte) status;
		frame.setData(data);
	}

	public byte[] serialize()
	{

		if (frame == null)
		{
			return null;
		}

		byte[] bytesFrame = frame.serialize();

		byte[] bytesUart = new byte[bytesFrame.length + 1];
		System.arraycopy(bytesFrame, 0, bytesUart, 0, bytesFrame.length);
		// The checksum covers the length, status, command and data bytes and is placed after them
		// as the last byte.
		bytesUart[bytesFrame.length] = checksum(bytesFrame);
		return bytesUart;
	}

	public static final byte checksum(byte[] buffer)
	{

		byte cs = 0;
		for (byte b : buffer)
		{
			// XORs every byte; the mask does not change the low eight bits that the compound
			// assignment keeps. For example, 0x00 0x04 0x00 0x10 gives 0x14. An empty array gives
			// 0.
			cs ^= b & 0xFF;
		}

		return cs;
	}

	public static int bytesToShort(byte hi, byte lo)
	{

		// Builds an unsigned 16-bit value, so 0x01, 0xFE gives 510. The masks stop bytes above
		// 0x7F from sign-extending.
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	public boolean parse(byte[] uartPacket)
	{

		byte[] bytes;
		int calcChecksum, responseChecksum;
		boolean success = false;

		// Needs at least one byte, because an empty packet makes the array size negative and
		// throws. The last byte is the received checksum, so it is left out of the sum.
		bytes = new byte[uartPacket.length - 1];
		System.arraycopy(uartPacket, 0, bytes, 0, uartPacket.length - 1);
		calcChecksum = checksum(bytes) & 0xFF;

		Log.d("NF2", "parseUartPacket");
		Logger.putt("parseUartPacket\n");
		responseChecksum = uartPacket[uartPacket.length - 1] & 0xFF;

		Logger.putt("calcChecksum: %02X\n", calcChecksum);

		// On a mismatch the frame keeps its defaults and false is returned.
		if (calcChecksum != responseChecksum)
		{
			Logger.putt("calcChecksum and received CHEck is wrong, stop processing packet\n");
			Log.d("NF2", "calcChecksum and received CHEck is wrong, stop processing packet!");
		}
		else
		{
			processResponse(uartPacket);
			success = true;
		}

		return success;
	}

	void processResponse(byte[] uartPacket)
	{

		Logger.putt("processStandardUARTResponse\n");
		Log.d("NF2", "processStandardUARTResponse");
		// The copy below assumes the packet holds at least length bytes, which extractPacket
		// guarantees. A shorter packet passed to parse directly would throw.
		frame.setLength(bytesToShort(uartPacket[0], uartPacket[1]));
		frame.status = uartPacket[2];
		frame.command = (byte) ((uartPacket[3]) & 0xFF);

		if (frame.getLength() > 4)
		{
			Logger.putt("instructions detected, length = %d\n", frame.getLength() - 4);
			Log.d("NF2", "instructions detected, length = " + (frame.getLength() - 4));

			// Data is everything after the four header bytes up to length; for example, length 7
			// copies bytes 4 to 6. The array is assigned directly rather than through setData.
			frame.data = new byte[frame.getLength() - 4];
			System.arraycopy(uartPacket, 4, frame.data, 0, frame.getLength() - 4);
			Logger.putHex(frame.data);
		}

		Logger.putt("processStandardUARTResponse - OK\n");
		Log.d("NF2", "processStandardUARTResponse - OK");

	}

	public static final byte[] buildFrame(int command, int status, byte[] data)
	{

		return new LongUartFrame(command, status, data).serialize();

	}

	/**
	 * Removes one complete packet (header, data and checksum) from the front of buffer and returns
	 * it, keeping any later bytes. Returns null and leaves the buffer unchanged while too few
	 * bytes are buffered or the length field is out of range.
	 */
	private static byte[] extractPacket(ByteArrayBuffer buffer)
	{

		byte[] ucResponseBytes = null;
		byte[] rest = null;
		byte[] temp = null;
		int iResponseLengthShouldBe;

		Logger.putt("createUARTPacket: %d\n", buffer.length());
		Log.d("NF2", "createUARTPacket");
		Logger.putt(CK51x7Chip.toHex(buffer.toByteArray()));

		temp = buffer.toByteArray();
		// Five bytes is the smallest packet: four header bytes plus the checksum.
		if (temp.length < 5)
		{
			return null;
		}

		iResponseLengthShouldBe = bytesToShort(temp[0], temp[1]);
		// Accepts lengths 4 to 510 (0x01FE). Any other value is treated as not a packet, and the
		// buffer is left as it is.
		if (iResponseLengthShouldBe < 4 || iResponseLengthShouldBe > 0x01FE)
		{
			return null;
		}

		// Needs length bytes plus one checksum byte; for example, a length of 6 waits for 7
		// buffered bytes.
		if (temp.length < iResponseLengthShouldBe + 1)
		{
			return null;
		}

		Logger.putt("UART packet received. Length =%d\n", temp.length);
		Log.d("NF2", "UART packet responseLengthShouldBe =" + iResponseLengthShouldBe);

		// bytes after this packet stay in the buffer for the next call
		if (temp.length > iResponseLengthShouldBe + 1)
		{
			int restLength = temp.length - (iResponseLengthShouldBe + 1);
			rest = new byte[restLength];
			System.arraycopy(temp, iResponseLengthShouldBe + 1, rest, 0, restLength);
			Logger.putt("rest of UART packet for next iteration (%d)\n", rest.length);
			Log.d("NF2", "est of UART packet for next iteration =" + rest.length);
		}

		ucResponseBytes = new byte[iResponseLengthShouldBe + 1];

		System.arraycopy(temp, 0, ucResponseBytes, 0, iResponseLengthShouldBe + 1);

		Logger.putHex(ucResponseBytes);

		// The buffer is rebuilt from the remainder, so the next call starts at the next packet.
		buffer.clear();
		if (rest != null)
		{
			buffer.append(rest, 0, rest.length);
		}

		return ucResponseBytes;
	}

	/**
	 * Returns null when no full packet is buffered yet and also when the checksum fails. In the
	 * second case the bad packet has already been removed from the buffer.
	 */
	public static LongUartFrame fromBuffer(ByteArrayBuffer buffer)
	{

		LongUartFrame response = null;
		byte[] uartPacket = null;

		Logger.putt("UARTFrame.getUartFrame\n");
		Log.d("NF2", "getUartFrame");
		uartPacket = extractPacket(buffer);

		if (uartPacket != null)
		{
			Log.d("NF2", "UART packet detected!");
			Logger.putt("UART packet detected!\n");
			response = new LongUartFrame();

			if (!response.parse(uartPacket))
			{
				return null;
			}

			Log.d("NF2", "UART packet detected!");
			Logger.putt("UART packet OK!\n");
		}

		return response;

	}

}
