package com.ellevio.lib.system.codes;

/**
 * The UHF RFID module fitted, as stored in the device option file by its code.
 */
public enum RfidModule {
    None(0),
    I900MA(1),
    ATX00S_1(2),
    AT6EM_1(3),
    AT9200P_1(4);

    private final int code;

    RfidModule(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the value with that code, or None
     */
    public static RfidModule fromCode(int code) {
        for (RfidModule value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return None;
    }
}
