package com.garrobex.chip;

/**
 * ISO 15693 (vicinity) tag: 4-byte blocks, 28 of them as on an ICODE SLIX label.
 */
public class TagIso15693 extends BasicTag {
	public TagIso15693(ReaderHost host) {
		super(host);
		readIndex = 4;
		blockNumber = 28;
	}
}
