/*
 * Wraps one Android SQLiteDatabase connection and offers table creation, inserts, updates,
 * deletes, selects and schema checks on it, mostly by building SQL text from caller strings. The
 * constructor either creates or opens a database file, and every later call uses the shared myDB
 * connection, so a database must be opened or created first. closeDB ends the connection and
 * reopenLastDB opens the stored path again. Most methods check that myDB is non-null and open, log
 * SQLiteException through MainActivity.gLogger, and report failure by return value (false, -1, 0
 * or null) instead of throwing. Read methods either copy rows into arrays and close the cursor
 * themselves, or return an open Cursor that the caller must close.
 */
package com.garrobex.nfcleadcapture.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.garrobex.nfcleadcapture.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLiteHelper {

    /**
     * Path of the most recently opened or created database; openDB and createDB overwrite it, and
     * reopenLastDB reads it back.
     */
    private String m_DatabaseName = "";
    /**
     * The one connection shared by every method. It is null until an open or create succeeds, and
     * closeDB closes it without clearing it, so isOpened, not a null check, tells whether it can
     * be used.
     */
    private SQLiteDatabase myDB = null;

    public SQLiteHelper(String strDBName, boolean bCreate, boolean bUsePragma) {
        MainActivity.gLogger.putt("sdm.devicemanager.SQLiteHelper: %s\n", m_DatabaseName);
        m_DatabaseName = strDBName;
        if (bCreate) {
            createDB(strDBName);
        }
        else {
            openDB(strDBName, bUsePragma);
        }
    }

    /**
     * True only when a connection exists and has not been closed; after closeDB this turns false
     * while myDB stays non-null.
     */
    public boolean isOpened() {
        return (myDB != null) && (myDB.isOpen());
    }

    /**
     * Opens an existing file without the CREATE flag, so a missing file raises SQLiteException,
     * which is logged rather than thrown. NO_LOCALIZED_COLLATORS skips setting up the locale-based
     * collators. The result is judged from myDB after the attempt, so false means no open
     * connection is held.
     */
    public boolean openDB(String strDBName, boolean bUsePragma) {
        boolean bRes = true;
        m_DatabaseName = strDBName;
        MainActivity.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);
        try {
            myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            MainActivity.gLogger.putt("DB opened\n");
            // synchronous=OFF lets SQLite return without waiting for data to reach the disk, which
            // gives faster writes but less durability on power loss.
            if (bUsePragma) {
                myDB.execSQL("PRAGMA synchronous=OFF");
                myDB.execSQL("PRAGMA count_changes=OFF");
            }
        } catch (SQLiteException e) {
            MainActivity.gLogger.putt("Can't open DB: %s\n", e.toString());
        }
        if ((myDB == null) || (!myDB.isOpen())) {
            bRes = false;
        }
        return bRes;
    }

    public boolean reopenLastDB() {
        return openDB(m_DatabaseName, true);
    }

    /**
     * Attaches another database file under the fixed schema name userdb. The path is bound as a
     * parameter, so quotes in it need no escaping. Attaching again under the same name makes
     * SQLite throw, which is logged and returns false. myDB must be non-null.
     */
    public boolean attachDB(String strDBName) {
        boolean bRes = true;
        try {
            myDB.execSQL("attach database ? as userdb", new String[]{strDBName});
        } catch (SQLiteException e) {
            MainActivity.gLogger.putt("Can't attach DB: %s\n", e.toString());
            bRes = false;
        }
        return bRes;
    }

    public String getName() {
        return m_DatabaseName;
    }

    public boolean createDB(String strDBName) {
        m_DatabaseName = strDBName;
        MainActivity.gLogger.putt("SQLiteHelper.createDB: %s\n", m_DatabaseName);
        try {
            myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
            MainActivity.gLogger.putt("database created successfully\n");
        } catch (SQLiteException e) {
            MainActivity.gLogger.putt("Can't create DB: %s\n", e.toString());
            return false;
        }

        try {
            myDB.execSQL("PRAGMA encoding=\"UTF-16\";");
            myDB.execSQL("PRAGMA synchronous=OFF;");
            myDB.execSQL("PRAGMA count_changes=OFF;");
            myDB.execSQL("PRAGMA journal_mode=DELETE;");
        } catch (SQLiteException e) {
            MainActivity.gLogger.putt("Can't setup one or more PRAGMA: %s\n", e.toString());
        }
        return ((myDB != null)) ? true : false;
    }

    /**
     * Builds and runs CREATE TABLE from parallel lists, pairing fields.get(i) with
     * dataTypes.get(i). It returns false with no SQL run when the DB is not open, when either list
     * is null or when their sizes differ. It also returns false when SQLite rejects the statement,
     * for example because the table already exists.
     */
    public boolean createTable(String strTableName, ArrayList<String> fields, ArrayList<String> dataTypes) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.createTable\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                if ((fields == null) || (dataTypes == null) || (fields.size() != dataTypes.size())) {
                    MainActivity.gLogger.putt("fields not detected. quit\n");
                } else {
                    String strFieldName;
                    String strFieldType;
                    // begin build query to create table
                    String strFields = new String("(");
                    // Example: table leads with fields {"id", "e-mail"} and types {"INTEGER
                    // PRIMARY KEY", "TEXT"} gives CREATE TABLE leads (id INTEGER PRIMARY KEY,
                    // "e-mail" TEXT). Type strings are copied as written, so constraints can be
                    // included in them.
                    for (int i = 0; i < fields.size(); i++) {
                        strFieldName = fields.get(i);
                        strFieldType = dataTypes.get(i);
                        MainActivity.gLogger.putt("%s:%s\n", strFieldName, strFieldType);
                        if (i != 0) {
                            strFields += ", ";
                        }

                        // fields containing dashes ("-") must be protected by quotes
                        // also do nothing if already in quotes, otherwise we will have double quotes
                        if ((strFieldName.contains("-")) && (!strFieldName.contains("\"")))
                            strFields += "\"" + strFieldName + "\"";
                        else
                            strFields += strFieldName;
                        strFields += " " + strFieldType;
                    }
                    strFields += ")";
                    // The table name is concatenated unquoted, so a name with spaces or dashes
                    // must arrive already quoted.
                    String strSQL = "CREATE TABLE " + strTableName + " " + strFields;
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    try {
                        myDB.execSQL(strSQL);
                        bRes = true;
                    } catch (SQLiteException e) {
                        MainActivity.gLogger.putt("Can't create table: %s\n", e.toString());
                    }
                }
            }
        }
        return bRes;
    }

    /**
     * Reads the user_version number stored in the database header; setVersion writes it. Neither
     * checks myDB, so both need a created or opened connection.
     */
    public int getVersion() {
        return myDB.getVersion();
    }

    public void setVersion(int iVersion) {
        myDB.setVersion(iVersion);
    }

    /**
     * Array form of createTable, with the same pairing, quoting and failure rules; the lengths
     * must match or nothing is run.
     */
    public boolean createTable(String strTableName, String[] fields, String[] dataTypes) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.createTable1\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                if ((fields == null) || (dataTypes == null) || (fields.length != dataTypes.length)) {
                    MainActivity.gLogger.putt("fields not detected. quit\n");
                } else {
                    String strFieldName;
                    String strFieldType;
                    String strFields = new String("(");
                    for (int i = 0; i < fields.length; i++) {
                        strFieldName = fields[i];
                        strFieldType = dataTypes[i];
                        MainActivity.gLogger.putt("%s:%s\n", strFieldName, strFieldType);
                        if (i != 0) {
                            strFields += ", ";
                        }

                        // fields containing dashes ("-") must be protected by quotes
                        // also do nothing if already in quotes, otherwise we will have double quotes
                        if ((strFieldName.contains("-")) && (!strFieldName.contains("\"")))
                            strFields += "\"" + strFieldName + "\"";
                        else
                            strFields += strFieldName;
                        strFields += " " + strFieldType;
                    }
                    strFields += ")";
                    String strSQL = "CREATE TABLE " + strTableName + " " + strFields;
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    try {
                        myDB.execSQL(strSQL);
                        bRes = true;
                    } catch (SQLiteException e) {
                        MainActivity.gLogger.putt("Can't create table: %s\n", e.toString());
                    }
                }
            }
        }
        return bRes;
    }
    /**
     * Creates an FTS3 full-text virtual table with three fixed text columns (scan, prodno,
     * description), which can then be searched with MATCH. Nothing is done when myDB is null, and
     * an SQLiteException, for example for an existing table, propagates to the caller.
     */
    public void createTableFTS(String strTableName) {
        String strSQL;
        if (myDB != null) {
            strSQL = "CREATE VIRTUAL TABLE " + strTableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
            myDB.execSQL(strSQL);
        }
    }

    /**
     * Deletes every row but keeps the table and its schema, because a null where clause passed to
     * delete means all rows.
     */
    public void emptyTable(String strTableName) {
        MainActivity.gLogger.putt("SQLiteHelper.emptyTable\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    myDB.delete(strTableName, null, null);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't empty table: %s\n", e.toString());
                }
            }
        }
    }

    /**
     * Inserts all rows inside one transaction so they commit together. SQLiteDatabase.insert
     * reports a rejected row by returning -1 rather than throwing, so such rows are left out while
     * the rest still commit and true is returned. Only a thrown SQLiteException leaves the
     * transaction unmarked, so that endTransaction rolls it back. values must be non-null because
     * its length is logged before any check.
     */
    public boolean insertBulkData(String strTableName, android.content.ContentValues[] values) {
        boolean bRes = false;
        int i;
        MainActivity.gLogger.putt("insertBulkData\n");
        MainActivity.gLogger.putt("try to insert %d values\n", values.length);
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                myDB.beginTransaction();
                try {
                    for (i = 0; i < values.length; i++) {
                        myDB.insert(strTableName, null, values[i]);
                    }
                    myDB.setTransactionSuccessful();
                    bRes = true;
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't insert bulk data: %s\n", e.toString());
                } finally {
                    // endTransaction in finally commits only if setTransactionSuccessful ran;
                    // without this call an exception would leave the transaction open on the
                    // connection.
                    myDB.endTransaction();
                }
            }
        }
        return bRes;
    }
    /**
     * Starts a transaction on myDB. It must be paired with endTransaction on the same thread,
     * because Android ties a transaction to the thread that began it.
     */
    public void beginTransaction() {
        myDB.beginTransaction();
    }
    /**
     * Always marks the transaction successful before ending it, so this pair commits everything
     * done since beginTransaction; these two methods offer no rollback path.
     */
    public void endTransaction() {
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
    }
    /**
     * Returns the new row id, -1 when the database is not open, and 0 when insertOrThrow raises
     * SQLiteException (such as a constraint failure), so these two failure cases can be told
     * apart.
     */
    public long insertData(String strTableName, android.content.ContentValues values) {
        long rowID = -1;
        MainActivity.gLogger.putt("SQLiteHelper.insertData to table %s\n", strTableName);
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    rowID = myDB.insertOrThrow(strTableName, null, values);
                    MainActivity.gLogger.putt("inserted rowID=%d\n", rowID);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't insert data: %s\n", e.toString());
                    rowID = 0;
                }
            }
        }
        return rowID;
    }
    // bStripColumnN - remove column N from import values
    public long insertData(String strTableName, String[] straHeader, String[] values, boolean bStripColumnN) {
        // Pairs straHeader[i] with values[i - iStartField]. When bStripColumnN is set and the
        // first header is N (any case), header 0 is skipped and values start at header 1, so
        // values needs at least the header length minus iStartField entries. Example: header
        // {"N","Name","Tel/Fax"} and values {"Ann","555"} with the flag give Name=Ann and
        // "Tel/Fax"=555. Returns the row id, or -1 on a closed DB or a failed insert.
        long rowID = -1;
        MainActivity.gLogger.putt("SQLiteHelper.insertData to table1 %s\n", strTableName);
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                ContentValues cv = new ContentValues();
                int iStartField = 0;
                // The check reads the header text, not only the flag, so a header without a
                // leading N keeps all its columns even when stripping is requested.
                if (straHeader[0].equalsIgnoreCase("N") && bStripColumnN) {
                    iStartField = 1;
                }
                MainActivity.gLogger.putt("strip column N - %s\n", bStripColumnN ? "yes" :"no");
                MainActivity.gLogger.putt("Header has %d columns\n", straHeader.length);
                MainActivity.gLogger.putt("record has %d columns\n", values.length);
                for (int i = iStartField; i < straHeader.length; i++) {
                    // fields containing slashes ("/") or hashes ("#") must be protected by quotes
                    // also do nothing if already in quotes, otherwise we will have double quotes
                    if (((straHeader[i].contains("/")) || (straHeader[i].contains("#")))
                                                        && (!straHeader[i].startsWith("\"")))
                        straHeader[i] = "\"" + straHeader[i] + "\"";
                    // The quoted name is written back into straHeader, so the caller's array holds
                    // the quoted form afterwards; the startsWith check stops a second call from
                    // quoting it again.
                    cv.put(straHeader[i], values[i - iStartField]);
                }
                try {
                    rowID = myDB.insertOrThrow(strTableName, null, cv);
                    MainActivity.gLogger.putt("inserted rowID=%d\n", rowID);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't insert data: %s\n", e.toString());
                }
            }
        }
        return rowID;
    }

    /**
     * Runs one UPDATE per field inside a transaction, pairing straField[i] with straValue[i]. A
     * null entry is skipped and its column left unchanged. A failing UPDATE is only logged and the
     * rest still commit, because endTransaction always marks success. condition applies to every
     * UPDATE, and straField must be at least as long as straValue.
     */
    public void updateData(String strTableName, String straField[], String straValue[], String condition) {
        MainActivity.gLogger.putt("SQLiteHelper.updateData (row)\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                String strValue;
                String strField;
                beginTransaction();
                for (int i = 0; i < straValue.length; i++) {
                    strValue = straValue[i];
                    strField = straField[i];
                    if (strValue != null) {
                        String strSQL;
                        Object[] bindArgs;
                        // The text "null" in any case writes SQL NULL. Any other value is bound as
                        // a parameter, so the literal string "null" cannot be stored through this
                        // method.
                        if (strValue.equalsIgnoreCase("null")) {
                            strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + strValue;
                            bindArgs = new Object[0];
                        } else {
                            strSQL = "UPDATE " + strTableName + " SET " + strField + " = ?";
                            bindArgs = new Object[] {strValue};
                        }
                        // Without a condition the statement ends with a semicolon and updates
                        // every row in the table. Example: table t, field f, value "x" and a null
                        // condition give UPDATE t SET f = ?; with x bound.
                        strSQL += (condition != null) ? (" WHERE " + condition) : ";";
                        try {
                            myDB.execSQL(strSQL, bindArgs);
                        } catch (SQLiteException e) {
                            MainActivity.gLogger.putt("Can't update data: %s\n", e.toString());
                        }
                    }
                }
                endTransaction();
                MainActivity.gLogger.putt("SQLiteHelper.updateData - row [END]\n");
            }
        }
    }

    /**
     * Single-field form of the update above: "null" in any case becomes SQL NULL, other values are
     * bound, and a null condition updates all rows. strValue must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    public void updateData(String strTableName, String strField, String strValue, String condition) {
        MainActivity.gLogger.putt("SQLiteHelper.updateData\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                String strSQL;
                Object[] bindArgs;
                if (strValue.equalsIgnoreCase("null")) {
                    strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + strValue;
                    bindArgs = new Object[0];
                }
                else {
                    strSQL = "UPDATE " + strTableName + " SET " + strField + " = ?";
                    bindArgs = new Object[] {strValue};
                }
                strSQL += (condition != null) ? (" WHERE " + condition) : ";";
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                try {
                    myDB.execSQL(strSQL, bindArgs);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't update data: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("SQLiteHelper.updateData[END]\n");
            }
        }
    }

    /**
     * Updates the columns in values on rows matching condition. condition is passed with no
     * arguments, so it must not contain ? placeholders, and a null condition updates every row.
     */
    public void updateValues(String strTableName, ContentValues values, String condition) {
        MainActivity.gLogger.putt("SQLiteHelper.updateValues\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    myDB.update(strTableName, values, condition, null);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't update data: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("SQLiteHelper.updateData[END]\n");
            }
        }
    }
    /**
     * condition must hold exactly one ? placeholder, which is filled from selection; for example
     * condition "id = ?" with selection "7" updates the row whose id is 7. Returns the number of
     * rows changed, or 0 when the database is closed or SQLite throws.
     */
    public int updateValue(String strTableName, String strField, String strValue, String condition, String selection) {
        int rows = 0;
        MainActivity.gLogger.putt("SQLiteHelper.updateValue\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                ContentValues cv = new ContentValues();
                cv.put(strField, strValue);
                try {
                    rows = myDB.update(strTableName, cv, condition, new String[] {selection});

                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't update value: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("SQLiteHelper.updateValue rows = %d\n", rows);
                MainActivity.gLogger.putt("SQLiteHelper.updateValue[END]\n");
            }
        }
        return rows;
    }
    /**
     * The long is concatenated as a numeric literal, so no binding is needed. Example: lValue 42
     * with condition "N = 3" gives UPDATE t SET f = 42 WHERE N = 3.
     */
    public void updateData(String strTableName, String strField, long lValue, String condition) {
        MainActivity.gLogger.putt("SQLiteHelper.updateData - long value\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                String strSQL;
                 strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + lValue;

                strSQL += (condition != null) ? (" WHERE " + condition) : ";";
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                try {
                    myDB.execSQL(strSQL);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't update data: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("SQLiteHelper.updateData[END]\n");
            }
        }
    }

    /**
     * True only when at least one row was deleted; no match or any exception gives false. A null
     * myDB shows up as a NullPointerException, which the generic catch turns into false.
     */
    public boolean deleteRow(String strTableName, String strWhere) {
        boolean bRes = false;
        int iRes;
        MainActivity.gLogger.putt("DeleteRow: %s\n", strWhere);
        try {
            iRes = myDB.delete(strTableName, strWhere, null);
            MainActivity.gLogger.putt("Deletes %d rows\n", iRes);
            if (iRes > 0) {
                bRes = true;
            } else {
                bRes = false;
            }
        } catch (Exception e) {
            MainActivity.gLogger.putt("Delete rows exception: %s\n", e.toString());
        }
        return bRes;
    }

    /**
     * Runs all deletes in one transaction, committed only if no SQLiteException occurs. The result
     * is true only when every clause deleted at least one row: clauses "N=1" and "N=9", where no
     * row has N=9, return false while the N=1 delete still commits. An empty array returns true.
     */
    public boolean deleteBulkRows(String strTableName, String[] straWhere) {
        boolean bRes = true;
        int iRes;
        String strWhere;
        MainActivity.gLogger.putt("deleteBulkRows: %d\n", straWhere.length);
        myDB.beginTransaction();
        try {
            for (int i = 0; i < straWhere.length; i++) {
                strWhere = straWhere[i];
                iRes = myDB.delete(strTableName, strWhere, null);
                bRes &= ((iRes > 0) ? true : false);
            }
            myDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            MainActivity.gLogger.putt("Can't delete bulk data: %s\n", e.toString());
        } finally {
            myDB.endTransaction();
        }
        MainActivity.gLogger.putt("deleteBulkRows: done\n");
        return bRes;
    }

    /**
     * Drops the table if it exists. Nothing happens when myDB is null, and any SQL error
     * propagates to the caller.
     */
    public void deleteTable(String strTableName) {
        if (myDB != null) {
            myDB.execSQL("DROP TABLE IF EXISTS " + strTableName);
        }
    }

    /**
     * Column names come from the prepared SELECT, so an existing but empty table still yields its
     * header, while a missing table throws and leaves the result null. The name is wrapped in
     * double quotes unless it already contains one, so names with spaces work.
     */
    public String[] getHeader(String strTableName) {
        String[] lstFields = null;
        String strSQL;
        Cursor crs;
        if (myDB != null) {
            if (strTableName.contains("\"")) {
                strSQL = "SELECT * FROM " + strTableName + " LIMIT 1";
            }
            else {
                strSQL = "SELECT * FROM " + "\"" + strTableName + "\"" + " LIMIT 1";
            }
            try {
                crs = myDB.rawQuery(strSQL, null);
                lstFields = crs.getColumnNames().clone();
                crs.close();
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't get headers: %s\n", e.toString());
            }
        }
        return lstFields;
    }

    /**
     * Returns the largest value in column N, not a row count: rows with N values 1, 2 and 5 give
     * 5. An empty table makes max return NULL and so gives 0, as does a closed DB or a failed
     * query. The table must have an N column.
     */
    public int getRowsNumber(String strTableName) {
        int i = 0;
        int iCount = 0;
        String strSQL;
        MainActivity.gLogger.putt("SQLiteHelper.getRowsNumber\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            strSQL = "SELECT max(N) from " + strTableName;
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                Cursor crs;
                try {
                    crs = myDB.rawQuery(strSQL, null);
                    if ((crs != null) && (crs.getCount() != 0)) {
                        if (crs.moveToPosition(0)) {
                            String strValue;
                            strValue = crs.getString(0);
                            // The max comes back as text and is parsed with parseInt; a value
                            // outside int range or a non-numeric N raises NumberFormatException,
                            // which the SQLiteException catch does not handle.
                            if (strValue != null)
                                iCount = Integer.parseInt(strValue);
                        }
                    }
                    crs.close();
                }
                catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("detected %d rows in DB\n", iCount);
                i = iCount;
            }
        }
        return i;
    }

    /**
     * Calculates non-null rows in given DB column
     */
    public int getFilledRowsNumber(String table, String columnName) {
        // Counts the rows whose column is not NULL; for example, 3 of 5 rows holding a phone value
        // give 3. Returns -1 when the database is closed or the query fails, so -1 and 0 mean
        // different things. Table and column names are concatenated unquoted.
        int i = -1;
        int iCount = -1;
        MainActivity.gLogger.putt("SQLiteHelper.getFilledRowsNumber\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            String strSQL = "SELECT Count(*) FROM " + table + " WHERE " +
                    columnName + " NOT NULL";
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                Cursor crs;
                try {
                    crs = myDB.rawQuery(strSQL, null);
                    if ((crs != null) && (crs.getCount() != 0)) {
                        if (crs.moveToPosition(0)) {
                            String strValue;
                            strValue = crs.getString(0);
                            if (strValue != null)
                                iCount = Integer.parseInt(strValue);
                        }
                    }
                    crs.close();
                }
                catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
                }
                MainActivity.gLogger.putt("detected %d rows in DB\n", iCount);
                i = iCount;
            }
        }
        return i;
    }

    /**
     * Returns every row as a String array, with SQL NULL turned into the text "NULL". Returns
     * null, not an empty list, when nothing matched, the DB is closed or the query failed.
     * bSortDesc orders by a column named N, so the table needs that column. strWhat and strWhere
     * are inserted as raw SQL.
     */
    public ArrayList<String[]> select(String strTableName, String strWhat, String strWhere, boolean bSortDesc) {
        int iRowNum;
        ArrayList<String[]> lstValues = null;
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            String strSQL = "SELECT " + strWhat + " FROM " + strTableName;
            if (strWhere != null) {
                strSQL += " WHERE " + strWhere;
            }
            if (bSortDesc) {
                strSQL += " ORDER BY \"N\" DESC";
            }
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    Cursor crs = myDB.rawQuery(strSQL, null);
                    iRowNum = crs.getCount();
                    if (iRowNum > 0) {
                        MainActivity.gLogger.putt("found %d rows\n", iRowNum);
                        lstValues = new ArrayList<String[]>();
                        for (int i = 0; i < iRowNum; i++) {
                            if (crs.moveToPosition(i)) {
                                String[] row = new String[crs.getColumnCount()];
                                for (int j = 0; j < crs.getColumnCount(); j++) {
                                    String strT = crs.getString(j);
                                    if (strT != null)
                                        row[j] = strT;
                                    else
                                        row[j] = "NULL";
                                }
                                lstValues.add(row);
                            }
                        }
                    } else {
                        MainActivity.gLogger.putt("Didn't find any row\n");
                    }
                    crs.close();
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
                }
            }
        }
        return lstValues;
    }

    /**
     * Like select, but reads each column with getInt. bSortDesc sorts by the first selected
     * column, so strWhat "N, count" orders by N. Returns null when no row matched or on failure.
     */
    public ArrayList<int[]> selectInt(String strTableName, String strWhat, String strWhere, boolean bSortDesc) {
        int iRowNum;
        ArrayList<int[]> lstValues = null;
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            String strSQL = "SELECT " + strWhat + " FROM " + strTableName;
            if (strWhere != null) {
                strSQL += " WHERE " + strWhere;
            }
            if (bSortDesc) {
                strSQL += " ORDER BY 1 DESC";
            }
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    Cursor crs = myDB.rawQuery(strSQL, null);
                    iRowNum = crs.getCount();
                    if (iRowNum > 0) {
                        MainActivity.gLogger.putt("found %d rows\n", iRowNum);
                        lstValues = new ArrayList<int[]>();
                        for (int i = 0; i < iRowNum; i++) {
                            if (crs.moveToPosition(i)) {
                                int[] row = new int[crs.getColumnCount()];
                                for (int j = 0; j < crs.getColumnCount(); j++) {
                                    row[j] = crs.getInt(j);
                                }
                                lstValues.add(row);
                            }
                        }
                    } else {
                        MainActivity.gLogger.putt("Didn't find any row\n");
                    }
                    crs.close();
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
                }
            }
        }
        return lstValues;
    }

    /**
     * The table name is always wrapped in double quotes, so it must not arrive already quoted.
     * Returns an open cursor that the caller must close, or null when there are no rows, the DB is
     * closed or the query fails. An empty-result cursor is closed here before null is returned.
     */
    public Cursor selectCursor(String strTableName, String strWhat, String strWhere, boolean bSortDesc) {
        int iRowNum;
        Cursor crs = null;
        MainActivity.gLogger.putt("SQLiteHelper.selectCursor\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            String strSQL = "SELECT " + strWhat + " FROM \"" + strTableName + "\"";
            if (strWhere != null) {
                strSQL += " WHERE " + strWhere;
            }
            if (bSortDesc) {
                strSQL += " ORDER BY 1 DESC";
            }
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    crs = myDB.rawQuery(strSQL, null);
                    iRowNum = crs.getCount();
                    if (iRowNum == 0) {
                        MainActivity.gLogger.putt("Didn't find any row\n");
                        crs.close();
                        crs = null;
                    } else {
                        MainActivity.gLogger.putt("found rows: %d\n", iRowNum);
                    }
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
                }
            }
        }
        return crs;
    }

    /**
     * Quotes the table name only when it has a space and no quote yet. Unlike selectCursor, an
     * empty result still returns the open cursor, so callers check getCount and always close it.
     */
    public Cursor selectColumnCursor(String strTableName, String strWhat, String strWhere) {
        String strSQL;
        Cursor crs = null;
        MainActivity.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
        } else {
            if (strTableName.contains(" ") && !strTableName.contains("\""))
                strSQL = "SELECT " + strWhat + " FROM \"" + strTableName + "\"";
            else
                strSQL = "SELECT " + strWhat + " FROM " + strTableName;
            if (strWhere != null) {
                strSQL += " WHERE " + strWhere;
            }
            if (!myDB.isOpen()) {
                MainActivity.gLogger.putt("database is not opened\n");
            } else {
                try {
                    MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                    crs = myDB.rawQuery(strSQL, null);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't do selection: %s exception = %s\n", strSQL, e.toString());
                }
            }
        }
        return crs;
    }
    /**
     * Builds the query through SQLiteQueryBuilder: columnMap maps requested column names to the
     * SQL used for them, and strArgs fill the ? placeholders in selection. Returns a cursor
     * already moved to its first row, or null when the query throws or finds nothing. The caller
     * reads the first row before calling moveToNext and closes any non-null cursor.
     */
    public Cursor query(String strTable, String selection, String[] strArgs, String[] columns,
                                                    Map<String, String> columnMap) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(strTable);
        builder.setProjectionMap(columnMap);
        Cursor cursor = null;
        try {
            cursor = builder.query(myDB, columns, selection, strArgs, null, null, null);
        } catch (Exception e) {
            MainActivity.gLogger.putt("query exception: %s\n", e.toString());
        }
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    /**
     * Reads only column 0 of each row, so strWhat should name a single column. Returns one string
     * per row, or null when nothing matched. The cursor from selectColumnCursor is closed here.
     */
    public String[] selectColumn(String strTableName, String strWhat, String strWhere) {
        Cursor crs;
        String[] lstValues = null;
        MainActivity.gLogger.putt("SQLiteHelper.selectColumn\n");
        crs = selectColumnCursor(strTableName, strWhat, strWhere);
        if (crs != null) {
            int iRowNum = crs.getCount();
            if (iRowNum > 0) {
                MainActivity.gLogger.putt("found %d rows\n", iRowNum);
                lstValues = new String[iRowNum];
                for (int i = 0; i < iRowNum; i++) {
                    if (crs.moveToPosition(i)) {
                        lstValues[i] = crs.getString(0);
                    }
                }
            } else {
                MainActivity.gLogger.putt("Didn't find any row\n");
            }
            crs.close();
        }
        return lstValues;
    }

    /**
     * Closes the connection but keeps myDB and the stored name, so isOpened returns false
     * afterwards and reopenLastDB can open the same file again.
     */
    public void closeDB() {
        MainActivity.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);
        if ((myDB != null) && (myDB.isOpen())) {
            myDB.close();
        }
    }

    /**
     * Checks whether the table exists by asking getHeader for its columns; an empty table still
     * counts as present, and a closed connection gives false.
     */
    public boolean isTablePresent(String strTable) {
        boolean bRes = false;
        String[] strTmp;
        if ((myDB != null) && (myDB.isOpen())) {
            strTmp = getHeader(strTable);
            if (strTmp != null)
                bRes = true;
        }
        return bRes;
    }

    /*
     * Sets output destination
     */
    public boolean setOutputDest(String strOutput) {
        // Passes ".output" followed by strOutput to execSQL, and returns true only if that call
        // does not throw. Returns false when the DB is closed; myDB must be non-null.
        MainActivity.gLogger.putt("SQLiteHelper.setOutputDest\n");
        boolean bRes = false;
        String strSQL = ".output " + strOutput;
        if (myDB.isOpen()) {
            try {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                myDB.execSQL(strSQL);
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't set output destination: %s\n", e.toString());
            }
        }
        return bRes;
    }
    /**
     * strSQL, with the path inlined, is only logged. The executed statement binds strDB as a
     * parameter and concatenates strAsName as the schema name. Tables there are then reached as
     * strAsName.table until detachDatabase is called with that name. Returns false when the DB is
     * closed or the attach fails.
     */
    public boolean attachDatabase(String strDB, String strAsName) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.attachDatabase\n");
        String strSQL = "ATTACH DATABASE \"" + strDB + "\" AS " + strAsName;
        if (myDB.isOpen()) {
            try {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                myDB.execSQL("attach database ? as "+strAsName,
                                    new String[] {strDB});
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't attach DB: %s\n", e.toString());
            }
        }
        return bRes;
    }
    /**
     * strDB here is the schema name given at attach time, not the file path: the strAsName used in
     * attachDatabase, or userdb from attachDB.
     */
    public boolean detachDatabase(String strDB) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.detachDatabase\n");
        if (myDB.isOpen()) {
            try {
                myDB.execSQL("detach database ?", new String[] {strDB});
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't detach DB: %s\n", e.toString());
            }
        }
        return bRes;
    }
    /*
     * Copy source table into destination table
     */
    public boolean copyTable(String strTableSrc, String strTableDst, String strSelection, String strWhere) {
        // Copies rows with INSERT INTO dst SELECT, so strSelection must produce the destination's
        // columns in order. Example: src leads, dst leads_backup, selection "*" and where "N > 10"
        // copy every column of the rows whose N is above 10. Table names may carry a schema prefix
        // such as userdb.leads to copy across attached databases.
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.copyTable\n");
        String strSQL = "INSERT INTO " + strTableDst + " SELECT " + strSelection + " FROM " + strTableSrc;
        if (strWhere != null)
            strSQL += " WHERE " + strWhere;
        if (myDB.isOpen()) {
            try {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                myDB.execSQL(strSQL);
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't do selection: %s\n", e.toString());
            }
        }
        return bRes;
    }

    /**
     * Appends a column to an existing table, and SQLite fills it with NULL for existing rows.
     * Returns false when the database is closed or the ALTER fails, for example when the column
     * already exists. myDB must be non-null.
     */
    public boolean addColumn(String strTable, String strName, String strType) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.addCOlumn\n");
        String strSQL = "ALTER TABLE " + strTable + " ADD " + strName + " " + strType;
        if (myDB.isOpen()) {
            try {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                myDB.execSQL(strSQL);
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't add column: %s\n", e.toString());
            }
        }
        return bRes;
    }

    /**
     * Lists every name in sqlite_master whose type is table, in cursor order. This covers the main
     * database only, not attached ones. No open check is made, so a live connection is required.
     */
    public List<String> getTablesName() {
        List<String> tblNames = new ArrayList<>();
        Cursor c = myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        if (c.moveToFirst()) {
            while ( !c.isAfterLast() ) {
                tblNames.add( c.getString( c.getColumnIndex("name")) );
                c.moveToNext();
            }
        }
        c.close();
        return tblNames;
    }

    public boolean isColumnExist(String strTableName, String strColumnName){
        MainActivity.gLogger.putt("SQLiteHelper. isColumnExist table =%s, column =%s\n", strTableName, strColumnName);
        boolean isExist = false;
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
            return isExist;
        } else {
            if (myDB.isOpen()) {
                Cursor res = null;
                try {
                    int iRowNum;
                    res = myDB.rawQuery("PRAGMA table_info(" + strTableName + ")",null);
                    iRowNum = res.getCount();
                    if (iRowNum > 0) {
                        MainActivity.gLogger.putt("found %d rows\n", iRowNum);
                        for (int i = 0; i < iRowNum; i++) {
                            if (res.moveToPosition(i)) {
                                String value = res.getString(1);
                                // Returning from inside try still runs finally, so the cursor is
                                // also closed when the column is found.
                                if (value.equals(strColumnName)) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't read is Column Exist: %s\n", e.toString());
                } finally {
                    if (res != null) res.close();
                }
            }
        }
        return isExist;
    }

    /**
     * Writes the int as a literal into every row matching where. where is always appended after
     * WHERE, so it is required. Every exception is caught and logged, so callers get no failure
     * signal.
     */
    public void setColumnValue(String strTableName, String strColumnName, int value, String where){
        MainActivity.gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where =%s value =%d\n", strTableName, strColumnName, where, value);
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
            return;
        } else {
            if (myDB.isOpen()) {
                try {
                    myDB.execSQL("UPDATE " + strTableName + " SET " + strColumnName + " = " + value
                            + " WHERE " + where);
                } catch (SQLiteException e) {
                    MainActivity.gLogger.putt("Can't setColumnValue SQLiteException: %s\n", e.toString());
                }
                catch (Exception e) {
                    MainActivity.gLogger.putt("Can't setColumnValue Exception: %s\n", e.toString());
                }
            }
        }
    }

    /**
     * Reads strColumnName from the first row where whereColumn equals the bound where value; for
     * example ("leads", "synced", "id", "7") reads synced for id 7. Returns -1 when there is no
     * match, the value is NULL, the DB is closed or the query fails, so a stored -1 cannot be told
     * apart from those cases.
     */
    public int getColumnValue(String strTableName, String strColumnName, String whereColumn, String where){
        MainActivity.gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where%s\n", strTableName, strColumnName, where);
        int value = -1;
        if (myDB == null) {
            MainActivity.gLogger.putt("Opps! DB not opened!\n");
            return value;
        } else {
            if (myDB.isOpen()) {
                Cursor cur = null;
                try {
                    String[] args = new String[]{where};
                    cur = myDB.rawQuery("SELECT " + strColumnName + " FROM " + strTableName
                                    + " WHERE "+ whereColumn + " = ?",args);
                    // Only the first matching row is read when several rows share the where value.
                    if (cur.moveToFirst()){
                        if (!cur.isNull(0)) {
                            value = cur.getInt(0);
                            MainActivity.gLogger.putt("SQLiteHelper. getColumnValue value = %d\n", value);
                            return value;
                        }
                    }
                } catch (Exception e) {
                    MainActivity.gLogger.putt("Can't read getColumnValue: %s\n", e.toString());
                } finally {
                    if (cur != null) cur.close();
                }
            }
        }
        return -1;
    }

    /**
     * NOT NULL with a DEFAULT lets SQLite add the column to a table that already has rows, giving
     * each of them the default. The default is wrapped in single quotes, so ("leads", "synced",
     * "INTEGER", "0") gives ALTER TABLE leads ADD synced INTEGER NOT NULL DEFAULT '0', and
     * defaultValue must not contain a single quote.
     */
    public boolean addColumnWithDefaultValue(String strTable, String strName, String strType, String defaultValue) {
        boolean bRes = false;
        MainActivity.gLogger.putt("SQLiteHelper.addColumnWithDefaultValue\n");
        String strSQL = "ALTER TABLE " + strTable + " ADD " + strName + " " + strType + " NOT NULL DEFAULT '"+ defaultValue + "'";
        if (myDB.isOpen()) {
            try {
                MainActivity.gLogger.putt("SQL: %s\n", strSQL);
                myDB.execSQL(strSQL);
                bRes = true;
            } catch (SQLiteException e) {
                MainActivity.gLogger.putt("Can't add column: %s\n", e.toString());
            }
        }
        return bRes;
    }
}
