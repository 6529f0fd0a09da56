/*
 * Builds Android Bundles that describe a lead-capture form for one scan: a label array, a value
 * array matched to it by index, choice lists for three of the columns, a title and a null result
 * variable. Scan values fill the value slots in label order from index 0, and slots past the scan
 * stay empty strings. Both methods fill the same keys. The second adds a "Solution Type" column
 * and, when it can open the named roster database, puts one column of a table under
 * "column_values" instead of null.
 */
package com.garrobex.nfcleadcapture;

import android.os.Bundle;

import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ScanAdditionalData {
    public static final String EMAIL = "Email";
	
    /**
     * Fills 21 value slots, one per label. A null scanValues throws NullPointerException. More
     * than 21 scan values make System.arraycopy throw IndexOutOfBoundsException.
     */
    public static Bundle addDataForModeRFIDJournal2016(String[] scanValues) {
        Bundle extras = new Bundle();
        // labels[i] names values[i], so the two arrays must keep the same order and length.
        String[] lables = {"Badge Id", "Prefix", "First", "Middle", "Last", "Title or Position", "Company", "Address", "Address Line 2", "Address Line 3", "City", "Country", "State", "Zip", "Phone", "Fax", EMAIL, "Decision Role", "Budget Approval", "Timeline", "Notes"};
        String[] values = {"","","","","","","","", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Copies in order from index 0. For example, three scan values fill "Badge Id", "Prefix"
        // and "First", and the other 18 slots stay "".
        System.arraycopy(scanValues, 0, values, 0, scanValues.length);
        String title = "Tag info";
		String result_var = null;
        java.util.HashMap<String, List<String>> m_column_values = new java.util.HashMap<String, List<String>>();
        m_column_values.put("Decision Role", Arrays.asList("Final Authority", "Executive Team", "Technical Team", "Consultant"));
        m_column_values.put("Timeline", Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        m_column_values.put("Budget Approval", Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArray("labels", lables);
        ArrayList<String> myList1 = new ArrayList<String>();
        myList1.addAll(Arrays.asList("Final Authority", "Executive Team", "Technical Team", "Consultant"));
        // Each choice list is stored under its column's label, and "columns_with_values" lists
        // those same three keys, so a key renamed in one place must be renamed in the other.
        extras.putStringArrayList("Decision Role", myList1);
        ArrayList<String> myList2 = new ArrayList<String>();
        myList2.addAll(Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArrayList("Timeline", myList2);
        ArrayList<String> myList3 = new ArrayList<String>();
        myList3.addAll(Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArrayList("Budget Approval", myList3);
        extras.putStringArray("values", values);
        extras.putStringArray("columns_with_values", new String[] {"Decision Role", "Timeline", "Budget Approval"});
        // No database is read in this mode, so "column_values" is stored as null.
        extras.putStringArray("column_values", null);
        extras.putString("result_var", result_var);
        extras.putString("title", title);
        return extras;
    }
    
    /**
     * Same Bundle as the first method plus a "Solution Type" label and slot, with "column_values"
     * read from column strColumn of table strDbTable in the roster database strDbName.
     */
    public static Bundle addDataForModeRFIDJournal2016_sio(String[] scanValues, String strDbName, String strDbTable, String strColumn) {
    	SQLiteHelper sqlLiteHelper = null;
    	// A null database or table name leaves the helper null, so no lookup happens and
    	// "column_values" ends up null; strColumn is not checked here.
    	if(strDbName != null && strDbTable != null) { // check db and table names before open
    		// The database file is looked up inside the roster folder by name.
    		sqlLiteHelper = new SQLiteHelper(Constants.ROSTER_PATH + "/" + strDbName, false, true);
    	}
    	String[] strValues = null;
    	// If opening failed, strValues stays null, as in the first method.
    	if(sqlLiteHelper != null && sqlLiteHelper.isOpened()) {
    		// The table name is wrapped in double quotes, the SQL form for a quoted identifier.
    		strValues = sqlLiteHelper.selectColumn("\"" + strDbTable + "\"", strColumn, null);
    	}
        Bundle extras = new Bundle();
        String[] lables = {"Badge Id", "Prefix", "First", "Middle", "Last", "Title or Position", "Company", "Address", "Address Line 2", "Address Line 3", "City", "Country", "State", "Zip", "Phone", "Fax", EMAIL, "Decision Role", "Budget Approval", "Timeline", "Notes", "Solution Type"};
        // One slot per label (22). Scan values beyond 22 throw as above.
        String[] values = {"","","","","","","","", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Three scan values, for example, fill the first three of the 22 slots, and the rest stay
        // "".
        System.arraycopy(scanValues, 0, values, 0, scanValues.length);
        String title = "Tag info";
		String result_var = null;
        java.util.HashMap<String, List<String>> m_column_values = new java.util.HashMap<String, List<String>>();
        m_column_values.put("Decision Role", Arrays.asList("Final Authority", "Executive Team", "Technical Team", "Consultant"));
        m_column_values.put("Timeline", Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        m_column_values.put("Budget Approval", Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArray("labels", lables);
        ArrayList<String> myList1 = new ArrayList<String>();
        myList1.addAll(Arrays.asList("Final Authority", "Executive Team", "Technical Team", "Consultant"));
        extras.putStringArrayList("Decision Role", myList1);
        ArrayList<String> myList2 = new ArrayList<String>();
        myList2.addAll(Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArrayList("Timeline", myList2);
        ArrayList<String> myList3 = new ArrayList<String>();
        myList3.addAll(Arrays.asList("Immediate", "This month", "Next quarter", "Next year,Unknown"));
        extras.putStringArrayList("Budget Approval", myList3);
        extras.putStringArray("values", values);
        extras.putStringArray("columns_with_values", new String[] {"Decision Role", "Timeline", "Budget Approval"});
        // Null when no lookup was made or the database did not open.
        extras.putStringArray("column_values", strValues);
        extras.putString("result_var", result_var);
        extras.putString("title", title);
        return extras;
    }    
}
