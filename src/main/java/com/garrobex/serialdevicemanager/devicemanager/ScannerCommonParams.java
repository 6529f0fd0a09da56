/*
 * Mutable holder of the scan-event settings shared by every stored device.
 */
package com.garrobex.serialdevicemanager.devicemanager;

public class ScannerCommonParams {
    public boolean bSowBatt = true;
    public boolean bAutoReconnect = false;
    public boolean bVibrateOnScan = true;
    public String strSoundOnScan = "";
}
