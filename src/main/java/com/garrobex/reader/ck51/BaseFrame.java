/*
 * Holds the command byte, length and payload that the frame subclasses serialize. setData stores a
 * copy and ignores null, so earlier data stays in place.
 */
package com.garrobex.reader.ck51;

public class BaseFrame
{
	protected byte command;
	protected int length;
	protected byte data[];

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}

	public void setData(byte[] data)
	{
		if (data != null)
		{
			this.data = data.clone();
		}
	}

}
