package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Codes double as indexes into ERROR_TEXT, so each code's text must sit at the index equal to its
 * value.
 */
public class SdmError {
    public static final int SUCCESSFUL = 0;
    public static final int WRONG_PARAMETER = 1;
    // BLE not supported on this device
    public static final int NO_BLUETOOTH_MANAGER = 2;
    public static final int NO_BLUETOOTH_ADAPTER = 3;
    // Conduct requested action with device which is not connected
    public static final int DEVICE_NOT_CONNECTED = 4;
    public static final int CAN_NOT_BIND_BLE_SERVICE = 5;
    public static final int DEVICE_ALREADY_CONNECTED = 6;
    // Connect failed
    public static final int CONNECT_FAILED = 7;
    // GATT error
    public static final int GATT_ERROR = 8;
    public static final int MSG_CONNECTION_ERROR = 9;
    // SDM received LE scan callback with error
    public static final int SCAN_FAILED = 10;
    public static final int NO_TRUCONNECT_DEVICE = 11;
    public static final int SERVICE_DISCOVERY_FAILED = 12;
    // Device have no characteristic at all, which wanted
    public static final int NO_CHARACTERISTIC = 13;
    // Device have no characteristic for tx notification, which wanted
    public static final int SET_TX_NOTIFY_FAILED = 14;
    // Callback characteristic read is not success
    public static final int DATA_READ_FAILED = 15;
    public static final int DATA_WRITE_FAILED = 16;
    public static final int RESERV_1 = 18;
    public static final int RESERV_2 = 19;
    public static final int RESERV_3 = 20;
    public static final int UNKNOWN_DEVICE = 21;
    // Bluetooth disabled
    public static final int BT_OFF = 22;
    // SDM initialisation is not finished now
    // Wait for initialization
    public static final int SDM_NOT_INIT = 23;
    // Device already connected
    public static final int DEVICE_IS_CONNECTED = 24;
    //* Command not supported by device
    public static final int COMMAND_NOT_SUPPORTED_BY_DEVICE = 25;
    //* LastConnectedInCurrentSession list is empty
    public static final int LAST_CONNECTED_DEVICES_LIST_IS_EMPTY = 26;
    //* Communication to scanner is not fully set up
    public static final int SCANNER_SETTUP_NOT_FINISHED = 27;
    //* Scanner returned wrong data format
    public static final int SCANNER_BAD_DATA_FORMAT = 28;

    /**
     * Indexes 17 to 20 hold empty strings. No constant uses 17, and the RESERV codes use 18 to 20.
     * A new code must append its text at the matching index, or later texts shift.
     */
    private static final String[] ERROR_TEXT = {
            "SUCCESSFUL",
            "WRONG_PARAMETER",
            "BLE not supported on this device",
            "NO_BLUETOOTH_ADAPTER",
            "DEVICE_NOT_CONNECTE",
            "CAN_NOT_BIND_BLE_SERVICE",
            "DEVICE_ALREADY_CONNECTED",
            "CONNECT_FAILED",
            "GATT_ERROR",
            "MSG_CONNECTION_ERROR",
            "SCAN_FAILED",
            "NO_TRUCONNECT_DEVICE",
            "SERVICE_DISCOVERY_FAILED",
            "NO_CHARACTERISTIC",
            "SET_TX_NOTIFY_FAILED",
            "DATA_READ_FAILED",
            "DATA_WRITE_FAILED",
            "",
            "",
            "",
            "",
            "UNKNOWN DEVICE",
            "BT_OFF",
            "SDM_INITIALIZATION_NOT_FINISHED",
            "DEVICE_IS_CONNECTED",
            "COMMAND_NOT_SUPPORTED_BY_DEVICE",
            "LAST_CONNECTED_DEVICES_LIST_IS_EMPTY",
            "SCANNER_SETTUP_NOT_FINISHED",
            "SCANNER_BAD_DATA_FORMAT",
    };

    public static String getErrorString(int nError)
    {
        String s;
        // Negative or too-large codes give "UNKNOWN_ERROR". Codes 17 to 20 give an empty string.
        if(nError >= 0 && nError < ERROR_TEXT.length){
            s = ERROR_TEXT[nError];
        }
        else{
            s = "UNKNOWN_ERROR";
        }
        return s;
    }
}
