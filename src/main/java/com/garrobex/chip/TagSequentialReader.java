package com.garrobex.chip;

/**
 * iClass card, read as a whole.
 */
public class TagSequentialReader extends BasicTag {
	public TagSequentialReader(ReaderHost host) {
		super(host);
		readIndex = 5;
	}
}
