package com.ellevio.lib.system.codes;

/**
 * The sleep mode setting, as stored in the device option file by its code.
 */
public enum SleepMode {
    None(0);

    private final int code;

    SleepMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the value with that code, or None
     */
    public static SleepMode fromCode(int code) {
        for (SleepMode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return None;
    }
}
