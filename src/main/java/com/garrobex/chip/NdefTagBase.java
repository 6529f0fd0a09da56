package com.garrobex.chip;

/**
 * Mifare Classic memory: 16-byte blocks in sectors of four, the last block of each sector being the
 * sector trailer (keys and access bits), which user data skips.
 */
public class NdefTagBase extends BasicTag {
	public NdefTagBase(ReaderHost host) {
		super(host);
	}

	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getSectorSize() {
		return 4;
	}

	@Override
	public int getNextUserMemoryBlock(int iCurBlock) {
		int next = super.getNextUserMemoryBlock(iCurBlock);
		if (next > 0 && (next + 1) % getSectorSize() == 0) {
			next = super.getNextUserMemoryBlock(next);
		}
		return next;
	}
}
