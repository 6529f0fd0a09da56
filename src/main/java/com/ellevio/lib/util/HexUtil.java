package com.ellevio.lib.util;

/**
 * Bytes as hex text.
 */
public class HexUtil {

    /**
     * @return two upper-case digits a byte, no separator (an EPC as it is posted)
     */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            text.append(String.format("%02X", data[i] & 0xFF));
        }
        return text.toString();
    }

    /**
     * @return the bytes as hex pairs separated by spaces, for the log ("NULL" for no data)
     */
    public static String toHexString(byte[] data, int offset, int length) {
        if (data == null) {
            return "NULL";
        }
        StringBuilder text = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length && i < data.length; i++) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(String.format("%02X", data[i] & 0xFF));
        }
        return text.toString();
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data == null ? 0 : data.length);
    }
}
