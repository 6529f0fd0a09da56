/*
 * Holds one set of scanner and reader settings as public fields that callers read and write
 * directly. The no-argument constructor fills in defaults, and the copy constructor copies every
 * field from another instance one by one. String fields are copied by reference, which is enough
 * because Java strings cannot change. Several defaults are taken from lists in Constants at fixed
 * indexes.
 */
package com.garrobex.scanners;

/**
 * class for storing scanner/reader configuration parameters
 *
 */
public class ScannerParams
{
	public String strSoundOnScan;
	/**
	 * ScanfobScanner reads this in startConfig to queue either the beep-on or the beep-off
	 * command.
	 */
	public boolean bBeep;
	public boolean bAutoReconnect;
	public boolean bVibrateOnScan;
	/**
	 * ScanfobScanner reads this to decide whether battery polling starts, stops or stays running.
	 */
	public boolean show_batt;
	public boolean bRawMode;
	
	public int stream_monitor_time;
	public int packet_by_timer;
	public int auto_off_time;
		
	public boolean batch_mode;
	public boolean autoclear_batch;
	public boolean setup_time;
	
	public boolean rfid_constant_read;
	public boolean rfid_rssi_post;

	public String rfid_delimiter;
	public int rfid_reader_power;
	public int rfid_scanning_time;
	public int rfid_interval_time;
	public String rfid_scanfob_nfc_mode;
	public String epc_posting_format;
	public String byteOrderPost;
	public String tid_posting_format;
	public String utidu_posting_format;
	public String userdata_posting_format;
	public String userdata_size;
	public String tag_type;
	
	public int iStartByte;
	public int iActionByte;
	
	public boolean RS4BLEMode;
	public String RS4PACSCredentialFormat;
	
	/**
	 * params must not be null. A field added to the class must also be copied here, or the copy
	 * keeps the Java default of 0, false or null.
	 */
	public ScannerParams(ScannerParams params)
	{
		bBeep = params.bBeep;
		bAutoReconnect = params.bAutoReconnect;
		bVibrateOnScan = params.bVibrateOnScan;
		strSoundOnScan = params.strSoundOnScan;
		rfid_constant_read = params.rfid_constant_read;
		rfid_rssi_post = params.rfid_rssi_post;
		show_batt = params.show_batt;
		rfid_scanning_time = params.rfid_scanning_time;
		rfid_interval_time = params.rfid_interval_time;
		rfid_reader_power = params.rfid_reader_power;
		rfid_scanfob_nfc_mode = params.rfid_scanfob_nfc_mode;
		epc_posting_format = params.epc_posting_format;
		byteOrderPost = params.byteOrderPost;
		tid_posting_format = params.tid_posting_format;
		utidu_posting_format = params.utidu_posting_format;
		userdata_posting_format = params.userdata_posting_format;
		userdata_size = params.userdata_size;
		tag_type = params.tag_type;
		rfid_delimiter = params.rfid_delimiter;
		
		iStartByte = params.iStartByte;
		iActionByte = params.iActionByte;
		
		batch_mode = params.batch_mode;
		autoclear_batch = params.autoclear_batch;
		setup_time = params.setup_time;
		
		bRawMode = params.bRawMode;
		
		stream_monitor_time = params.stream_monitor_time;
		packet_by_timer = params.packet_by_timer;
		
		RS4BLEMode = params.RS4BLEMode;
		
		auto_off_time = params.auto_off_time;
		
		RS4PACSCredentialFormat = params.RS4PACSCredentialFormat;
	}

	
	public ScannerParams()
	{
		bBeep = true;
		bAutoReconnect = false;
		bVibrateOnScan = true;
		strSoundOnScan = "";
		rfid_constant_read = false;
		rfid_rssi_post = false;
		show_batt = true;
		rfid_scanning_time = 4;
		rfid_interval_time = 4;
		rfid_reader_power = 30;
		// Each list-backed default uses a fixed index, so it depends on the order of entries in
		// Constants; USERDATA_SIZE_LIST needs at least three entries.
		rfid_scanfob_nfc_mode = Constants.SCANFOB_NFC_MODE[0];
		epc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[1];
		byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[0];
		tid_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
		utidu_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
		userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
		userdata_size = Constants.USERDATA_SIZE_LIST[2];
		tag_type = Constants.TAG_TYPE_LIST[0];
		rfid_delimiter = Constants.DATA_DELIMITER[0];
		
		iStartByte = 0;
		iActionByte = 13;
		
		batch_mode = false;
		autoclear_batch = false;
		setup_time = false;
		
		bRawMode = false;
		
		stream_monitor_time = 0;
		packet_by_timer = 0;
		
		RS4BLEMode = false;
		
		auto_off_time = 300;
		
		RS4PACSCredentialFormat = Constants.RS4_PACS_CREDETIAL_FORMAT[0];		
	}
}
