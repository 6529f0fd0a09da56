package com.garrobex.chip;

/**
 * ISO 15693 (vicinity) tag.
 */
public class TagIso15693 extends BasicTag {
	public TagIso15693(ReaderHost host) {
		super(host);
		readIndex = 4;
	}
}
