package com.garrobex.chip;

class ApduCommands {
    public static final byte[] noResponse() {
        return null;
    }

    public static final byte[] noCommand() {
        return null;
    }

    public static final byte[] emptyCommand() {
        return new byte[] {};
    }

    public static final byte[] buildWrapCommand(int sector, int block, byte[] parametrs) {
        byte[] result = new byte[parametrs.length + 5];
        result[0] = (byte) 0xFF;
        result[1] = (byte) 0x82;
        result[2] = (byte) sector;
        result[3] = (byte) block;
        result[4] = (byte) parametrs.length;
        System.arraycopy(parametrs, 0, result, 5, parametrs.length);
        return result;
    }

    /**
     * PC/SC part 3 GENERAL AUTHENTICATE: block address (MSB, LSB), key type (0x60 A, 0x61 B) and
     * the number of a key loaded with LOAD KEYS.
     */
    public static final byte[] emptyApdu4(int arg0, int arg1, int arg2, int arg3) {
        return new byte[] {(byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01,
                (byte) arg0, (byte) arg1, (byte) arg2, (byte) arg3};
    }

    /**
     * PC/SC part 3 READ BINARY: block address (MSB, LSB) and the number of bytes to read.
     */
    public static final byte[] emptyApdu3(int arg0, int arg1, int arg2) {
        return new byte[] {(byte) 0xFF, (byte) 0xB0, (byte) arg0, (byte) arg1, (byte) arg2};
    }

    /**
     * The CCID power on and power off messages carry no APDU.
     */
    public static final byte[] powerOnCommand() {
        return emptyCommand();
    }

    public static final byte[] powerOffCommand() {
        return emptyCommand();
    }

    /**
     * PC/SC part 3 GET DATA for the card's UID (CSN).
     */
    public static final byte[] getCsnCommand() {
        return new byte[] {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    }

    public static final byte[] buildUpdateCommand(int page, int offset, byte[] data) {
        byte[] result = new byte[data.length + 5];
        result[0] = (byte) 0xff;
        result[1] = (byte) 0xd6;
        result[2] = (byte) (page & 0xff);
        result[3] = (byte) (offset & 0xff);
        result[4] = (byte) data.length;
        System.arraycopy(data, 0, result, 5, data.length);
        return result;
    }

    public static final byte[] buildWriteCommand(byte[] data) {
        byte[] result = new byte[data.length + 6];
        result[0] = (byte) 0xFF;
        result[1] = (byte) 0x96;
        result[2] = (byte) 0x80;
        result[3] = 0;
        result[4] = (byte) data.length;
        result[result.length - 1] = 0;
        System.arraycopy(data, 0, result, 5, data.length);
        return result;
    }

}
