/*
 * Encodes a short frame as one length byte, the command byte and the payload. The length counts
 * itself, the command and the data, and only its low eight bits are written, so 256 would be
 * written as 0.
 */
package com.garrobex.reader.ck51;

class ShortFrame extends BaseFrame
{

	public byte[] serialize()
	{

		length = 2;
		if (data != null)
		{
			length = 2 + data.length;
		}

		byte[] buffer = new byte[length];

		buffer[0] = (byte) (length & 0xFF);
		buffer[1] = command;
		if (length > 2)
		{
			System.arraycopy(data, 0, buffer, 2, data.length);
		}

		return buffer;
	}

}
