package com.garrobex.serialdevicemanager.bluetoothspp;

import android.os.Message;

/**
 * How BluetoothService (and CallbacksSender) hand their events to DeviceHandler: a message with
 * its what code, args and bundle, or an object passed through as it is.
 */
public interface BtServiceCmdHandlerInterface {
    void BtCmdProcData(Message msg);

    void BtCmdProcDataObj(String address, int MsgCmd, Object param);
}
