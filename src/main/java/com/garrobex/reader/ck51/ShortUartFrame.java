/*
 * Wraps a ShortFrame for the UART link: one length byte, a command byte, the payload and a
 * trailing XOR checksum. fromBuffer uses extractPacket to remove one complete packet from the
 * front of a shared ByteArrayBuffer. parse then checks the checksum and processResponse fills the
 * frame. Bytes after that packet stay buffered for the next call. Apart from the one-byte length
 * and the missing status byte, it works like LongUartFrame.
 */
package com.garrobex.reader.ck51;

import android.util.Log;

import org.apache.http.util.ByteArrayBuffer;

import com.garrobex.chip.log.Logger;

class ShortUartFrame
{
	public ShortFrame frame = null;

	public ShortUartFrame()
	{

		frame = new ShortFrame();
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
		// The checksum covers the length, command and data bytes and is appended as the last byte.
		bytesUart[bytesFrame.length] = checksum(bytesFrame);
		return bytesUart;
	}

	public static final byte checksum(byte[] buffer)
	{

		byte cs = 0;
		for (byte b : buffer)
		{
			// XORs every byte; for example, 0x03 0x10 0x05 gives 0x16. An empty array gives 0.
			cs ^= b & 0xFF;
		}

		return cs;
	}

	public boolean parse(byte[] uartPacket)
	{

		byte[] bytes;
		int calcChecksum, responseChecksum;
		boolean success = false;

		// An empty packet makes the array size negative and throws. The last byte is the received
		// checksum and is left out of the sum.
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
		// Short frames carry no status byte. The length byte is read unsigned, so 0xFC gives 252.
		frame.setLength(uartPacket[0] & 0xFF);
		frame.command = (byte) ((uartPacket[1]) & 0xFF);

		if (frame.getLength() > 2)
		{
			Logger.putt("instructions detected, length = %d\n", frame.getLength() - 2);
			Log.d("NF2", "instructions detected, length = " + (frame.getLength() - 2));

			// Data is everything after the length and command bytes up to length; for example,
			// length 5 copies bytes 2 to 4.
			frame.data = new byte[frame.getLength() - 2];
			System.arraycopy(uartPacket, 2, frame.data, 0, frame.getLength() - 2);
			Logger.putHex(frame.data);
		}

		Logger.putt("processStandardUARTResponse - OK\n");
		Log.d("NF2", "processStandardUARTResponse - OK");

	}

	/**
	 * Removes one complete packet (length byte, command, data and checksum) from the front of
	 * buffer and returns it, keeping any later bytes. Returns null and leaves the buffer unchanged
	 * while too few bytes are buffered or the length byte is out of range.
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
		// Three bytes is the smallest packet: length, command and checksum.
		if (temp.length < 3)
		{
			return null;
		}

		iResponseLengthShouldBe = temp[0] & 0xFF;
		// Length 0 and values above 252 (0xFC) are rejected, and the buffer is left as it is.
		if (iResponseLengthShouldBe > 0xFC || iResponseLengthShouldBe == 0)
		{
			return null;
		}

		// Needs length bytes plus one checksum byte; for example, a length of 4 waits for 5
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
	 * second case the packet has already been removed from the buffer.
	 */
	public static ShortUartFrame fromBuffer(ByteArrayBuffer buffer)
	{

		ShortUartFrame response = null;
		byte[] uartPacket = null;

		Logger.putt("UARTFrame.getUartFrame\n");
		Log.d("NF2", "getUartFrame");
		uartPacket = extractPacket(buffer);

		if (uartPacket != null)
		{
			Log.d("NF2", "UART packet detected!");
			Logger.putt("UART packet detected!\n");
			response = new ShortUartFrame();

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
