package com.garrobex.scanners;

/**
 * How a driver reports to its host (the Serial Device Manager): messages such as data to send
 * (103), posted data (115), progress, results, and variables such as the battery level.
 */
public interface ScannerCallbacks {
	void SendMessage(String strAddress, int iMsg, int iObj1, Object obj2);

	void MgapPushVariable(String strAddress, String key, String value);
}
