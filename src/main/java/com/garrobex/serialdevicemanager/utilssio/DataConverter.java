package com.garrobex.serialdevicemanager.utilssio;

public class DataConverter {
    /**
     * "3000A1" gives {0x30, 0x00, 0xA1}; an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }
}
