package com.garrobex.serialdevicemanager.devicemanager;

/**
 * DeviceListSingleton creates this with these defaults and does not load it from the database.
 * Every option is off except launching the app with scan data.
 */
public class SdmCommonParams {

    public boolean bWaitForConnection = false;
    public boolean bSowBatt = false;
    public boolean bAutoReconnect = false;
    public boolean bVibrateOnScan = false;
    public boolean bSound_on_scan = false;
    public boolean bSound_on_scan_present = false;
    public boolean bOutOfRangeAlarm = false;
    public boolean bSoundOnOutOfRange = false;
    public String strSoundOnOutOfRange = ""; //Sound file name
    public boolean bOutOfRangeAlarmVibrate = false;
    public String strSoundOnScan = ""; //Sound on scan ("" - none)
    public String strSoundOnScanPresent = "";
    public boolean bLaunchAppWithScanData = true; //The mode for launching the application with scan data and tag type
    public boolean bEnableTriggersOption = false; //Turn on the creation of HW trigger events

}
