/*
 * Maps the four filter codes 0 to 3 to constants; fromCode checks the constants in order and falls
 * back to All for any other code.
 */
package com.ellevio.lib.device.control.setting;

public enum Filter {

    All(0x00),
    All1(0x01),
    NotSL(0x02),
    SL(0x03);

    private final int code;

    private Filter(int code) {
        this.code = code;
    }

    public  int getCode() { return code; }

    public static Filter fromCode(int code) {
        for (Filter filter : Filter.values()) {
            if (filter.getCode() == code) return filter;
        }
        return All;
    }

}
