package com.garrobex.blelib;

/**============================================================================
 * Name        : BleLibError.java
 * ============================================================================
 * Description :
 * This Class resembles all possible application errors.
 * This class defines text messages and some convenience functions to translate
 * an error code in to the appropriate error string.
 * NOTE IMPORTANT: the order of the elements in ERROR_TEXT is the same as the
 * elements. So whenever a createse an error plz add both element in here and
 * keep the order from top to bottom. (seach for ERROR_TEXT)
 * ============================================================================*/
public class BleLibError {
    // Application error codes
    public static final int SUCCESSFUL = 0;                 // default success
    public static final int WRONG_PARAMETER = 1;            // functions gets wrong parameter
    public static final int NO_BLUETOOTH_MANAGER = 2;       // could not find BluetoothManager
    public static final int NO_BLUETOOTH_ADAPTER = 3;       // could not find BluetoothAdapter
    public static final int DEVICE_NOT_CONNECTED = 4;       // device is not connected
    public static final int CAN_NOT_BIND_BLE_SERVICE = 5;   // can not bind BLE service
    public static final int DEVICE_ALREADY_CONNECTED = 6;   // device already connected
    public static final int CONNECT_FAILED = 7;             // device connection failed

    /**
     * Not the same numbering as BLEQueueHandler's BLE_* status codes. For example, 8 here is
     * GATT_ERROR, while there 8 is a write error.
     */
    public static final int GATT_ERROR = 8;                 // general GATT error
    public static final int MSG_CONNECTION_ERROR = 9;       // general MSG error during message transmission

    public static final int SCAN_FAILED = 10;               // BLE discover failed
    public static final int NO_TRUCONNECT_DEVICE = 11;      // could not find a Tru.Connect device
    public static final int SERVICE_DISCOVERY_FAILED = 12;  // GATT service discovery failed
    public static final int NO_CHARACTERISTIC = 13;         // GATT Characteristic is null
    public static final int SET_TX_NOTIFY_FAILED = 14;      // setting TX notification failed
    public static final int DATA_READ_FAILED = 15;          // GATT Characteristic read failed
    public static final int DATA_WRITE_FAILED = 16;         // GATT Characteristic write failed

    /**
     * No constant uses 17, yet ERROR_TEXT position 17 holds "NO_CONNECTION_FOUND". Codes 18 to 20
     * resolve to positions 18 to 20.
     */
    public static final int RESERV_1 = 18;
    public static final int RESERV_2 = 19;
    public static final int RESERV_3 = 20;

    // error strings -  text associate with the return code
    private static final String[] ERROR_TEXT = {
            "SUCCESSFUL",
            "WRONG_PARAMETER",
            "NO_BLUETOOTH_MANAGER",
            "NO_BLUETOOTH_ADAPTER",
            "DEVICE_NOT_CONNECTED",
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
            "NO_CONNECTION_FOUND",
            "",
            "",
            "",
    };

    // get ErrorString from ID
    public static String getErrorString(int Error) {

        // The code is used directly as an index, so ERROR_TEXT must follow the code order exactly.
        // Example: 16 gives "DATA_WRITE_FAILED". Anything below 0 or past the last of the 21
        // entries gives "UNKNOWN_ERROR".
        if ((Error >= 0) && (Error < ERROR_TEXT.length))
            return ERROR_TEXT[Error];
        else
            return "UNKNOWN_ERROR";
    }
}
