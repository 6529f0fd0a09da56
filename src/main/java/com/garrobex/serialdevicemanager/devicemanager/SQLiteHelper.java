/*
 * Wraps one SQLite connection, held in myDB, and gives the rest of the program string-built
 * helpers to create, fill, query, update and drop tables, with each call logged through
 * SdmHandler.gLogger. The constructor either creates or opens the file, and every later call works
 * on that same connection until closeDB or another openDB replaces it. Most methods first check
 * that the connection exists and is open, then catch SQLiteException, log it, and return false,
 * -1, 0 or null rather than throwing. Table names, columns and WHERE clauses are pasted into the
 * SQL text, so callers must pass valid SQL fragments. Only a few paths bind values with
 * placeholders.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLiteHelper {
	/**
	 * Path of the current database file; openDB, createDB and the constructor overwrite it, and
	 * reopenLastDB reads it back.
	 */
	private String m_DatabaseName = "";
	/**
	 * The single live connection shared by every method; null until a create or open succeeds, and
	 * left null if openDB fails after closing the previous one.
	 */
	private SQLiteDatabase myDB = null;
	
	/**
	 * createFlag picks the path: true calls createDB, which ignores optimize, and false calls
	 * openDB, which applies it. The boolean results are dropped, so callers must check isOpened
	 * afterwards.
	 */
	public SQLiteHelper(String rcsName, boolean createFlag, boolean optimize)
	{
		m_DatabaseName = rcsName;
		SdmHandler.gLogger.putt("sdm.devicemanager.SQLiteHelper: %s\n", m_DatabaseName);
		if(createFlag)
			createDB(m_DatabaseName);
		else
			openDB(m_DatabaseName, optimize);
	}

	public boolean isOpened(){
		if ((myDB != null) && (myDB.isOpen()))
			return true;
		return false;
	}
	
	/**
	 * Returns false at once if the file is missing, and in that case the existing connection is
	 * left untouched. Otherwise it closes any open connection before opening the new one, so a
	 * failed open leaves myDB null.
	 */
	public boolean openDB(String rcsName, boolean optimize)
	{
		m_DatabaseName = rcsName;
		SdmHandler.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);
		File hf = new File(m_DatabaseName);
		if (!hf.exists()) {
			SdmHandler.gLogger.putt("SQLiteHelper.openDB. File not exists\n");
			return false;
		}
		if ((myDB != null) && (myDB.isOpen()))
			myDB.close();
		myDB = null;
		try {
			// NO_LOCALIZED_COLLATORS lets the file open without the Android locale collation
			// setup; the file must already exist, because openDatabase with these flags does not
			// create it.
			myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			SdmHandler.gLogger.putt("DB opened\n");
			if(optimize)
			{
				myDB.execSQL("PRAGMA synchronous=OFF");
				myDB.execSQL("PRAGMA count_changes=OFF");
			}
		} catch (SQLiteException se ) {
			SdmHandler.gLogger.putt("Can't open DB: %s\n", se.toString());
		}	
		if((myDB != null) && (myDB.isOpen()))
			return true;
		else 
			return false;
	}	// openDB

	public boolean reopenLastDB(){
		return openDB(m_DatabaseName, true);
	}
	
    /**
     * Attaches the given file under the fixed schema name userdb, so its tables are reached as
     * userdb.table. The path is bound as a parameter, not pasted into the SQL.
     */
    public boolean attachDB(String rcsDB)
    {
		boolean retVal = true;
		
		try {
			myDB.execSQL("attach database ? as userdb", new String[] {rcsDB} );
		} catch (SQLiteException se) {
			SdmHandler.gLogger.putt("Can't attach DB: %s\n", se.toString());
			retVal = false;
		}

		return retVal;
    }

    public String getName(){
    	return m_DatabaseName;
    }
    
	public boolean createDB(String rcsName)
	{
		boolean retVal = true;
		m_DatabaseName = rcsName;
		SdmHandler.gLogger.putt("SQLiteHelper.createDB: %s\n", m_DatabaseName);
		try {
			myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
			SdmHandler.gLogger.putt("database created successfully\n");
		}catch(SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't create DB: %s\n", se.toString());
		    return false;
		}
		try{
			myDB.execSQL("PRAGMA encoding=\"UTF-16\";");
			myDB.execSQL("PRAGMA synchronous=OFF;");
			myDB.execSQL("PRAGMA count_changes=OFF;");
			// DELETE journal mode removes the rollback journal file after each transaction.
			myDB.execSQL("PRAGMA journal_mode=DELETE;");
		}catch(SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't setup one or more PRAGMA: %s\n", se.toString());
		}
		if(myDB == null)
			retVal = false;
		
		return retVal;
	}	// createDB

	/**
	 * Builds the column list from two parallel lists that must have the same length. For example,
	 * fields {id, part-no} with types {INTEGER, TEXT} gives CREATE TABLE t (id INTEGER, "part-no"
	 * TEXT). Returns false if the table already exists or the SQL is rejected.
	 */
	public boolean createTable(String tableName, ArrayList <String> fields, ArrayList <String> types)
	{
		boolean retVal = false;
		
		SdmHandler.gLogger.putt("SQLiteHelper.createTable\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else if((fields == null) || (types == null) || (fields.size() != types.size()))
			SdmHandler.gLogger.putt("fields not detected. quit\n");
		else
		{
			String sNew = new String("(");
			
			for(int i = 0; i < fields.size(); i++)
			{
				String rFieldName = fields.get(i);
				String rTypeName = types.get(i);
				
				SdmHandler.gLogger.putt("%s:%s\n", rFieldName, rTypeName);
				
				if(i != 0)
					sNew += ", ";
				// field names with a dash must be quoted
				if((rFieldName.contains("-")) && (!rFieldName.contains("\"")))
					sNew += "\""+rFieldName+"\"";
				else
					sNew += rFieldName;
				sNew += " "+rTypeName;
			}
			sNew += ")";
			
			String sql = "CREATE TABLE "+tableName+" "+sNew;
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			
			try{
				myDB.execSQL(sql);
				retVal = true;
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't create table: %s\n", se.toString());
			}
		}
		
		return retVal;
	}	// createTable

	/**
	 * Reads SQLite's user_version header value, which starts at 0 in a new file; a null connection
	 * throws here.
	 */
	public int getVersion(){
		return myDB.getVersion();
	}

	public void setVersion(int version){
		myDB.setVersion(version);
	}

	/**
	 * Same builder as the list version, for parallel arrays, with the same rules for quoting
	 * dashed names and matching lengths.
	 */
	public boolean createTable(String tableName,
								final String[] fields, final String[] types){
		boolean retValue = false;

		SdmHandler.gLogger.putt("SQLiteHelper.createTable1\n");
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else if((fields == null) || (types == null) || (fields.length != types.length))
			SdmHandler.gLogger.putt("fields not detected. quit\n");
		else{
			String sNew = new String("(");
			String rFieldName, rTypeName;
			for(int i = 0; i < fields.length; i++){
				rFieldName = fields[i];
				rTypeName = types[i];
				SdmHandler.gLogger.putt("%s:%s\n", rFieldName, rTypeName);
				if(i != 0)
					sNew += ", ";
				// field names with a dash must be quoted
				if((rFieldName.contains("-")) && (!rFieldName.contains("\"")))
					sNew += "\""+rFieldName+"\"";
				else
					sNew += rFieldName;
				sNew += " "+rTypeName;
			}//for
			
			sNew += ")";
			String sql = "CREATE TABLE "+tableName+" "+sNew;
			SdmHandler.gLogger.putt("SQL: %s\n", sql);

			try{				
				myDB.execSQL(sql);				
				retValue = true;
			}catch (SQLiteException se ) {			    
			    SdmHandler.gLogger.putt("Can't create table: %s\n", se.toString());			    
			}
		}
		return retValue;
	}	// createTable

/**
 * Creates an FTS3 full-text virtual table with three fixed text columns. Nothing is caught here,
 * so a SQLiteException, for example when the table already exists, reaches the caller.
 */
public void createTableFTS(String tableName){
	if(myDB != null){
    	String sql = "CREATE VIRTUAL TABLE "+tableName+" USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
        myDB.execSQL(sql);
	}
	}
	
/**
 * A delete with a null WHERE removes every row but keeps the table and its schema.
 */
public void emptyTable(String tableName)
	{
		SdmHandler.gLogger.putt("SQLiteHelper.emptyTable\n");
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else
		{
			try{
				myDB.delete(tableName, null, null);
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't empty table: %s\n", se.toString());
			}
		}
	}	// emptyTable

	/**
	 * Runs all inserts in one transaction, which is far faster than committing each row.
	 * SQLiteDatabase.insert reports a rejected row by returning -1 instead of throwing, so such
	 * rows are skipped silently and the rest still commit with true.
	 */
	public boolean insertBulkData(String tableName, ContentValues [] bulkValues)
	{
		SdmHandler.gLogger.putt("insertBulkData\n");
		boolean retValue = false;
		
		SdmHandler.gLogger.putt("try to insert %d values\n", bulkValues.length);
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else
		{
			myDB.beginTransaction();
			try{
				for(int i = 0; i < bulkValues.length; i++)
				{
					ContentValues rValues = bulkValues[i];
					myDB.insert(tableName, null, rValues);
				}
				myDB.setTransactionSuccessful();
				retValue = true;
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't insert bulk data: %s\n", se.toString());
			}
			finally
			{
				// endTransaction commits only when setTransactionSuccessful was reached; after a
				// caught exception it rolls back every insert in the batch.
				myDB.endTransaction();
			}
		}
		
		return retValue;
	}	// insertBulkData
	
	/**
	 * Must be paired with endTransaction below; nested pairs join the outer transaction.
	 */
	public void beginTransaction(){
		myDB.beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful before ending it, so whatever ran since
	 * beginTransaction is committed, including work that follows caught errors.
	 */
	public void endTransaction(){
		myDB.setTransactionSuccessful();
		myDB.endTransaction();
	}
	
	/**
	 * Returns the new rowid, or -1 if the connection is not open. A failed insert returns 0, not
	 * -1, so callers telling failure from success must treat both values as failure.
	 */
	public long insertData(String tableName, ContentValues values){
 		long PK = -1;
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else{
			try{
				PK = myDB.insertOrThrow(tableName, null, values);
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't insert data: %s\n", se.toString());
			    PK = 0;
			}
		}
		
		return PK;
	}	// insertData

	/**
	 * Maps one parsed record onto header names. With stripN set and a first header of N, header i
	 * takes rData[i-1]: fields {N, a, b} with rData {x, y} inserts a=x and b=y. rData needs at
	 * least as many entries as the headers used, or indexing runs past its end.
	 */
	public long insertData(String tableName, String[] fields,
								String[] rData, final boolean stripN){
		long PK = -1;
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else{
			ContentValues rRowData = new ContentValues();
			int iStartAt = 0;
			if((fields[0].equalsIgnoreCase("N")) && (stripN))
				iStartAt = 1;
			
			SdmHandler.gLogger.putt("strip column N - %s\n", (stripN?"yes":"no"));
			SdmHandler.gLogger.putt("Header has %d columns\n", fields.length);
			SdmHandler.gLogger.putt("record has %d columns\n", rData.length);
			
			for(int i = iStartAt; i < fields.length; i++)
			{
				// Names that contain / or # are quoted in place, which also changes the caller's
				// fields array, so a second call sees names that already start with a quote and
				// leaves them alone.
				if(((fields[i].contains("/")) || (fields[i].contains("#"))) && (!fields[i].startsWith("\"")))
					fields[i] = "\"" + fields[i] + "\"";
				
				rRowData.put(fields[i], rData[i-iStartAt]);
			}
			
			try{
				PK = myDB.insertOrThrow(tableName, null, rRowData);
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't insert data: %s\n", se.toString());
			    // Unlike the ContentValues overload, a failed insert here returns -1.
			    PK = -1;
			}
		}
		
		return PK;
	}	// insertData
	
	/**
	 * Runs one UPDATE per key/value pair inside a single transaction that is always committed. A
	 * null value skips its key, and the text null in any case sets SQL NULL: keys {a, b} with
	 * values {null, "NULL"} runs only SET b = NULL.
	 */
	public void updateData(String tableName, String[] keys, String[] values, String where)
	{
		SdmHandler.gLogger.putt("SQLiteHelper.updateData (row)\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else
		{
			beginTransaction();
			
			for(int i = 0; i < values.length; i++)
			{
				String value = values[i];
				String key = keys[i];
				
				if(value != null)
				{
					boolean isNull = value.equalsIgnoreCase("null");
					String sql = "";
					if(isNull)
						sql = "UPDATE "+tableName+" SET "+key+" = NULL";
					else
						sql = "UPDATE "+tableName+" SET "+key+" = ?";
						
					// When where is null the statement gets no WHERE, so every row of the table is
					// updated.
					sql += (where != null) ? " WHERE "+where : ";";
					
					try{
						if(isNull)
							myDB.execSQL(sql);
						else
							myDB.execSQL(sql, new Object[] {value});
					}catch (SQLiteException se ) {
					    SdmHandler.gLogger.putt("Can't update data: %s\n", se.toString());
					}
				}
			}

			endTransaction();
			
			SdmHandler.gLogger.putt("SQLiteHelper.updateData - row [END]\n");
		}
	}	// updateData
	
	/**
	 * Single-column form of the update above, with no transaction. The value is bound as a
	 * parameter unless it equals null ignoring case, which writes SQL NULL. A null value throws on
	 * equalsIgnoreCase.
	 */
	public void updateData(String tableName, String key, String value, String where)
	{
		SdmHandler.gLogger.putt("SQLiteHelper.updateData\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else
		{
			boolean isNull = value.equalsIgnoreCase("null");
			String sql = "";
			if(isNull)
				sql = "UPDATE "+tableName+" SET "+key+" = NULL";
			else
				sql = "UPDATE "+tableName+" SET "+key+" = ?";
				
			sql += (where != null) ? " WHERE "+where : ";";
			
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			
			try{
				if(isNull)
					myDB.execSQL(sql);
				else
					myDB.execSQL(sql, new Object[] {value});
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't update data: %s\n", se.toString());
			}
			SdmHandler.gLogger.putt("SQLiteHelper.updateData[END]\n");
		}
	}	// updateData

/**
 * Updates the columns in cv for rows matching where, or every row if where is null. No arguments
 * are bound, so where must not contain ? placeholders.
 */
public void updateValues(String tableName, ContentValues cv, String where){
		SdmHandler.gLogger.putt("SQLiteHelper.updateValues\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else{
						
			try{
				myDB.update(tableName, cv, where, null);
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't update data: %s\n", se.toString());
			}
			SdmHandler.gLogger.putt("SQLiteHelper.updateData[END]\n");
		}	
	}

/**
 * Binds whereArgs as the only argument, so where must hold exactly one ? placeholder. Returns the
 * number of rows changed, or 0 when the connection is closed or the update fails.
 */
public int updateValue(String tableName, String key, String value,String where, String whereArgs){
	int result = 0;
	SdmHandler.gLogger.putt("SQLiteHelper.updateValue\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else{
			ContentValues cv = new ContentValues();
			cv.put(key, value);
			try{
				result = myDB.update(tableName, cv, where, new String[]{whereArgs});
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't update value: %s\n", se.toString());
			    result = 0;
			}
			SdmHandler.gLogger.putt("SQLiteHelper.updateValue rows = %d\n", result);
			SdmHandler.gLogger.putt("SQLiteHelper.updateValue[END]\n");
		}
		return result;
	}	

/**
 * The long value is written straight into the SQL text as a number, so no parameter binding is
 * needed; a null where again updates every row.
 */
public void updateData(String tableName, String key, long value, String where){
		SdmHandler.gLogger.putt("SQLiteHelper.updateData - long value\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else{
			String sql = "UPDATE "+tableName+" SET "+key+" = "+value;
			sql += (where != null) ? " WHERE "+where : ";";
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			
			try{
				myDB.execSQL(sql);
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't update data: %s\n", se.toString());
			}
			SdmHandler.gLogger.putt("SQLiteHelper.updateData[END]\n");
		}
	}	// updateData

	/**
	 * Returns true only if at least one row was deleted. Any exception is caught, including a
	 * NullPointerException when no connection exists.
	 */
	public boolean deleteRow(String tableName, String where)
	{
		boolean iRendValue = true;
		SdmHandler.gLogger.putt("DeleteRow: %s\n", where);
		
		try{
			int iVal = myDB.delete(tableName, where, null);
			SdmHandler.gLogger.putt("Deletes %d rows\n", iVal);
			if(iVal <= 0)
				iRendValue = false;
		}catch(Exception e1){
			iRendValue = false;
			SdmHandler.gLogger.putt("Delete rows exception: %s\n", e1.toString());
		}
		
		return iRendValue;
	}	// deleteRow
	
	/**
	 * Deletes with each WHERE clause in turn inside one transaction. A clause that matches nothing
	 * makes the result false but does not roll back the others, so the result means every clause
	 * deleted something. Only a SQLiteException rolls back the whole batch.
	 */
	public boolean deleteBulkRows(String tableName, String [] rWhere)
	{
		SdmHandler.gLogger.putt("deleteBulkRows: %d\n", rWhere.length);
		boolean iRendValue = true;
		
		myDB.beginTransaction();
		try{
			for(String rRow: rWhere){
				int iVal = myDB.delete(tableName, rRow, null);
				if(iVal > 0)
					iRendValue &= true;
				else
					iRendValue = false;
			}
			myDB.setTransactionSuccessful();
		}catch (SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't delete bulk data: %s\n", se.toString());
		    iRendValue = false;
		}

		finally{
			myDB.endTransaction();
		}
		SdmHandler.gLogger.putt("deleteBulkRows: done\n");
		return iRendValue;
	}	// deleteBulkRows	
	
	public void deleteTable(String tableName){
		if(myDB != null){
			myDB.execSQL("DROP TABLE IF EXISTS "+tableName);
		}
	}
	
	/**
	 * LIMIT 1 keeps the query cheap: the cursor reports column names even when the table has no
	 * rows. A bare name is wrapped in quotes, and a name that already contains a quote is used as
	 * given. Returns null if the query fails, for example when the table is missing.
	 */
	public String [] getHeader(String tableName){
		String[] result = null;
		String sql;
		
		if (myDB != null){
			if (tableName.contains("\""))
				sql = "SELECT * FROM " + tableName + " LIMIT 1";
			else
				sql = "SELECT * FROM \"" + tableName + "\" LIMIT 1";
			
			try{
				Cursor c = myDB.rawQuery(sql, null);
				result = c.getColumnNames().clone();
				c.close();
			} catch (SQLiteException se) {
				SdmHandler.gLogger.putt("Can't get headers: %s\n", se.toString());
			}
		}
		return result;
	}
	
/**
 * Returns the largest value in column N, not a count: rows with N of 1, 2 and 7 give 7. An empty
 * table makes max return NULL, which yields 0. The table must have an N column holding integer
 * text, or the query or parseInt fails.
 */
public int getRowsNumber(String tableName)
{
	int iRendVal = 0;
	
	SdmHandler.gLogger.putt("SQLiteHelper.getRowsNumber\n");
	
	if(myDB == null)
		SdmHandler.gLogger.putt("Opps! DB not opened!\n");
	else
	{
		String sql = "SELECT max(N) from "+tableName;
		if(!myDB.isOpen())
			SdmHandler.gLogger.putt("database is not opened\n");
		else
		{
			
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			try{
				Cursor c = myDB.rawQuery(sql, null);
				if(c != null)
					if(c.getCount() != 0)
					{
						if(c.moveToPosition(0))
						{
							String rN = c.getString(0);
							if(rN != null)
							{
								iRendVal = Integer.parseInt(rN);
							}
						}
					}
				
				c.close();
				
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
			}
			SdmHandler.gLogger.putt("detected %d rows in DB\n", iRendVal);
		}
	}
	return iRendVal;
}

	/**
	 * Counts rows with a COUNT(*) query through DatabaseUtils. This is the true row count, unlike
	 * getRowsNumber.
	 */
	public long getRowCount(String sTableName){		
		return DatabaseUtils.queryNumEntries(myDB, sTableName);		
	}	
	
	/**
	 * Counts rows whose column is not NULL. Returns -1 when there is no connection or the query
	 * fails, and 0 is a valid count.
	 */
	public int getFilledRowsNumber(String tableName, String column)
	{
		int qty = -1;
		SdmHandler.gLogger.putt("SQLiteHelper.getFilledRowsNumber\n");
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else
		{
			String sql = "SELECT Count(*) FROM "+tableName+" WHERE "+column+ " NOT NULL";
			
			if(!myDB.isOpen())
				SdmHandler.gLogger.putt("database is not opened\n");
			else
			{
				SdmHandler.gLogger.putt("SQL: %s\n", sql);
				
				try{
					Cursor c = myDB.rawQuery(sql, null);
					if(c != null)
						if(c.getCount() != 0)
						{
							if(c.moveToPosition(0))
							{
								String s = c.getString(0);
								if(s != null)
								{
									qty = Integer.parseInt(s);
								}
							}
						}
					
					c.close();
					
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
				}
				SdmHandler.gLogger.putt("detected %d rows in DB\n", qty);
			}
		}
		return qty;
	}	// getFilledRowsNumber
	
	/**
	 * Copies every row into String arrays, turning SQL NULL into the text NULL, so callers cannot
	 * tell a stored NULL from the string NULL. Returns null, not an empty list, when nothing
	 * matches or an error occurs. With orderByN set, rows are sorted by column N, largest first.
	 */
	public ArrayList<String []> select(String tableName, String columns, String where, boolean orderByN)
	{
		ArrayList<String []> retVal = null;
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else
		{
			String sql = "SELECT "+columns+" FROM "+tableName;
			if(where != null)
				sql += " WHERE "+where;
			if(orderByN)
				sql += " ORDER BY \"N\" DESC";
			
			if(!myDB.isOpen())
				SdmHandler.gLogger.putt("database is not opened\n");
			else
			{
				try{
					SdmHandler.gLogger.putt("SQL: %s\n", sql);
					
					Cursor c = myDB.rawQuery(sql, null);	
					
					int rowsFound = c.getCount();
					if(rowsFound > 0)
					{
						retVal = new ArrayList<String []>();
						
						for(int i = 0; i < rowsFound; i++)
							if(c.moveToPosition(i))
							{
								String [] rValues = new String[c.getColumnCount()];
								for(int t = 0; t < c.getColumnCount(); t++)
								{
									String s = c.getString(t);
									if(s != null)
										rValues[t] = s;
									else
										rValues[t] = "NULL";
								}
								
								retVal.add(rValues);
							}	// rowsFound
					}	// if found
					else
						SdmHandler.gLogger.putt("Didn't find any row\n");
					
					c.close();
					
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
				}
			}
		}	// select
		
		return retVal;
	}	//select
	
	/**
	 * Integer version of select. ORDER BY 1 sorts by the first selected column, not by N.
	 * Cursor.getInt returns 0 for NULL cells, so NULL and 0 look the same.
	 */
	public ArrayList<int []> selectInt(String tableName, String columns, String where, boolean orderByN){
		ArrayList<int []> retVal = null;
		
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else{
			String sql = "SELECT "+columns+" FROM "+tableName;
			if(where != null)
				sql += " WHERE "+where;
			if(orderByN)
				sql += " ORDER BY 1 DESC";
			
			if(!myDB.isOpen())
				SdmHandler.gLogger.putt("database is not opened\n");
			else{
				try{
					SdmHandler.gLogger.putt("SQL: %s\n", sql);
					
					Cursor c = myDB.rawQuery(sql, null);	
					
					int rowsFound = c.getCount();
					if(rowsFound > 0){
						retVal = new ArrayList<int []>();
						for(int i = 0; i < rowsFound; i++)
							if(c.moveToPosition(i)){
								int [] rValues = new int[c.getColumnCount()];
								for(int t = 0; t < c.getColumnCount(); t++)
									rValues[t] = c.getInt(t);
								
								retVal.add(rValues);
							}	// rowsFound
					}	// if found
					else
						SdmHandler.gLogger.putt("Didn't find any row\n");
					
					c.close();
					
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
				}
			}
		}	// select
		
		return retVal;		
	}

	/**
	 * Leaves the cursor open for the caller, who must close it. Returns null when no rows match,
	 * because the empty cursor is closed here. The table name is always wrapped in quotes, so it
	 * must not carry quotes of its own.
	 */
	public Cursor selectCursor(String tableName, String columns,
									String where, boolean orderByN){
		SdmHandler.gLogger.putt("SQLiteHelper.selectCursor\n");
		
		Cursor result = null;
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else{
			String sql = "SELECT "+columns+" FROM \""+tableName+"\"";
			if(where != null)
				sql += " WHERE "+where;
			if(orderByN)
				sql += " ORDER BY 1 DESC";
			
			if(!myDB.isOpen())
				SdmHandler.gLogger.putt("database is not opened\n");
			else{
				try{
					SdmHandler.gLogger.putt("SQL: %s\n", sql);
					
					result = myDB.rawQuery(sql, null);
					if(result.getCount() == 0){
						SdmHandler.gLogger.putt("Didn't find any row\n");
						result.close();
						result = null;
					}// rowsFound										
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
				}
			}
		}	// select
		return result;
	}	// selectCursor

/**
 * The table is quoted only when the name has a space and no quote. The cursor is returned even
 * when empty, and the caller owns it and must close it.
 */
public Cursor selectColumnCursor(String tableName, String column, String where){
		Cursor result = null;
		SdmHandler.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
		if(myDB == null)
			SdmHandler.gLogger.putt("Opps! DB not opened!\n");
		else{
			String sql = "";
			if((tableName.contains(" ")) && (!tableName.contains("\"")))
				sql = "SELECT "+column+" FROM \""+tableName + "\"";
			else
				sql = "SELECT "+column+" FROM "+tableName;
			
			if(where != null)
				sql += " WHERE "+where;
			
			if(!myDB.isOpen())
				SdmHandler.gLogger.putt("database is not opened\n");
			else
				try{
					SdmHandler.gLogger.putt("SQL: %s\n", sql);
					Cursor c = myDB.rawQuery(sql, null);
					result =  c;																		
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't do selection: %s exception = %s\n", sql, se.toString());
				    result = null;
				}
		}	// select
		return result;			
	}
	
/**
 * The projection map lets callers pass their own column names, which SQLiteQueryBuilder turns into
 * the mapped SQL. The returned cursor is already on its first row. Null is returned for an empty
 * result or any exception, and an empty cursor is closed before returning.
 */
public Cursor query(String tableName, String selection, 
						String[] selectionArgs, String[] columns,
						Map<String, String> columnsMap){
	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	builder.setTables(tableName);
	builder.setProjectionMap(columnsMap);
	
	Cursor c = null;
	try{
		c = builder.query(myDB, columns, selection, selectionArgs, null, null, null);									
	}catch(Exception e){
		SdmHandler.gLogger.putt("query exception: %s\n", e.toString());
	}
	
	Cursor result = null;
	if(c == null){
		result = null;	
	}
	else if(!c.moveToFirst()){
		c.close();
		result = null;
	}
	else
		result = c;
	return result;
}	// query

/**
 * Reads the first column of every row into an array and closes the cursor from selectColumnCursor.
 * Stored NULLs stay Java null here, unlike select. Returns null when nothing matches.
 */
public String [] selectColumn(String tableName, String column, String where){
	SdmHandler.gLogger.putt("SQLiteHelper.selectColumn\n");

	String[] result = null;
		
	Cursor c = selectColumnCursor(tableName, column, where);
	if(c != null){
		int rowsFound = c.getCount();
		if(rowsFound > 0){
			result = new String[rowsFound];
			for(int i = 0; i < rowsFound; i++){
				if(c.moveToPosition(i)){
					String s = c.getString(0);
					result[i] = s;
				}
			}// for							
		}	// rowsFound
		else
			SdmHandler.gLogger.putt("Didn't find any row\n");
		c.close();
	}
	return result;
}//	selectColumn

/**
 * Closes the connection but keeps the reference and the name, so isOpened turns false and
 * reopenLastDB can open the same file again.
 */
public void closeDB(){
	SdmHandler.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);
		if((myDB != null) && (myDB.isOpen()))
			myDB.close();
}//closeDB

/**
 * Relies on getHeader returning null when the SELECT fails, which treats any query error as an
 * absent table.
 */
public boolean isTablePresent(String tableName){
	String [] headers = null;
	
	if((myDB != null) && (myDB.isOpen()))
	{
		headers = getHeader(tableName);
		if(headers != null)
			return true;
	}
	return false;
}
	
/**
 * Sends the text .output plus the path to execSQL and returns false if SQLite rejects it or the
 * connection is closed; a null connection throws.
 */
public boolean setOutputDest(String destPath)
{
	boolean iRendVal = true;

	SdmHandler.gLogger.putt("SQLiteHelper.setOutputDest\n");
	
	String sql = ".output " + destPath;
	
	if(myDB.isOpen())
	{
		try{
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			myDB.execSQL(sql);
		}catch (SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't set output destination: %s\n", se.toString());
		    iRendVal = false;
		}
	}
	else
		iRendVal = false;
	
	return iRendVal;
}	// setOutputDest
	
/**
 * The file path is bound as a parameter, while the schema alias is pasted into the SQL, so the
 * alias must be a valid identifier. The logged SQL shows the path inline, but the executed
 * statement binds it.
 */
public boolean attachDatabase(String rcsName, String rcsDatabase){
	boolean iRendVal = true;
	SdmHandler.gLogger.putt("SQLiteHelper.attachDatabase\n");
	String sql = "ATTACH DATABASE \""+rcsName+"\" AS "+rcsDatabase;		
	if(myDB.isOpen()){
		try{
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			myDB.execSQL("attach database ? as "+rcsDatabase, new String[] {rcsName});
		}catch (SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't attach DB: %s\n", se.toString());
		    iRendVal = false;
		}
	}
	else
		iRendVal = false;
	return iRendVal;
}
/**
 * Detaches by alias, bound as a parameter. It fails if the alias is not attached or a transaction
 * is open.
 */
public boolean detachDatabase(String rcsName){
		boolean iRendVal = true;

		SdmHandler.gLogger.putt("SQLiteHelper.detachDatabase\n");
		if(myDB.isOpen()){
			try{
				String sql = "detach database ?";
				myDB.execSQL(sql, new String[] {rcsName});
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't detach DB: %s\n", se.toString());
			    iRendVal = false;
			}
		}
		else
			iRendVal = false;
		return iRendVal;
	}	// detachDatabase
	
	/**
	 * Copies rows from a source table into an existing target. The target's column count must
	 * match the selected columns, because INSERT INTO without a column list fills columns in
	 * order. rcsDatabase names the source table and may be schema-qualified, such as userdb.items.
	 */
	public boolean copyTable(String rcsDatabase, String rcsNewTable, String columns, String where){
		SdmHandler.gLogger.putt("SQLiteHelper.copyTable\n");
		
		String sql = "INSERT INTO "+rcsNewTable+" SELECT "+columns+" FROM "+rcsDatabase;
		if(where != null)
			sql += " WHERE "+where;
		if(myDB.isOpen())
		{
			try{
				SdmHandler.gLogger.putt("SQL: %s\n", sql);
				myDB.execSQL(sql);
				return true;
			}catch (SQLiteException se ) {
			    SdmHandler.gLogger.putt("Can't do selection: %s\n", se.toString());
			}
		}
		return false;
	}	// copyTable
	
	/**
	 * ALTER TABLE ADD only appends at the end of the column list, and existing rows get NULL in
	 * the new column. It fails if a column with that name already exists.
	 */
	public boolean addColumn(String tableName, String columnName, String columnType){
			boolean iRendVal = true;

			SdmHandler.gLogger.putt("SQLiteHelper.addCOlumn\n");
			
			String sql = "ALTER TABLE "+tableName+" ADD "+columnName+" "+columnType;
			
			if(myDB.isOpen())
			{
				try{
					SdmHandler.gLogger.putt("SQL: %s\n", sql);
					myDB.execSQL(sql);
				}catch (SQLiteException se ) {
				    SdmHandler.gLogger.putt("Can't add column: %s\n", se.toString());
				    iRendVal = false;
				}
			}
			else
				iRendVal = false;

			return iRendVal;
		}	// addColumn
	
/**
 * Lists the names of table objects in sqlite_master. Views and indexes are left out, but attached
 * databases are not searched. A null connection throws.
 */
public List<String> getTablesName(){
	List<String> result  = new ArrayList<String>();
	Cursor c = myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	if(c.moveToFirst()){
		while (!c.isAfterLast() ) {
			result.add(c.getString(c.getColumnIndex("name")));
			c.moveToNext();
		}
	}
	c.close();
	return result;
}

public boolean isColumnExist(String tableName, String columnName){
	boolean iRendVal = false;
	
	if(myDB == null)
		SdmHandler.gLogger.putt("Opps! DB not opened!\n");
	else if(myDB.isOpen())
		try{
			Cursor c = myDB.rawQuery("PRAGMA table_info("+tableName+")", null);
			int rowsFound = c.getCount();
			if(rowsFound > 0){
				
				// column 1 of table_info holds the column name
				for(int i = 0; i < rowsFound; i++)
					if(c.moveToPosition(i))
					{
						String s = c.getString(1);
						if(s.equals(columnName)){
							c.close();
							return true;
						}
					}					
			}												
			c.close();
		}catch (SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't read is Column Exist: %s\n", se.toString());					
		}
	
	return iRendVal;
}//isColumnExist	

/**
 * setColumnValue
 * 
 * @param tableName (name)
 * @param columnName (column)
 * @param value (value to set)
 * @param where (condition)
 */
public void setColumnValue(String tableName, String columnName, int value, String where)
{
	// The int is written into the SQL text. where is always appended, so a null where becomes
	// WHERE null, which matches no row.
	SdmHandler.gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where =%s value =%d\n", tableName, columnName, where, value);
    
    if(myDB == null)
        SdmHandler.gLogger.putt("Opps! DB not opened!\n");
    else if(myDB.isOpen())
    	try{
    		myDB.execSQL("UPDATE "+tableName+" SET "+ columnName + " = "+ value + " WHERE "+where);
    	}catch (SQLiteException se ) {
        	SdmHandler.gLogger.putt("Can't setColumnValue SQLiteException: %s\n", se.toString());
        }catch(Exception e){
        	SdmHandler.gLogger.putt("Can't setColumnValue Exception: %s\n", e.toString());
		}
}

/**
 * Looks up one row by comparing the primaryKey column to the bound where value, then reads the
 * first result as an int. Returns -1 when there is no row, the value is NULL, or any error occurs,
 * so -1 is ambiguous if stored values can be -1.
 */
public int getColumnValue(String tableName, String columnName, String primaryKey, String where)
{
	SdmHandler.gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where%s\n", tableName, columnName, where);
    
    int iValue = -1;
    
    if(myDB == null)
        SdmHandler.gLogger.putt("Opps! DB not opened!\n");
    else if(myDB.isOpen())
     try{
    	 String[] whereCondition = { where };
         Cursor cur = myDB.rawQuery("SELECT " + 
         								columnName + " FROM " + tableName + 
         								" WHERE " + primaryKey + " = ?", 
         							whereCondition);

         if ( cur.moveToFirst() && (cur.isNull(0) == false) )
         {
             int iCol = 0;
             iValue = cur.getInt(iCol);
             SdmHandler.gLogger.putt("SQLiteHelper. getColumnValue value = %d\n", iValue);                
         }
                 
         cur.close();
     }// try
     catch(Exception e)
     {
         SdmHandler.gLogger.putt("Can't read getColumnValue: %s\n", e.toString());                    
     }// catch
    
    return iValue;
}

/**
 * SQLite only allows adding a NOT NULL column when a non-null default is given; existing rows take
 * that default. defValue is wrapped in single quotes as a string literal, so a value holding a
 * quote breaks the statement and returns false.
 */
public boolean addColumnWithDefaultValue(String tableName, String columnName, String columnType, String defValue)
{
	boolean iRendVal = true;

	SdmHandler.gLogger.putt("SQLiteHelper.addColumnWithDefaultValue\n");
	
	String sql = "ALTER TABLE "+tableName+" ADD "+columnName+" "+columnType + " NOT NULL DEFAULT '" + defValue + "'";
	
	if((myDB != null) && (myDB.isOpen()))	
	{
		try{
			SdmHandler.gLogger.putt("SQL: %s\n", sql);
			myDB.execSQL(sql);
		}catch (SQLiteException se ) {
		    SdmHandler.gLogger.putt("Can't add column: %s\n", se.toString());
		    iRendVal = false;
		}
	}
	else
		iRendVal = false;

	return iRendVal;
}

}
