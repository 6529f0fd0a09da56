/*
 * Holds app-wide names shared by the other classes: file and folder names under external storage,
 * database table and session column names, upload method and request field names, Intent action
 * and extra names, request, command and message codes, scanner name and option lists, and
 * shared-preference keys. Most members are compile-time constants. DEVICE_ID, VER_INFO and
 * MEDIA_PATH are mutable statics that other code may reassign. The path fields are computed once,
 * when the class is first loaded, from the external storage directory reported at that moment.
 */
package com.garrobex.nfcleadcapture;

import android.os.Environment;

public class Constants {
    /**
     * Mutable and initialised empty, so code reading it must not assume it has been filled in yet.
     */
    public static String DEVICE_ID = "";
    public static String VER_INFO = "";
    public static final String FOLDER_NAME = "NFCLeadCapture_files";
    public static final String ROSTER_NAME = "roster";
    public static final String SESSIONS_NAME = "sessions";
    public static final String MEDIA_PIC_NAME = "photo";

    public static final String COLUMN_VALUE = "VALUE";
    public static final String COLUMN_KEY = "KEY";
    /**
     * DB_TABLE_DATA and SESSION_TABLE_DATA share the value main, so a table name alone does not
     * tell the two kinds of database apart.
     */
    public static final String DB_TABLE_DATA = "main";
    public static final String DB_TABLE_MAPPING = "mapping";
    public static final String DB_TABLE_FTS = "mainFTS";
    public static final String DB_UPLOAD_VERSION_1_0 = "1.0";
    public static final String DB_UPLOAD_VERSION_2_1 = "2.1";
    public static final String SESSION_TABLE_DATA = "main";

    public static final String SESSION_COL_ID = "Scan";
    public static final String SESSION_COL_CHECK_IN = "CheckIn";
    public static final String SESSION_COL_CHECK_OUT = "CheckOut";
    public static final String SESSION_COL_NAME = "Name";
    /**
     * Shares its value with MEDIA_PIC_NAME, the name of the photo folder.
     */
    public static final String SESSION_COL_PIC = "photo";
    public static final String SESSION_COL_N = "N";

/*************** CIH XML RPC related constants ***********************/
    public static final String CIH_XML_RPC = "https://cloud-in-hand.com/upload_scanlist.php";
    public static final String CIH_METHOD_UPLOAD_SESSION = "iscanlist.uploadDatabase";
    public static final String CIH_METHOD_UPLOAD_GRID_DB = "iscanlist.uploadGridDatabase";
    public static final String CIH_METHOD_UPLOAD_LOG = "iscanlist.uploadLog";

    public static final String CIH_PARAM_EACH_UPLOAD_ONE_SESSION = "Each upload is one session";
    public static final String CIH_PARAM_DB_AUTO_UPDATE = "Enable database auto-update";
    public static final String CIH_PARAM_DB_AUTO_UPDATE_TIME = "Database auto-update time";
    public static final String CIH_PARAM_ONLY_UPLOAD_NEW_SCANS = "Only upload new roster scans";

    public static final String CIH_ISL_USERNAME = "Isl-Username";
    public static final String CIH_ISL_LOGIN = "Isl-Login";
    public static final String CIH_ISL_PASSWORD = "Isl-Password";
    public static final String CIH_ISL_VERSION = "Isl-Version";
    public static final String CIH_ISL_DEVICE = "Isl-Device";
    public static final String CIH_ISL_DECICE_ID = "Isl-Device-ID";
    public static final String CIH_ISL_APP_NAME = "Isl-Application-Name";
    public static final String CIH_ISL_MD5 = "Isl-MD5";
    public static final String CIH_ISL_SESSION_NAME = "Cih-Attendee-Session-Name";
    public static final String CIH_ISL_FILESAIZE = "Isl-Filesize";
    public static final String CIH_ISL_FILENAME = "Isl-Filename";
    public static final String CIH_ISL_SEQUENCE_NUMBER = "Isl-Sequence-Number";
    public static final String CIH_ISL_SCANNER_SN = "Isl-Scanner-SN";

    public static final String CIH_LOGO = "http://cloud-in-hand.com/logo.php";
    public static final String CIH_CONTENT_TYPE = "application/zip";
    public static final String CIH_CONTENT = "Content-Type";
    public static final String CIH_VERSION ="Cih-Version";
//This argument is used to transfer if this data is for database or for roster
    public static final String CIH_DB_TYPE = "Cih-Database-Type";
    public static final String CIH_GRID_ROW_COLUMN_ID = "Cih-Grid-Row-Id-Column";
    public static final String CIH_METHOD_NAME = "Isl-Methodname";
    public static final String CIH_DOMAIN = "cloud-in-hand.com";
    public static final String CIH__ISL_PERSISTENT = "Isl-Persistent-Data";
    public static final String ERROR_INVALID_LOGIN = "Error: Invalid username or password";
    public static final String VERSION_FOR_DATABASES = "3.0";
    public static final String VERSION_FOR_ROSTER = "1.0";


    // names of the extras and actions for Intent
    public static final String SCAN_DATA = "com.garrobex.nfcleadcapture.scandata";
    public static final String SCAN_DATA_EVENT = "com.garrobex.nfcleadcapture.scandata_event";
    public static final String SCAN_DATA_NFC = "com.garrobex.nfcleadcapture.scandata_nfc";
    public static final String SCAN_NFC_EVENT = "com.garrobex.nfcleadcapture.scandata_nfc_event";

    //Request Activities ids
    public static final int REQUEST_CIH_LOGIN = 1;
    public static final int REQUEST_SET_OPTIONS = 9;

    /**
     * Value 6 is not assigned in this set, so a new command must pick a number not already listed
     * here.
     */
    public static final int CIH_CMD_GET_SETTINGS = 1;
    public static final int CIH_CMD_GET_FILES_LIST = 2;
    public static final int CIH_CMD_GET_FILE = 3;
    public static final int CIH_CMD_GET_FILE_ACK = 4;
    public static final int CIH_CMD_GET_IMAGE = 5;
    public static final int CIH_CMD_UPLOAD_FILE = 7;
    public static final int CIH_CMD_UPLOAD_LOG = 8;

    /**
     * Every "/mnt" substring is removed from the external storage path, for example "/mnt/sdcard"
     * becomes "/sdcard". All the paths below are built on this value.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath().replace("/mnt","");
    /**
     * Root of every path below; with the example above it is "/sdcard/NFCLeadCapture_files".
     */
    public static final String FOLDER_PATH =  SDCARD_PATH + "/" + FOLDER_NAME;
    /**
     * For example "/sdcard/NFCLeadCapture_files/photo". The next constant adds a "taken" subfolder
     * under it.
     */
    public static final String MEDIA_PIC_PATH =  FOLDER_PATH + "/" + MEDIA_PIC_NAME;
    public static final String MEDIA_PIC_TAKEN =  MEDIA_PIC_PATH + "/taken";
    public static final String ROSTER_PATH = FOLDER_PATH + "/" + ROSTER_NAME;
    public static final String DEVICE_DB = FOLDER_PATH + "/devices.sql";
    public static final String LOG_FULLPATH =  FOLDER_PATH + "/NFCLeadCaptureLog.txt";
    public static final String GRID_CONTAINER_DB = FOLDER_PATH + "/gridcontatiner.sql";
    /**
     * Not final, unlike its neighbours, so it can be redirected at run time; any code that copied
     * the earlier value keeps that copy.
     */
    public static String MEDIA_PATH =  FOLDER_PATH + "/media";


    /**
     * These values 1 to 4 repeat numbers used by the request and command codes above, so an int
     * only has meaning against the set it was taken from.
     */
    public static final int MESSAGE_CONNECT = 1;
    public static final int MESSAGE_UPDATED_DEVICE_LIST = 2;
    public static final int MESSAGE_GRID_EDIT_FINISH = 3;
    public static final int MESSAGE_ALARM_NOTIFICATION = 4;


public static final String RFIDJL_DB_NAME = "RFIDJL-17_SolutionOptions.sql";
    /******Database******/
public static final String RFIDJL_TABLE_NAME = "SolutionsList";
public static final String RFIDJL_TABLE_COLUMN = "SolutionTypes";

/**
 * Parallel to BlE_DEVICE_NAME_READ by index, and both hold six entries to match MAX_BLE_TYPE.
 * Adding a device means extending both arrays and the count together.
 */
public static final String[] BlE_DEVICE_NAME = {"Scanfob\u00AE NFC-BB2-LE", "Scanfob\u00AE Ultra-BB2-LE", "idChamp RS3-LE", "BlueSnap caBLE DB9", "Wahoo", "Scanfob\u00AE 2006-LE"};
public static final String[] BlE_DEVICE_NAME_READ = {"SNF", "SUH", "RS3", "DB9", "AMS", "Scanfob"};
public static final String[] TYPE_BT_DISCOVER = {"BLE+SPP", "BLE", "SPP"};
public static final int MAX_BLE_TYPE = 6;
public static final String[] DATA_POSTING_FORMAT_LIST = {"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "Gen-Probe1"};
public static final String[] TRIGGER_KEYS = {"Disable", "Volume-Up", "Volume-Down", "Search", "Menu Option Active"};

//Shared preferences
    public static final String PREFS = "NFC_LEAD_CAPTURE_prefs";
    public static final String PREF_CHECK_FOR_NFC       = "nfc_check_pref_key";
    public static final String PREF_EACH_UPLOAD_ONE_SESSION = "each_upload_one_session";
    public static final String PREF_LAST_USED_DB            = "last_used_db";
    public static final String PREF_CIH_USER                = "cih_user";
    public static final String PREF_CIH_PASS                = "cih_pass";
    public static final String PREF_FIRST_LAUNCH            = "first_launch";
    public static final String PREF_CIH_ISL_SEQUENCE_NUMBER = "cih_isl_sequence_number";
    public static final String PREF_DB_AUTO_UPDATE          = "db_auto_update";
    public static final String PREF_DB_AUTO_UPDATE_TIME     = "db_auto_update_time";
    public static final String PREF_ONLY_UPLOAD_NEW_SCANS     = "only_upload_new_scans";



    }
