package com.garrobex.connection;

import com.garrobex.bluetooth.BluetoothService;

/**
 * Names of the link states (0 disconnected, 1 fail, 2 connecting, 3 connected, 4 lost).
 */
public class ConnectionStateNames {
    public static String getStateName(int state) {
        return BluetoothService.getStateName(state);
    }
}
