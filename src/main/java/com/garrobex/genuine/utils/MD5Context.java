/*
 * Holds MD5 working state: a 64-entry buffer, four state words copied from a key array's first
 * four entries, and a byte count. The second constructor copies another context field by field.
 */
package com.garrobex.genuine.utils;

public class MD5Context
{
	short[ ] buffer;
	int[] state;
	long byteCount;
	public MD5Context(int[] keyValue)
	{
		buffer = new short[64];
		state = new int[4];
		byteCount = 0;
		
		state[0] = keyValue[0];
		state[1] = keyValue[1];
		state[2] = keyValue[2];
		state[3] = keyValue[3];
	}
	
	public MD5Context(MD5Context ctx)
	{
		this(ctx.state);
		for (int i = 0; i < buffer.length; i ++){
			buffer[i] = ctx.buffer[ i ];
		}
		for (int i = 0; i < state.length; i ++){
			state[i] = ctx.state[ i ];
		}
		byteCount = ctx.byteCount;
	}
}
