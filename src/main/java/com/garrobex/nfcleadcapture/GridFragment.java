/*
 * Hosts the lead-capture grid and keeps it tied to a stored session, meaning the grid name and
 * header mode saved in default shared preferences. On view creation it picks one of two header
 * sets from the mode argument and builds and styles the grid. It then reloads the last named grid,
 * or creates a new one, and records the current name and mode for the next launch. If a reloaded
 * non-empty grid was saved under a different mode, it is uploaded first. Rows arrive through
 * gridAddRow and can be edited through a form activity whose result is written back into the grid.
 */
package com.garrobex.nfcleadcapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.garrobex.nfcleadcapture.grid.GridMagic;
import com.garrobex.nfcleadcapture.grid.MGListContainer;

public class GridFragment extends Fragment {
    /**
     * Email is column 17 in both header sets; rows here are written from column 1, so Email sits
     * at index 16 of a row array.
     */
    public static final int EMAIL_GRID_COLUMN_NUMBER = 16;

    /**
     * Column titles for mode 1 (22 columns); column 0, "N", is never filled by the setRow calls
     * below, which start at column 1.
     */
    private static final String[] RFID_JOURNAL_2016_MODE_HEADER = {
        "N",
        "Badge_Id",
        "Prefix",
        "First",
        "Middle",
        "Last",
        "Title_or_Position",
        "Company",
        "Address",
        "Address_Line_2",
        "Address_Line_3",
        "City",
        "Country",
        "State",
        "Zip",
        "Phone",
        "Fax",
        "Email",
        "Decision_Role",
        "Budget_Approval",
        "Timeline",
        "Note"
    };
    /**
     * Same columns as the regular header plus a trailing Solution_Type, giving 23 columns for mode
     * 2.
     */
    private static final String[] RFID_JOURNAL_2016_SIO_MODE_HEADER = {
        "N",
        "Badge_Id",
        "Prefix",
        "First",
        "Middle",
        "Last",
        "Title_or_Position",
        "Company",
        "Address",
        "Address_Line_2",
        "Address_Line_3",
        "City",
        "Country",
        "State",
        "Zip",
        "Phone",
        "Fax",
        "Email",
        "Decision_Role",
        "Budget_Approval",
        "Timeline",
        "Note",
        "Solution_Type"
    };
    private String gridPrefixName;

    String[] m_straGridHeader;
    private GridMagic m_Grid;
    private String m_strLastSession;

    /**
     * The mode goes into the arguments bundle rather than a field, so onCreateView can read it
     * again when the view is rebuilt.
     */
    public static GridFragment newInstance(int mode) {
        GridFragment myFragment = new GridFragment();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.gLogger.putt("GridFragment. onCreateView\n");

        // Any value other than 2, including a missing argument (default 1), selects the regular
        // header.
        int mode = getArguments().getInt("mode", 1);
        if(mode == 2) {
            m_straGridHeader = RFID_JOURNAL_2016_SIO_MODE_HEADER;
        } else {
            m_straGridHeader = RFID_JOURNAL_2016_MODE_HEADER;
        }

        View rootView = inflater.inflate(R.layout.grid_layout, container, false);

        m_Grid = new GridMagic(getActivity(), 1, m_straGridHeader.length);
        m_Grid.setWindow(getActivity().getWindow());
        m_Grid.setTextSize(30);
        m_Grid.setIM((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE));
        m_Grid.getView().setBackgroundColor(Color.rgb(220, 220, 220));

        // Headers are installed before a stored grid is loaded or a new one created.
        setupGrid();
        m_Grid.setBackground();
        m_Grid.allowEditing(true);

        // An empty stored name comes from a first run or from deleteGrid.
        String lastSession = getLastSession();
        if (loadLastGrid(lastSession)) {
            // only upload if there's data in the grid
            // and we are currently in different mode(sio vs regular)
            if(!m_Grid.isGridEmpty() && mode != getLastSessionMode()) {
                MainActivity.gLogger.putt("session mode different and grid is not empty. upload now\n");
                uploadGrid();
            }
        } else {
            createGridIfNone();
        }

        LinearLayout llMain = (LinearLayout) rootView.findViewById(R.id.llMain);
        llMain.addView(m_Grid.getView());

        // listener is assigned in onAttach, which runs before this method in the fragment
        // lifecycle.
        listener.onGridFragmentCreated();

        registerForContextMenu(m_Grid.getView());
        // Saved after load-or-create so the name is the grid now shown; the next onCreateView
        // reopens it and compares this mode.
        saveCurrentGridToPref(m_Grid.getCurrentListname(), mode);

        return rootView;
    }

    private void saveCurrentGridToPref(String gridName, int mode){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit() writes synchronously, so the name and mode are stored before onCreateView
        // returns.
        pref.edit().putString("last_grid_name", gridName).putInt("grid_mode", mode).commit();
    }

    private String getLastSession(){
        SharedPreferences lastSessionPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return lastSessionPref.getString("last_grid_name", "");
    }

    private int getLastSessionMode(){
        SharedPreferences lastSessionPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns -1 when nothing is stored or after deleteGrid, and -1 never equals mode 1 or 2.
        return lastSessionPref.getInt("grid_mode", -1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MainActivity.gLogger.putt("MainActivity.onCreateContextMenu\n");
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Choose an action");

        getActivity().getMenuInflater().inflate(R.menu.grid_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.form_view:
                showFormView(m_Grid.getSelectedRow());
                break;
        }
        // The selection is cleared for every menu item, and returning true marks every item as
        // handled here.
        m_Grid.setSelectedRow(-1);

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MainActivity.gLogger.putt("GridFragment.onAttach\n");

        // Throws ClassCastException if the host activity does not implement
        // GridFragmentCreatedListener.
        listener = (GridFragmentCreatedListener)activity;
    }

    interface GridFragmentCreatedListener{
        public void onGridFragmentCreated();
    }

    GridFragmentCreatedListener listener;

    private boolean isCreated;

    public String getCurrentGridName(){
        return m_Grid.getCurrentListname();
    }

    /**
     * The parameter shadows the m_strLastSession field; only the argument is used. Success marks
     * the grid as created and re-enables editing; failure leaves isCreated untouched.
     */
    private boolean loadLastGrid(String m_strLastSession) {
        boolean bResult = false;

        MainActivity.gLogger.putt("GridFragment. loadLastGrid: %s\n", m_strLastSession);
        if (m_Grid.load(m_strLastSession)) {
            bResult = true;
            isCreated = true;
            MainActivity.gLogger.putt("session %s loaded successfully\n", m_strLastSession);
            m_Grid.allowEditing(true);
        } else {
            MainActivity.gLogger.putt("unable to load session %s\n", m_strLastSession);
        }

        return bResult;
    }

    public void setupGrid() {
        MainActivity.gLogger.putt("GridFragment. setupGrid\n");

        // Header slots are sized first, filled in column order, then applied to the grid and
        // redrawn.
        m_Grid.initHeader(m_straGridHeader.length);
        for (int i = 0; i < m_straGridHeader.length; i++) {
            m_Grid.setHeader(i, m_straGridHeader[i]);
        }
        m_Grid.prepareHeadersInGrid();
        m_Grid.refresh();
    }

    public void gridAddRow(String[] straRow) {
        MainActivity.gLogger.putt("GridFragment. gridAddRow\n");

        createGridIfNone();

        m_Grid.addRow();
        // A new row is appended, then the values are written from column 1 at index
        // getCurrentRow() - 1. For example, a 21-value array in mode 1 fills columns 1 to 21.
        m_Grid.setRow(m_Grid.getCurrentRow() - 1, 1, straRow);
        m_Grid.refresh();
        m_Grid.allowEditing(true);
    }

    private String generateGridName(String prefix) {
        String strName = MGListContainer.getDefaultListName(prefix, Constants.DEVICE_ID);

        return strName;
    }

    void loadPreference() {
        gridPrefixName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                "settings_grid_pref_name", "");
    }

    public void createGridIfNone() {
        // A non-empty current name means a grid is already loaded or created, so nothing changes.
        // Otherwise the name is built from the preferred prefix (default "") and
        // Constants.DEVICE_ID.
        if (m_Grid.getCurrentListname().length() == 0) {
            MainActivity.gLogger.putt("GridFragment. createGridIfNone\n");

            loadPreference();

            String strListname = generateGridName(gridPrefixName);

            m_Grid.createGrid(strListname);
            isCreated = true;
        }
    }

    public void clearTable(String strTable) {
        m_Grid.clearTable(strTable);
    }

    public void uploadGrid() {
        MainActivity.gLogger.putt("GridFragment. uploadGrid\n");
        if (m_Grid != null){
            ((MainActivity)getActivity()).doUploadGrid(m_Grid.getCurrentListname());
        }
    }

    public boolean isGridEmpty() {
        MainActivity.gLogger.putt("GridFragment. isGridEmpty\n");
        // Before onCreateView has built the grid, the fragment reports itself as empty.
        return m_Grid == null || (m_Grid != null && m_Grid.isGridEmpty());
    }

    public boolean isGridCreated() {
        return isCreated;
    }

    public void deleteGrid() {
        MainActivity.gLogger.putt("GridFragment. deleteGrid\n");
        // the file's path is built from the grid's name, which clearGrid blanks
        m_Grid.deleteDB();
        m_Grid.clearGrid();
        // Stores an empty name and mode -1, so the next onCreateView finds no stored grid to
        // reload.
        saveCurrentGridToPref("", -1);
        isCreated = false;
    }

    public void updateGridTextSize(int iTextSize) {
        if (m_Grid != null) {
            m_Grid.setTextSize(iTextSize);
            m_Grid.setColumnsAutosize(true);
            m_Grid.refresh();
        }
    }

    private void showFormView(int iRow) {
        Intent itemIntent = new Intent(this.getActivity(), FormViewEditActivity.class);
        // The form receives the row values, all headers and iRow; on return the row number it
        // sends back selects the row to overwrite.
        itemIntent.putExtra("grid_row_values", m_Grid.getRow(iRow));
        itemIntent.putExtra("grid_headers", m_Grid.getHeaders());
        itemIntent.putExtra("row_number", iRow);
        startActivityForResult(itemIntent, REQUEST_FORM_VIEW_FOR_EDIT);
    }

    public static final int REQUEST_FORM_VIEW_FOR_EDIT = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FORM_VIEW_FOR_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    String[] updatedData = data.getExtras().getStringArray("grid_row_values");
                    int rowNumber = data.getExtras().getInt("row_number");
                    if (null != updatedData){
                        // The returned values are written from column 1 at index rowNumber - 1. A
                        // null array leaves the grid unchanged, and any result other than
                        // RESULT_OK is ignored.
                        m_Grid.setRow(rowNumber - 1, 1, updatedData);
                    }
                }
                break;
            default:
                break;
        }
    }

}
