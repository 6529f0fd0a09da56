package com.garrobex.serialdevicemanager.settings;

import android.content.ContentValues;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SQLiteHelper;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

/**
 * A scan filter that persist the scan data on the device storage. That is, the filter 
 * is preferred to be long-lived so that the scan history can be kept even if the app is 
 * closed.
 * 
 * The filter-database is a sqlite table "main" with the columns N (autoincrement key),
 * scan (string) and timestamp (last-seen-time). The constructor creates the database
 * and the table if the database could not be opened.
 * 
 * Operations like insert and select are rather heavy comparable to a hashtable. 
 */
public class PersistentDataFilter2 extends DuplicateScanFilter {
	
	/**
	 * Set in the constructor, and used by every operation without a null check.
	 */
	private SQLiteHelper db = null;

	public PersistentDataFilter2() {
		SdmHandler.gLogger.putt("PersistentDataFilter\n");
		String[] columnNames = { "N", "scan", "timestamp" };
		String[] columnTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT", "VARCHAR", "int"};
		// Creates the database and the "main" table only when opening the existing file fails.
		db = new SQLiteHelper(ConstantsSdm.PERSISTENT_FILTER_DB, false, true);
		if (!db.isOpened()) {
			db.createDB(ConstantsSdm.PERSISTENT_FILTER_DB);
			db.createTable("main", columnNames, columnTypes);
		}
	}
	/**
	 * See DuplicateScanFilter for documentation about this one.
	 */
	@Override
	public void reset() {
		SdmHandler.gLogger.putt("closeFilter\n");
		// After reset the helper is closed, and clearEntries then does nothing.
		if (db.isOpened())
			db.closeDB();
	}
	/**
	 * See DuplicateScanFilter for documentation about this one.
	 */
	@Override
	public void clearEntries() {
		SdmHandler.gLogger.putt("PersistentDataFilter.clearFilter\n");
		if (db.isOpened())
			db.emptyTable("main");
	}
	/**
	 * See DuplicateScanFilter for documentation about this one.
	 * 
	 * The filterEntry is retrieved right here.
	 * 
	 * @param scan The key to look for.
	 * @return Null if not found, otherwise, the milliseconds-time when the entry key was last seen,
	 * 		as specified on updateKeyTime after call to insertKey. 
	 */
	@Override
	protected Long getLastSeenTime(String scan) {
		SdmHandler.gLogger.putt("PersistentDataFilter getFilterTime for %s\n",scan);
		// The scan is compared with = inside a quoted literal. Doubling quotes turns O'Neil into
		// 'O''Neil'.
		String where = "scan = '" + escapeQuotes(scan) + "'";
		ArrayList<String[]> rows = db.select("main", "timestamp", where, false);
		// A null result means not found. Only the first row's timestamp is used.
		if (rows != null) {
			String[] row = rows.get(0);
			SdmHandler.gLogger.putt("found timestamp %s, %d\n",row[0], Long.decode(row[0]));
			// Parses the stored text, e.g. "1500" gives 1500 ms.
			Long l = Long.decode(row[0]);
			return l;
		}
		return null;
	}
	/**
	 * See DuplicateScanFilter for documentation about this one.
	 */
	@Override
	protected void updateKeyTime(String scan, long timeMs) {
		SdmHandler.gLogger.putt("PersistentDataFilter updateFilterTime: %s\n", scan);
		/// ok. so now we shall update the values
		String where = "scan = '" + escapeQuotes(scan) + "'";
		// Updates the timestamp of every row matching the condition.
		db.updateData("main", "timestamp", timeMs, where);
		SdmHandler.gLogger.putt("key is updated\n");
	}
	/**
	 * See DuplicateScanFilter for documentation about this one.
	 */
	@Override
	protected void insertKey(String scan, long timeMs) {
		SdmHandler.gLogger.putt("PersistentDataFilter insertData\n");
		ContentValues row = new ContentValues();
		row.put("scan", scan);
		row.put("timestamp", timeMs);
		// Adds a new row without checking for an existing one with the same scan.
		db.insertData("main", row);
		SdmHandler.gLogger.putt("key is inserted\n");
	}

	// Doubles single quotes so the value stays inside the SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
