/*
 * Holds one shared scan-data filter that combines duplicate suppression with tag allow and ignore
 * lists kept in a SQLite database. getInstance builds the single instance; its constructor reads
 * preferences, builds the duplicate filter from them and opens or creates the filter database.
 * isScanDataFiltered asks the duplicate filter about a tag, and isDataFilteredByFilterTable checks
 * the tag against the list chosen in preferences, playing the matched row's sound. The remaining
 * public methods read and edit the two tables, each doing nothing, or returning null, 0 or an
 * empty string, while the database is closed.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.settings.DuplicateScanFilter;
import com.garrobex.serialdevicemanager.settings.PersistentDataFilter2;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataFilterSingleton {

    /**
     * FILTER_IGNORE and FILTER_ALLOW are indexes into sTagTable, so every method taking iTagTable
     * uses them to pick the "ignore" or "allow" table; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    final static public int FILTER_IGNORE = 0;
    final static public int FILTER_ALLOW = 1;
    final static public String[] sTagTable = {"ignore", "allow"};
    private static DataFilterSingleton ourInstance = null;
    /**
     * Overwritten by every getInstance call, so preference reads, resources and sounds use the
     * most recently passed context.
     */
    private static Context context = null;
    private ArrayList<ArrayList<String>> EpcTables = new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<Integer>> FilterTables = new ArrayList<ArrayList<Integer>>();
    private DuplicateScanFilter m_DataFilter;
    private Boolean m_bFilterSeeAsNew = Boolean.valueOf(true);
    private Boolean m_bFilterNeverPostDupDB = Boolean.valueOf(false);
    private int m_iFilterSeeAsNew = 0;
    private int iTagFilterPattern;
    private List<String> ListTagPatterns;
    SQLiteHelper sqlTagFilters = null;

    private DataFilterSingleton() {
        loadPreference();
        initDataFiler();
        openTagFiltersDB();
    }

    /**
     * The constructor reads the static context, which is why context is assigned before the
     * instance is created.
     */
    public static DataFilterSingleton getInstance(Context ctx) {
        context = ctx;
        if (ourInstance == null) {
            Log.d("SerialDeviceManager", "ourInstance == null");
            ourInstance = new DataFilterSingleton();
        } else {
            Log.d("SerialDeviceManager", "ourInstance != null");
        }
        return ourInstance;
    }

    /**
     * Re-reads preferences and replaces the duplicate filter, resetting the old one first, so
     * remembered tags are lost; the database is left as it is.
     */
    public void UpdateFilters() {
        loadPreference();
        initDataFiler();
    }

    private void loadPreference() {
        m_bFilterSeeAsNew = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "filter_see_as_new_sdm", m_bFilterSeeAsNew.booleanValue()));

        m_bFilterNeverPostDupDB = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "filter_never_post_dup_db_sdm", m_bFilterNeverPostDupDB.booleanValue()));
        m_iFilterSeeAsNew = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "filter_see_as_new_value_sdm", m_iFilterSeeAsNew);

        ListTagPatterns = Arrays.asList(context.getResources().getStringArray(R.array.tag_filter_pattern_list_sdm));

        // Maps the stored pattern to 0, 1 or 2 by comparing it with the second and third entries
        // of the resource array, with 0 for anything else. The array needs at least three entries
        // unless the stored value equals the second one.
        String sTagPattern = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_tag_type_filters_sdm", ListTagPatterns.get(0));
        iTagFilterPattern = 0;
        if (sTagPattern.equals(ListTagPatterns.get(1))) {
            iTagFilterPattern = 1;
        } else if (sTagPattern.equals(ListTagPatterns.get(2))) {
            iTagFilterPattern = 2;
        }
    }

    private void initDataFiler() {
        if (m_DataFilter != null) {
            m_DataFilter.reset();
        }
        // Never-post mode uses the persistent filter in mode 1; otherwise a DuplicateScanFilter in
        // mode 2 is used whether see-as-new is on or off, and turning it off only forces the
        // timeout to 0.
        if (m_bFilterNeverPostDupDB) {
            m_DataFilter = new PersistentDataFilter2();
            m_DataFilter.setFilterMode(1);
        } else {
            m_DataFilter = new DuplicateScanFilter();
            if (m_bFilterSeeAsNew) {
                m_DataFilter.setFilterMode(2);
            } else {
                m_iFilterSeeAsNew = 0;
                m_DataFilter.setFilterMode(2);
            }
        }

        // Applied last so it covers both branches. The zeroed value also stays in the field and
        // becomes the default if the preference is missing on the next load.
        m_DataFilter.setTimeoutSeconds(m_iFilterSeeAsNew);
    }

    /**
     * Returns true to accept. Pattern 0 accepts everything; pattern 1 rejects an exact enabled
     * match in the ignore table; pattern 2 accepts only when the allow table has an enabled row
     * whose stored tag begins with the given tag. A sound plays on an ignore rejection or an allow
     * acceptance, and only if the row has a non-empty URI.
     */
    private boolean checkTagFilters(final String tag) {
        boolean bRes = true;
        String sTagFilterUri;
        switch (iTagFilterPattern){
            case 1:
                bRes = !isTagInTagFilrer(FILTER_IGNORE, tag);
                if(!bRes) {
                    sTagFilterUri = getSoundUri(FILTER_IGNORE, tag);
                    if(sTagFilterUri.length() > 0){
                        UtilsSDM.doPlaysound(context, sTagFilterUri, true);
                    }
                }
                break;
            case 2:
                // LIKE 'tag%' compares the stored column with the scanned value as prefix:
                // scanning "E2" matches a stored "E200", but scanning "E200AB" does not.
                String atag = isTagStartWithInTagFilrer(FILTER_ALLOW, tag);
                bRes = (atag.length() == 0) ? false : true;
                if(bRes){
                    // The sound is looked up by the stored tag returned from the prefix search,
                    // not by the scanned value, because only the stored one matches exactly.
                    sTagFilterUri = getSoundUri(FILTER_ALLOW, atag);
                    if(sTagFilterUri.length() > 0){
                        UtilsSDM.doPlaysound(context, sTagFilterUri, true);
                    }
                }
                break;
        }
        return bRes;
    }


    /**
     * The filter object stays allocated after reset, so isScanDataFiltered can still be called,
     * but the tag database is closed and table methods then do nothing.
     */
    public void deinit() {
        if (m_DataFilter != null) {
            m_DataFilter.reset();
        }
        closeFilterDB();
    }

    public boolean isNeverPostDupDBActive() {
        return m_bFilterNeverPostDupDB;
    }

    public void clearDataFilter() {
        if (m_DataFilter != null) {
            m_DataFilter.clearEntries();
        }
    }

    public void removeData(String key) {
        if (m_DataFilter != null) {
            m_DataFilter.removeKey(key);
        }
    }

    /**
     * m_DataFilter is always set by the constructor, so no null check is needed here.
     */
    public boolean isScanDataFiltered(String tag) {
        return !m_DataFilter.isDataAccepted(tag);
    }

    public boolean isDataFilteredByFilterTable(String tag){
        return !checkTagFilters(tag);
    }

    /*
     * Filters DB
     */

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void openTagFiltersDB(){

        SdmHandler.gLogger.putt("TagFiltersSettings.openTagTiltersDB\n");

        // Column order matters: rows from select "*" are read by position, with index 1 the tag, 2
        // the sound URI and 3 the enabled flag.
        String[] columnsNames = {"N","tag", "sound_uri", "enabled"};
        String[] columnTypes = {"INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "INTEGER"};

        sqlTagFilters = new SQLiteHelper(ConstantsSdm.TAG_FILTERS_DB, false, true);

        // if DB is opened,is already existing in SQLiteHelper
        // else we have to create it and do the operations below
        if (!sqlTagFilters.isOpened()) {
            sqlTagFilters.createDB(ConstantsSdm.TAG_FILTERS_DB);
            sqlTagFilters.createTable("ignore", columnsNames, columnTypes);
            sqlTagFilters.createTable("allow", columnsNames, columnTypes);
            sqlTagFilters.setVersion(1);
        }
    }

    public void closeFilterDB(){

        SdmHandler.gLogger.putt("TagFiltersSettings.closeFilter\n");

        if (sqlTagFilters != null)
            if(sqlTagFilters.isOpened())
                sqlTagFilters.closeDB();
    }

    /**
     * The caller owns the returned cursor and must close it; null means the database is closed.
     */
    public Cursor getTableData(int iTagTable){
        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened())
                return sqlTagFilters.query(sTagTable[iTagTable], null, null, null, null);

        return null;
    }

    public void clearFilterTable(int iTagTable) {
        SdmHandler.gLogger.putt("TagFiltersSettings.clearFilter\n");
        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened())
                sqlTagFilters.emptyTable(sTagTable[iTagTable]);
    }

    public void insertData(int iTagTable, String tag, String sound_uri, boolean bEnabled){

        if (sqlTagFilters != null)
			if (sqlTagFilters.isOpened()) {
				ContentValues values = new ContentValues();
                // checkTagFilters calls length() on the stored URI, so a null URI is stored as an
                // empty string; updateData and updateUriInDB store the value as given.
                if(sound_uri == null){
                    sound_uri = "";
                }
				values.put("tag", tag);
				values.put("sound_uri", sound_uri);
				values.put("enabled", bEnabled ? 1 : 0);
				sqlTagFilters.insertData(sTagTable[iTagTable], values);
			}
	}

    public void removeTagFromDB(int iTagTable, String tag) {

        if (sqlTagFilters != null) {
            if (sqlTagFilters.isOpened()) {
                // Deletes every row with this exact tag in the chosen table, duplicates included.
                sqlTagFilters.deleteRow(sTagTable[iTagTable], "tag='" + escapeSql(tag) + "'");
            }
        }
    }

    public void updateData(int iTagTable, String tag, String sound_uri, boolean bEnabled){

        SdmHandler.gLogger.putt("TagFiltersSettings.updateData\n");

        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened()){
                ContentValues values = new ContentValues();
                values.put("tag", tag);
                values.put("sound_uri", sound_uri);
                values.put("enabled", bEnabled ? 1 : 0);
                sqlTagFilters.updateValues(sTagTable[iTagTable], values, "tag='"+escapeSql(tag)+"'");
            }

    }

    public long getFilterCount(int iTagTable) {
        if (sqlTagFilters != null)
            if (sqlTagFilters.isOpened())
                return sqlTagFilters.getRowCount(sTagTable[iTagTable]);
        return 0;
    }

    /**
     * Counts enabled rows by walking the whole cursor; on an exception the count so far is
     * returned, and the cursor is closed either way.
     */
    public long getFilterEnabledCount(int iTagTable) {
        long count = 0;

        Cursor cursor = getTableData(iTagTable);
        if(cursor != null)
        try {

            //Moving cursor to first row
            if (cursor.moveToFirst()) {
                do {
                    //Checking enabled tags with counter count
                    if (cursor.getInt(cursor.getColumnIndex("enabled")) != 0) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return count;
    }

    public void updateTagInDB(int iTagTable, String tag){

        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened()){
                sqlTagFilters.updateData(sTagTable[iTagTable], "tag", tag, "tag='"+escapeSql(tag)+"'");
            }

    }

    public void updateUriInDB(int iTagTable, String tag, String uri){

        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened()){
                sqlTagFilters.updateData(sTagTable[iTagTable], "sound_uri", uri, "tag='"+escapeSql(tag)+"'");
            }

    }

    /**
     * The flag is stored as 1 or 0 to match how insertData and the enabled checks read it.
     */
    public void updateFilrerEnableInDB(int iTagTable, String tag, boolean bEnabled){

        int iEnabed = bEnabled ? 1 : 0;

        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened()){
                sqlTagFilters.updateData(sTagTable[iTagTable], "enabled", Integer.valueOf(iEnabed).intValue(), "tag='"+escapeSql(tag)+"'");
            }

    }

    /**
     * Exact match. Only an enabled row counts.
     */
    public boolean isTagInTagFilrer(int iTagTable, String tag) {
        // Duplicate rows are allowed; the tag is in the table if any matching row has an enabled
        // value other than "0".
        boolean bIsinTable = false;
        if (sqlTagFilters != null)
            if (sqlTagFilters.isOpened()) {
                ArrayList<String[]> tag_ =
                        sqlTagFilters.select(sTagTable[iTagTable], "*", "tag='" + escapeSql(tag) + "'", false);
                if (tag_ != null)
                    for (String[] row : tag_) if (!"0".equals(row[3])) bIsinTable = true;
            }

        return bIsinTable;
    }

    /**
     * Returns the stored tag of the first enabled prefix match in select order, or an empty
     * string, which checkTagFilters treats as no match.
     */
    public String isTagStartWithInTagFilrer(int iTagTable, String tag) {
        String emptyString = "";
        if (sqlTagFilters != null)
            if (sqlTagFilters.isOpened()) {
                ArrayList<String[]> tag_ =
                        sqlTagFilters.select(sTagTable[iTagTable], "*", "tag LIKE '" + escapeSql(tag) + "%'", false);
                if (tag_ != null)
                    for (String[] row : tag_) if (!"0".equals(row[3])) return row[1];
            }

        return emptyString;
    }

    /**
     * Takes the URI of the first exact match regardless of its enabled flag, or an empty string
     * when no row matches or the database is closed.
     */
    public String getSoundUri(int iTagTable, String tag){

        String sTagUri = "";

        if(sqlTagFilters != null)
            if(sqlTagFilters.isOpened()){
                ArrayList<String[]> tag_ =
                        sqlTagFilters.select(sTagTable[iTagTable], "*", "tag='"+escapeSql(tag)+"'", false);
                if(tag_ != null)
                    if(tag_.size() > 0) sTagUri = tag_.get(0)[2];
            }

        return sTagUri;
    }

}
