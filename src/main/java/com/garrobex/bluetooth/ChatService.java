package com.garrobex.bluetooth;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

/**
 * The SPP link as the Serial Device Manager holds it, one a device: BluetoothService itself.
 */
public class ChatService extends BluetoothService {
    public ChatService(Handler handler, String bluetoothNumber, Logger logger) {
        super(handler, bluetoothNumber, logger);
    }
}
