/*
 * Subclass of TagIso15693 that only passes the reader host on to its constructor.
 */
package com.garrobex.reader.ck51;

import com.garrobex.chip.ReaderHost;
import com.garrobex.chip.TagIso15693;

public class CommandWrapper extends TagIso15693
{

	public CommandWrapper(ReaderHost host)
	{

		super(host);
	}

}
