package com.garrobex.nfcleadcapture.utils;

import android.content.ContentValues;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.serialdevicemanager.devicemanager.SQLiteHelper;

import java.util.ArrayList;

/**
 * Keeps each scanned value with its last scan time in the SQLite table "main" under FOLDER_PATH,
 * so the filter survives restarts.
 */
public class PersistentDataFilter extends DataFilter
{
    private final String DB_NAME = Constants.FOLDER_PATH + "/" + "persistent_filter.sql";
    private SQLiteHelper sqlHelper = null;

    public PersistentDataFilter() {
        MainActivity.gLogger.putt("PersistentDataFilter\n");
        String[] fields = {"N", "scan", "timestamp"};
        String[] types = {"INTEGER PRIMARY KEY AUTOINCREMENT", "VARCHAR", "int"};
        // If the database did not open, it is created with the table: N auto-increment key, scan
        // text, timestamp.
        sqlHelper = new SQLiteHelper(DB_NAME, false, true);
        if (!sqlHelper.isOpened()) {
            sqlHelper.createDB(DB_NAME);
            sqlHelper.createTable("main", fields, types);
        }
    }
    /**
     * Close filter
     */
    @Override
    public void closeFilter()
    {
        MainActivity.gLogger.putt("closeFilter\n");
        if (sqlHelper.isOpened())
            sqlHelper.closeDB();
    }

    /**
     * Clear saved data
     */
    @Override
    public void clearFilter()
    {
        MainActivity.gLogger.putt("PersistentDataFilter.clearFilter\n");
        if (sqlHelper.isOpened())
            sqlHelper.emptyTable("main");
    }

    /**
     * Return time of last scan
     * @param strData - scanned value
     */
    @Override
    protected Long getFilterTime(String strData) {
        MainActivity.gLogger.putt("getFilterTime for %s\n", strData);
        // Quotes are doubled by escapeSql. The value is compared exactly, case included.
        ArrayList<String[]> strValues = sqlHelper.select("main", "timestamp", "scan = '" + escapeSql(strData) + "'", false);
        Long l = null;
        // A null result means no stored row. Only the first matching row's timestamp is used.
        if (strValues != null) {
            String[] timestamps = strValues.get(0);
            MainActivity.gLogger.putt("found timestamp %s, %d\n", timestamps[0], Long.decode(timestamps[0]));
            l = Long.decode(timestamps[0]);
        }
        return  l;
    }
    /**
     * Update time of saved scan
     * @param strData - str data scan value
     * @param lTime - current time
     */
    @Override
    protected void updateFilterTime(String strData, long lTime) {
        MainActivity.gLogger.putt("updateFilterTime: %s\n", strData);
        // Updates the timestamp of every row whose scan equals the value exactly.
        sqlHelper.updateData("main", "timestamp", lTime, "scan = '" + escapeSql(strData) + "'");
        MainActivity.gLogger.putt("key is updated\n");
    }
    /**
     * Add scan to KB
     * @param strData - str data scan value
     * @param lTime - current time
     */
    @Override
    protected void insertData(String strData, long lTime) {
        MainActivity.gLogger.putt("insertData\n");
        ContentValues values = new ContentValues();
        values.put("scan", strData);
        values.put("timestamp", lTime);
        sqlHelper.insertData("main", values);
        MainActivity.gLogger.putt("key is inserted\n");
    }

    // doubles single quotes so the value stays inside the SQL string literal
    private static String escapeSql(String strValue) {
        // Example: it's becomes it''s. A null value stays null.
        return strValue == null ? null : strValue.replace("'", "''");
    }
}
