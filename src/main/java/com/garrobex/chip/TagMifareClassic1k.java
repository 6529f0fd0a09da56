package com.garrobex.chip;

/**
 * Mifare Classic 1K as the RS4 reports it by its ATR.
 */
public class TagMifareClassic1k extends TagMifareClassic {
	public TagMifareClassic1k(ReaderHost host) {
		super(host);
	}
}
