package com.garrobex.blelib;

import android.os.Message;

/**
 * How BLEService hands each of its messages to the bound LIBHandler.
 */
interface BleServiceCmdHandlerInterface {
	void BleCmdProcData(Message msg);
}
