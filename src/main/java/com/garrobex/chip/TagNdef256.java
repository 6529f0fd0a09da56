/*
 * NDEF tag of 256 blocks of 16 bytes, read index 2, page size 4; it requires authentication.
 */
package com.garrobex.chip;

public class TagNdef256 extends NdefTagBase {
	public TagNdef256(ReaderHost host) {
		super(host);
	    readIndex = 2;
	    blockSize = 16;
	    blockNumber = 256;
	}
	@Override
	public boolean isAuthRequired() {
		return true;
	}

	@Override
	public int getPageSize() {
		return 4;
	}
}
