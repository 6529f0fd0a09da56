/*
 * Four rate constants with the codes 0 to 3; fromCode returns the matching constant, or S0 for any
 * code outside that range.
 */
package com.ellevio.lib.device.control.setting;

public enum Rate {

    S0(0x00),
    S1(0x01),
    S2(0x02),
    S3(0x03);

    private final int code;

    private Rate(int code) {
        this.code = code;
    }

    public  int getCode() { return code; }

    public static Rate fromCode(int code) {
        for (Rate rate : Rate.values()) {
            if (rate.getCode() == code) return rate;
        }
        return S0;
    }

}
