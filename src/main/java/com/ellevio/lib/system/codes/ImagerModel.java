package com.ellevio.lib.system.codes;

/**
 * The barcode imager fitted, as stored in the device option file by its code.
 */
public enum ImagerModel {
    None(0);

    private final int code;

    ImagerModel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the value with that code, or None
     */
    public static ImagerModel fromCode(int code) {
        for (ImagerModel value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return None;
    }
}
