/*
 * Declares the callback contract a client implements to receive connection status and device data.
 * It also declares the shared constants that label that data, plus the message names and extra
 * keys used to exchange events with the client. onReceiveData hands over data as an Object, so the
 * receiver reads device_id1, one of the TYPE_* kinds, to learn how to interpret it before casting.
 * The CMD_* codes form a separate set of GUI commands.
 */
package com.garrobex.serialdevicemanager.devicemanager;

//---------------------------------------------------------------
public interface iSdmCallbacks {
    ////// Device data (id1) kinds
    int TYPE_STRING = 1;
    int TYPE_BYTES_ARRAY = 2;
    int TYPE_RAW_BYTES = 3;
    /**
     * The kind codes run from 1 to 4, so 0 is not a valid data kind.
     */
    int TYPE_GPS_POSITION = 4;

    ////// GUI commands
    int CMD_SHOW = 0;
    /**
     * The GUI command codes run from 0 to 2, and values 1 and 2 overlap with TYPE_STRING and
     * TYPE_BYTES_ARRAY, so an int alone does not say which set it belongs to; read it by the field
     * it arrives in.
     */
    int CMD_UPDATE = 1;
    int CMD_DISMISS = 2;

    //
    String SDM_MESSAGE_SHOW_ACTIVITY = "com.garrobex.serialdevicemanager.MESSAGE_SHOW_ACTIVITY";
    /**
     * The names here and below share the com.garrobex.serialdevicemanager prefix. Senders and
     * listeners must use these constants as written, because only identical strings match.
     */
    String SDM_MESSAGE_BOUND_STATE_CHANGED = "com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED";
    String SDM_MESSAGE_ERROR = "com.garrobex.serialdevicemanager.MESSAGE_ERROR";
    String SDM_MESSAGE_DATA_FILTERED = "com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED";
    String SDM_MESSAGE_TEXT_INFO = "com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO";
    String SDM_MESSAGE_DEVICE_SN = "com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN";       //inform application about SN of device
    String SDM_MESSAGE_COMMON_SETTINGS_UPDATED = "com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED";
    String SDM_MESSAGE_STREAM_MONITOR_STATE = "com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE";

    String SDM_MESSAGE_BUILTIN_READER_INITIALISED = "com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED";
    String SDM_MESSAGE_INIT_IS_FINISHED = "com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED";
    String SDM_MESSAGE_DEVICE_FW = "com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW";
    String SDM_MESSAGE_DEVICE_LIST_UPDATED = "com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED";
    String SDM_MESSAGE_SCANNER_SETTINGS_UPDATED = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED";
    String SDM_MESSAGE_BUILTIN_SETTINGS = "com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS";
    String SDM_MESSAGE_SCANNER_SETUP_START = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START";
    String SDM_MESSAGE_SCANNER_SETUP_DONE = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE";
    String SDM_MESSAGE_PROGRESS = "com.garrobex.serialdevicemanager.MESSAGE_PROGRESS";
    /**
     * The three tag response names put an ".action." segment before the name, unlike the MESSAGE_
     * names above, so listeners must match that segment exactly.
     */
    String SDM_MESSAGE_READTAG_RESPONSE = "com.garrobex.serialdevicemanager.action.READTAG_RESPONSE";
    String SDM_MESSAGE_WRITETAG_RESPONSE = "com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE";
    String SDM_MESSAGE_WRITETAG_WITH_READ_CHECK_RESPONSE = "com.garrobex.serialdevicemanager.action.WRITETAG_WITH_READ_CHECK_RESPONSE";
    String SDM_MESSAGE_SEND_LOG = "com.garrobex.serialdevicemanager.MESSAGE_SEND_LOG";
    String SDM_MESSAGE_SELECTED_DEVICE = "com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE";
    String SDM_MESSAGE_BATTERY_LEVEL = "com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL";
    /**
     * This name has neither a MESSAGE_ nor an action segment, so a listener built from either
     * pattern would miss it.
     */
    String SDM_MESSAGE_WRITEEPC_RESPONSE= "com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE";

    /**
     * The extra keys share the prefix but end in EXTRA_ names, so no key equals a message name and
     * the two cannot be confused when matched as strings.
     */
    String SDM_EXTRA_ADDRESS = "com.garrobex.serialdevicemanager.EXTRA_ADDRESS";
    String SDM_EXTRA_NAME = "com.garrobex.serialdevicemanager.EXTRA_NAME";
    String SDM_EXTRA_DATA = "com.garrobex.serialdevicemanager.EXTRA_DATA";
    String SDM_EXTRA_VALUE = "com.garrobex.serialdevicemanager.EXTRA_VALUE";
    String SDM_EXTRA_MESSAGE = "com.garrobex.serialdevicemanager.EXTRA_MESSAGE";
    String SDM_EXTRA_ID = "com.garrobex.serialdevicemanager.EXTRA_ID";
    String SDM_EXTRA_REASON = "com.garrobex.serialdevicemanager.EXTRA_REASON";
    String SDM_EXTRA_STATE = "com.garrobex.serialdevicemanager.EXTRA_STATE";
    String SDM_EXTRA_TITLE = "com.garrobex.serialdevicemanager.EXTRA_TITLE";
    String SDM_EXTRA_TYPE = "com.garrobex.serialdevicemanager.EXTRA_TYPE";
    //---------------------------------------------------------------------------------------------

    void onConnectionStatus(String address, int connectionStatus);
    /**
     * device_id1 carries a TYPE_* kind that says how to read data; this interface defines no
     * constants for id2.
     */
    void onReceiveData(String address, int device_id1, int id2, Object data);
}
