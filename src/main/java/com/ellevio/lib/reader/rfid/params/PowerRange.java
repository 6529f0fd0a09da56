package com.ellevio.lib.reader.rfid.params;

import java.util.Locale;

/**
 * The RF power levels a module accepts, in tenths of dBm.
 */
public class PowerRange {
    private final int min;
    private final int max;

    public PowerRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d, %d", min, max);
    }
}
