package com.ellevio.lib.system.codes;

/**
 * Whether an option (NFC) is switched on, as stored in the device option file by its code.
 */
public enum ToggleState {
    None(0);

    private final int code;

    ToggleState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the value with that code, or None
     */
    public static ToggleState fromCode(int code) {
        for (ToggleState value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return None;
    }
}
