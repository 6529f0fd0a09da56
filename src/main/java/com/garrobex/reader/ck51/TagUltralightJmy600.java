package com.garrobex.reader.ck51;

import com.garrobex.chip.ReaderHost;
import com.garrobex.chip.TagMifareUltralight;
import com.garrobex.chip.log.Logger;

/**
 * Ultralight tag handling for JMY600 based readers.
 *
 */
public class TagUltralightJmy600 extends TagMifareUltralight
{

	/**
	 * Reads four-byte blocks starting at block 4, never reaching block 0x0F.
	 */
	public TagUltralightJmy600(ReaderHost host)
	{
		super(host);
		readIndex = 3;
		blockSize = 4;
		startBlock = 4;
		maxWriteSize = 4;
		blockNumber = 0x0F;
	}

	@Override
	public int getNextUserMemoryBlock(final int currentBlock)
	{
		Logger.putt("TagUltralightJMY600.getNextUserMemoryBlock iCurBlock = %d lastReadBlock = %d\n", currentBlock, lastReadBlock);
		// Returns -1 once the next block reaches lastReadBlock (when positive) or
		// blockNumber. For example, 8 goes to 12, but 12 gives -1 because 16 ≥ 15.
		int nextBlock = currentBlock + 4;
		if (((lastReadBlock > 0) && (nextBlock >= lastReadBlock)) || (nextBlock >= blockNumber))
		{
			return -1;
		}
		return nextBlock;
	}

}
