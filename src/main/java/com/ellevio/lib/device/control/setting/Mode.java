/*
 * Two mode constants with the codes 0 and 1; fromCode returns the match, or A for any other code.
 */
package com.ellevio.lib.device.control.setting;

public enum Mode {

    A(0x00),
    B(0x01);

    private final int code;

    private Mode(int code) {
        this.code = code;
    }

    public  int getCode() { return code; }

    public static Mode fromCode(int code) {
        for (Mode mode : Mode.values()) {
            if (mode.getCode() == code) return mode;
        }
        return A;
    }

}
