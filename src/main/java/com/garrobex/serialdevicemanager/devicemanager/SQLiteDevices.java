/*
 * Keeps one record per device address in the SQLite table "main", holding identity, connection
 * data and scanner settings, and turns rows into SioDevice objects and back. Construction opens
 * the database file, creates the table when it is missing, and then adds any columns an older file
 * lacks, each with a default value. Writers build ContentValues from a SioDevice, a ScannerParams
 * or a ScannerCommonParams and send them through the shared SQLiteHelper. Every single-device call
 * finds its row with the same escaped WHERE clause on device_addr. Readers turn a cursor row into
 * a SioDevice and fill its ScannerParams from whichever settings columns the row has.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.io.File;
import java.util.ArrayList;

/**
 * Wraps a single SQLiteHelper that every method uses, so the database opened in the constructor
 * stays in use until CloseDevicesDatabase is called.
 */
public class SQLiteDevices
{
	/**
	 * Set only by openDevicesDatabase; all queries and updates go through this one helper.
	 */
	private SQLiteHelper	sqlHelperDevices;

	/**
	 * The database is opened as soon as the object is built, so the helper is set before any other
	 * method can run.
	 */
	SQLiteDevices()
	{
		openDevicesDatabase();
	}

	/**
	 * Opens or creates the device database file, makes sure the table "main" exists, and then adds
	 * any missing columns one by one. It can run more than once, because every step checks first
	 * and only creates what is absent.
	 */
	public void openDevicesDatabase()
	{
		Log.d("SerialDeviceManager", "openDevicesDatabase()");

		// The create flag is true only when the file is missing on disk, so an existing file is
		// opened as it is and never rebuilt.
		boolean bCreate = false;
		File file = new File(ConstantsSdm.DEVICE_DB);
		if (!file.exists()) 
		{
			Log.d("SerialDeviceManager", "openDevicesDatabase(). file does not exist");
			bCreate = true;
		} 
		SdmHandler.gLogger.putt("SQLiteDevices.openDevicesDatabase[create:%B]: %s\n", bCreate, ConstantsSdm.DEVICE_DB);
		// Replaces any earlier helper in the field, so calling this again makes all later calls
		// use the new connection.
		sqlHelperDevices = new SQLiteHelper(ConstantsSdm.DEVICE_DB, bCreate, true);

		if (sqlHelperDevices.isOpened()) 
		{
			// The two lists run in parallel: the name at index i gets the SQL type at index i, so
			// any new column needs one entry in each list at the same spot.
			ArrayList<String> columnNames = new ArrayList<String>();
			ArrayList<String> columnDataTypes = new ArrayList<String>();

			columnNames.add("device_addr");		columnDataTypes.add("TEXT");

			columnNames.add("device_name");		columnDataTypes.add("TEXT");
			columnNames.add("device_sn");		columnDataTypes.add("TEXT");				

			columnNames.add("active");			columnDataTypes.add("INTEGER");			
			columnNames.add("device_type");		columnDataTypes.add("INTEGER");

			columnNames.add("ble_type");		columnDataTypes.add("INTEGER");
			columnNames.add("ble_name");		columnDataTypes.add("TEXT");
			columnNames.add("rssi");			columnDataTypes.add("INTEGER");
			columnNames.add("connection_time");	columnDataTypes.add("INTEGER");
			columnNames.add("compare_connect_time");	columnDataTypes.add("INTEGER");
			columnNames.add("discovered_time");	columnDataTypes.add("INTEGER");
			columnNames.add("device_bt_type");	columnDataTypes.add("INTEGER");


			columnNames.add("raw_mode");			columnDataTypes.add("INTEGER");			
			columnNames.add("beep");				columnDataTypes.add("INTEGER");
			columnNames.add("b_autoreconnect");		columnDataTypes.add("INTEGER");			
			columnNames.add("rfid_constant_read");	columnDataTypes.add("INTEGER");
			columnNames.add("rfid_rssi_post");		columnDataTypes.add("INTEGER");
			columnNames.add("show_batt");			columnDataTypes.add("INTEGER");
			columnNames.add("rfid_scanning_time");	columnDataTypes.add("INTEGER");			
			columnNames.add("rfid_interval_time");	columnDataTypes.add("INTEGER");			
			columnNames.add("rfid_ip30_power");		columnDataTypes.add("INTEGER");			
			columnNames.add("rfid_scanfob_nfc_mode");		columnDataTypes.add("TEXT");			
			columnNames.add("epc_posting_format");	columnDataTypes.add("TEXT");			
			columnNames.add("tid_posting_format");	columnDataTypes.add("TEXT");			
			columnNames.add("utidu_posting_format");	columnDataTypes.add("TEXT");

			columnNames.add("userdata_posting_format");	columnDataTypes.add("TEXT");
			columnNames.add("userdata_size");	columnDataTypes.add("TEXT");

			columnNames.add("ndef_read");		    columnDataTypes.add("INTEGER");


			columnNames.add("tag_type");			columnDataTypes.add("TEXT");			
			columnNames.add("rfid_delimiter");		columnDataTypes.add("TEXT");
			columnNames.add("vibrate_on_scan");		columnDataTypes.add("INTEGER");

			columnNames.add("start_byte");			columnDataTypes.add("INTEGER");
			columnNames.add("action_byte");		    columnDataTypes.add("INTEGER");
			columnNames.add("batch_mode");			columnDataTypes.add("INTEGER");
			columnNames.add("autoclear_batch");     columnDataTypes.add("INTEGER");
			columnNames.add("setup_time");          columnDataTypes.add("INTEGER");
			columnNames.add("sound_on_scan");		columnDataTypes.add("TEXT");
			columnNames.add("stream_monitor_time");	columnDataTypes.add("INTEGER");
			columnNames.add("packet_by_timer");	columnDataTypes.add("INTEGER");

			columnNames.add("auto_off_time");	columnDataTypes.add("INTEGER");

			columnNames.add("rs4_pacs_credential_format");	columnDataTypes.add("TEXT");
			columnNames.add("byte_order_format");	columnDataTypes.add("TEXT");


			// An existing table is left as it is, so its rows are kept; the columns it lacks are
			// added by the check-then-add steps below instead of through this list.
			boolean tablePresent = sqlHelperDevices.isTablePresent("main");
			if (!tablePresent) 
			{
				sqlHelperDevices.createTable("main", columnNames, columnDataTypes);
			}
			// The version is set to 3 every time the table step runs, whether the table was just
			// created or was already there.
			sqlHelperDevices.setVersion(3);

		} //if(sqlHelperDevices.isOpened())

            // Each check-then-add pair adds its column only when isColumnExist reports it missing.
            // On a table just created from the list above, all of these columns already exist
            // except rs4_ble_mode, so on a new file that is the only one added here.
            if (!isDeviceBtTypeExist()){
                addDeviceBtTypeColumns();
            }

		    if (!isDiscoverTimeColumnExist()){
                addDiscoverTimeColumns();
            }



        if (!isVibrateColumnExist()){
			addVibrateColumns();
		}

		if (!isStartByteColumnExist()){
			addStartByteColumns();
		}
		if (!isActionByteColumnExist()){
			addActionByteColumns();
		}
		if (!isBatchMmodeColumnExist()){
			addBatchMmodeColumns();
		}
		if(!isAutoclear_batchColumnExist()){
			addAutoclear_batchColumns();
		}
		if(!isSetup_timeColumnExist()){
			addSetup_timeColumns();
		}
		if (!isRawNodeColumnExist()){
			addRawModeColumns();
		}
		if (!isSoundOnScanColumnExist()){
			addSoundOnScanColumns();
		}
		if (!isNDEFReadColumnExist()){
			addNDEFReadColumns();
		}
		if (!isStreamMonitorColumnExist()){
			addStreamMonitorColumns();
		}

		if (!isPacketByTimerColumnExist()){
			addPacketByTimerColumns();
		}

		// rs4_ble_mode is not in the create list above, so this step adds it both to new tables
		// and to old ones.
		if (!isRS4BLEModeColumnExist()){
			addRS4BLEModeColumns();
		}
		if (!isauto_off_timeColumnExist()){
			addauto_off_timeColumns();
		}
		if (!isRS4CredendialFormatExist()){
			addRS4CredendialFormatColumns();
		}

		if (!isByteOrderFormatExist()){
			addByteOrderFormatColumns();
		}

		if (!isCompareConnectTimeExist()){
			addCompareConnectTimeColumns();
		}


	}

    /**
     * Every isXExist / addX pair below follows the same pattern: check one column in "main", and
     * if it is missing, add it with a fixed type and a default that existing rows take on.
     */
    private boolean isDeviceBtTypeExist()
    {
        return sqlHelperDevices.isColumnExist("main", "device_bt_type");
    }

    /**
     * Rows already in the table get 0 for device_bt_type. getDeviceFromCursor then passes that 0
     * to setBtDeviceType.
     */
    private void addDeviceBtTypeColumns()
    {
        sqlHelperDevices.addColumnWithDefaultValue("main", "device_bt_type","INTEGER","0");
    }

	private boolean isSoundOnScanColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "sound_on_scan");
	}

	private void addSoundOnScanColumns()
	{
		// Rows already in the table get an empty text value for sound_on_scan, and the reader
		// copies it into strSoundOnScan.
		sqlHelperDevices.addColumnWithDefaultValue("main", "sound_on_scan","TEXT","");
	}

	private boolean isVibrateColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "vibrate_on_scan");
	}
	private void addVibrateColumns()
	{
		// The default is 1, so for devices saved before this column existed,
		// ReadSannerSettingsFromDB reads bVibrateOnScan as true (1 != 0).
		sqlHelperDevices.addColumnWithDefaultValue("main", "vibrate_on_scan","INTEGER","1");
	}
	private boolean isStartByteColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "start_byte");
	}
	private void addStartByteColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "start_byte","INTEGER","0");
	}
	private boolean isActionByteColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "action_byte");
	}
	private void addActionByteColumns()
	{
		// Rows already in the table get 13 for action_byte, which the reader copies unchanged into
		// iActionByte.
		sqlHelperDevices.addColumnWithDefaultValue("main", "action_byte","INTEGER","13");
	}

	private boolean isBatchMmodeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "batch_mode");
	}
	private void addBatchMmodeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "batch_mode","INTEGER","0");
	}

	private boolean isAutoclear_batchColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "autoclear_batch");
	}

	private void addAutoclear_batchColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "autoclear_batch","INTEGER","0");
	}

	private boolean isSetup_timeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "setup_time");
	}
	private void addSetup_timeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "setup_time","INTEGER","0");
	}

	private boolean isDiscoverTimeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "discovered_time");
	}
	private void addDiscoverTimeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "discovered_time","INTEGER","0");
	}


	private boolean isRawNodeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "raw_mode");
	}

	private void addRawModeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "raw_mode","INTEGER","0");
	}

	private boolean isNDEFReadColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "ndef_read");
	}

	private void addNDEFReadColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "ndef_read","INTEGER","0");
	}

	private boolean isStreamMonitorColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "stream_monitor_time");
	}

	private boolean isPacketByTimerColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "packet_by_timer");
	}

	private boolean isRS4BLEModeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "rs4_ble_mode");
	}

	private boolean isRS4CredendialFormatExist()
	{
		return sqlHelperDevices.isColumnExist("main", "rs4_pacs_credential_format");
	}

	private void addStreamMonitorColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "stream_monitor_time","INTEGER","0");
	}

	private void addPacketByTimerColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "packet_by_timer","INTEGER","0");
	}

	/**
	 * Added with INTEGER type and default 0. The reader turns it into the boolean RS4BLEMode, so
	 * old rows read as false.
	 */
	private void addRS4BLEModeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "rs4_ble_mode","INTEGER","0");
	}

	private boolean isauto_off_timeColumnExist()
	{
		return sqlHelperDevices.isColumnExist("main", "auto_off_time");
	}

	private void addauto_off_timeColumns()
	{
		// Rows already in the table get 5 for auto_off_time, which the reader copies into
		// auto_off_time as an int.
		sqlHelperDevices.addColumnWithDefaultValue("main", "auto_off_time","INTEGER","5");
	}

	private void addRS4CredendialFormatColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "rs4_pacs_credential_format","TEXT","");
	}

	private boolean isByteOrderFormatExist()
	{
		return sqlHelperDevices.isColumnExist("main", "byte_order_format");
	}

	private void addByteOrderFormatColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "byte_order_format","TEXT","");
	}

	private boolean isCompareConnectTimeExist(){
		return sqlHelperDevices.isColumnExist("main", "compare_connect_time");
	}

	private void addCompareConnectTimeColumns()
	{
		sqlHelperDevices.addColumnWithDefaultValue("main", "compare_connect_time","INTEGER","0");
	}

	/**
	 * Hands out the same helper this class uses, so closing it through CloseDevicesDatabase also
	 * affects any caller still holding it.
	 */
	public SQLiteHelper getSQLiteHelper()
	{
		return sqlHelperDevices;
	}

	/**
	 * Builds the WHERE clause used by every per-device query. sqlEscapeString wraps the value in
	 * single quotes and doubles any quote inside it, so an address ab'c becomes
	 * device_addr='ab''c'. String.valueOf turns a null address into the text null, which then
	 * matches only a row whose address is that exact text.
	 */
	private static String addrWhere(String address)
	{
		return "device_addr=" + DatabaseUtils.sqlEscapeString(String.valueOf(address));
	}

	/**
	 * Does nothing when the helper was never set or is already closed. After closing, methods that
	 * check isOpened return their default values.
	 */
	public void CloseDevicesDatabase()
	{
		if (sqlHelperDevices != null) 
		{
			if (sqlHelperDevices.isOpened()) 
			{
				sqlHelperDevices.closeDB();
			}
		}
	}

	/**
	 * Returns false without touching the database when the helper is not open. Otherwise it
	 * returns deleteRow's result for rows matching the address.
	 */
	public boolean RemoveDeviceFromDB (String addressUUID)
	{
		if (sqlHelperDevices.isOpened()) 
		{
			return sqlHelperDevices.deleteRow("main", addrWhere(addressUUID));
		} 
		else 
		{
			return false;

		}
	}

	/**
	 * 
	 * @param device
	 * @return -2 if device object is null; otherwise the result of the insert
	 */
	public long addDeviceToDb(SioDevice device)
	{
		long result = -2;
		if(device != null){
			String address = device.getDeviceAddr();
			// The insert gets the address, all main columns and all scanner columns in one
			// ContentValues, so a new row is filled in fully in a single call.
			ContentValues contentValues = new ContentValues();
			contentValues.put("device_addr", address);
			// setMainValues and SetScanParamInContentValue read fields from the device and its
			// ScannerParams without null checks, so both must be non-null here.
			setMainValues(contentValues, device);
			ScannerParams scannerParams = device.getScannerParams();
			SetScanParamInContentValue(contentValues, scannerParams);
			result = sqlHelperDevices.insertData("main", contentValues);
		}
		return result;
	}

	/**
	 * device_addr is not put into the values, so the address is used only to find the row. Only
	 * the eleven columns that setMainValues writes change, and the row's scanner settings stay as
	 * they were.
	 */
	public void updateMainValue(SioDevice device) {
		if(device != null){
			String address = device.getDeviceAddr();
			ContentValues contentValues = new ContentValues();
			setMainValues(contentValues, device);
			sqlHelperDevices.updateValues("main", contentValues, addrWhere(address));
		}
	}


	/**
	 * Overwrites every scanner-setting column that SetScanParamInContentValue writes for the row
	 * with this address, and leaves identity and connection columns as they are.
	 */
	public void updateScannerParams(String address, ScannerParams scannerParams)
	{
		ContentValues contentValues = new ContentValues();
		SetScanParamInContentValue(contentValues, scannerParams);
		sqlHelperDevices.updateValues("main", contentValues, addrWhere(address));
	}


	/**
	 * Changes only show_batt, b_autoreconnect, vibrate_on_scan and sound_on_scan. All other
	 * scanner columns in the row keep their stored values.
	 */
	public void updateScannerCommonParams(String address,  ScannerCommonParams values){
		ContentValues contentValues = new ContentValues();
		setCommonValues(contentValues, values);
		sqlHelperDevices.updateValues("main", contentValues, addrWhere(address));
	}

	/**
	 * Puts eleven identity and connection columns into the given values; a null values object is
	 * skipped. The device is dereferenced, so it must not be null.
	 */
	void setMainValues(ContentValues contentValues, SioDevice device)
	{
		if (contentValues != null)
		{
			contentValues.put("device_name", device.getDeviceName());
			contentValues.put("device_sn", device.getDeviceSN());	
			contentValues.put("active", device.getActive());			
			contentValues.put("device_type", device.getDeviceType());

			contentValues.put("ble_type", device.getBLEtype());
			contentValues.put("ble_name", device.getBleName());
			contentValues.put("rssi", device.getRSSI());			
			contentValues.put("connection_time", device.getConnectTime());
			contentValues.put("compare_connect_time", device.getConnectTimeForCompare());
			contentValues.put("discovered_time", device.getDiscoverTime());
			contentValues.put("device_bt_type", device.getBtDeviceType());
		}
	}


	/**
	 * Booleans are stored as 1 or 0, for example bBeep true becomes beep = 1, and every other
	 * field is stored as it is. Some columns, such as ndef_read, are not written here, so their
	 * stored values are kept on update and left to the column default on insert. params must not
	 * be null, since each field is read directly.
	 */
	void SetScanParamInContentValue(ContentValues contentValues, ScannerParams params)
	{
		if (contentValues != null) 
		{
			contentValues.put("raw_mode", ((params.bRawMode) ? 1 : 0));
			contentValues.put("beep", ((params.bBeep) ? 1 : 0));
			contentValues.put("b_autoreconnect", ((params.bAutoReconnect) ? 1 : 0));
			contentValues.put("rfid_constant_read", ((params.rfid_constant_read) ? 1 : 0));
			contentValues.put("rfid_rssi_post", ((params.rfid_rssi_post) ? 1 : 0));
			contentValues.put("show_batt", ((params.show_batt) ? 1 : 0));
			contentValues.put("rfid_scanning_time", params.rfid_scanning_time);
			contentValues.put("rfid_interval_time", params.rfid_interval_time);
			contentValues.put("rfid_ip30_power", params.rfid_reader_power);
			contentValues.put("rfid_scanfob_nfc_mode", params.rfid_scanfob_nfc_mode);
			contentValues.put("epc_posting_format", params.epc_posting_format);
			contentValues.put("tid_posting_format", params.tid_posting_format);
			contentValues.put("utidu_posting_format", params.utidu_posting_format);

			contentValues.put("userdata_posting_format", params.userdata_posting_format);
			contentValues.put("userdata_size", params.userdata_size);


			contentValues.put("tag_type", params.tag_type);
			contentValues.put("rfid_delimiter", params.rfid_delimiter);

			contentValues.put("vibrate_on_scan", ((params.bVibrateOnScan) ? 1 : 0));
			contentValues.put("start_byte", params.iStartByte);
			contentValues.put("action_byte", params.iActionByte);

			contentValues.put("batch_mode", params.batch_mode);
			contentValues.put("autoclear_batch", params.autoclear_batch);
			contentValues.put("setup_time", params.setup_time);

			// rs4_ble_mode is written below even though it is missing from the create list;
			// openDevicesDatabase adds that column first, so the key exists by the time this runs.
			contentValues.put("sound_on_scan", params.strSoundOnScan);
			contentValues.put("stream_monitor_time" , params.stream_monitor_time);
			contentValues.put("packet_by_timer" , params.packet_by_timer);

			contentValues.put("rs4_ble_mode" , params.RS4BLEMode);
			contentValues.put("auto_off_time" , params.auto_off_time);
			contentValues.put("rs4_pacs_credential_format" , params.RS4PACSCredentialFormat);
			contentValues.put("byte_order_format" , params.byteOrderPost);

		}
	}


	/**
	 * The field bSowBatt is stored in the show_batt column, so this column is shared with
	 * SetScanParamInContentValue's show_batt flag.
	 */
	void setCommonValues(ContentValues contentValues, ScannerCommonParams params){
		if (contentValues != null)
		{

			contentValues.put("show_batt", ((params.bSowBatt) ? 1 : 0));

			contentValues.put("b_autoreconnect", ((params.bAutoReconnect) ? 1 : 0));


			contentValues.put("vibrate_on_scan", ((params.bVibrateOnScan) ? 1 : 0));

			contentValues.put("sound_on_scan", params.strSoundOnScan);

		}
	}

	/**
	 * Returns null only when selectCursor returns null. Otherwise getDeviceFromCursor reads the
	 * cursor at its current position, and the cursor is closed before returning.
	 */
	public SioDevice getDevice (String deviceAddr)
	{
		Cursor cursor = sqlHelperDevices.selectCursor("main", "*", addrWhere(deviceAddr), false);
		SioDevice device = null;
		if (cursor != null) 
		{
			device = getDeviceFromCursor(cursor);
			cursor.close();
		}
		return device;
	}

	/**
	 * The projection is just "active", so column 0 is that value. A null cursor, no matching row,
	 * or a stored 0 all give false, and any non-zero value gives true.
	 */
	public boolean isDeviceActive(String deviceAddr)
	{
		Cursor cursor = sqlHelperDevices.selectCursor("main", "active", addrWhere(deviceAddr), false);
		boolean active = cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
		if (cursor != null)
			cursor.close();
		return active;
	}

	/**
	 * Unlike RemoveDeviceFromDB, this does not check isOpened first and always calls deleteRow.
	 */
	public boolean deleteDeviceFromDb(String deviceAddr)
	{
		return sqlHelperDevices.deleteRow("main", addrWhere(deviceAddr));
	}

	/**
	 * Skipped without any result when the helper is not open.
	 */
	public void updateNameInDB(String address, String name)
	{
		if (sqlHelperDevices.isOpened()) 
		{
			sqlHelperDevices.updateData("main", "device_name", name, addrWhere(address));
		}
	}


	public void updateBleNameInDB(String address, String name)
	{
		if (sqlHelperDevices.isOpened()) 
		{
			sqlHelperDevices.updateData("main", "ble_name", name, addrWhere(address));
		}
	}


	public void updateSNInDB(String address, String sn)
	{
		sqlHelperDevices.updateData("main", "device_sn", sn, addrWhere(address));
	}

	public void updateTagTypeInDB(String address, String tag_type)
	{
		sqlHelperDevices.updateData("main", "tag_type", tag_type, addrWhere(address));
	}

	/**
	 * The int is passed as text, so 3 is sent as "3"; device_bt_type below is handled the same
	 * way.
	 */
	public void updateBleTypeInDB(String address, int bleType)
	{
		sqlHelperDevices.updateData("main", "ble_type", String.valueOf(bleType), addrWhere(address));
	}

    public void updateBtDeviceTypeInDB(String address, int btType)
    {
        sqlHelperDevices.updateData("main", "device_bt_type", String.valueOf(btType), addrWhere(address));
    }

	/**
	 * The long time is passed as it is to the helper's updateData overload for connection_time;
	 * the two methods below do the same for their time columns.
	 */
	public void updateConnectionTimeInDB(String address, long time)
	{
		sqlHelperDevices.updateData("main", "connection_time", time, addrWhere(address));
	}

	public void updateDiscoverTimeInDB(String address, long time)
	{
		sqlHelperDevices.updateData("main", "discovered_time", time, addrWhere(address));
	}

	public void updateConnectCompareTimeInDB(String address, long time)
	{
		sqlHelperDevices.updateData("main", "compare_connect_time", time, addrWhere(address));
	}


	/**
	 * true is stored as 1 and false as 0, matching what isDeviceActive and getDeviceFromCursor
	 * read as non-zero and zero.
	 */
	public void updateActiveInDB(String address, boolean bActive)
	{
		int active = 0;
		if (bActive)
			active = 1;
		sqlHelperDevices.updateData("main", "active", active, addrWhere(address));
	}


	public void updateRawModeInDB(String address, boolean bRawMode)
	{
		int rawMode = bRawMode ? 1 : 0;
		sqlHelperDevices.updateData("main", "raw_mode", rawMode, addrWhere(address));
	}


	/**
	 * Returns an empty list, never null, when the cursor is null or the table has no rows.
	 * Otherwise it adds one SioDevice per row in cursor order.
	 */
	public SearchableList<SioDevice> getAll()
	{
		Cursor cursor = sqlHelperDevices.selectCursor("main", "*", null, false);
		SearchableList<SioDevice> deviceList = new SearchableList<SioDevice>();
		if (cursor != null && cursor.moveToFirst()) 
		{
			do 
			{
				deviceList.add(getDeviceFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return deviceList;
	}

	/**
	 * Reads only the row the cursor is on right now, so the caller must position it first; getAll
	 * does this with moveToFirst and moveToNext. Fields not read here keep SioDevice's defaults.
	 */
	private SioDevice getDeviceFromCursor(Cursor cursor)
	{
		SioDevice device = null;
		if (cursor != null) 
		{
			device = new SioDevice();

			int columnIndexAddr = cursor.getColumnIndex("device_addr");
			int columnIndexName = cursor.getColumnIndex("device_name");
			int columnIndexSN = cursor.getColumnIndex("device_sn");

			int columnIndexActive = cursor.getColumnIndex("active");
			int columnIndexType = cursor.getColumnIndex("device_type");

			int columnIndexBLEtype = cursor.getColumnIndex("ble_type");
			int columnIndexBleName = cursor.getColumnIndex("ble_name");
			int columnIndexRSSIvalue = cursor.getColumnIndex("rssi");			
			int columnIndexConnection_time = cursor.getColumnIndex("connection_time");
			int columnIndexConnection_timeForCompare = cursor.getColumnIndex("compare_connect_time");
			int columnIndexDiscovered_time = cursor.getColumnIndex("discovered_time");
			int columnIndexDiscovered_BtDevice_type = cursor.getColumnIndex("device_bt_type");

			device.setDeviceAddr(cursor.getString(columnIndexAddr));
			device.setDeviceName(cursor.getString(columnIndexName));
			device.setDeviceSN(cursor.getString(columnIndexSN));

			device.setRSSI(cursor.getInt(columnIndexRSSIvalue));			
			device.setConnectTime(cursor.getLong(columnIndexConnection_time));
			device.setConnectTime(cursor.getLong(columnIndexConnection_time));
			device.setConnectTimeForCompare(cursor.getLong(columnIndexConnection_timeForCompare));
			device.setDiscoverTime(cursor.getLong(columnIndexDiscovered_time));
			int typeDeviceInt = cursor.getInt(columnIndexType);
			device.setDeviceType(typeDeviceInt);
			// getColumnIndex returns -1 for a missing column, so device_bt_type is read only when
			// the cursor includes it. Without it the device keeps its default type.
			if(columnIndexDiscovered_BtDevice_type >= 0) {
				device.setBtDeviceType(cursor.getInt(columnIndexDiscovered_BtDevice_type));
			}
			// Any non-zero value in active reads as true, for example 1 gives true and 0 gives
			// false.
			device.setActive(cursor.getInt(columnIndexActive) == 0 ? false : true);


			// BLE name and type are only taken from the row for device types 2 and 4
			if (typeDeviceInt == 2 || typeDeviceInt == 4)
			{
				device.setBleName(cursor.getString(columnIndexBleName));
				device.setBLEtype(cursor.getInt(columnIndexBLEtype));
			}
			else
			{
				// For any other device type, such as 1, the stored ble_type and ble_name are
				// ignored and the device gets -1 and an empty name. As a result getBleTypeFromDB
				// returns -1 and getBleNameFromDB returns "" for such devices.
				device.setBLEtype(-1);
				device.setBleName("");
			}

            // The scanner settings come from the same cursor row, so the ScannerParams always
            // belongs to the same device.
            ScannerParams scannerParams = ReadSannerSettingsFromDB(cursor);

			device.setScannerParams(scannerParams);

		} //if(cursor!=null)
		return device;
	}


    /**
     * Each column is read only when getColumnIndex finds it (index >= 0). A missing column leaves
     * that field at its new ScannerParams default, so a cursor with fewer columns still works.
     * INTEGER flag columns become booleans through != 0.
     */
    ScannerParams ReadSannerSettingsFromDB(Cursor cursor)
    {
        ScannerParams scannerParams = new ScannerParams();
        if (cursor != null) {

            int columnIndexRawMode = cursor.getColumnIndex("raw_mode");
            if (columnIndexRawMode >= 0)
                scannerParams.bRawMode = cursor.getInt(columnIndexRawMode) != 0;

            int columnIndexBeep = cursor.getColumnIndex("beep");
            if (columnIndexBeep >= 0)
                scannerParams.bBeep = cursor.getInt(columnIndexBeep) != 0;

            int columnIndexAutoReconnect = cursor.getColumnIndex("b_autoreconnect");
            if (columnIndexAutoReconnect >= 0)
                scannerParams.bAutoReconnect = cursor.getInt(columnIndexAutoReconnect) != 0;

            int columnIndexrfid_constant_read = cursor.getColumnIndex("rfid_constant_read");
            if (columnIndexrfid_constant_read >= 0)
                scannerParams.rfid_constant_read = cursor.getInt(columnIndexrfid_constant_read) != 0;

            int columnIndexrfid_rssi_post = cursor.getColumnIndex("rfid_rssi_post");
            if (columnIndexrfid_rssi_post >= 0)
                scannerParams.rfid_rssi_post = cursor.getInt(columnIndexrfid_rssi_post) != 0;

            int columnIndexshow_batt = cursor.getColumnIndex("show_batt");
            if (columnIndexshow_batt >= 0)
                scannerParams.show_batt = cursor.getInt(columnIndexshow_batt) != 0;

            int columnIndex_rfid_scanning_time = cursor.getColumnIndex("rfid_scanning_time");
            // Checking != -1 has the same effect as the >= 0 checks used elsewhere, since
            // getColumnIndex returns -1 when a column is missing.
            if (columnIndex_rfid_scanning_time != -1)
                scannerParams.rfid_scanning_time = cursor.getInt(columnIndex_rfid_scanning_time);

            int columnIndex_rfid_interval_time = cursor.getColumnIndex("rfid_interval_time");
            if (columnIndex_rfid_interval_time >= 0)
                scannerParams.rfid_interval_time = cursor.getInt(columnIndex_rfid_interval_time);

            int columnIndex_rfid_reader_power = cursor.getColumnIndex("rfid_ip30_power");
            if (columnIndex_rfid_reader_power >= 0)
                scannerParams.rfid_reader_power = cursor.getInt(columnIndex_rfid_reader_power);

            int columnIndex_rfid_scanfob_nfc_mode = cursor.getColumnIndex("rfid_scanfob_nfc_mode");
            if (columnIndex_rfid_scanfob_nfc_mode >= 0)
                scannerParams.rfid_scanfob_nfc_mode = cursor.getString(columnIndex_rfid_scanfob_nfc_mode);

            int columnIndex_epc_posting_format = cursor.getColumnIndex("epc_posting_format");
            if (columnIndex_epc_posting_format >= 0)
                scannerParams.epc_posting_format = cursor.getString(columnIndex_epc_posting_format);

            int columnIndex_tid_posting_format = cursor.getColumnIndex("tid_posting_format");
            if (columnIndex_tid_posting_format >= 0)
                scannerParams.tid_posting_format = cursor.getString(columnIndex_tid_posting_format);

            int columnIndex_utidu_posting_format = cursor.getColumnIndex("utidu_posting_format");
            if (columnIndex_utidu_posting_format >= 0)
                scannerParams.utidu_posting_format = cursor.getString(columnIndex_utidu_posting_format);


			int columnIndex_RS4_credential_format = cursor.getColumnIndex("rs4_pacs_credential_format");
			if (columnIndex_RS4_credential_format >= 0)
				scannerParams.RS4PACSCredentialFormat = cursor.getString(columnIndex_RS4_credential_format);

			int columnIndex_userdata_posting_format = cursor.getColumnIndex("userdata_posting_format");
			if (columnIndex_userdata_posting_format >= 0)
				scannerParams.userdata_posting_format = cursor.getString(columnIndex_userdata_posting_format);

			int columnIndex_userdata_size = cursor.getColumnIndex("userdata_size");
			if (columnIndex_userdata_size >= 0)
				scannerParams.userdata_size = cursor.getString(columnIndex_userdata_size);

			int columnIndex_tag_type = cursor.getColumnIndex("tag_type");
			if (columnIndex_tag_type >= 0)
				scannerParams.tag_type = cursor.getString(columnIndex_tag_type);

			int columnIndex_rfid_delimiter = cursor.getColumnIndex("rfid_delimiter");
			if (columnIndex_rfid_delimiter >= 0)
				scannerParams.rfid_delimiter = cursor.getString(columnIndex_rfid_delimiter);

			int columnIndex_epc_posting_format2 = cursor.getColumnIndex("epc_posting_format");
			if (columnIndex_epc_posting_format2 >= 0)
				scannerParams.epc_posting_format = cursor.getString(columnIndex_epc_posting_format2);

			int columnIndex_vibrate_on_scan = cursor.getColumnIndex("vibrate_on_scan");
			if (columnIndex_vibrate_on_scan >= 0)
				scannerParams.bVibrateOnScan = cursor.getInt(columnIndex_vibrate_on_scan) != 0;

			int columnIndex_start_byte = cursor.getColumnIndex("start_byte");
			if (columnIndex_start_byte >= 0)
				scannerParams.iStartByte = cursor.getInt(columnIndex_start_byte);

			int columnIndex_action_byte = cursor.getColumnIndex("action_byte");
			if (columnIndex_action_byte >= 0)
				scannerParams.iActionByte = cursor.getInt(columnIndex_action_byte);

			int columnIndex_batch_mode = cursor.getColumnIndex("batch_mode");
			// batch_mode is stored as an integer but read back as a boolean, so any non-zero value
			// such as 2 reads as true.
			if (columnIndex_batch_mode >= 0)
				scannerParams.batch_mode = cursor.getInt(columnIndex_batch_mode) != 0;

			int columnIndex_autoclear_batch = cursor.getColumnIndex("autoclear_batch");
			if (columnIndex_autoclear_batch >= 0)
				scannerParams.autoclear_batch = cursor.getInt(columnIndex_autoclear_batch) != 0;

			int columnIndex_setup_time = cursor.getColumnIndex("setup_time");
			// setup_time is read back as a boolean: a stored 30 becomes true and 0 becomes false,
			// so any number beyond zero or non-zero is lost here.
			if (columnIndex_setup_time >= 0)
				scannerParams.setup_time = cursor.getInt(columnIndex_setup_time) != 0;

			int columnIndex_sound_on_scan = cursor.getColumnIndex("sound_on_scan");
			if (columnIndex_sound_on_scan >= 0)
				scannerParams.strSoundOnScan = cursor.getString(columnIndex_sound_on_scan);

			int columnIndex_stream_monitor_time = cursor.getColumnIndex("stream_monitor_time");
			if (columnIndex_stream_monitor_time >= 0)
				scannerParams.stream_monitor_time = cursor.getInt(columnIndex_stream_monitor_time);

			int columnIndex_packet_by_timer = cursor.getColumnIndex("packet_by_timer");
			if (columnIndex_packet_by_timer >= 0)
				scannerParams.packet_by_timer = cursor.getInt(columnIndex_packet_by_timer);

			int columnIndex_RS4BLEMode = cursor.getColumnIndex("rs4_ble_mode");
			if (columnIndex_RS4BLEMode >= 0)
				scannerParams.RS4BLEMode = cursor.getInt(columnIndex_RS4BLEMode) != 0;

			int columnIndex_auto_off_time = cursor.getColumnIndex("auto_off_time");
			if (columnIndex_auto_off_time >= 0)
				scannerParams.auto_off_time = cursor.getInt(columnIndex_auto_off_time);

			int columnIndex_byte_order_format = cursor.getColumnIndex("byte_order_format");
			if (columnIndex_byte_order_format >= 0)
				scannerParams.byteOrderPost = cursor.getString(columnIndex_byte_order_format);

		} //(cursor != null)

        return scannerParams;
    }

	/**
	 * The address passes through addrWhere, so the same quote escaping applies as for the other
	 * updates; the call is logged through gLogger before it is made.
	 */
	public void setRSSIToDeviceDB(String address, int rssiValue)
	{
		SdmHandler.gLogger.putt("setRSSIToDeviceDB address =%s rssiValue =%d\n", address, rssiValue);
		sqlHelperDevices.setColumnValue("main", "rssi", rssiValue, addrWhere(address));	
	}

	/**
	 * Here the raw address is passed to the helper together with the key column name, rather than
	 * the WHERE clause from addrWhere.
	 */
	public int getRSSIFromDeviceDB(String address)
	{
		SdmHandler.gLogger.putt("getRSSIFromDeviceDB address =%s\n", address);
		return sqlHelperDevices.getColumnValue("main", "rssi", "device_addr", address);
	}

	/**
	 * Returns null when the helper is not open or when getDevice returns null. Otherwise it loads
	 * the full device and returns only its name; the two methods below work the same way for the
	 * serial number and the BLE name.
	 */
	public String getNameFromDB(String address)
	{
		String rsltStr = null;
		if (sqlHelperDevices.isOpened()) 
		{
			SioDevice device = getDevice(address);
			if (device != null) 
			{
				rsltStr = device.getDeviceName();
			}
		}

		return rsltStr;
	}
	
	public String getSNFromDB(String address)
	{
		String rsltStr = null;
		if (sqlHelperDevices.isOpened()) 
		{
			SioDevice device = getDevice(address);
			if (device != null) 
			{
				rsltStr = device.getDeviceSN();
			}
		}

		return rsltStr;
	}


	public String getBleNameFromDB(String address)
	{
		String rsltStr = null;
		if (sqlHelperDevices.isOpened()) 
		{
			SioDevice device = getDevice(address);
			if (device != null) 
			{
				rsltStr = device.getBleName();
			}
		}

		return rsltStr;
	}

	/**
	 * Starts at -1 and keeps it when the helper is not open or no device is returned. Because
	 * getDeviceFromCursor sets BLE type -1 for any device type other than 2 or 4, such devices
	 * also return -1 here.
	 */
	public int getBleTypeFromDB(String address)
	{
		int bleType = -1;
		if (sqlHelperDevices.isOpened())
		{
			SioDevice device = getDevice(address);
			if (device != null)
			{
				bleType = device.getBLEtype();
			}
		}

		return bleType;
	}
}
