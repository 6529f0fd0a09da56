package com.garrobex.nfcleadcapture.grid;

import android.content.ContentValues;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

/**
 * Persistent data handles data, which is not related to some series of scans.
 * It is held in a separate DB file, in the table "data", whose first column
 * is the row number N.
 */
public class PersistentDataStorage {
    //Data will be saved to the FOLDER_PATH + DB_NAME
    public final static String DB_NAME = "global_grid";
    private SQLiteHelper mSqlHelper = null;
    /**
     * Row count, also the base for the next N: a new row gets N = m_iRows + 1.
     */
    private int m_iRows = 0;
    /*Row offset of the current session, rows are addressed relative to it*/
    private int m_iSessionOffs = 0;
    private String[] m_Headers = null;
    /**
     * True while the last added row has no data yet; addRow adds nothing until setData clears it.
     */
    private boolean m_bNewRowAdded = false;

    public PersistentDataStorage() {
        super();
    }

    /*
     * Open or creates DB
     *
     * @return true if data container created, otherwise - false
     */
    public boolean open() {
        MainActivity.gLogger.putt("PersistentDataStorage.open: %s\n", DB_NAME);

        if (mSqlHelper != null) {
            if (mSqlHelper.isOpened())
                mSqlHelper.closeDB();
        }

        mSqlHelper = new SQLiteHelper(Constants.FOLDER_PATH + "/" + DB_NAME + ".sql", false, true);

        if (!mSqlHelper.isOpened()) {
            // m_Headers stays null for a new DB, so setHeaders must run before addRow or setData.
            mSqlHelper.createDB(Constants.FOLDER_PATH + "/" + DB_NAME + ".sql");
            m_iRows = 0;
            m_iSessionOffs = 0;
        } else {
            m_iRows = mSqlHelper.getRowsNumber("data");
            MainActivity.gLogger.putt("persist DB has %d rows\n", m_iRows);
            //Start new session after the existing rows
            m_iSessionOffs = m_iRows;
            // Cleared so that the first addRow of the new session appends a row after the
            // existing ones.
            m_bNewRowAdded = false;
            m_Headers = mSqlHelper.getHeader("data");
        }

        return mSqlHelper.isOpened();
    }

    public void close() {
        MainActivity.gLogger.putt("PersistentDataStorage.close\n");

        if (mSqlHelper != null) {
            if (mSqlHelper.isOpened())
                mSqlHelper.closeDB();
        }
    }

    public void updateSessionOffsetRow() {
        MainActivity.gLogger.putt("PersistentDataStorage.updateSessionOffsetRow\n");
        m_iSessionOffs = m_iRows;
    }

    /*
     * Creates headers for columns, or recreates them, if one or more differs
     * from current
     *
     * @return false if nothing changed, otherwise - true
     */

    public boolean setHeaders(final String[] straHeaders) {
        MainActivity.gLogger.putt("PersistentDataStorage.setHeaders: %d\n", straHeaders.length);
        boolean bSetupHeaders = false;

        if (m_Headers != null) {
            if (m_Headers.length == straHeaders.length) {
                //Same size. Compare them
                for (int i = 0; i < straHeaders.length; i++) {
                    // Only a differing non-empty new header counts as a change; an empty new name
                    // never forces recreation.
                    if (!straHeaders[i].contentEquals(m_Headers[i]) &&
                            straHeaders[i] != null &&
                            straHeaders[i].length() > 0) {
                        bSetupHeaders = true;
                        break;
                    }
                }
            } else
                bSetupHeaders = true;
        } else
            bSetupHeaders = true;

        /*
         * Headers need to be (re)created
         */
        if (bSetupHeaders) {
            // A copy, so later edits to the caller's array do not change the stored headers.
            m_Headers = straHeaders.clone();

            /*
             * Stored data is dropped when headers change
             */
            if (mSqlHelper.isTablePresent("data"))
                mSqlHelper.deleteTable("data");

            //Create table
            String[] straTypes = new String[straHeaders.length];
            // Column 0 holds the int row number N, which all row addressing uses.
            straTypes[0] = "int";

            for (int i = 1; i < straTypes.length; i++) {
                straTypes[i] = "VARCHAR";
            }

            mSqlHelper.createTable("data", straHeaders, straTypes);
            m_iRows = 0;
            m_iSessionOffs = 0;
            m_bNewRowAdded = false;
        }

        return bSetupHeaders;
    }

    public void addRow() {
        MainActivity.gLogger.putt("PersistentDataStorage.addRow\n");
        /*
         * Add row only if data was set since the previous
         * row was added
         */
        if (m_bNewRowAdded == false) {
            ContentValues cv = new ContentValues();

            for (String strName : m_Headers)
                cv.putNull(strName);

            cv.put(m_Headers[0], m_iRows + 1);

            // Counters advance only when insertData does not return -1.
            if (mSqlHelper.insertData("data", cv) != -1) {
                m_iRows++;
                m_bNewRowAdded = true;
            }
        }
    }

    public void removeRow(int iRow) {
        if (iRow > m_iRows)
            return;

        if (mSqlHelper != null) {
            if (mSqlHelper.isOpened()) {
                // Rows are addressed as session offset plus iRow; e.g. offset 10, iRow 2 gives
                // N=12.
                mSqlHelper.deleteRow("data", "N=" + String.valueOf(m_iSessionOffs + iRow));
                // Later rows move down by one, so N stays contiguous and the next N is free.
                for (int n = m_iSessionOffs + iRow + 1; n <= m_iRows; n++)
                    mSqlHelper.updateData("data", m_Headers[0], String.valueOf(n - 1), "N = " + String.valueOf(n));
                m_iRows--;
            }
        }
    }

    public void setData(int iRow, int iCol, String strData) {
        MainActivity.gLogger.putt("PersistentDataStorage.setData\n");

        if (mSqlHelper != null) {
            // Null data is ignored. Any write clears the flag, so the next addRow appends a row.
            if (mSqlHelper.isOpened() && strData != null) {
                String condition = "N = " + String.valueOf(m_iSessionOffs + iRow);
                mSqlHelper.updateData("data", m_Headers[iCol], strData, condition);
                m_bNewRowAdded = false;
            }
        }
    }

    /*
     * Sets session offset to the current number of rows minus given offset, not below zero
     */
    public void setSessionOffset(int iOffset) {
        MainActivity.gLogger.putt("PersistentDataStorage.setSessionOffset: %d\n", iOffset);
        // E.g. 20 rows with iOffset 5 give offset 15; iOffset 25 gives 0.
        m_iSessionOffs = m_iRows - iOffset;

        if (m_iSessionOffs < 0)
            m_iSessionOffs = 0;
    }
}
