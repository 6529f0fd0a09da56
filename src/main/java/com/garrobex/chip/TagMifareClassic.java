package com.garrobex.chip;

/**
 * Mifare Classic 1K: 64 blocks of 16 bytes; every sector needs authentication.
 */
public class TagMifareClassic extends NdefTagBase {
	public TagMifareClassic(ReaderHost host) {
		super(host);
		readIndex = 1;
		blockSize = 16;
		blockNumber = 64;
	}

	@Override
	public boolean isAuthRequired() {
		return true;
	}
}
