package com.ellevio.lib.system.codes;

/**
 * Whether an option (GPS) is enabled, as stored in the device option file by its code.
 */
public enum EnableState {
    None(0);

    private final int code;

    EnableState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the value with that code, or None
     */
    public static EnableState fromCode(int code) {
        for (EnableState value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return None;
    }
}
