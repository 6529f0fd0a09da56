package com.garrobex.chip.util;

public class HexUtils {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits a byte; null gives an empty string.
	 */
	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			hex[i * 2] = HEX_DIGITS[v >>> 4];
			hex[i * 2 + 1] = HEX_DIGITS[v & 0xF];
		}
		return new String(hex);
	}
}
