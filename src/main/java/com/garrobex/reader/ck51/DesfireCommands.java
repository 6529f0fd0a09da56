/*
 * Groups two-byte command codes as public constants on a BasicTag subclass whose protected
 * constructor passes a null host.
 */
package com.garrobex.reader.ck51;

import com.garrobex.chip.BasicTag;

public class DesfireCommands extends BasicTag
{
	public static final byte[] CODE_4_0 =
	{ (byte) 0x04, (byte) 0x00 };

	public static final byte[] CODE_2_0 =
	{ (byte) 0x02, (byte) 0x00 };

	/**
	 * 0x44 is 68 in decimal, which matches the name; CODE_68_3 differs only in its second byte.
	 */
	public static final byte[] CODE_68_0 =
	{ (byte) 0x44, (byte) 0x00 };

	public static final byte[] CODE_68_3 =
	{ (byte) 0x44, (byte) 0x03 };

	protected DesfireCommands()
	{
		super(null);

	}

}
