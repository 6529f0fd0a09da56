/*
 * Immutable record that pairs a ReaderError and a ReaderAction with a label, a detail text, a
 * speed and flags. Its toString puts the two strings in brackets.
 */
package com.ellevio.lib.device.model;

import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;

import java.util.Locale;

public class PortInfo {

    private final ReaderError category;
    private final ReaderAction mode;
    private final String label;
    private final String detail;
    private final int speed;
    private final int flags;

    public PortInfo(ReaderError category, ReaderAction mode, String label, String detail, int speed, int flags) {
        super();

        this.category = category;
        this.mode = mode;
        this.label = label;
        this.detail = detail;
        this.speed = speed;
        // Only the low six bits of flags are kept, so 0x45 is stored as 5; speed is stored
        // unchanged.
        this.flags = flags & 0x3F;
    }

    public ReaderError getCategory() { return category; }
    public ReaderAction getMode() { return mode; }
    public String getLabel() { return label; }
    public String getDetail() { return detail; }
    public int getSpeed() { return speed; }
    public int getFlags() { return flags; }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %s, [%s], [%s], %d, %d", category, mode, label, detail, speed, flags);
    }
}
