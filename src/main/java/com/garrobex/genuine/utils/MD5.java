/*
 * Computes an MD5 digest over bytes fed through update, starting from the four state words passed
 * to init rather than fixed ones. update fills a 64-byte buffer and runs transform on each full
 * block. digest pads a context built from the current one and reads its state out.
 */
package com.garrobex.genuine.utils;

/**
 * MD5 (RFC 1321) whose start state is given as four words instead of the standard
 * 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476. Bytes are passed as unsigned values in shorts.
 */
public class MD5
{
	private static final int[] S = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };
	private static final int[] K = new int[64];
	static {
		for (int i = 0; i < 64; i++) {
			// These are the standard MD5 constants, floor(|sin(i+1)|·2^32). Values above
			// Integer.MAX_VALUE keep their 32-bit pattern by casting through long, where a direct
			// double-to-int cast would clamp them.
			K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private MD5Context context;

	public MD5(int[] keyValue)
	{
		init(keyValue);
	}

	public void init(int[] keyValue)
	{
		context = new MD5Context(keyValue);
	}

	public void update(short[] input, int length)
	{
		update(context, input, length);
	}

	/**
	 * @return the 16 digest bytes (0..255) of what was given since init; the context itself is not finished
	 */
	public short[] digest()
	{
		MD5Context fin = new MD5Context(context);
		long bits = fin.byteCount * 8;
		int index = (int) (fin.byteCount % 64);
		// Pads to 56 mod 64 so that the 8 length bytes end a block: byteCount 10 gives 46 pad
		// bytes plus 8, total 64; byteCount 60 gives 60 plus 8, total 128.
		int padLength = (index < 56) ? (56 - index) : (120 - index);
		short[] padding = new short[padLength + 8];
		padding[0] = 0x80;
		for (int i = 0; i < 8; i++) {
			// The bit length goes in low byte first.
			padding[padLength + i] = (short) ((bits >>> (8 * i)) & 0xff);
		}
		update(fin, padding, padding.length);

		short[] result = new short[16];
		for (int i = 0; i < 16; i++) {
			// The state words are output little-endian, word 0 first.
			result[i] = (short) ((fin.state[i / 4] >>> (8 * (i % 4))) & 0xff);
		}
		return result;
	}

	private static void update(MD5Context ctx, short[] input, int length)
	{
		for (int i = 0; i < length; i++) {
			int index = (int) (ctx.byteCount % 64);
			ctx.buffer[index] = (short) (input[i] & 0xff);
			ctx.byteCount++;
			// When index 63 is filled the block is complete and gets transformed; digest's padding
			// always ends on such a block.
			if (index == 63) {
				transform(ctx.state, ctx.buffer);
			}
		}
	}

	private static void transform(int[] state, short[] block)
	{
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			// After update's mask the entries are 0..255, so the shifts build little-endian words
			// with no sign bits bleeding in.
			x[i] = block[i * 4] | (block[i * 4 + 1] << 8) | (block[i * 4 + 2] << 16) | (block[i * 4 + 3] << 24);
		}
		int a = state[0], b = state[1], c = state[2], d = state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) % 16;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			int t = d;
			d = c;
			c = b;
			b = b + Integer.rotateLeft(a + f + K[i] + x[g], S[i]);
			a = t;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
