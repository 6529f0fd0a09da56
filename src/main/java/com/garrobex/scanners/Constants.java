/*
 * Holds codes and labels shared across the library: integer connection states, integer message
 * identifiers, key names, and string arrays of option labels.
 */
package com.garrobex.scanners;

public class Constants {
	
	public static final String TAG = "scanners_lib";

	/**
	 * The states run from 0 to 6 with no gaps.
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTION_FAIL = 1;
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	public static final int STATE_CONNECTION_LOST = 4;
	public static final int STATE_DISCONNECTING = 5;
	public static final int STATE_TRYING = 6; // now initiating an connection try
	
	/**
	 * The MESSAGE_ and MSG_ codes lie between 12 and 182 and no two are equal, so a new code needs
	 * an unused value.
	 */
	public static final int MESSAGE_TOAST = 12;
	public static final int MESSAGE_SHORT_TOAST = 13;
	public static final int MESSAGE_STACK_TOAST = 14;

	public static final int MESSAGE_BATCH = 41;
	
	public static final int MESSAGE_TIMEOUT_WRITE_ID = 157;

	public static final int MESSAGE_CLEAR_TAG_ID = 159;

	public static final int MESSAGE_SDM_DIALOG_MESSAGE = 161;
	public static final int MESSAGE_DISCONNECT_FROM_DEVICE = 162;
	public static final int MESSAGE_RS4_CONTACTLESS_CONFIG_READ_FROM = 163;
	
	public static final int MESSAGE_SDM_CLOSE_DIALOG_MESSAGE = 167;
	
	public static final int MESSAGE_SDM_DIALOG_DISABLE_USER_DATA_POST = 169;
	public static final int MESSAGE_SDM_SCANNER_NO_RESPONSE = 170;
	public static final int MESSAGE_SEND_LOG = 171;
	public static final int MESSAGE_TAG_PRESENT_EVENT = 172;
	
	/**
	 * The SET code (180) is lower than the GET code (181), so their order here does not follow
	 * their values.
	 */
	public static final int MESSAGE_GET_TRUCONNECT_MODE = 181;
	public static final int MESSAGE_SET_TRUCONNECT_MODE = 180;
	
	/**
	 * MSG_ codes share one number range with the MESSAGE_ codes and are interleaved with them, for
	 * example MESSAGE_BAD_DATA_FORMAT at 123.
	 */
	public static final int MSG_SEND_DATA = 103;
	public static final int MSG_GET_SN_RESP = 109;
	public static final int MSG_GET_FW_RESP = 111;
	public static final int MSG_POST_RAWDATA = 115;
	public static final int MSG_PROGRESS_START = 116;
	public static final int MSG_PROGRESS_STOP = 117;
	public static final int MSG_GET_TOKEN_RESP = 119;
	
	public static final int MSG_GET_BAT_LVL_RESP = 125;
	/**
	 * Each write request is followed by its response code: 126 then 127, and 128 then 129 and 130.
	 */
	public static final int MSG_WRITE_EPC = 126;
	public static final int MSG_WRITE_EPC_RESP = 127;
	public static final int MSG_WRITE_USERDATA = 128;
	public static final int MSG_WRITE_USERDATA_RESP = 129;
	public static final int MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK = 130;
	
	public static final int MSG_FBTA = 134;
	public static final int	MSG_WRITE_UD_PROGRESS_START = 148;
	public static final int	MSG_WRITE_UD_PROGRESS_STOP = 149;
	public static final int MSG_LOCK_TAG_RESP = 150;
	public static final int MSG_BLUESNAP_SETUP = 155;
	public static final int MSG_SCANNER_SETUP_DONE = 156;
	public static final int	MESSAGE_WRITE_EPC_RETURN = 158;
	public static final int MSG_TAG_ARRIVED = 166;
	public static final int MSG_GPS_DATA = 168;
	
	public static final int MESSAGE_BAD_DATA_FORMAT = 123;
	
	public static final int MESSAGE_MESSAGE_SET_RTS_LINE = 182;
	
	/********************
	 * Commons
	 *********************/

	public static final String[] BlE_DEVICE_NAME = new String[] { "Scanfob® NFC-BB2-LE", "Scanfob® Ultra-BB2-LE",
																"idChamp RS3-LE", "BlueSnap caBLE DB9", "Wahoo", 
																"Scanfob® 2006-LE", "idChamp-EUA", "idChamp RS4-LE", "idChamp-1862",
																"Leica DISTO", "BlueSnap GPS", "NF2", "idChamp DX1", "idChamp Ultra-RSA",
																"BlueSnap BLE RTS" };

	/**
	 * Has the same 15 entries, in the same order, as BlE_DEVICE_NAME; entries at the same index
	 * pair up, for example index 2 pairs idChamp RS3-LE with RS3, and index 4 pairs Wahoo with
	 * AMS.
	 */
	public static final String[] BlE_DEVICE_NAME_READ = new String[] { "SNF", "SUH", "RS3", "DB9", "AMS", "Scanfob",
																		"EUA", "RS4", "idChamp-1862", "DISTO", "GPS", 
																		"NF2", "DX1", "RSA", "RTS" };
	
	/**
	 * Seven format labels; the user-data list below keeps the same positions except index 4, which
	 * is DEC BYTEWISE here and NDEF there.
	 */
	public static final String[] DATA_POSTING_FORMAT_LIST = new String[] {"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "Gen-Probe1", "RFID Journal 2013"};

	/**
	 * Two byte-order labels, selected by index 0 or 1.
	 */
	public static final String[] DATA_POSTING_BYTE_ORDER = new String[] {"Scanfob® NFC format", "Little-endian format"};
	
	public static final String[] USER_DATA_POSTING_FORMAT_LIST = new String[] {"OFF", "HEX", "ASCII", "DEC", "NDEF", "Gen-Probe1", "RFID Journal 2013"};

	/**
	 * Field names for tag data; TAG_TYPE_LIST reuses VAR_EPC and VAR_TID, so the labels stay
	 * identical.
	 */
	public static final String VAR_EPC = "EPC";
	public static final String VAR_UTIDU = "UTIDU";
	public static final String VAR_TID = "TID";
	public static final String	VAR_UD = "UserData";

	public static final String VAR_RSSI = "RSSI";
	
	public static final String[] TAG_TYPE_LIST =  new String[] {VAR_EPC, VAR_TID };
	
	public static final String[]	DATA_DELIMITER = new String[] {"OFF", "space", "comma", "dot" };

	/**
	 * Repeats the four DATA_DELIMITER labels in order and adds separate post at index 4.
	 */
	public static final String[]	DATA_DELIMITER_NEWPOST = new String[] {"OFF", "space", "comma", "dot", "separate post" };
	
	public static final String ADDRESS = "address";

	public static final String VAR_BATT_LEVEL = "batt_level";
	
	/**
	 * Sizes are kept as text, with 1K and up written with a K, so they are labels and not numbers.
	 */
	public static final String[] USERDATA_SIZE_LIST = new String[] {"64", "112", "128", "256", "512", "1K", "2K", "4K", "8K"};
	
	/**
	 * Eight credential format labels; the last one combines the HID 37-bit, HID 40-bit and iClass
	 * CSN entries.
	 */
	public static final String[] RS4_PACS_CREDETIAL_FORMAT = new String[] {
		"CSN",
		"Corporate 1000 - 35-bit Card Number",
		"Corporate 1000 - 48-bit Card Number",
		"H10301 26-bit",
		"HID 37-bit",
		"HID 40-bit",
		"HID iClass CSN",
		"HID 37-bit/40-bit/iClass CSN"
	};

	public static final String[] SCANFOB_NFC_MODE = new String[] { "ISO 15693", "ISO 14443-A" };

	/**
	 * ISO mode labels, indexed 0 to 3; the last one starts with a space.
	 */
	public static final String[] NF2_ISO_MODE = new String[] { "ISO14443A", "ISO14443B", "ISO15693", " I.CODE 1" };

	/**
	 * Index 0 stands for a tag type that is not set.
	 */
	public static final String[] TAG_TYPES = new String[] { "Undefined", "Mifare Classic", "Mifare Ultralight" };

	public static final String[] UNIT_TYPES = new String[] { "Meters", "Feet", "Inch" };

	/**
	 * Fractions are given as label text only.
	 */
	public static final String[] ROUND_DOWN_RANGE_VALUES = new String[] { "1/2", "1/4", "1/8" };

	public static final String[] DX1_TAG_TYPE = new String[] {"EM4100", "T55xx", "FDX-B/HDX", "TIRIS 64 bit / Multi-page", "EM4205/EM4305"};

	/**
	 * Holds two entries of DX1_TAG_TYPE, its indices 2 and 3, spelled exactly the same.
	 */
	public static final String[] DX1_TAG_TYPE_ALLOW = new String[] {"FDX-B/HDX", "TIRIS 64 bit / Multi-page"};
}
