/*
 * Packs a mode, a rate and a filter into bits 4 to 8 of an int and decodes them back, using each
 * enum's code and its fromCode lookup.
 */
package com.ellevio.lib.device.control.register;

import com.ellevio.lib.log.Logger;
import com.ellevio.lib.device.control.setting.Filter;
import com.ellevio.lib.device.control.setting.Mode;
import com.ellevio.lib.device.control.setting.Rate;

import java.util.Locale;

public class ModeSettings {

    // Constant attributes
    private static final String logTag = ModeSettings.class.getSimpleName();

    // Object attributes
    private Mode mode; // Bit 04
    private Rate rate; // Bits [05-06]
    private Filter filter; // Bits [07-08]

    public ModeSettings() {
        super();
        // 0xC0 decodes to mode A, rate S2 and filter All1, but the assignments after it set filter
        // to All, so a new object packs to 0x40.
        setValue(0x000000C0);
        mode = Mode.A;
        rate = Rate.S2;
        filter = Filter.All;
    }

    public String toString() {
        return String.format(Locale.US, "%s, %s, %s", mode, rate, filter);
    }

    public int getValue() {
        // For example, mode B, rate S2 and filter SL give 0x10 | 0x40 | 0x180 = 0x1D0. Any failure
        // while packing is logged and yields 0.
        int result = 0;
        try {
            result |= ((mode.getCode() & 0x01) << 4);
            result |= ((rate.getCode() & 0x03) << 5);
            result |= ((filter.getCode() & 0x03) << 7);
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. getValue() - Failed to convert value [%s]", toString());
            return 0;
        }
        Logger.info(logTag, "INFO. getValue() - [0x%08X]", result);
        return result;
    }

    public void setValue(int value) {
        // Drops the four low bits, then takes one bit for mode and two bits each for rate and
        // filter; bits above 8 are ignored.
        int bits = (value >> 4);

        try {
            mode = Mode.fromCode(bits & 0x01);
            bits = (bits >> 1);
            rate = Rate.fromCode(bits & 0x03);
            bits = (bits >> 2);
            filter = Filter.fromCode(bits & 0x03);
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. setValue(0x%08X) - Failed to convert value [%s]", value, toString());
            return;
        }
        Logger.info(logTag, "INFO. setValue(0x%08X) - [%s]", value, toString());
    }

}
