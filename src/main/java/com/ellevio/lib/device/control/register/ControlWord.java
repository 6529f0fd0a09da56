/*
 * Holds a 16-bit control word split into a 6-bit index, an 8-bit level and two flags, and converts
 * between these fields and the packed int. The separate select value is stored next to them but is
 * not part of the packed value.
 */
package com.ellevio.lib.device.control.register;

import com.ellevio.lib.log.Logger;

import java.util.Locale;

public class ControlWord {

    // Constant attributes
    private static final String logTag = ControlWord.class.getSimpleName();

    // Object attributes
    private int index; // Bits [00-05]
    private int level; // Bits [06-13]
    private boolean enabled; // Bit 14
    private boolean active; // Bit 15
    private int select; // inventory algorithm select, written beside the word (HST_INV_SEL)

    public ControlWord() {
        super();
        // setValue(1) decodes to index 1, level 0 and both flags false, the same values the next
        // lines assign.
        setValue(0x00000001);
        index = 1;
        level = 0;
        enabled = false;
        active = false;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int value) {
        select = value;
    }

    public int getIndex() {
        return index;
    }

    public void setLevel(int value) {
        level = value;
    }

    public String toString() {
        return String.format(Locale.US, "%d, %d, %s, %s", index, level, enabled, active);
    }

    public int getValue() {
        // Each field is masked before it is shifted, so values out of range wrap: level 300 packs
        // as 44. For example, index 5, level 3, enabled and not active gives 5 | 192 | 0x4000 =
        // 0x40C5.
        int result = 0;
        try {
            result = ((result & 0x000000C0) | ((index & 0x3F) << 0));
            result = ((result & 0x0000FF3F) | ((level & 0xFF) << 6));
            result = ((result & 0x00007FFF) | ((enabled ? 1 : 0) << 14));
            result = ((result & 0x00007FFF) | ((active ? 1 : 0) << 15));
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. getValue() - Failed to convert value [%s]", toString());
            return 0;
        }
        Logger.info(logTag, "INFO. getValue() - [0x%08X]", result);
        return result;
    }

    public void setValue(int value) {
        try {
            // Only bits 0 to 15 are read, and anything above them is ignored.
            index = (value >> 0) & 0x3F;
            level = (value >> 6) & 0xFF;
            enabled = ((value >> 14) & 1) > 0;
            active = ((value >> 15) & 1) > 0;
        } catch (Exception ex) {
            Logger.error(logTag, "ERROR. setValue(0x%08X) - Failed to convert value [%s]", value, toString());
            return;
        }
        Logger.info(logTag, "INFO. setValue(0x%08X) - [%s]", value, toString());
    }

}
