/*
 * Ties a grid's data store (GridManager) to its on-screen view (Scroll) and an optional
 * PersistentDataStorage mirror, so text written with setText or setCellText reaches the store,
 * redraws the view and, when enabled, is mirrored. Scroll draws by calling back into this object
 * as its GridCallback, which treats view row 0 as the header line and view row r as data row r -
 * 1. Grids are opened with load, built with createGrid or filled from a SQLite query with loadDb,
 * and searched with SQL where-clauses through findValue and getValueFromGrid. m_iCurrentRow and
 * m_iCurrentCol track the cell of focus, and a finished edit is forwarded to an optional Handler.
 */
package com.garrobex.nfcleadcapture.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.R;
import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

//---------------------------------------------------------------------------
public  class GridMagic implements GridCallback
{
    /**
     * Owns the row data and header names; its rows are data rows, indexed without the header row.
     */
    GridManager         mGridManager;
    /**
     * Mirror of edits, written to only while m_bPersStorageEnable is true.
     */
    PersistentDataStorage   mPersStorage;
    Context             mContext;
    /**
     * View whose row 0 is the header row, so view row r shows data row r - 1.
     */
    Scroll              m_Scroll;
    /**
     * Column names as stored, possibly wrapped in double quotes; getCellText shows these for view
     * row 0.
     */
    String []           mHeaders;
    /**
     * Copy of mHeaders with every double quote removed, returned by getRow(0) for drawing; rebuilt
     * by load and prepareHeadersInGrid.
     */
    String []           mHeadersInGrid;
    Window              window;
    /**
     * Column of focus; reset to 1 whenever a row is added or the columns change, since column 0
     * holds the row number that loadDb writes.
     */
    private int         m_iCurrentCol;
    /**
     * After load, addRow and clearGrid this equals the data row count, which is both the view
     * index of the last data row and the data index the next appended row gets; with 4 data rows
     * it is 4.
     */
    private int         m_iCurrentRow;
    private String      mGridName;
    private Handler     m_Handler;
    /**
     * Gates every write to mPersStorage; forced back to false if opening the storage fails.
     */
    private boolean     m_bPersStorageEnable;

//---------------------------------------------------------------------------
public GridMagic(Context context, int rowNum, int colNum)
{
    // Defaults are set first, then the context and column setup; m_iCurrentCol starts at 1 to skip
    // the number column.
    mGridManager    = new GridManager();
    mPersStorage    = new PersistentDataStorage();
    mContext        = null;
    m_Scroll        = null;
    mHeaders        = null;
    mHeadersInGrid  = null;
    window          = null;
    m_iCurrentCol   = 1;
    m_iCurrentRow   = 0;
    mGridName       = "";
    m_Handler       = null;
    m_bPersStorageEnable = false;

    mContext        = context;
    mGridManager.clearData();
    mGridManager.setColumnNumber(colNum);
    // One empty name per column, so header lookups and getCellText meet no null entries before a
    // grid is loaded.
    mHeaders        = new String[colNum];
    for (int i = 0; i < colNum; i++)
        mHeaders[i] = new String();
    // Scroll receives this object as its GridCallback, so it is created last, after the fields it
    // calls back into are set.
    m_Scroll        = new Scroll(context, rowNum, colNum, this);
} // GridMagic()

//---------------------------------------------------------------------------
public boolean load( String strListname)
{
    boolean             bRes    = true;

    // A null or empty name is rejected before the store is touched.
    if (strListname == null || strListname.length() == 0)
    {
        return (false);
    } // else

    // The second argument is false here, while createGrid passes true.
    bRes = mGridManager.openGrid(strListname, false);

    if (bRes)
    {
        // A grid with no data rows is closed again and reported as a failure, leaving mGridName
        // unchanged.
        if (mGridManager.getRowNumber() == 0)
        {
            MainActivity.gLogger.putt("loaded grid has %d rows, close it\n", mGridManager.getRowNumber());

            mGridManager.closeGrid();

            return (false);
        } // if

        mGridName = strListname;
        mHeaders = mGridManager.getHeaders();

        // need to prepare headersInGrid
        mHeadersInGrid = new String[mHeaders.length];
        // Same stripping as prepareHeadersInGrid: a header stored as "Email" in quotes becomes
        // Email.
        for (int i = 0; i < mHeaders.length; i++)
            mHeadersInGrid[i] = new String( mHeaders[i].replace("\"","") );
        //////////////////////

        MainActivity.gLogger.putt("loaded grid has %d rows\n", mGridManager.getRowNumber());

        // One extra view row holds the headers: a grid of 5 data rows gives a view of 6 rows.
        m_Scroll.initGrid(mGridManager.getRowNumber() + 1, mGridManager.getColumnNumber());// 1 - for headers
        // With 5 data rows the current row becomes 5, the view index of the last data row.
        m_iCurrentRow = mGridManager.getRowNumber();

        if (m_bPersStorageEnable)
        {
            mPersStorage.setHeaders( mHeaders );
            // The mirror receives one less than the current row, 4 for a grid of 5 rows.
            mPersStorage.setSessionOffset( m_iCurrentRow - 1 );
        } // if

        m_Scroll.invalidate();

    } // if

    return (bRes);
} // load

//---------------------------------------------------------------------------
public boolean loadDb(String strDbName
                    , String strDbTable     // table name in db
                    , String strDbGetFields // what fields do we want to fetch
                    , String strWhere
                    , int  iBeginColumn )
{
    boolean             bRes = true;
    SQLiteHelper        sqlDb;
    Cursor              cur;
    int                 iColNum;
    int                 i, iRow;

    MainActivity.gLogger.putt("GridMagic.loadDb: %s\n", strDbName);

    sqlDb = new SQLiteHelper(strDbName, false, true);

    if (sqlDb.isOpened())
    {
        // Fetches strDbGetFields from strDbTable filtered by strWhere; a null cursor leaves the
        // grid unchanged but still returns true.
        cur = sqlDb.selectCursor(strDbTable, strDbGetFields, strWhere, false);

        if (cur != null)
        {
            iColNum = cur.getColumnCount();

            // Relies on m_iCurrentRow equalling the data row count, so iRow is the index addRow
            // gives the next row; with 3 rows and a 2-row result, rows 3 and 4 are filled and
            // numbered 4 and 5.
            iRow = m_iCurrentRow;

            // an empty result adds no rows
            if (cur.moveToFirst())
            {
                // Groups the inserts in one store transaction; begin and end run only when the
                // cursor has at least one row.
                mGridManager.beginTransaction();

                do{
                    // add new row
                    addRow();

                    // set Number (0 column)
                    setText(iRow, 0, String.valueOf( iRow + 1 ), false);

                    // set values
                    for (i = 0; i < iColNum; i++)
                    {
                        // Cursor column i lands in grid column i + iBeginColumn; with iBeginColumn
                        // 2 the first field goes to column 2 and column 1 is left as it is.
                        setText(iRow, i + iBeginColumn, cur.getString(i), false);
                        // Loaded cells are marked red in the store; setText runs without
                        // recalculation so the view is laid out once after the loop.
                        mGridManager.setColor(iRow, i + iBeginColumn, Color.RED);
                    } // for

                    iRow++;
                } while (cur.moveToNext());

                mGridManager.endTransaction();
            } // if

            // One full recalculation covers every cell written above with recalculation off.
            m_Scroll.recalculateGrid();
            m_Scroll.invalidate();

            cur.close();
        } // if cursor
    } // if DB is opened
    else
    {
        // Only a database that fails to open yields false.
        bRes = false;
    } // else

    return (bRes);
} // loadDb

//---------------------------------------------------------------------------
public void prepareHeadersInGrid()
{
    // mHeaders must be non-null; call this after headers change through setHeader, since getRow(0)
    // draws from this copy.
    mHeadersInGrid = new String[ mHeaders.length ];

    for (int i = 0; i < mHeaders.length; i++)
        mHeadersInGrid[i] = new String( mHeaders[i].replace("\"","") );
} // prepareHeadersInGrid

//---------------------------------------------------------------------------
public boolean createGrid(String strListname)
{
    boolean             bRes    = true;

    bRes = mGridManager.openGrid( strListname, true );

    // The view is cut back to a single header row and the tables are created even when openGrid
    // fails; only mGridName depends on the result.
    m_Scroll.removeRows();
    m_Scroll.addRow();
    m_iCurrentRow = mGridManager.getRowNumber();

    if (bRes)
        mGridName = strListname;

    // create constant tables
    mGridManager.createTables(true,  // images
                              true,  // colors
                              true); // fonts

    m_Scroll.invalidate();

    return (bRes);
} // createGrid

//---------------------------------------------------------------------------
public boolean copyRows(int iStartRow, int iCnt, String strNewListName)
{
    // Delegated entirely to the store; the view and the current row are not changed.
    return (mGridManager.copyRows(iStartRow, iCnt, strNewListName));
} // copyRows

//---------------------------------------------------------------------------
public void clearGrid()
{
    // Scrolls back to the first column before the rows go, then leaves the view with one row for
    // the headers and the store empty.
    m_Scroll.scrollToCol( 0 );
    m_Scroll.removeRows();
    m_Scroll.addRow();
    mGridName = "";
    mGridManager.clearData();
    // Focus returns to column 1 and to the row count the store reports after clearData.
    m_iCurrentCol = 1;
    m_iCurrentRow = mGridManager.getRowNumber();

    if (m_bPersStorageEnable)
    {
        mPersStorage.updateSessionOffsetRow();
    } // if
} // clearGrid

//---------------------------------------------------------------------------
public void setHandler(Handler handler)
{
    m_Handler = handler;
}

//---------------------------------------------------------------------------
//////////////////////////////////////////////////////////////////////////////
////////////////               Public functions              /////////////////
//////////////////////////////////////////////////////////////////////////////

//---------------------------------------------------------------------------
public String[] getHeaders()
{
    String [] strTemp;

    // Drops column 0 and copies the rest: {"A","B","C"} gives {"B","C"}; fewer than two columns
    // gives null.
    if (mHeaders != null && mHeaders.length >= 2)
    {
        strTemp = new String[ mHeaders.length - 1 ];
        for (int i = 0; i < mHeaders.length - 1; i++)
            strTemp[i] = new String( mHeaders[i + 1]);

        return ((String[]) strTemp.clone());
    } // if

    return null;
} // getHeaders

//---------------------------------------------------------------------------
public int getColumnPos( String strColumn)
{
    if (mHeaders != null)
    {
        for (int i = 0; i < mHeaders.length; i++)
        {
            // Accepts the bare name or the name in double quotes, since loaded headers may keep
            // their quotes: Email matches a stored Email or "Email".
            if (     mHeaders[i].contentEquals( strColumn )
                  || mHeaders[i].contentEquals( "\"" + strColumn + "\"") )
            {
                return (i);
            } // if
        } // for
    } // if

    return (-1);
} // getColumnPos

//-------------------------------------------------------------------------
public void setColCount(int nNewColumnCnt)
{
    // Replaces every header name with an empty string; names are not kept even for columns that
    // remain.
    mHeaders = new String[ nNewColumnCnt ];
    mHeadersInGrid = new String[ nNewColumnCnt ];

    for (int i = 0; i < nNewColumnCnt; i++)
    {
        mHeaders[i] = new String();
        mHeadersInGrid[i] = new String();
    } // for

    mGridManager.setColumnNumber(nNewColumnCnt);
    // The view gets one more row than the store, for the header row.
    m_Scroll.initGrid(mGridManager.getRowNumber() + 1, nNewColumnCnt);

    m_iCurrentCol = 1;
} // setColCount

//---------------------------------------------------------------------------
public void scrollToLastRow()
{
    // The row count is the view index of the last data row because view row 0 is the header: with
    // 4 data rows the view scrolls to row 4.
    m_Scroll.scrollToRow( getRowCount() );
} // scrollToLastRow

//---------------------------------------------------------------------------
public void setColumnsAutosize( Boolean bAutoSize)
{
} // setColumnsAutosize

//---------------------------------------------------------------------------
public void setHeader(int iCol, String strText)
{
    MainActivity.gLogger.putt("setHeader: %d (%s)\n", iCol, strText);
    // A null name is stored as an empty string.
    if (strText == null)
        strText = "";

    // mHeadersInGrid is not touched, so the drawn header row changes only after
    // prepareHeadersInGrid.
    mHeaders[iCol] = new String( strText );
    mGridManager.setHeader(iCol, strText);
} // setHeader

//---------------------------------------------------------------------------
public void resetHeader()
{
    // Afterwards getHeaders returns null and getRow(0) returns null until headers are set again.
    mHeaders = null;
    mGridManager.resetHeader();
    mHeadersInGrid = null;
} // resetHeader

//---------------------------------------------------------------------------
public void initHeader(int iSize)
{
    // Entries stay null until setHeader fills them; the view is sized to the header row alone.
    mHeaders = new String[iSize];
    mGridManager.setColumnNumber(iSize);
    m_Scroll.initGrid(1, iSize);
} // initHeader

//---------------------------------------------------------------------------
public void setColumnHidden(String strColumnName, boolean bHidden)
{
    // Matches the name exactly, without the quote handling of getColumnPos; an unknown name is
    // ignored.
    int iPos = getColumnByName(strColumnName);

    if (iPos != -1)
    {   // Named column exists
        m_Scroll.setColumnHidden(iPos, bHidden);
    } // if
} // setColumnHidden

//---------------------------------------------------------------------------
public void setRowHidden(int iRow, boolean bHidden)
{
    MainActivity.gLogger.putt("setRowHidden: %d\n", iRow);
    m_Scroll.setRowHidden(iRow, bHidden);
} // setRowHidden

//---------------------------------------------------------------------------
// returns local col number or -1 if not found
private int getColumnByName(String strName)
{
    if (mHeaders != null && strName != null)
    {   // data from grid
        for (int i = 0; i < mHeaders.length; i++)
        {
            // Null entries, as left by initHeader, are skipped.
            if (mHeaders[i] != null && mHeaders[i].contentEquals( strName ))
            {
                return (i);
            } // if
        } // for
    } // if

    return (-1);
} // getColumnByName

//---------------------------------------------------------------------------
public int getRowCount()
{
    return (mGridManager.getRowNumber());
} // getRowCount

//---------------------------------------------------------------------------
public int getColCount()
{
    return (mGridManager.getColumnNumber());
} // getColCount

//---------------------------------------------------------------------------
public String getText(int iRow, int iCol)
{
    // iRow is a data row, not a view row.
    return (mGridManager.getData(iRow, iCol));
} // getText

//---------------------------------------------------------------------------
public void setText(int iRow, int iCol, String strText, boolean bRecalculate)
{
    MainActivity.gLogger.putt("setText: %s at %d:%d, %s\n",
                                strText, iRow, iCol, 
                                bRecalculate ? "recal" : "don't recalc");
    // iRow is a data row; its view row is iRow + 1, so writing data row 0 recalculates view row 1.
    mGridManager.setData(iRow, iCol, strText);

    if (bRecalculate)
    {
        m_Scroll.recalculateColumn(iRow + 1, iCol);
        m_Scroll.invalidate();
    } // if

    if (m_bPersStorageEnable)
    {
        // The mirror gets the same data-row coordinates as the store.
        mPersStorage.setData(iRow, iCol, strText);
    } // if
} // setText

//---------------------------------------------------------------------------
public void setRow(int iRow, int iStartCol, String [] straRow)
{
    MainActivity.gLogger.putt("setRow at %d\n", iRow);
    mGridManager.setRow(iRow, iStartCol, straRow);
    m_Scroll.recalculateRow(iRow);
    m_Scroll.invalidate();
    // Moves focus past the written values regardless of iStartCol: from column 1, a 4-value row
    // leaves m_iCurrentCol at 4.
    m_iCurrentCol += straRow.length - 1;
    MainActivity.gLogger.putt("setRow [END]\n");
} // setRow

//---------------------------------------------------------------------------
public void setImage(int iRow, int iCol, String strImagename)
{
    MainActivity.gLogger.putt("setImage: %s at %d:%d\n", strImagename, iRow, iCol);
    mGridManager.setImage(iRow, iCol, strImagename);
    // The view row is the data row plus one for the header; the mirror is not updated for images.
    m_Scroll.recalculateColumn(iRow + 1, iCol);
    m_Scroll.invalidate();
} // setImage

//---------------------------------------------------------------------------
public void setParam(String strParam, String strValue)
{
    MainActivity.gLogger.putt("setParam: %s = %s\n", strParam, strValue);
    mGridManager.setParam(strParam, strValue);
} // setParam

//---------------------------------------------------------------------------
public int getSelectedRow()
{
    return (m_Scroll.getSelectedRow());
} // getSelectedRow

//---------------------------------------------------------------------------
public int getSelectedCol()
{
    return (m_Scroll.getSelectedCol());
} // getSelectedCol

//---------------------------------------------------------------------------
public void setSelectedRow(int iRow)
{
    m_Scroll.setSelectedRow(iRow);
    m_Scroll.invalidate();
} // setSelectedRow

//---------------------------------------------------------------------------
public String getImage(int iRow, int iCol)
{
    Log.d("MGA", "getImage: " + iRow + ":" + iCol);
    return (mGridManager.getImage(iRow, iCol));
} // getImage

//---------------------------------------------------------------------------
public boolean isHeaderSame(String[] straHeader)
{
    return false;
} // isHeaderSame

//---------------------------------------------------------------------------
public String getCurrentListname()
{
    return (mGridName);
} // getCurrentListname

//---------------------------------------------------------------------------
public void setCurrentListname(String strNewListName)
{
    mGridName = strNewListName;
} // setCurrentListname

//---------------------------------------------------------------------------
public void setTextSize(int iTextSize)
{
    m_Scroll.setTextSize(iTextSize);
} // setTextSize

//---------------------------------------------------------------------------
public void setBackground()
{
    m_Scroll.setBackgroundColor( 0x55000000 );
} // setBackground

//---------------------------------------------------------------------------
public int getEmptyRow()
{
    int iRow = mGridManager.getEmptyRow();

    // When the store reports no empty row, the row count is returned, the index a new row would
    // take: with 7 filled rows, 7.
    if (iRow == -1)
        iRow = mGridManager.getRowNumber();

    return (iRow);
} // getEmptyRow

//---------------------------------------------------------------------------
public void addRow()
{
    MainActivity.gLogger.putt("addRow\n");
    // The store, the view and, if enabled, the mirror each gain a row so their row counts stay
    // aligned.
    mGridManager.addRow();
    m_Scroll.addRow();

    if (m_bPersStorageEnable)
    {
        mPersStorage.addRow();
    } // if

    m_iCurrentCol = 1;
    // After adding, the count is the view index of the new row: going from 3 to 4 data rows, focus
    // moves to view row 4, which shows data row 3.
    m_iCurrentRow = mGridManager.getRowNumber();

    MainActivity.gLogger.putt("currentRow: %d\n", m_iCurrentRow);
    m_Scroll.setFocusedCol( m_iCurrentCol );
    m_Scroll.setFocusedRow( m_iCurrentRow );

    // Scrolls so the new row is visible.
    scrollToLastRow();
    MainActivity.gLogger.putt("addRow [END]\n");
} // addRow

//---------------------------------------------------------------------------
public void deleteRow(int iRow)
{
    // iRow is a view row: deleting view row 3 removes data row 2 from the store and mirror and
    // view row 3 from Scroll.
    MainActivity.gLogger.putt("deleteRow %d\n", iRow);
    // -1 - for headers
    mGridManager.removeRow(iRow - 1);
    if (m_bPersStorageEnable)
        mPersStorage.removeRow(iRow - 1);

    // Keeps the current row from pointing past the shrunken grid.
    if (m_iCurrentRow >= mGridManager.getRowNumber())
    {
        m_iCurrentRow = mGridManager.getRowNumber();
    } // if

    m_Scroll.removeRow(iRow);
    m_Scroll.invalidate();
    MainActivity.gLogger.putt("deleted\n");
} // deleteRow

//---------------------------------------------------------------------------
public void addBatch(ArrayList<String> data)
{
    // Each list element adds one view row; m_iCurrentRow and the mirror are left as they were.
    mGridManager.setBatch(data);
    // add rows into Scroll
    m_Scroll.addRows(data.size());
} // addBatch

//---------------------------------------------------------------------------
public int getCurrentRow()
{
    return (m_iCurrentRow);
} // getCurrentRow

//---------------------------------------------------------------------------
public void setCurrentRow(int iCurrentRow)
{
    // Only the view focus moves; the store is not consulted, so any value is accepted.
    m_iCurrentRow = iCurrentRow;
    MainActivity.gLogger.putt("setCurrentRow:%d\n", iCurrentRow);
    m_Scroll.setFocusedRow( m_iCurrentRow );
} // setCurrentRow

//---------------------------------------------------------------------------
public void setCurrentCol(int iCurrentCol)
{
    m_iCurrentCol = iCurrentCol;
    m_Scroll.setFocusedCol( m_iCurrentCol );
} // setCurrentCol

//---------------------------------------------------------------------------
public int getCurrentCol()
{
    return (m_iCurrentCol);
} // getCurrentCol

//---------------------------------------------------------------------------
public void close()
{
    mGridName = "";
    mGridManager.closeGrid();

    if (m_bPersStorageEnable)
    {
        mPersStorage.updateSessionOffsetRow();
    } // if
} // close

//---------------------------------------------------------------------------
public void deleteDB()
{
    MainActivity.gLogger.putt("GridMagic.deleteDB\n");
    File                fileDB;

    // The path is built before close() because close clears mGridName; the file is the grid name
    // plus .sql inside Constants.FOLDER_PATH.
    fileDB = new File(Constants.FOLDER_PATH, mGridName + ".sql");

    close();

    if (fileDB.exists())
    {
        fileDB.delete();
    } // if

} // deleteDB

//---------------------------------------------------------------------------
public void refresh()
{
    m_Scroll.recalculateGrid();
} // refresh

//---------------------------------------------------------------------------
public void removeRows()
{
    // Only the view's rows are removed; the store keeps its data.
    m_Scroll.removeRows();
} // removeRows

//---------------------------------------------------------------------------
public void allowEditing(boolean bAllowEditing)
{
    m_Scroll.allowEditing(bAllowEditing);
} // allowEditing

//---------------------------------------------------------------------------
public boolean isInEditMode()
{
    return (m_Scroll.isInEditMode());
} // isInEditMode

//---------------------------------------------------------------------------
public void insertIntoEditCell(String strText)
{
    m_Scroll.insertIntoEditCell(strText);
} // insertIntoEditCell

//---------------------------------------------------------------------------
public void stopEdit()
{
    m_Scroll.stopEdit();
} // stopEdit

//---------------------------------------------------------------------------
public void setIM(InputMethodManager iMGR)
{
    m_Scroll.iMgr = iMGR;
} // setIM

//---------------------------------------------------------------------------
public View getView()
{
    return (m_Scroll);
} // getView

//---------------------------------------------------------------------------
public void setTitleHeight( int iHeight)
{
    m_Scroll.setTitleHeight(iHeight);
} // setTitleHeight

//---------------------------------------------------------------------------
public void setWindow( Window wnd)
{
    window = wnd;
} // setWindow

//---------------------------------------------------------------------------
//////////////////////////////////////////////////////////////////////////////
////////////////               Callback Functions             ////////////////
//////////////////////////////////////////////////////////////////////////////

//---------------------------------------------------------------------------
public String getCellText( int row, int col)
{
    // View row 0 returns the raw header, quotes included, unlike getRow(0).
    if (      row == 0
          &&  mHeaders != null)

    {
        return (mHeaders[col]);
    } // if

    // Other view rows map to data row row - 1; a missing row yields an empty string.
    String [] Row = mGridManager.getRow(row - 1);

    return (Row == null ? "" : Row[col]) ;
} // getCellText

//---------------------------------------------------------------------------
public String[] getRow(int rowNumber)
{
    // headers
    if (      rowNumber == 0
          &&  mHeadersInGrid != null)
    {
        // The header row is served without quotes for drawing.
        return (mHeadersInGrid);
    } // if

    // not headers
    if (rowNumber > 0)
    {
        // View row n maps to data row n - 1; negative rows, and row 0 without headers, give null.
        return (mGridManager.getRow(rowNumber - 1));
    } // if

    return (null);
} // getRow

//---------------------------------------------------------------------------
public void setCellText(String strText, int row, int col)
{
    // row comes from the view, so the store and mirror get row - 1 while the view recalculates row
    // itself.
    mGridManager.setData(row - 1, col, strText);
    m_Scroll.recalculateColumn(row, col);
    m_Scroll.invalidate();
    if (m_bPersStorageEnable)
        mPersStorage.setData(row - 1, col, strText);
} // setCellText

//---------------------------------------------------------------------------
@SuppressLint("DefaultLocale")
public Drawable getCellImage(int row, int col)
{
    Drawable        dw;
    String          strImageFile;

    dw = null;

    // The header row and the number column never show an image.
    if (      row == 0
          ||  col == 0)
    {
        return (dw);
    } // if

    strImageFile = mGridManager.getImage(row - 1, col); // -1 - headers

    // Names of 3 characters or fewer are skipped before the suffix checks.
    if (      strImageFile != null
          &&  strImageFile.length() > 3)
    {
        // Lower-casing makes the suffix check case-insensitive: Photo.JPG gets the camera icon, a
        // .png or .svg file the signature icon, anything else none.
        strImageFile = strImageFile.toLowerCase();

        if (      strImageFile.endsWith(".png")
              ||  strImageFile.endsWith(".svg"))
        {
            dw = mContext.getResources().getDrawable(R.drawable.signature);
        } // if
        else
        if (      strImageFile.endsWith(".jpg"))
        {
            dw = mContext.getResources().getDrawable(R.drawable.camera);
        } // if
    } // if

    return (dw);
}

//---------------------------------------------------------------------------
public int getTop()
{
    int[] location = new int[2];
    View            ll;

    // window must have been set with setWindow and contain llMain; location[1] is that view's y
    // coordinate on screen.
    ll = window.findViewById(R.id.llMain);
    ll.getLocationOnScreen(location);
    int iTop = location[1];

    return (iTop);
} // getTop

//--------------------------------------------------------------------------
//////////////////////////////////////////////////////////////////////////////
////////////////          New Project Functions               ////////////////
//////////////////////////////////////////////////////////////////////////////

//--------------------------------------------------------------------------
public String [] selectRow(String strWhere)
{
    ArrayList<String[]>     rows        = null;

    // "*" selects every column; only the first matching row is returned.
    rows = mGridManager.selectRows("*", strWhere);

    return (rows != null ? rows.get(0) : null);
} // selectRow

//--------------------------------------------------------------------------
public ArrayList<String[]> selectRows(String strWhat, String strWhere)
{
    ArrayList<String[]>     rows        = null;

    // The store's result is passed through unchanged, null included.
    rows = mGridManager.selectRows(strWhat, strWhere);

    if (rows == null)
    {
        rows = null;
    } // if

    return (rows);
} // selectRows

//--------------------------------------------------------------------------
// doubles single quotes so a value can be placed inside an SQL string literal
private static String escapeSqlValue(String strValue)
{
    // it's becomes it''s; null stays null.
    return (strValue == null ? null : strValue.replace("'", "''"));
} // escapeSqlValue

//--------------------------------------------------------------------------
// returns zero-based position of the found row or -1 if not found
public int findValue( String strValue, 
                      String strColumn, 
                      int  iFromPos,
                      boolean bBackOrder)
{
    int iRow = -1;
    String strN;

    MainActivity.gLogger.putt("GridMagic.findValue\n");

    ArrayList<String[]>     rows;

    // A positive iFromPos limits the match to rows with rowid of at least iFromPos; zero or less
    // searches every row.
    if (iFromPos > 0)
    {
        rows = mGridManager.selectRows("N", 
                                       strColumn + "='" + escapeSqlValue(strValue) + 
                                       "' AND rowid>= " + iFromPos);
    } // if
    else
    {
        rows = mGridManager.selectRows("N", 
                                       strColumn + "='" + escapeSqlValue(strValue) + "'");
    } // else

    if (rows != null)
    {
        MainActivity.gLogger.putt("found N=%s\n", rows.get(0)[0]);
        // we have N values for which strValue at column strColumn
        // we have to get position in order
        // to find where those N are in general order, we can request
        // count(*) where N<N
        if (bBackOrder)
        {   // return last row
            MainActivity.gLogger.putt("back order\n");
            // The last N of the result is used, in the order the store returns them.
            strN = rows.get( rows.size() - 1 )[0];
            // Rows with a smaller N come before the match, so their count is its zero-based
            // position: if 9 rows have N below 12, the result is 9.
            rows = mGridManager.selectRows("count(*)", "N<" + strN);
            MainActivity.gLogger.putt("N=%s found at position %s\n",
                                                       strN, rows.get(0)[0]);
            iRow = Integer.parseInt( rows.get(0)[0] );
        } // if
        else
        {   // !bBackOrder - return first row
            // The first N of the result is used.
            strN = rows.get(0)[0];
            rows = mGridManager.selectRows("count(*)", "N<" + strN);
            MainActivity.gLogger.putt("N=%s found at position %s\n",
                                                       strN, rows.get(0)[0]);
            iRow = Integer.parseInt( rows.get(0)[0] );
        } // else
    } // if

    return (iRow);
} // findValue

//--------------------------------------------------------------------------
// returns either row offset or lines amount
public int getValueFromGrid( String strValue, 
                             String strColumn, 
                             boolean bBackOrder, 
                             boolean bGetRowCnt)
{
    ArrayList<String[]>     rows        = null;
    int iRow = -1;

    // Fetches the rowid of each row whose column holds strValue.
    rows = mGridManager.selectRows("rowid", strColumn + "='" + escapeSqlValue(strValue) + "'");

    if (rows != null)
    {
        if (bGetRowCnt)
        {
            // Counting mode returns the number of matches and ignores bBackOrder.
            iRow = rows.size();
        } // if
        else
        {
            if (bBackOrder)
            {
                // rowid minus 1 gives the offset: matches at rowids 3 and 8 give 7 in back order
                // and 2 otherwise.
                iRow = Integer.parseInt( rows.get(rows.size() - 1)[0] ) - 1;
            } // if
            else
            {
                iRow = Integer.parseInt( rows.get(0)[0] ) - 1;
            } // else
        } // else
    } // if

    return (iRow);
} // getValueFromGrid

//--------------------------------------------------------------------------
public int getTextWidth(String strText)
{
    return (m_Scroll.getTextWidth( strText ));
} // getTextWidth

//---------------------------------------------------------------------------
public int getCellColor(int row, int col)
{
    int iCellColor;

    iCellColor = Color.BLACK;

    // The header row and column 0 are always drawn black; other cells take their color from the
    // store at row - 1.
    if (      row != 0
          &&  col != 0)
    {
        iCellColor = mGridManager.getColor(row - 1, col);
    } // if

    return (iCellColor);
} // getCellColor

//--------------------------------------------------------------------------
public void setCellColor(int row, int col, int iColor)
{
    // Column 0 keeps its color; other view rows are stored at row - 1.
    if (col != 0)
    {
        mGridManager.setColor(row - 1, col, iColor);
    } // if
} // setCellColor

//--------------------------------------------------------------------------
public int getCellFontStyle(int row, int col)
{
    int iFontStyle;

    iFontStyle = 0;

    // The header row and column 0 use style 0.
    if (      row != 0
          &&  col != 0)
    {
        iFontStyle = mGridManager.getFontStyle( row - 1, col );
    } // if

    return (iFontStyle);
} // getCellFontStyle

//--------------------------------------------------------------------------
public void setCellFontStyle(int row, int col, int iFontStyle)
{
    if (col != 0)
    {
        mGridManager.setFontStyle(row - 1, col, iFontStyle);
    } // if

    // The view redraws even when column 0 was skipped.
    m_Scroll.invalidate();
} // setCellFontStyle

//--------------------------------------------------------------------------
public boolean isGridEmpty()
{
    boolean bEmpty = true;

    // Counts data rows only; the header row does not make a grid non-empty.
    if (mGridManager.getRowNumber() > 0)
    {
        bEmpty = false;
    } // if

    return (bEmpty);
} // isGridEmpty

//--------------------------------------------------------------------------
public void onEditFinish(int row, int col, String strText)
{
    // Sends message code 3 with row in arg1, col in arg2 and the text as obj; without a handler
    // the event is dropped.
    if (m_Handler != null)
        m_Handler.obtainMessage(3, row, col, strText).sendToTarget();
} // onEditFinish

//--------------------------------------------------------------------------
public void updatePersistentDataHeader()
{
    if (m_bPersStorageEnable)
    {
        // Pushes the raw mHeaders, quotes included.
        mPersStorage.setHeaders( mHeaders );
    } // if
} // updatePersistentDataHeader

//--------------------------------------------------------------------------
public boolean setPersistentDataStorageEnable(boolean bEnable)
{
    boolean         bRes        = true;

    m_bPersStorageEnable = bEnable;

    if (m_bPersStorageEnable)
    {
        // Headers are handed over only once the storage has opened.
        bRes = mPersStorage.open();

        if (bRes)
        {
            mPersStorage.setHeaders( mHeaders );
        } // if

        // A failed open leaves mirroring off, so later edits skip the storage; disabling always
        // returns true.
        m_bPersStorageEnable = bRes;
    } // if
    else
    {   // close storage
        mPersStorage.close();
    } // else

    return (bRes);
} // setPersistentDataStorageEnable

//--------------------------------------------------------------------------
public void setRowMerged(int iRowNum, boolean bMerged)
{
    m_Scroll.setRowMerged(iRowNum, bMerged);
} // setRowMerged

//--------------------------------------------------------------------------
public void clearTable(String strTable)
{
    if (mGridManager != null)
    {
        mGridManager.clearTable(strTable);
    } // if
} // clearTable

//--------------------------------------------------------------------------
public boolean putMapToEmailData(Map<String, String> map)
{
    return (mGridManager.putMapToEmailData(map));
} // putMapToEmailData

} // GridMagic class
