/*
 * Keeps the in-memory list of grids, each an MGBasicList holding name, status, row count, CID,
 * slot, group ID, persistent-data flag and inventory type, and mirrors it into the "main" table of
 * the container database through one shared SQLiteHelper. load() rebuilds items from that table,
 * first adding any later columns an older table lacks. addGrid and save write rows, and each
 * setter changes one item in memory and then updates the table row matched by list name, reopening
 * the connection if it was closed. Lookups by name, status or slot scan items in order and return
 * the first match's index, or -1. Removing a grid by name also deletes its own .sql database file
 * and the image files that file names.
 */
package com.garrobex.nfcleadcapture.grid;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Management container for all lists, stored on the device.
 * Methods are not synchronized, so, it could lead to inconsistency.
 */
@SuppressLint("DefaultLocale")
public class MGListContainer {
    /**
     * Grids in load or insertion order; the positions taken by the index-based methods are indexes
     * into this list, and it is public, so it can also be read or changed from outside.
     */
    public ArrayList<MGBasicList> items;
    /**
     * Shared connection to the container database; it stays null until load, addGrid or save
     * creates it, and until then the setters change only memory.
     */
    SQLiteHelper sql = null;

    /**
     * Constructor.
     */
    public MGListContainer() {
        // Starts empty; nothing is read from the database until load() is called.
        items = new ArrayList<MGBasicList>();
    }

    /**
     * Sets list name.
     *
     * @param iPos Position in the list container
     * @param strListName New name
     */
    public void setListName(int iPos, String strListName) {

        // Only the upper bound is checked, so a position past the end changes nothing.
        if (items.size() > iPos) {
            items.get(iPos).setListName(strListName);
        }
    }

    /**
     * Returns an empty string instead of failing when iPos is past the end; the index-based
     * setters use this name to build their database condition.
     */
    public String getListName(int iPos) {

        if (items.size() > iPos) {
            return items.get(iPos).getListName();
        } else {
            return "";
        }
    }

    public void setListStatus(int iPos, int iListStatus) {

        if (items.size() > iPos) {
            items.get(iPos).setListStatus(iListStatus);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            // The table has no column for the in-memory position, so the row is found by the
            // item's list name, read here after the update.
            String strListname = getListName(iPos);

            if (sql != null && sql.isOpened() == true) {
                // Every table row with this listname is updated, so duplicate names all get the
                // new status even though only the item at iPos changed in memory.
                sql.updateData("main", "status", Integer.toString(iListStatus),
                               listnameCondition(strListname));
            }
        }
    }

    /*
     * Sets list status by name
     */

    public void setListStatus(String strListname, int iListStatus) {
        MainActivity.gLogger.putt("MGListContainer.setListStatus (%s:%d)\n", strListname, iListStatus);
        // The name match is exact and case-sensitive and stops at the first hit; with duplicate
        // names only the first item changes in memory while the update below reaches every
        // matching row.
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            MainActivity.gLogger.putt("grid found\n");
            items.get(iPos).setListStatus(iListStatus);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            // openDB may fail, so the state is checked again and the failure is only logged; the
            // in-memory status has already changed either way.
            if (sql != null && sql.isOpened() == true) {
                sql.updateData("main", "status", Integer.toString(iListStatus),
                               listnameCondition(strListname));
                MainActivity.gLogger.putt("status changed\n");
            } else {
                MainActivity.gLogger.putt("database not opened,\n");
            }

        } else {
            MainActivity.gLogger.putt("grid not found\n");
        }
    }

    /**
     * -1 marks a position past the end of items.
     */
    public int getListStatus(int iPos) {
        if (items.size() > iPos)
            return items.get(iPos).getListStatus();
        else
            return -1;
    }

    /**
     * -1 means no grid carries that name.
     */
    public int getListStatusByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListStatus();
        else
            return -1;
    }

    /**
     * Same sequence as setListStatus(int, int), writing the rows_number column instead.
     */
    public void setListRowNumber(int iPos, int iListRowNumber) {

        if (items.size() > iPos) {
            items.get(iPos).setListRowNumber(iListRowNumber);
            String strListname = getListName(iPos);
            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "rows_number", Integer.toString(iListRowNumber),
                               listnameCondition(strListname));
            }
        }
    }

    public void setListRowNumber(String strListname, int iListRowNumber) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            items.get(iPos).setListRowNumber(iListRowNumber);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "rows_number", Integer.toString(iListRowNumber),
                               listnameCondition(strListname));
            }
        }
    }

    /**
     * Returns -1 when iPos is past the end.
     */
    public int getListRowNumber(int iPos) {
        if (items.size() > iPos)
            return items.get(iPos).getListRowNumber();
        else
            return -1;
    }

    public int getListRowNumberByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListRowNumber();
        else
            return -1;
    }

    /**
     * Returns default list name: prefix_serialnumber_date_time
     *
     * @param strPrefix Prefix of the list
     * @param strSN     Serial Number
     * @return Full valid list name.
     */

    public final static String getDefaultListName(String strPrefix, String strSN) {
        // Uses the device's current local time, so two calls within the same second with the same
        // prefix and serial number give the same name.
        Calendar cal = Calendar.getInstance();
        // Spaces in the prefix become underscores, then the name is laid out as
        // prefix_SN_yymmdd_HHMMSS with two-digit fields; for prefix "Front Desk" and serial "A1"
        // it starts "Front_Desk_A1_". Each %t conversion takes its own argument, which is why cal
        // is passed six times.
        String strName = String.format("%s_%s_%ty%tm%td_%tH%tM%tS", strPrefix.replace(" ", "_"),
                                       strSN, cal, cal, cal, cal, cal, cal);

        // Drops any character validateName rejects, such as a dash or colon in the serial number;
        // the underscores that replaced spaces survive.
        return validateName(strName);
    }

    /**
     * Checks if grid name is valid or not. Valid names contain only letters, digits
     * and the signs '_', '.' and '/'. Note, that name must not contain spaces.
     *
     * @param strGridName Grid name
     * @return true - name is correct, false - name contain incorrect symbols.
     */
    public final static boolean isGridValid(String strGridName) {
        // An empty name passes, since the loop never runs. Example: "list_1.a" is valid, while
        // "list-1" fails on the dash.
        for (int i = 0; i < strGridName.length(); i++) {
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
            if (!Character.isLetterOrDigit(strGridName.charAt(i)) &&
                    strGridName.charAt(i) != '_' && strGridName.charAt(i) != '.' &&
                    strGridName.charAt(i) != '/')
                return false;
        }

        return true;
    }

    /**
     * Removes all incorrect symbols, leaves only letters, digits
     * and the signs '_', '.' and '/'
     *
     * @param strGridName Grid name to validate
     * @return Validated name
     */
    public final static String validateName(String strGridName) {
        // Example: "my list-1" becomes "mylist1"; the space and dash are dropped, not replaced,
        // and the result is built one accepted character at a time.
        String strValidGridName = "";

        for (int i = 0; i < strGridName.length(); i++) {
            if (Character.isLetterOrDigit(strGridName.charAt(i)) ||
                    strGridName.charAt(i) == '_' || strGridName.charAt(i) == '.' ||
                    strGridName.charAt(i) == '/')
                strValidGridName += strGridName.charAt(i);
        }

        // Empty when every character was rejected.
        return strValidGridName;
    }

    /**
     * The CID string is stored unchanged; as with the other by-name setters, an unknown name
     * changes nothing in memory or in the table.
     */
    public void setListCid(String strListname, String strCid) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            items.get(iPos).setListCid(strCid);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "CID", strCid,
                               listnameCondition(strListname));
            }
        }
    }

    /**
     * null signals an unknown name, as in getListGroupIdByName.
     */
    public String getListCidByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListCid();
        else
            return null;
    }

    public void setListSlot(String strListname, int iSlot) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            items.get(iPos).setListSlot(iSlot);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "slot", Integer.toString(iSlot),
                               listnameCondition(strListname));
            }
        }
    }

    /**
     * Returns 0 for an unknown name, which cannot be told apart from a grid stored in slot 0.
     */
    public int getListSlotByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListSlot();
        else
            return 0;
    }

    public void setListGroupId(String strListname, String strGroupId) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            items.get(iPos).setListGroupId(strGroupId);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "group_id", strGroupId,
                               listnameCondition(strListname));
            }
        }
    }

    public String getListGroupIdByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListGroupId();
        else
            return null;
    }

    /*
     * Updates cih inventory type of the grid
     */
    public void setListCihInvType(String strListname, int iCihInvType) {
        // Logged before the lookup, so calls for unknown names still appear in the log.
        MainActivity.gLogger.putt("setListCihInvType: %s-%d\n", strListname, iCihInvType);
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0) {
            items.get(iPos).setListIslCihInvType(iCihInvType);

            //Update DB
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                sql.updateData("main", "cih_inventory_type", String.valueOf(iCihInvType),
                               listnameCondition(strListname));
            }
        }
    }

    /**
     * Returns 0 for an unknown name, the same value as a stored type of 0.
     */
    public int getListCihInfTypeByName(String strListname) {
        int iPos = getIndexByListname(0, strListname);

        if (iPos >= 0)
            return items.get(iPos).getListIslCihInvType();
        else
            return 0;
    }

    /**
     * Adds new grid to container.
     *
     * @param strListName Unique list name
     * @param iStatus     List status
     * @param iRows       Number of rows in the list
     * @param strCid      Custom ID
     * @param iSlot       Slot ID
     * @param strGroupId  Group ID
     */
    public void addGrid(String strListName, int iStatus, int iRows, String strCid, int iSlot,
                        String strGroupId, boolean bIslPersistentData, int iCihInvType) {
        // No check is made for an existing grid with the same name, so two calls with one name
        // leave two items and two table rows.
        MainActivity.gLogger.putt("MGListCOntainer.addGrid (%s)\n", strListName);
        MGBasicList list = new MGBasicList();
        list.setListName(strListName);
        list.setListStatus(iStatus);
        list.setListRowNumber(iRows);
        list.setListCid(strCid);
        list.setListSlot(iSlot);
        list.setListGroupId(strGroupId);
        list.setListIslPersistentData(bIslPersistentData);
        list.setListIslCihInvType(iCihInvType);
        // The item joins items before any database work, so it stays in memory even when the
        // insert below is skipped or fails.
        items.add(list);

        //Update DB
        if (sql == null || sql.isOpened() == false) {
            // Unlike the setters, a missing or closed connection is replaced by a new helper and
            // table creation is attempted, so adding works before load has ever succeeded.
            sql = new SQLiteHelper(Constants.GRID_CONTAINER_DB, true, true);
            createMainTable();
        }

        if (sql != null && sql.isOpened()) {
            MainActivity.gLogger.putt("Try to add grid\n");
            // Column names match createMainTable; the boolean is stored as 1 or 0 because that
            // column is int.
            ContentValues values = new ContentValues();
            values.put("listname", strListName);
            values.put("status", iStatus);
            values.put("rows_number", iRows);
            values.put("CID", strCid);
            values.put("slot", iSlot);
            values.put("group_id", strGroupId);
            values.put("isl_persistent_data", bIslPersistentData ? 1 : 0);
            values.put("cih_inventory_type", iCihInvType);
            sql.insertData("main", values);
            MainActivity.gLogger.putt("grid added\n");
            // The connection is closed after each insert, which is why the setters call openDB
            // before writing.
            close();
        }
    }

    /**
     * Removes a grid from the container, DB file also will be removed
     */
    public void removeGrid(String strListName, boolean bRemoveItem) {
        MainActivity.gLogger.putt("removeGrid: %s\n", strListName);
        int iPos = getIndexByListname(0, strListName);

        if (iPos >= 0) {
            // When bRemoveItem is false the item stays in items while its table row and files are
            // still deleted.
            if (bRemoveItem)
                items.remove(iPos);

            // Like the setters, this reopens a closed connection before deleting the row.
            if (sql != null && sql.isOpened() == false)
                sql.openDB(Constants.GRID_CONTAINER_DB, true);

            if (sql != null && sql.isOpened()) {
                // Deletes every row carrying this listname.
                sql.deleteRow("main", listnameCondition(strListName));
            }

            // Images go before the grid's .sql file below, because deleteImages opens that file to
            // read the image names.
            deleteImages(strListName);
            
            // A grid's own database is named after the list, so list "abc" lives in abc.sql under
            // FOLDER_PATH; the result of delete is not checked.
            File file = new File(Constants.FOLDER_PATH, strListName + ".sql");
            file.delete();
            MainActivity.gLogger.putt("grid removed\n");
        }
    }

    /*
     * Removes all images relative to the grid
     */
    private void deleteImages(String strListName) {
        // Opens the grid's own database; if it cannot be opened, no image is touched.
        SQLiteHelper sqlGrid = new SQLiteHelper(Constants.FOLDER_PATH + "/" + strListName + ".sql",
                                                false, true);

        if (sqlGrid.isOpened()) {
            String[] strHeaders = sqlGrid.getHeader("image");

            if (strHeaders != null) {
                // Keeps rows where at least one column after the first is set; for headers {N, a,
                // b} the condition becomes "a not null or b not null".
                String strSQL = strHeaders[1] + " not null";

                for (int i = 2; i < strHeaders.length; i++)
                    strSQL = strSQL + " or " + strHeaders[i] + " not null";

                Cursor cursor = sqlGrid.selectCursor("image", "*", strSQL, false);

                if (cursor != null) {
                    cursor.moveToFirst();

                    do {
                        // Each non-null cell of a selected row, from the first column on, is taken
                        // as a file name under MEDIA_PIC_TAKEN and deleted.
                        for (int j = 0; j < strHeaders.length; j++) {
                            String strImageName = cursor.getString(j);

                            if (strImageName != null) {
                                File fileImage = new File(Constants.MEDIA_PIC_TAKEN, strImageName);
                                fileImage.delete();
                            }
                        }
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            }

            // The grid connection is opened and closed within this one call.
            sqlGrid.closeDB();
        }
    }

    /**
     * Removes a grid from the container and its images
     *
     * @param iPos Position in the list container
     * @return true - if grid successfully removed, otherwise - false
     */
    public boolean removeGrid(int iPos) {
        // false when the connection is not open; the item is then still removed from memory, but
        // its row and images are left.
        boolean bRes = false;
        // The name must be read before removal, because afterwards iPos points at the next grid or
        // past the end.
        String strListname = getListName(iPos);
        items.remove(iPos);

        if (sql != null && sql.isOpened()) {
            bRes = sql.deleteRow("main", listnameCondition(strListname));
            deleteImages(strListname);
        }

        return bRes;
    }

    /**
     * Returns the empty string when no grid has that status.
     */
    public String getFirstListnameByStatus(int iStatus) {
        String strListname = "";
        int iPos = getIndexByStatus(0, iStatus);

        if (iPos >= 0)
            strListname = items.get(iPos).getListName();

        return strListname;
    }

    /*
     * Looks up for the first grid list with appropriate status and slot ID.
     * param iSlot - slot ID
     *
     * return listname
     */

    public String getListnameByStatusAndSlot(int iSlot, int iStatus) {
        String strListname = "";

        // Scans from the start and returns the first grid matching both status and slot.
        int iPos = getIndexByStatusAndSlot(iSlot, iStatus);

        if (iPos >= 0)
            strListname = items.get(iPos).getListName();

        return strListname;
    }

    /**
     * iStartPos lets a search resume after an earlier hit, though every call to this private
     * method passes 0.
     */
    private int getIndexByListname(int iStartPos, String strListName) {
        int iPos = -1;

        for (int i = iStartPos; i < items.size(); i++) {
            if (items.get(i).getListName().contentEquals(strListName)) {
                iPos = i;
                break;
            }
        }

        return iPos;
    }

    private static String listnameCondition(String strListname) {
        // sqlEscapeString wraps the name in single quotes and doubles inner quotes, so O'Neil
        // gives listname = 'O''Neil' and a quote in the name cannot end the literal early.
        return "listname = " + DatabaseUtils.sqlEscapeString(strListname);
    }

    public int getIndexByStatus(int iStartPos, int iStatus) {
        int iPos = -1;

        for (int i = iStartPos; i < items.size(); i++) {
            if (items.get(i).getListStatus() == iStatus) {
                iPos = i;
                break;
            }
        }

        return iPos;
    }

    public int getIndexByStatusAndSlot(int iSlot, int iStatus) {
        int iPos = -1;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getListStatus() == iStatus && items.get(i).getListSlot() == iSlot) {
                iPos = i;
                break;
            }
        }

        return iPos;
    }

    /**
     * Returns all files with appropriate status.
     *
     * @param iStatus status, file names with which must be returned
     * @return Array of file names with appropriate status
     */
    public String[] getListFilesByStatus(int iStatus) {
        // Each matching name gets the .sql suffix used for grid database files, in container
        // order; the array is empty when nothing matches.
        ArrayList<String> alFiles = new ArrayList<String>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getListStatus() == iStatus)
                alFiles.add(items.get(i).getListName() + ".sql");
        }

        String[] straFiles = new String[alFiles.size()];
        alFiles.toArray(straFiles);
        return straFiles;
    }

    /**
     * Changes all grid statuses from the startPos to the end of the container to specified value
     *
     * @param iStartPos  Start position
     * @param iStatusOld Status to be changed
     * @param iStatusNew New status
     */
    public void changeStatus(int iStartPos, int iStatusOld, int iStatusNew) {
        // Each pass searches again from iStartPos; the item just changed no longer has iStatusOld,
        // so the next pass finds the following one. Example: statuses [1, 2, 1], start 0, old 1,
        // new 3: index 0 changes, then index 2, then the search returns -1 and the loop ends. Each
        // change is also written to the table by setListStatus.
        while (true) {
            int iPos = getIndexByStatus(iStartPos, iStatusOld);

            if (iPos == -1)
                break;
            else {
                setListStatus(iPos, iStatusNew);
            }
        }
    }

    /**
     * Loads grid list from DB file.
     * Should be called during initialization stage.
     *
     * @return true - grid list loaded, otherwise - false.
     */
    public boolean load() {
        MainActivity.gLogger.putt("MGListCOntainer.load\n");
        MainActivity.gLogger.putt("current items number: %d\n", items.size());
        boolean bRes = false;

        // Earlier items are discarded, so after loading the table is the only source.
        items.clear();

        // The old connection is closed before being replaced, so only one handle to the container
        // file stays open.
        if (sql != null && sql.isOpened() == true)
            sql.closeDB();

        sql = new SQLiteHelper(Constants.GRID_CONTAINER_DB, false, true);

        if (sql.isOpened()) {
            // Older tables may lack the later columns; the header length counts every column, N
            // included.
            String[] strHeader = sql.getHeader("main");

            // Each check uses the same header read, so additions cascade: a 5-column table (N,
            // listname, status, rows_number, CID) skips the first, then gets slot, group_id,
            // isl_persistent_data and cih_inventory_type in that order, matching the positions
            // read below.
            if (strHeader != null && strHeader.length <= 4)
                sql.addColumn("main", "CID", "VARCHAR");

            if (strHeader != null && strHeader.length <= 5)
                sql.addColumn("main", "slot", "int");

            if (strHeader != null && strHeader.length <= 6)
                sql.addColumn("main", "group_id", "VARCHAR");

            if (strHeader != null && strHeader.length <= 7)
                sql.addColumn("main", "isl_persistent_data", "int");

            if (strHeader != null && strHeader.length <= 8)
                sql.addColumn("main", "cih_inventory_type", "int");

            // Each row is a string array in column order: 0 N, 1 listname, 2 status, 3
            // rows_number, then optional columns 4 to 8.
            ArrayList<String[]> grids = sql.select("main", "*", null, true);

            if (grids != null) {
                int iGridsNum = grids.size();
                MainActivity.gLogger.putt("loading %d grids\n", iGridsNum);

                for (int i = 0; i < iGridsNum; i++) {
                    MGBasicList list = new MGBasicList();
                    MainActivity.gLogger.putt("list #%s: %s\n", grids.get(i)[0], grids.get(i)[1]);
                    list.setListName(grids.get(i)[1]);
                    // Unlike the later columns, status and rows_number have no fallback, so a
                    // non-numeric value there throws NumberFormatException out of load.
                    list.setListStatus(Integer.valueOf(grids.get(i)[2]));
                    list.setListRowNumber(Integer.valueOf(grids.get(i)[3]));

                    // Length checks cover rows with fewer columns; after the upgrade above a
                    // column exists but may hold null for older rows.
                    if (grids.get(i).length > 4)
                        list.setListCid(grids.get(i)[4]);

                    if (grids.get(i).length > 5) {
                        try {
                            // A null or non-numeric slot fails to parse and becomes 0.
                            list.setListSlot(Integer.valueOf(grids.get(i)[5]));
                        } catch (NumberFormatException e) {
                            list.setListSlot(0);
                        }
                    }

                    if (grids.get(i).length > 6)
                        list.setListGroupId(grids.get(i)[6]);

                    if (grids.get(i).length > 7) {
                        try {
                            // Only the value 1 means true; any other number, null or text gives
                            // false.
                            list.setListIslPersistentData(Integer.valueOf(grids.get(i)[7]) == 1);
                        } catch (NumberFormatException e) {
                            list.setListIslPersistentData(false);
                        }
                    }

                    if (grids.get(i).length > 8) {
                        try {
                            list.setListIslCihInvType(Integer.valueOf(grids.get(i)[8]));
                        } catch (NumberFormatException e) {
                            list.setListIslCihInvType(0);
                        }
                    }

                    items.add(list);
                }

                MainActivity.gLogger.putt("new items size: %d\n", items.size());
                // true even for an empty table, as long as the select itself succeeded.
                bRes = true;
            } else {
                // false is returned here while table creation is attempted, so a later load can
                // read an empty table.
                MainActivity.gLogger.putt("can't do selection from table\n");
                //Try to create table again
                createMainTable();
            }
        }

        return bRes;
    }

    /**
     * Creates main table.
     *
     * @return false - table cannot be created, otherwise - true
     */
    private boolean createMainTable() {
        // Names and types are parallel lists, entry i of one pairing with entry i of the other;
        // load reads columns by this position, so a new column needs a matching header-length
        // check there.
        ArrayList<String> lstFieldVar = new ArrayList<String>();
        ArrayList<String> lstFieldNames = new ArrayList<String>();
        lstFieldNames.add("N");
        lstFieldNames.add("listname");
        lstFieldNames.add("status");
        lstFieldNames.add("rows_number");
        lstFieldNames.add("CID");
        lstFieldNames.add("slot");
        lstFieldNames.add("group_id");
        lstFieldNames.add("isl_persistent_data");
        lstFieldNames.add("cih_inventory_type");

        // N is filled by SQLite, which is why neither addGrid nor save sets it.
        lstFieldVar.add("INTEGER PRIMARY KEY AUTOINCREMENT");
        lstFieldVar.add("VARCHAR");
        lstFieldVar.add("int");
        lstFieldVar.add("int");
        lstFieldVar.add("VARCHAR");
        lstFieldVar.add("int");
        lstFieldVar.add("VARCHAR");
        lstFieldVar.add("int");
        lstFieldVar.add("int");
        return sql.createTable("main", lstFieldNames, lstFieldVar);
    }

    /**
     * Save list container to the file.
     *
     * @return true if save complete successfully
     */
    public boolean save() {
        MainActivity.gLogger.putt("MGListCOntainer.save\n");
        boolean bRes = false;

        if (items == null)
            MainActivity.gLogger.putt("items not initialized, quit\n");
        else {
            // A missing or closed connection is replaced and table creation attempted, as in
            // addGrid.
            if (sql == null || sql.isOpened() == false) {
                sql = new SQLiteHelper(Constants.GRID_CONTAINER_DB, true, true);
                createMainTable();
            }

            // With no items the table is left untouched and false is returned, so saving an empty
            // container keeps the stored grids.
            if (sql.isOpened() && items != null && items.size() > 0) {
                ContentValues[] values = new ContentValues[items.size()];

                ArrayList<String> lstFieldNames = new ArrayList<String>();
                lstFieldNames.add("listname");
                lstFieldNames.add("status");
                lstFieldNames.add("rows_number");
                lstFieldNames.add("CID");
                lstFieldNames.add("slot");
                lstFieldNames.add("group_id");
                lstFieldNames.add("isl_persistent_data");
                lstFieldNames.add("cih_inventory_type");
                // The table is emptied and rewritten from items, so rows for grids no longer in
                // memory disappear and the rows follow items' order.
                sql.emptyTable("main");

                MainActivity.gLogger.putt("Try to save %d grids\n", items.size());

                for (int i = 0; i < items.size(); i++) {
                    values[i] = new ContentValues();
                    // Index i of lstFieldNames pairs with the getter on each line; reordering
                    // either one breaks the column mapping.
                    values[i].put(lstFieldNames.get(0), items.get(i).getListName());
                    values[i].put(lstFieldNames.get(1), items.get(i).getListStatus());
                    values[i].put(lstFieldNames.get(2), items.get(i).getListRowNumber());
                    values[i].put(lstFieldNames.get(3), items.get(i).getListCid());
                    values[i].put(lstFieldNames.get(4), items.get(i).getListSlot());
                    values[i].put(lstFieldNames.get(5), items.get(i).getListGroupId());
                    values[i].put(lstFieldNames.get(6), items.get(i).getListIslPersistentData() ? 1 : 0);
                    values[i].put(lstFieldNames.get(7), items.get(i).getListIslCihInvType());
                }

                sql.insertBulkData("main", values);
                bRes = true;
            }
        }

        return bRes;
    }

    /**
     * Closes connection to grid list file DB file.
     */
    public void close() {
        // Does nothing when no connection exists or it is already closed.
        if (sql != null && sql.isOpened()) {
            sql.closeDB();
        }
    }
}
