/*
 * Splits a 20-bit value into three 4-bit fields and one 8-bit field, and joins them back into one
 * int.
 */
package com.ellevio.lib.device.control.register;

import com.ellevio.lib.log.Logger;

import java.util.Locale;

public class PackedConfig {

    // Constant attributes
    private static final String logTag = PackedConfig.class.getSimpleName();

    // Object attributes
    private int lowNibble; // Bits [00-03]
    private int midNibble; // Bits [04-07]
    private int highNibble; // Bits [08-11]
    private int topByte; // Bits [12-19]

    public PackedConfig() {
        super();
        // 0x4114 gives the nibbles 4, 1 and 1 and a top byte of 4.
        setValue(0x00004114);
    }

    public String toString() {
        return String.format(Locale.US, "%d, %d, %d, %d", lowNibble, midNibble, highNibble, topByte);
    }

    public int getValue() {
        int result = 0;
        try {
            // Each field is masked to its own width before it is shifted, so none can spill into
            // the bits of its neighbour.
            result = (((lowNibble & 0x0F) << 0) | ((midNibble & 0x0F) << 4) | ((highNibble & 0x0F) << 8) | ((topByte & 0xFF) << 12));
            // Keeps only bits 0 to 19: setValue(0x123456) followed by getValue returns 0x23456.
            result &= 0x000FFFFF;
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. getValue() - Failed to convert value [%s]", toString());
            return 0;
        }
        Logger.info(logTag, "INFO. getValue() - [0x%08X]", result);
        return result;
    }

    /**
     * Bits above 19 are lost here, because topByte takes only the 8 bits that start at bit 12.
     */
    public void setValue(int value) {
        try {
            lowNibble = (value & 0x0F);
            midNibble = ((value >> 4) & 0x0F);
            highNibble = ((value >> 8) & 0x0F);
            topByte = ((value >> 12) & 0xFF);
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. setValue(0x%08X) - Failed to convert value [%s]", value, toString());
            return;
        }
        Logger.info(logTag, "INFO. setValue(0x%08X) - [%s]", value, toString());
    }

}
