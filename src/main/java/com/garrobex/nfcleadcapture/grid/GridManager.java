package com.garrobex.nfcleadcapture.grid;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps one grid as parallel in-memory lists mirrored into SQLite tables. Rows are addressed by
 * 0-based list position in memory and by the N value stored in column 0 on disk.
 */
public class GridManager {

	public static final String DB_PARAM_ITEM_DB_NAME = "item_db_name";

	public static final String DB_PARAM_DISABLE_EZS_PROC = "DisableEZSProcessing";

	/**
	 * Each grid lives in its own file named <list name>.sql in this folder.
	 */
	private static String GRID_DB_PATH = Constants.FOLDER_PATH + "/";

	private static String ROW_INDEX_COLUMN_NAME = "N";
	private static String COLUMN_CHANGES = "changes";

	public static String DB_DATA_TABLE_NAME = "data";
	private static String DB_IMAGE_TABLE_NAME = "image";
	private static String DB_COLOR_TABLE_NAME = "color";
	private static String DB_FONT_TABLE_NAME = "font_style";
	public static String DB_PERSISTENT_TABLE_NAME = "persistent";
	public static String DB_CHANGES_TABLE_NAME = "changes";
	public static String DB_PARAMS_TABLE_NAME = "params";
	public static String DB_EMAIL_DATA_TABLE_NAME = "email_data";

	/**
	 * Values stored in the changes column. An empty value means the row carries no pending flag.
	 */
	public static int CHANGES_ADD = 1;
	public static int CHANGES_DEL = 2;

	/** DB instance */
	private SQLiteHelper mSqlHelper = null;

	/** Headers of columns */
	private String[] mHeaders = null;

	/** table data */
	private ArrayList<String[]> mData = null;
	/** table image names */
	private ArrayList<String[]> mImage = null;
	/** table font color */
	private ArrayList<int[]> mColor = null;
	/** table font style */
	private ArrayList<int[]> mFontStyle = null;

	private ArrayList<int[]> mPersistent = null;

	private int mRowNumber = 0;
	private int mColNumber = 0;

	/*************************************************************************/
	/** create grid structure */
	/*************************************************************************/
	/**
	 * open grid
	 * 
	 * @param String
	 *            strListname, table name
	 * @return true - open successful, false - fail
	 */
	public boolean openGrid(String strListname, boolean bCreate) {

		String strDB = GRID_DB_PATH + strListname + ".sql";
		MainActivity.gLogger.putt("GridManager.openGrid db: %s\n", strDB);
		// check marker that manager allready open grid
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			// Only one database is held at a time. Reopening closes the previous grid first.
			mSqlHelper.closeDB();
		}

		mSqlHelper = new SQLiteHelper(strDB, bCreate, true);

		if (!bCreate) {
			// get headers
			String[] headers = mSqlHelper.getHeader(DB_DATA_TABLE_NAME);
			if (headers == null) {
				MainActivity.gLogger.putt(
						"Grid is broken: headers not detected. loading interruped\n");
				mSqlHelper.closeDB();
				return false;
			}
			mHeaders = headers.clone();
			// quote headers containing special characters
			for (int i = 0; i < mHeaders.length; ++i) {
				// Headers with these characters are wrapped in double quotes so they work as SQL
				// identifiers in later WHERE and UPDATE clauses. mColNumber counts every column,
				// including the N index.
				if (mHeaders[i].contains(" ")
						|| mHeaders[i].contains("-")
						|| mHeaders[i].contains("#")
						|| mHeaders[i].contains("(")
						|| mHeaders[i].contains(")")
						|| mHeaders[i].contains(":")
						|| mHeaders[i].contains("/")) {
					mHeaders[i] = "\""
							+ mHeaders[i] + "\"";
				}
			}
			mColNumber = mHeaders.length;
			MainActivity.gLogger.putt("detected %d columns\n", mColNumber);
			if (mHeaders == null) {
				mSqlHelper.closeDB();
			} else {
				// load all the dataset
				if (loadAllData()) {
					MainActivity.gLogger.putt("data loaded\n");
				}
			}
		} else {
			// clear rows containers
			if (mData != null)
				mData.clear();
			if (mImage != null)
				mImage.clear();
			if (mColor != null)
				mColor.clear();
			if (mFontStyle != null)
				mFontStyle.clear();
			if (mPersistent != null)
				mPersistent.clear();
			mRowNumber = 0;

		}
		return mSqlHelper.isOpened();
	}

	/**
	 * create cv primary table structure
	 * 
	 * @param boolean
	 *            bDataTable - true - create data table
	 * @param boolean
	 *            bImageTable - true - create image table
	 * @param boolean
	 *            bFontTables - true - create color and font table
	 */
	public void createTables(boolean bDataTable, boolean bImageTable,
			boolean bFontTables) {

		if (mSqlHelper != null && mSqlHelper.isOpened()) {

			ArrayList<String> lstFieldVar = new ArrayList<String>();
			ArrayList<String> lstFieldNames = new ArrayList<String>();
			ArrayList<String> lstFieldColorVar = new ArrayList<String>();
			ArrayList<String> lstFieldStyleVar = new ArrayList<String>();
			ArrayList<String> lstFieldPersistentVar = new ArrayList<String>();
			ArrayList<String> lstFieldChangesVar = new ArrayList<String>();
			ArrayList<String> lstFieldChanges = new ArrayList<String>();
			ArrayList<String> lstFieldParams = new ArrayList<String>();
			ArrayList<String> lstFieldParamsVar = new ArrayList<String>();
			ArrayList<String> lstFieldEmailVar = new ArrayList<String>();
			ArrayList<String> lstFieldEmailParam = new ArrayList<String>();

			// Column 0 of every per-cell table is the int row index. The others are VARCHAR for
			// data and images and int for color, font and persistent. mHeaders must be set before
			// this call.
			lstFieldVar.add("int");
			lstFieldColorVar.add("int");
			lstFieldStyleVar.add("int");
			lstFieldPersistentVar.add("int");
			lstFieldChangesVar.add("int");
			lstFieldChangesVar.add("int");
			lstFieldNames.add(mHeaders[0]);
			lstFieldChanges.add(mHeaders[0]);
			lstFieldChanges.add("changes");
			
			lstFieldParams.add("param");
			lstFieldParams.add("value");
			lstFieldParamsVar.add("VARCHAR");
			lstFieldParamsVar.add("VARCHAR");
			
			lstFieldEmailParam.add(mHeaders[0]);
			lstFieldEmailParam.add("key");
			lstFieldEmailParam.add("value");
			lstFieldEmailVar.add("int");
			lstFieldEmailVar.add("VARCHAR");
			lstFieldEmailVar.add("VARCHAR");
	

			// create templates for different table columns content
			for (int t = 1; t < mHeaders.length; ++t) {
				lstFieldVar.add("VARCHAR");
				lstFieldNames.add(mHeaders[t]);
				lstFieldColorVar.add("int");
				lstFieldStyleVar.add("int");
				lstFieldPersistentVar.add("int");
			}

			// create data tables
			if (bDataTable) {
				mSqlHelper.createTable(DB_DATA_TABLE_NAME, lstFieldNames,
						lstFieldVar);
			}
			// create image tables
			if (bImageTable) {
				mSqlHelper.createTable(DB_IMAGE_TABLE_NAME, lstFieldNames,
						lstFieldVar);
			}
			if (bFontTables) {
				mSqlHelper.createTable(DB_COLOR_TABLE_NAME, lstFieldNames,
						lstFieldColorVar);
				mSqlHelper.createTable(DB_FONT_TABLE_NAME, lstFieldNames,
						lstFieldStyleVar);
			}

			// create changes table
			mSqlHelper.createTable(DB_CHANGES_TABLE_NAME, lstFieldChanges,
					lstFieldChangesVar);
			
			// create persistent table
			mSqlHelper.createTable(DB_PERSISTENT_TABLE_NAME, lstFieldNames,
					lstFieldPersistentVar);		
			
			// create params table
			mSqlHelper.createTable(DB_PARAMS_TABLE_NAME, lstFieldParams,
					lstFieldParamsVar);	
			// create email data table
						mSqlHelper.createTable(DB_EMAIL_DATA_TABLE_NAME, lstFieldEmailParam,
								lstFieldEmailVar);
		}
	}

	public void clearTable(String strTable) {
		if (mSqlHelper != null) {
			mSqlHelper.emptyTable(strTable);
		}
	}

	public boolean putMapToEmailData(Map<String, String> map) {
		boolean bRes = false;
		ContentValues[] values = new ContentValues[map.size()];

		ArrayList<String> lstFieldNames = new ArrayList<String>();

		lstFieldNames.add("N");
		lstFieldNames.add("key");
		lstFieldNames.add("value");

		List<String> keys = new ArrayList<String>(map.keySet());

		MainActivity.gLogger.putt("putMapToEmailData\n");
		for (int i = 0; i < keys.size(); ++i) {
			values[i] = new ContentValues();
			// N is numbered from 1 in the map's key order. An empty map inserts an empty batch.
			// Without a helper the method returns false.
			values[i].put(lstFieldNames.get(0), i + 1);
			values[i].put(lstFieldNames.get(1), keys.get(i));
			values[i].put(lstFieldNames.get(2), map.get(keys.get(i)));
			MainActivity.gLogger.putt("%s%s\n", keys.get(i), map.get(keys.get(i)));
		}

		if (mSqlHelper != null)
			bRes = mSqlHelper.insertBulkData(DB_EMAIL_DATA_TABLE_NAME, values);

		return bRes;
	}

	// upload part of the list to different file
	@SuppressLint("DefaultLocale")
	public boolean copyRows(int iStartRow, int iCnt, String strNewListName) {

		boolean bRes = false;
		// Rows are picked by their stored N, not by list position, over the half-open range
		// [iStartRow, iStartRow + iCnt). For example, start 5 with count 3 copies N = 5, 6 and 7.
		// The logged end value is exclusive.
		MainActivity.gLogger.putt("try to upload rows: %d-%d\n", iStartRow,
				iStartRow + iCnt);
		// connect to new file. if file doesn't exist - create it.
		String strDB = GRID_DB_PATH + strNewListName + ".sql";
		// The target file gets a data table with the current headers, column 0 as int and the rest
		// VARCHAR. It is then closed and attached to the current connection as "db1" for the copy,
		// and detached afterwards. This needs mHeaders and an open mSqlHelper.
		SQLiteHelper newDB = new SQLiteHelper(strDB, true, true);
		String[] strFieldType = new String[mHeaders.length];
		strFieldType[0] = "int"; // set N row as integer
		for (int i = 1; i < strFieldType.length; ++i)
			// tring it as VARCHAR
			strFieldType[i] = "VARCHAR";
		// create table including all the headers from the current table
		if (newDB.createTable(DB_DATA_TABLE_NAME, mHeaders, strFieldType)) {
			// cose opened db
			newDB.closeDB();
			// connect old db to duplication
			if (mSqlHelper.attachDatabase(strDB, "db1")) {
				// duplicate only rows with N column value between start and end
				String strWhere = String.format("N >= %d and N < %d",
						iStartRow, iStartRow + iCnt);
				// copy table here using special query
				bRes = mSqlHelper.copyTable(DB_DATA_TABLE_NAME,
						"db1." + DB_DATA_TABLE_NAME, "*", strWhere);
				// disconnect db
				mSqlHelper.detachDatabase("db1");
			}
		}
		return bRes;
	}

	public boolean isEmptyRow(int iRow) {
		boolean bRes = true;
		if (mData != null && iRow < mData.size() && iRow >= 0) {
			String[] strRow = mData.get(iRow);
			// Column 0 is the index, so only the other cells decide emptiness. A row outside the
			// list counts as empty.
			for (int i = 1; i < strRow.length; ++i) {
				if (strRow[i].length() > 0)
					return false;
			}
		}
		return bRes;
	}

	public int getEmptyRow() {
		int iRow = -1;
		if (mHeaders != null && mSqlHelper != null) {
			// prepare part for Where
			String strWhere = mHeaders[1] + "=''";
			// This builds a condition requiring every non-index column to be empty, e.g. headers
			// N, A, B give "A=''and B=''". The closing quote separates the tokens, so no space is
			// needed before "and".
			for (int i = 2; i < mHeaders.length; ++i) {
				strWhere += "and " + mHeaders[i] + "=''";
			}
			ArrayList<String[]> data = mSqlHelper.select(
					GridManager.DB_DATA_TABLE_NAME, "*", strWhere, false);
			if (data != null) {
				// The value returned is the stored N of the first match, not a list position. It
				// is -1 when no headers or helper are set.
				String strN = data.get(0)[0];
				iRow = Integer.parseInt(strN);
			}
		}
		return iRow;
	}

	public int getRowNumber() {
		return mRowNumber;
	}

	public int getColumnNumber() {
		return mColNumber;
	}

	/**
	 * set column number
	 * 
	 * @param int iColNum
	 */
	public void setColumnNumber(int iColNum) {
		// All in-memory rows and headers are discarded. The database is left unchanged.
		mColNumber = iColNum;
		mRowNumber = 0;
		mData = new ArrayList<String[]>();
		mImage = new ArrayList<String[]>();
		mColor = new ArrayList<int[]>();
		mFontStyle = new ArrayList<int[]>();
		mPersistent = new ArrayList<int[]>();

		mHeaders = new String[iColNum];
	}

	/**
	 * set header for column
	 * 
	 * @param int iCol
	 *            - column number
	 * @param String
	 *            strColumn - column header
	 */
	public void setHeader(int iCol, String strColumn) {
		
		// Since && binds tighter than ||, a header with a space is always wrapped in quotes. One
		// with '-' or '#' is wrapped only if it has no double quote yet.
		if (strColumn.contains(" ")
				|| (strColumn.contains("-") || strColumn.contains("#"))
				&& !strColumn.contains("\"")) {
			mHeaders[iCol] = "\"" + strColumn + "\"";
			} else {
				mHeaders[iCol] = strColumn;
			}

	}

	/**
	 * set headers list
	 * 
	 * @param String
	 *            strColumns[] - string array with headers names
	 */
	public void setHeader(String strColumns[]) {
		setColumnNumber(strColumns.length);
		for (int i = 0; i < strColumns.length; ++i) {
			setHeader(i, strColumns[i]);
		}
	}

	public void resetHeader() {
		mHeaders = null;
	}

	/**
	 * close grid database
	 */
	public void closeGrid() {
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mSqlHelper.closeDB();
		}
	}

	/**
	 * add new row to all tables
	 */
	public void addRow() {

		if (mColNumber > 0) {
			String[] strNewDataRow = new String[mColNumber];
			String[] ss = new String[mColNumber];
			int[] iNewColorRow = new int[mColNumber];
			int[] iNewFontStyleRow = new int[mColNumber];
			int[] iNewPersistentRow = new int[mColNumber];

			ContentValues content = new ContentValues();
			ContentValues contentColor = new ContentValues();
			ContentValues contentFontStyle = new ContentValues();
			ContentValues contentPersistent = new ContentValues();
			ContentValues contentChanges = new ContentValues();

			// The previous last row is flagged CHANGES_ADD only now, when a later row is appended.
			// A newly added row keeps an empty changes value until the next addRow.
			if(mRowNumber > 0){
				setRowChangeStatus(mRowNumber - 1, CHANGES_ADD);
			}
			mRowNumber++;
			MainActivity.gLogger.putt(
					"GridManager.addRow, new row number: %d\n", mRowNumber);
			// set row _ID
			String strNextIndex = String.valueOf(mRowNumber);
			if (mData != null && mData.size() > 0) {
				// After the increment, mRowNumber - 2 is the last existing list position, so the
				// new N is one past the last stored N. For example, rows with N 3 and 7 give
				// mRowNumber 2 → 3, read mData.get(1)[0] = "7", and the new N is 8.
				int iNextIndex = Integer
						.parseInt(mData.get(mRowNumber - 2)[0]) + 1;
				strNextIndex = String.valueOf(iNextIndex);
			}
			strNewDataRow[0] = new String(strNextIndex);
			// The color, font and persistent rows use the same N as the data and changes rows.
			int iN = Integer.parseInt(strNextIndex);
			iNewColorRow[0] = iN;
			iNewFontStyleRow[0] = iN;
			iNewPersistentRow[0] = iN;

			content.put(mHeaders[0], Integer.parseInt(strNextIndex));
			contentColor.put(mHeaders[0], iNewColorRow[0]);
			contentFontStyle.put(mHeaders[0], iNewFontStyleRow[0]);
			contentPersistent.put(mHeaders[0], iNewPersistentRow[0]);
			contentChanges.put(mHeaders[0], Integer.parseInt(strNextIndex));
			contentChanges.put(COLUMN_CHANGES, "");
			// empty fields
			for (int i = 1; i < mColNumber; ++i) {
				// Same default color that loadAllData uses when it rebuilds a missing color table.
				// Font style and persistent cells stay 0.
				iNewColorRow[i] = 0xFF000000;
				strNewDataRow[i] = new String();

				content.put(mHeaders[i], strNewDataRow[i]);
				contentColor.put(mHeaders[i], iNewColorRow[i]);
				contentFontStyle.put(mHeaders[i], iNewFontStyleRow[i]);
				contentPersistent.put(mHeaders[i], iNewPersistentRow[i]);
			}
			// The clone gives the image list its own array, so setImage never alters mData. The
			// image table is seeded with the same empty content as the data table.
			String[] strNewImageRow = strNewDataRow.clone();

			mData.add(strNewDataRow);
			mImage.add(strNewImageRow);
			mColor.add(iNewColorRow);
			mFontStyle.add(iNewFontStyleRow);
			mPersistent.add(iNewPersistentRow);

			// The in-memory lists grow even when no database is open. In that case only the memory
			// copy holds the row.
			if (mSqlHelper != null && mSqlHelper.isOpened()) {
				mSqlHelper.insertData(DB_DATA_TABLE_NAME, content);
				mSqlHelper.insertData(DB_IMAGE_TABLE_NAME, content);
				mSqlHelper.insertData(DB_COLOR_TABLE_NAME, contentColor);
				mSqlHelper.insertData(DB_FONT_TABLE_NAME, contentFontStyle);
				mSqlHelper.insertData(DB_PERSISTENT_TABLE_NAME,
						contentPersistent);
				mSqlHelper.insertData(DB_CHANGES_TABLE_NAME, contentChanges);
			}
		}
	}

	/**
	 * batch setter; currently does nothing
	 * 
	 * @param ArrayList
	 *            <String> data
	 */
	public void setBatch(ArrayList<String> data) {
		for (int i = 0; i < data.size(); ++i) {
		}
	}

	/**
	 * get array of headers
	 * 
	 * @return header names
	 */
	public String[] getHeaders() {
		return mHeaders;
	}

	/**
	 * get one data row
	 * 
	 * @param int iRow
	 * @return String[]
	 */
	public String[] getRow(int iRow) {
		String[] row = null;
		ArrayList<String[]> data;
		if (mData != null && iRow < mData.size()) {
			row = mData.get(iRow).clone();
			// This is a copy, so callers can change it freely. Column 0 is replaced by the 1-based
			// list position rather than the stored N, which can differ after deletions.
			row[0] = String.valueOf(iRow + 1);
		} else if (mSqlHelper != null && mSqlHelper.isOpened()) {
			data = mSqlHelper.select(DB_DATA_TABLE_NAME,
					"*",
					"N" + "=" + (iRow + 1), false);
			if (data != null && data.size() > 0) {
				row = data.get(0);
			}
		}
		return row;
	}

	/**
	 * remove row
	 */
	public void removeRow(int iRow) {
		if (mData != null && iRow < mData.size() && mSqlHelper != null
				&& mImage != null) {
			// Every DB delete reads N from mData.get(iRow), so these must run before the in-memory
			// lists drop the row.
			mSqlHelper.deleteRow(DB_DATA_TABLE_NAME, ROW_INDEX_COLUMN_NAME
					+ "=" + mData.get(iRow)[0]);
			mSqlHelper.deleteRow(DB_IMAGE_TABLE_NAME, ROW_INDEX_COLUMN_NAME
					+ "=" + mData.get(iRow)[0]);
			mSqlHelper.deleteRow(DB_COLOR_TABLE_NAME, ROW_INDEX_COLUMN_NAME
					+ "=" + mData.get(iRow)[0]);
			mSqlHelper.deleteRow(DB_FONT_TABLE_NAME, ROW_INDEX_COLUMN_NAME
					+ "=" + mData.get(iRow)[0]);
			mSqlHelper.deleteRow(DB_PERSISTENT_TABLE_NAME,
					ROW_INDEX_COLUMN_NAME + "=" + mData.get(iRow)[0]);
			
			// The changes row is not deleted but flagged CHANGES_DEL, so the deletion stays
			// recorded after the other tables drop the row.
			mSqlHelper.updateData(DB_CHANGES_TABLE_NAME, COLUMN_CHANGES, CHANGES_DEL, mHeaders[0]+"="+mData.get(iRow)[0]);

			mData.remove(iRow);
			mImage.remove(iRow);
			mColor.remove(iRow);
			mFontStyle.remove(iRow);
			mPersistent.remove(iRow);
			mRowNumber--;
			MainActivity.gLogger.putt(
					"GridManager.removeRow, new row number: %d\n", mRowNumber);
		}
	}

	/**
	 * set data in specified cell
	 * 
	 * @param int iRow
	 *            - row data
	 * @param int iCol
	 *            - column data
	 * @param String
	 *            strData - column data
	 */
	public void setData(int iRow, int iCol, String strData) {
		// The memory copy changes first. The DB row is found by its stored N and is written only
		// while a helper is open.
		mData.get(iRow)[iCol] = strData;
		updateData(DB_DATA_TABLE_NAME, iRow, iCol, strData);
	}

	/**
	 * set data for selected row
	 * 
	 * @param int iRow, row index
	 * @param int iStartCol, start col to set data
	 * @param String[]
	 *            straData, string array of data
	 */
	public void setRow(int iRow, int iStartCol, String[] straData) {
		String[] headers = new String[straData.length];
		for (int i = 0; i < straData.length; ++i) {
			headers[i] = mHeaders[i + iStartCol];
			// Headers with '/', ':', '(' or ')' that setHeader left bare are quoted here for the
			// SQL update. Headers already starting or ending with a quote are used as they are.
			// Only the local copy changes, not mHeaders.
			if ((headers[i].contains("/") || headers[i].contains(":")
					|| headers[i].contains("(") || headers[i].contains(")"))
					&& !(headers[i].startsWith("\"") || headers[i].endsWith("\"") || headers[i]
							.startsWith("'")
							|| headers[i].endsWith("'"))) {
				
					headers[i] = "\""
							+ headers[i] + "\"";
			}
			// Values go to columns iStartCol to iStartCol + straData.length - 1, e.g. start 2 with
			// 3 values fills columns 2 to 4. The range must stay within the column count.
			mData.get(iRow)[i + iStartCol] = straData[i];
		}
		int iN = Integer.parseInt(mData.get(iRow)[0]);
		String where = ROW_INDEX_COLUMN_NAME + " = " + String.valueOf(iN);
		// look if data can be updated
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mSqlHelper.updateData(DB_DATA_TABLE_NAME, headers, straData, where);
		}
		
	}

	/**
	 * get grid cell data
	 * 
	 * @param iRow
	 *            - row data
	 * @param iCol
	 *            - column data
	 * @return cell data
	 */
	public String getData(int iRow, int iCol) {
		return mData.get(iRow)[iCol];
	}

	public void setImage(int iRow, int iCol, String strImage) {

		MainActivity.gLogger.putt("GridManager.setImage (%d,%d):%s\n", iRow,
				iCol, strImage);
		mImage.get(iRow)[iCol] = strImage;
		updateData(DB_IMAGE_TABLE_NAME, iRow, iCol, strImage);
	}

	/**
	 * get image name from row and col
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @return String
	 */
	public String getImage(int iRow, int iCol) {
		String strRes = null;
		if (mImage != null && iRow < mImage.size()) {
			strRes = mImage.get(iRow)[iCol];
		}
		return strRes;
	}

	/**
	 * set color for cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @param int
	 *            iColor
	 */
	public void setColor(int iRow, int iCol, int iColor) {
		MainActivity.gLogger.putt("GridManager.setColor (%d,%d):%d\n", iRow,
				iCol, iColor);
		mColor.get(iRow)[iCol] = iColor;
		updateData(DB_COLOR_TABLE_NAME, iRow, iCol, String.valueOf(iColor));
	}

	/**
	 * get color from cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @return int
	 */
	public int getColor(int iRow, int iCol) {
		int iRes = 0;
		// Rows outside the list give 0. The column index is not checked.
		if (mColor != null && iRow < mColor.size()) {
			iRes = mColor.get(iRow)[iCol];
		}
		return iRes;
	}

	/**
	 * set font style for cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @param int
	 *            iStyle
	 */
	public void setFontStyle(int iRow, int iCol, int iStyle) {
		MainActivity.gLogger.putt("GridManager.setFontStyle (%d,%d):%d\n",
				iRow, iCol, iStyle);
		mFontStyle.get(iRow)[iCol] = iStyle;
		updateData(DB_FONT_TABLE_NAME, iRow, iCol, String.valueOf(iStyle));
	}

	/**
	 * get font style from cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @return int
	 */
	public int getFontStyle(int iRow, int iCol) {
		int iRes = 0;
		if (mFontStyle != null && iRow < mFontStyle.size()) {
			iRes = mFontStyle.get(iRow)[iCol];
		}
		return iRes;
	}

	/**
	 * set persistent for cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @param int
	 *            iPersistent
	 */
	public void setPersistent(int iRow, int iCol, int iPersistent) {
		MainActivity.gLogger.putt("GridManager.setPersistent (%d,%d):%d\n",
				iRow, iCol, iPersistent);
		mPersistent.get(iRow)[iCol] = iPersistent;
		updateData(DB_PERSISTENT_TABLE_NAME, iRow, iCol,
				String.valueOf(iPersistent));
	}

	/**
	 * get persistent from cell
	 * 
	 * @param int
	 *            iRow
	 * @param int
	 *            iCol
	 * @return int
	 */
	public int getPersistent(int iRow, int iCol) {
		int iRes = 0;
		if (mPersistent != null && iRow < mPersistent.size()) {
			iRes = mPersistent.get(iRow)[iCol];
		}
		return iRes;
	}
	
	public void setParam (String strParam, String strValue){
		// escape quotes so the parameter name cannot break the SQL condition
		String escapedParam = strParam != null ? strParam.replace("'", "''") : null;
		String where = "param LIKE '" + escapedParam + "'";
		Cursor cursor = mSqlHelper.selectCursor(DB_PARAMS_TABLE_NAME,
				"value", "param LIKE '" + escapedParam + "'", false);
		// An existing parameter is updated in place.
		if(cursor != null){
			if(cursor.getCount() > 0){
				mSqlHelper.updateData(DB_PARAMS_TABLE_NAME, "value", strValue, where);
			}
			cursor.close();
		} else {
	
		mSqlHelper.insertData(DB_PARAMS_TABLE_NAME, new String[]{"param", "value"}, new String[]{strParam, strValue}, true);
		}
	}

	/**
	 * clear data from memory
	 */
	public void clearData() {
		// The connection is closed before the lists are cleared. Headers and the column count are
		// kept for reuse.
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mSqlHelper.closeDB();
		}
		if (mData != null)
			mData.clear();
		if (mImage != null)
			mImage.clear();
		if (mColor != null)
			mColor.clear();
		if (mFontStyle != null)
			mFontStyle.clear();
		if (mPersistent != null)
			mPersistent.clear();

		mRowNumber = 0;
	}

	/**
	 * load whole database to memory
	 * 
	 * @return boolean result of loading
	 */
	public boolean loadAllData() {

		MainActivity.gLogger.putt("GridManager.loadAllData\n");
		boolean bRes = true;
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mData = mSqlHelper.select(DB_DATA_TABLE_NAME, "*",
					null, false);
			mImage = mSqlHelper.select(DB_IMAGE_TABLE_NAME, "*",
					null, false);
			mColor = mSqlHelper.selectInt(DB_COLOR_TABLE_NAME, "*",
					null , false);
			mFontStyle = mSqlHelper.selectInt(DB_FONT_TABLE_NAME, "*",
					null , false);
			mPersistent = mSqlHelper.selectInt(DB_PERSISTENT_TABLE_NAME,
					"*", null, false);

			if (mData != null) {
				mRowNumber = mData.size();
			}
			MainActivity.gLogger.putt("loaded grid has %d rows\n", mRowNumber);

			// check image table
			if (mData != null && mImage == null) {
				// A null image result while data loaded means the image table is absent. It is
				// created and filled with one empty-string row per data row.
				createTables(false, true, false);
				// fill new image table with data after image table creation
				mImage = new ArrayList<String[]>();
				String[] row = new String[mColNumber];
				for (int j = 0; j < mColNumber; ++j)
					row[j] = new String();
				// Each row is cloned so the rows do not share one array. Otherwise a write to one
				// cell would show in every row.
				for (int i = 0; i < mRowNumber; ++i) {
					String[] imageRow = row.clone();
					imageRow[0] = mData.get(i)[0];
					mImage.add(imageRow);
					ContentValues content = new ContentValues();
					content.put(mHeaders[0], Integer.parseInt(imageRow[0]));
					for (int j = 1; j < mColNumber; ++j)
						content.put(mHeaders[j], imageRow[j]);
					mSqlHelper.insertData(DB_IMAGE_TABLE_NAME, content);
				}
			}

			// check color and font tables
			if (mData != null && (mColor == null || mFontStyle == null || mPersistent == null)) {
				createTables(false, false, true);
				// fill new color table with data after table creation
				if (mColor == null) {
					mColor = new ArrayList<int[]>();
					int[] row = new int[mColNumber];
					for (int j = 0; j < mColNumber; ++j)
						row[j] = 0xFF000000;
					for (int i = 0; i < mRowNumber; ++i)
						mColor.add(row.clone());
				}
				// fill new font table with empty data
				if (mFontStyle == null) {
					mFontStyle = new ArrayList<int[]>();
					int[] row = new int[mColNumber];
					for (int i = 0; i < mRowNumber; ++i)
						mFontStyle.add(row.clone());
				}
				// fill new persistent table with empty data
				if (mPersistent == null) {
					mPersistent = new ArrayList<int[]>();
					int[] row = new int[mColNumber];
					for (int i = 0; i < mRowNumber; ++i)
						mPersistent.add(row.clone());
				}
			}

			// Any table still unread becomes an empty list, so later getters and addRow never meet
			// a null container.
			if (mData == null)
				mData = new ArrayList<String[]>();
			if (mImage == null)
				mImage = new ArrayList<String[]>();
			if (mColor == null)
				mColor = new ArrayList<int[]>();
			if (mFontStyle == null)
				mFontStyle = new ArrayList<int[]>();
			if (mPersistent == null)
				mPersistent = new ArrayList<int[]>();

		} else
			bRes = false;
		return bRes;
	}

	/**
	 * update data from temporary data during recording
	 * 
	 * @param strTablename
	 *            - table name
	 * @param iRow
	 *            - row number
	 * @param iCol
	 *            - column number
	 * @param strData
	 *            - string data
	 */
	public void updateData(String strTablename, int iRow,
			int iCol, String strData) {

		MainActivity.gLogger.putt("update table %s (%d:%d) data: %s\n",
				strTablename, iRow, iCol, strData);
		if (mSqlHelper != null && mSqlHelper.isOpened() && strData != null) {
					// iRow is a list position, converted to the stored N. Null data is logged but
					// never written.
					String where = ROW_INDEX_COLUMN_NAME + " = "
							+ mData.get(iRow)[0];
					mSqlHelper.updateData(strTablename,
							mHeaders[iCol], strData, where);
		}
	}
	
	public void beginTransaction() {
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mSqlHelper.beginTransaction();
		}
	}

	public void endTransaction() {
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			mSqlHelper.endTransaction();
		}
	}

	/**
	 * select rows by mask
	 * 
	 * @param String
	 *            strWhat - select fields
	 * @param String
	 *            strWhere - select by this condition
	 * @return ArrayList<String[]> of the data
	 */
	public ArrayList<String[]> selectRows(String strWhat, String strWhere) {
		ArrayList<String[]> data;
		MainActivity.gLogger.putt("selectRows %s where %s\n", strWhat, strWhere);
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			data = mSqlHelper.select(DB_DATA_TABLE_NAME,
					strWhat, strWhere, false);
		} else {
			data = null;
			MainActivity.gLogger.putt("grid is empty\n");
		}
		return data;
	}

	public void setRowChangeStatus(int iRow, int iStatus) {
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			MainActivity.gLogger.putt("setRowChangeStatus %d\n", iRow);
			// iRow is a list position. The status is stored as text in the changes column.
			String where = ROW_INDEX_COLUMN_NAME + " = "
					+ mData.get(iRow)[0];
			mSqlHelper.updateData(DB_CHANGES_TABLE_NAME, COLUMN_CHANGES,
					String.valueOf(iStatus), where);
		}
	}
	
	@SuppressLint("DefaultLocale")
	public boolean exportNewData(String strDestDB) {
		boolean bRes = false;
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			MainActivity.gLogger.putt(
					"try to export only new rows from grid to %s\n", strDestDB);
			// connect to new file. if file doesn't exist - create it.
			String strDB = GRID_DB_PATH + strDestDB + ".sql";
			SQLiteHelper newDB = new SQLiteHelper(strDB, true, true);
			String[] strFieldType = new String[mHeaders.length];
			strFieldType[0] = "int"; // set N row as integer
			for (int i = 1; i < strFieldType.length; ++i)
				// tring it as VARCHAR
				strFieldType[i] = "VARCHAR";

			// create table including all the headers from the current table
			if (newDB.createTable(DB_DATA_TABLE_NAME, mHeaders, strFieldType)) {
				// create table including all the headers from the current table
				newDB.createTable(DB_IMAGE_TABLE_NAME, mHeaders, strFieldType);
				// cose opened db
				newDB.closeDB();
				// connect old db to duplication
				if (mSqlHelper.attachDatabase(strDB, "db1")) {
					// This selects rows whose N is flagged CHANGES_ADD in the changes table, e.g.
					// "N in (select N from changes where changes = 1)". The same condition filters
					// both the data copy and the image copy.
					String strWhere = String
							.format("%s in (select %s from %s where %s = %d)",
									mHeaders[0], mHeaders[0],
									COLUMN_CHANGES, COLUMN_CHANGES,
									CHANGES_ADD);
					// copy table here using special query

					mSqlHelper.copyTable(DB_DATA_TABLE_NAME,
							"db1." + DB_DATA_TABLE_NAME, "*", strWhere);
					// bRes carries only the result of the image copy. The data copy above is not
					// checked.
					bRes = mSqlHelper.copyTable(DB_IMAGE_TABLE_NAME, "db1."
							+ DB_IMAGE_TABLE_NAME, // name of import table
							"*", // all columns
							strWhere);

					// disconnect db
					mSqlHelper.detachDatabase("db1");

				}
			}
		}
		return bRes;
	}

	@SuppressLint("DefaultLocale")
	public void clearNewDataState() {
		if (mSqlHelper != null && mSqlHelper.isOpened()) {
			MainActivity.gLogger.putt("clear all uploaded rows state\n");

			String[] strFieldType = new String[mHeaders.length];
			strFieldType[0] = "int"; // set N row as integer
			for (int i = 1; i < strFieldType.length; ++i)
				// tring it as VARCHAR
				strFieldType[i] = "VARCHAR";

			String strWhere = String.format(
					"%s in (select %s from %s where %s = %d)", mHeaders[0],
					mHeaders[0], COLUMN_CHANGES, COLUMN_CHANGES, CHANGES_ADD);
			// The ADD flag is cleared to empty, so exportNewData finds none of these rows until
			// they are flagged again.
			mSqlHelper.updateData(DB_CHANGES_TABLE_NAME, COLUMN_CHANGES, "",
					strWhere);
		}
	}

}
