package com.garrobex.chip.log;

import com.garrobex.chip.BasicChip;

/**
 * Static access to the chip's log (BasicChip.logger), for the reader frame and tag classes.
 */
public class Logger {
	public static void putt(String format, Object... args) {
		BasicChip.logger.putt(format, args);
	}

	public static void putHex(byte[] data) {
		BasicChip.logger.putHex(data);
	}
}
