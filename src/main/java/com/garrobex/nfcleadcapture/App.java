package com.garrobex.nfcleadcapture;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.garrobex.nfcleadcapture.utils.DataFilter;
import com.garrobex.nfcleadcapture.utils.GlobalExceptionHandler;
import com.garrobex.nfcleadcapture.utils.PersistentDataFilter;

public class App extends Application {

    public static Context MainContext = null;

    // duplicate filter for scans, set up from the data filter options
    public static DataFilter m_DataFilter = new DataFilter();
    private static String m_strDataFilterOptions = "";

    @Override
    public void onCreate() {
        super.onCreate();
        MainContext = this;
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
    }

    public static String detectDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Replaces the duplicate filter: never post a duplicate again (kept in a database across
     * restarts), see a duplicate as new after iSeeAsNew seconds, or never post one in this grid.
     */
    public static void updateDataFilter(boolean bSeeAsNew, boolean bNeverPostDupDB, int iSeeAsNew) {
        // the filter keeps what it has seen while its options stay the same
        String strOptions = bSeeAsNew + " " + bNeverPostDupDB + " " + iSeeAsNew;
        if (strOptions.equals(m_strDataFilterOptions))
            return;
        m_strDataFilterOptions = strOptions;
        m_DataFilter.closeFilter();
        if (bNeverPostDupDB) {
            m_DataFilter = new PersistentDataFilter();
            m_DataFilter.setIgnoreDuplicates(DataFilter.NEVER_POST_DB);
        } else {
            m_DataFilter = new DataFilter();
            m_DataFilter.setIgnoreDuplicates(bSeeAsNew ? DataFilter.SEE_AS_NEW : DataFilter.NEVER_POST_GRID);
        }
        m_DataFilter.setSeeAsNewAfter(iSeeAsNew);
    }

    public void showSnackMessage(View view, String strMessage, int iColor) {
        Snackbar snackbar = Snackbar.make(view, strMessage, Snackbar.LENGTH_LONG);
        TextView text = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        text.setTextColor(iColor);
        text.setMaxLines(4);
        snackbar.show();
    }
}
