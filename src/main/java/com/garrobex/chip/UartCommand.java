package com.garrobex.chip;

/**
 * One CCID message as UartFrame carries it: type, data length (4 bytes, little-endian), command,
 * argument, extra argument, attributes (2 bytes, little-endian), then the data (body). A message
 * that came in a frame too short for that layout keeps only type and rawResponse.
 */
class UartCommand {
	byte type;
	byte command;
	byte argument;
	byte extraArgument;
	short attributes;
	byte[] body;
	byte[] rawResponse;
	private int dataLength;

	/**
	 * Stores a copy of the data and its length; null means no data.
	 */
	void setData(byte[] data) {
		body = (data == null) ? null : data.clone();
		dataLength = (data == null) ? 0 : data.length;
	}

	void setDataLength(int length) {
		dataLength = length;
	}

	int getDataLength() {
		return dataLength;
	}

	/**
	 * The wire layout that UartFrame.processResponse reads back.
	 */
	byte[] toBytes() {
		int length = (body == null) ? 0 : body.length;
		byte[] r = new byte[10 + length];
		r[0] = type;
		r[1] = (byte) length;
		r[2] = (byte) (length >> 8);
		r[3] = (byte) (length >> 16);
		r[4] = (byte) (length >> 24);
		r[5] = command;
		r[6] = argument;
		r[7] = extraArgument;
		r[8] = (byte) attributes;
		r[9] = (byte) (attributes >> 8);
		if (length > 0) {
			System.arraycopy(body, 0, r, 10, length);
		}
		return r;
	}
}
