package com.garrobex.chip;

import java.util.Arrays;

/**
 * Splits a reader reply (response data followed by the ISO 7816-4 status word SW1 SW2) and names
 * status words.
 */
public class ChipErrors {
	private final int statusWord;
	private final byte[] data;

	/**
	 * A reply shorter than two bytes has status word 0 and no data; a bare status word has null data.
	 */
	public ChipErrors(byte[] reply) {
		if (reply == null || reply.length < 2) {
			statusWord = 0;
			data = null;
		} else {
			statusWord = ((reply[reply.length - 2] & 0xFF) << 8) | (reply[reply.length - 1] & 0xFF);
			data = (reply.length > 2) ? Arrays.copyOf(reply, reply.length - 2) : null;
		}
	}

	public int getStatusWord() {
		return statusWord;
	}

	public byte[] getData() {
		return data;
	}

	public static String getErrorText(int statusWord) {
		switch (statusWord) {
			case 0x9000: return "Success";
			case 0x6282: return "End of data reached before the expected length";
			case 0x6300: return "Operation failed";
			case 0x6581: return "Memory failure";
			case 0x6700: return "Wrong length";
			case 0x6981: return "Command incompatible with the card";
			case 0x6982: return "Security status not satisfied (authentication failed)";
			case 0x6986: return "Command not allowed";
			case 0x6A81: return "Function not supported";
			case 0x6A82: return "Card or block not found";
			case 0x6B00: return "Wrong parameters P1 P2";
			case 0x6D00: return "Instruction not supported";
			case 0x6E00: return "Class not supported";
			case 0x6F00: return "Operation failed, no precise diagnosis";
			default: return String.format("Error %04X", statusWord);
		}
	}
}
