package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * The device manager's order: the most recently connected device first.
 */
public class ConnectionComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice d1, SioDevice d2) {
        return Long.compare(d2.getConnectTimeForCompare(), d1.getConnectTimeForCompare());
    }
}
