package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * The device list's order: devices in the order discovery found them; devices not seen yet
 * (discover time Long.MAX_VALUE) last.
 */
public class DiscoveringComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice d1, SioDevice d2) {
        return Long.compare(d1.getDiscoverTime(), d2.getDiscoverTime());
    }
}
