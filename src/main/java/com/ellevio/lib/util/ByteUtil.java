/*
 * Reads and writes little-endian shorts and ints at an offset in a byte array; the to and write
 * methods are aliases.
 */
package com.ellevio.lib.util;

/**
 * Little-endian 16- and 32-bit values in byte arrays, as the module's packets carry them.
 */
public class ByteUtil {

    /**
     * Each byte is masked with 0xFF so its sign doesn't spread: bytes 0x34, 0x12 give 0x1234.
     */
    public static short getShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8));
    }

    public static int getInt(byte[] buffer, int offset) {
        // Byte 3 shifted by 24 lands in the sign bit, so 0xFF there gives a negative int.
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16) | ((buffer[offset + 3] & 0xFF) << 24);
    }

    public static short toShort(byte[] buffer, int offset) {
        return getShort(buffer, offset);
    }

    public static int toInt(byte[] buffer, int offset) {
        return getInt(buffer, offset);
    }

    public static void putShort(short value, byte[] buffer, int offset) {
        // The low byte goes first; each byte cast keeps only the low 8 bits of its shift.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    public static void putInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    public static void write(int value, byte[] buffer, int offset) {
        putInt(value, buffer, offset);
    }
}
