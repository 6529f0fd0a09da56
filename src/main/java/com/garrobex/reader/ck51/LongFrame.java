/*
 * Encodes a long frame as a two-byte big-endian length, a status byte, a command byte, then the
 * payload. The length counts those four header bytes plus the data, but not a trailing checksum.
 */
package com.garrobex.reader.ck51;

class LongFrame extends BaseFrame
{
	public byte status;

	public byte[] serialize()
	{

		length = 4;
		if (data != null)
		{
			length = 4 + data.length;
		}

		byte[] buffer = new byte[length];

		// For example, 300 data bytes give length 304 = 0x0130, written as 0x01 then 0x30.
		buffer[0] = (byte) ((length >> 8) & 0xFF);
		buffer[1] = (byte) (length & 0xFF);
		buffer[2] = status;
		buffer[3] = command;
		if (length > 4)
		{
			System.arraycopy(data, 0, buffer, 4, data.length);
		}

		return buffer;
	}

}
