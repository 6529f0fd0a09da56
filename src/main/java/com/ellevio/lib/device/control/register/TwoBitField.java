/*
 * Holds one 2-bit value, starting at 1, and returns it in bits 0 and 1 of an int.
 */
package com.ellevio.lib.device.control.register;

import com.ellevio.lib.log.Logger;

import java.util.Locale;

public class TwoBitField {

    // Constant attributes
    private static String logTag = TwoBitField.class.getSimpleName();

    // Object attributes
    private int value = 1; // Bits [00-01]

    public String toString() {
        return String.format(Locale.US, "%d", value);
    }

    public int getValue() {
        int result = 0;
        result &= 0xFFFFFFFC;
        result |= ((value & 0x03) << 0);

        Logger.info(logTag, "INFO. getValue() - [0x%08X]", result);
        return result;
    }

    public void setValue(int value) {
        // Only the low two bits are kept, so 6 is stored as 2. The log line shows the raw
        // argument, not the stored value.
        this.value = (value & 0x03);
        Logger.info(logTag, "INFO. setValue(0x%08X) - [%s]", value, toString());
    }

}
