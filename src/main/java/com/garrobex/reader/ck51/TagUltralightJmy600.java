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
		READ_INDEX = 3;
		BLOCK_SIZE = 4;
		START_BLOCK = 4;
		MAX_WRITE_SIZE = 4;
		m_iMaxMemoryBlocks = 0x0F;
	}

	@Override
	public int getNextUserMemoryBlock(final int currentBlock)
	{
		Logger.putt("TagUltralightJMY600.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d\n", currentBlock, m_iLastReadBlock);
		// Returns -1 once the next block reaches m_iLastReadBlock (when positive) or
		// m_iMaxMemoryBlocks. For example, 8 goes to 12, but 12 gives -1 because 16 ≥ 15.
		int nextBlock = currentBlock + 4;
		if (((m_iLastReadBlock > 0) && (nextBlock >= m_iLastReadBlock)) || (nextBlock >= m_iMaxMemoryBlocks))
		{
			return -1;
		}
		return nextBlock;
	}

}
