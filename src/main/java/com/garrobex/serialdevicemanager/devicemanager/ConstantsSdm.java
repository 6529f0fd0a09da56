/*
 * Holds the shared constants for the serial device manager: activity request codes, Bundle keys,
 * framing bytes, known BLE device names, server endpoints, database file names, and screen and
 * progress ids. Most are compile-time finals, but PACKAGE_NAME, bLogging and the path, version and
 * database name Strings are plain statics that code can reassign at run time.
 */
package com.garrobex.serialdevicemanager.devicemanager;

public final class ConstantsSdm {

    public static final String APPNAME = "SerialDeviceManager";
    public static final String MODULE_NAME = "Serial Device Manager";
    /**
     * TAG has the same value as APPNAME.
     */
    public static final String TAG = APPNAME;
    public static String PACKAGE_NAME = "com.garrobex.serialdevicemanager";
    public static final String PLATFORM = "Android";

    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 30;
    /**
     * These codes must stay unique among those passed to startActivityForResult, so that each
     * result can be matched to its request.
     */
    public static final int REQUEST_WRITE_EPC = 45;
    public static final int REQUEST_WRITE_USERDATA = 46;
    public static final int REQUEST_lOCK_TAG = 49;
    public static final int REQUEST_WRITE_NDEF = 50;
    public static final int REQUEST_TEST_SIONFCLIB = 51;
    public static final int REQUEST_MONITOR_SCAN = 52;

    public static final String BT_MESSAGE_DATA = "com.garrobex.serialdevicemanager.bt_message_data";

    // Key names received from the BluetoothChatService Handler
    public static final String ADDRESS = "address";
    /**
     * CallbacksSender uses ADDRESS and DATA as the bundle keys for built-in reader messages.
     */
    public static final String DATA = "data";
    public static final String CHARACTERISTIC = "characteristic";

    public static final int START_BYTE_NONE	= 0;
    /**
     * 2 is the ASCII STX control code.
     */
    public static final int START_BYTE_STX	= 2;

    /**
     * These are the ASCII codes for CR, LF and ETX.
     */
    public static final int ACTION_BYTE_CR = 0x0d;
    public static final int ACTION_BYTE_LF = 0x0a;
    public static final int ACTION_BYTE_ETX = 0x03;

    public static final String WAIT_CONNECTION = "wait_connection";

    /**
     * Both name arrays hold 15 entries that line up by index, for example index 2 is "idChamp
     * RS3-LE" and "RS3". Any new entry must be added to both arrays at the same position.
     */
    public static final String[] BlE_DEVICE_NAME = {"Scanfob\u00AE NFC-BB2-LE","Scanfob\u00AE Ultra-BB2-LE","idChamp RS3-LE","BlueSnap caBLE DB9","Wahoo","Scanfob\u00AE 2006-LE","idChamp-EUA","idChamp RS4-LE","idChamp-1862","Leica DISTO","BlueSnap GPS","NF2","idChamp DX1","idChamp Ultra-RSA","BlueSnap BLE RTS"};
    public static final String[] BlE_DEVICE_NAME_READ = {"SNF","SUH","RS3","DB9","AMS","Scanfob","EUA","RS4","idChamp-1862","DISTO","GPS","NF2","DX1","RSA","RTS"};
    /**
     * Index 0 is the placeholder "UNDEFINED", and the other two entries also appear in
     * BlE_DEVICE_NAME.
     */
    public static final String[] BlE_ATTACHED_DEVICE = {"UNDEFINED","idChamp Ultra-RSA","BlueSnap BLE RTS"};
    public static final String EVENT_ABILITY_TO_RECEIVE_SCAN_DATA = "ability_to_receive_scan_event";
    public static final String EVENT_ACCESSIBILITY_SERVICE = "accessibility_service_event";
    public static final String EVENT_SCAN_DATA = "scan_data_event";

    public static final String ISL_DOMAIN = "scanlist-host.example";
    public static final String ISL_XML_RPC = "https://scanlist-host.example/upload_scanlist.php";
    public static final String SIO_DOMAIN = "rpc-host.example";
    public static final String SIO_XML_RPC = "http://rpc-host.example/xml_rpc_server.php";

    public static final String BCAST_INIT_DEINIT = "com.garrobex.init_deinit";

    public static final String PREFS = "SDM-prefs";//pref's file name

    // Logging switch
    public static boolean bLogging = true;

    /**
     * These are non-final, so other code can set them at run time.
     */
    public static String VER_INFO = "";
    public static String FOLDER_PATH = "";
    public static String LOG_FULLPATH = "";
    public static String DEVICE_DB = "devices.sql";
    public static String PERSISTENT_FILTER_DB = "persistent_filter.sql";
    public static String TAG_FILTERS_DB = "tag_filters.sql";


    public static final int ID_DEVICE_MANAGER = 1;
    public static final int ID_TAG_FILTER = 2;
    public static final int ID_SCANNER_SETTINGS = 3;
    public static final int ID_WRITE_TAG = 4;
    public static final int ID_WRITE_USERDATA = 5;
    public static final int ID_LOCK_TAG = 6;
    /**
     * These two reuse the values 1 and 2 from the ids above, so a value alone does not tell the
     * two groups apart.
     */
    public static final int ID_MONITOR_EPC = 1;
    public static final int ID_DEVICE_LIST = 2;

    // Reg device ID
    public static final int REGTYPE_NOTREGISTERED	= 0;// don't register
    public static final int REGTYPE_COMMON			= 1;
    public static final int REGTYPE_POWER			= 2;

    public static final int OPENED = 1;
    public static final int CLOSED = 0;


    /**
     * The progress ids run consecutively from 0 to 3.
     */
    public static final int PROGRESS_ID_CONN_BT = 0;
    public static final int PROGRESS_ID_START = 1;
    public static final int PROGRESS_ID_BLE_NAME = 2;
    public static final int PROGRESS_ID_CONFIGURATION = 3;
}
