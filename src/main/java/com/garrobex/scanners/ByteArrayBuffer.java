/*
 * Growable byte array with a separate fill length. The backing array grows on demand and is reused
 * after clear.
 */
package com.garrobex.scanners;

/**
 * A growing byte buffer, as the drivers collect a device's bytes in it. toString() gives the
 * content, one char a byte (ISO-8859-1).
 */
public class ByteArrayBuffer {
	private byte[] buffer;
	private int len;

	public ByteArrayBuffer(int capacity) {
		// A negative capacity is clamped to an empty array.
		buffer = new byte[Math.max(capacity, 0)];
	}

	private void ensureCapacity(int required) {
		if (required > buffer.length) {
			// The array doubles, or grows to exactly the required size when that is larger. For
			// example, length 0 with 3 bytes needed gives 3.
			byte[] larger = new byte[Math.max(buffer.length << 1, required)];
			System.arraycopy(buffer, 0, larger, 0, len);
			buffer = larger;
		}
	}

	public void append(byte[] b, int off, int length) {
		if (b == null) {
			return;
		}
		ensureCapacity(len + length);
		System.arraycopy(b, off, buffer, len, length);
		len += length;
	}

	public void append(int b) {
		ensureCapacity(len + 1);
		// Only the low 8 bits are stored, so 0x1FF is kept as 0xFF.
		buffer[len++] = (byte) b;
	}

	public void clear() {
		len = 0;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[len];
		System.arraycopy(buffer, 0, b, 0, len);
		return b;
	}

	public int byteAt(int i) {
		// Returns the signed byte value, so 0xFF reads as -1.
		return buffer[i];
	}

	public byte[] buffer() {
		// The backing array itself, which may be longer than length().
		return buffer;
	}

	public int length() {
		return len;
	}

	public boolean isEmpty() {
		return len == 0;
	}

	@Override
	public String toString() {
		// ISO-8859-1 maps each byte to the char with the same value, so no byte is lost.
		return new String(buffer, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
