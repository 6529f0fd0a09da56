/*
 * Subclass of CommandQueue that only passes the tag feature host and the timeout on to its
 * constructor.
 */
package com.garrobex.reader.ck51;

import com.garrobex.chip.CommandQueue;
import com.garrobex.chip.TagFeature;

public class ReaderCommand extends CommandQueue
{

	public ReaderCommand(TagFeature host, int timeOut)
	{
		super(host, timeOut);
	}

}
