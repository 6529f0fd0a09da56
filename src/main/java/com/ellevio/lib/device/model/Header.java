/*
 * Immutable record of a name, a code and a count, with a toString that puts the name in brackets.
 */
package com.ellevio.lib.device.model;

import java.util.Locale;

public class Header {

    private final String name;
    private final int code;
    private final int count;

    public Header(String name, int code, int count) {
        super();

        this.name = name;
        this.code = code;
        // Only the low six bits of count are kept, so 70 is stored as 6 and getCount never exceeds
        // 63.
        this.count = count & 0x3F;
    }

    public String getName() { return name; }
    public int getCode() { return code; }
    public int getCount() { return count; }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%s], %d, %d", name, code, count);
    }
}
