package com.garrobex.chip;

/**
 * The RS4's reader: ChipBase's CCID and PC/SC protocol, open to the scanner drivers.
 */
public class Sio51x7Chip extends ChipBase {

	public Sio51x7Chip(ChipListener listener) {
		super(listener);
	}

	/**
	 * @return the text that tells the user what a reply's status word means
	 */
	public static String handleTagInfo(int statusWord) {
		return getStatusText(statusWord);
	}
}
