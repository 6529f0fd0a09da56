/*
 * Edits the duplicate-filter settings. onCreate loads the saved values and uses them to seed the
 * radio buttons and the count field. Each radio click then rewrites both flags together. Nothing
 * is stored until the user leaves the screen: Back and Up both call savePreferences, which also
 * reads the count field, and then pass the three values to App.updateDataFilter. That order means
 * App receives the count just parsed from the field.
 */
package com.garrobex.nfcleadcapture;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Duplicate-filter options. Three radio choices are stored in two booleans: see as new (true,
 * false), never post duplicates (false, false), never post duplicates in DB (false, true). The
 * values are saved to the default preferences, where MainActivity reads them at start, and
 * passed to App.updateDataFilter on Back or Up.
 */
public class DataFilterOptionsActivity extends AppCompatActivity {
    /**
     * These are the defaults used when nothing is saved yet: see-as-new on, DB filter off, count
     * 0.
     */
    private boolean m_bSeeAsNew         = true;
    private boolean m_bNeverPostDupDB   = false;
    private int     m_iSeeAsNew         = 0;
    RadioButton     radioNeverPostDup    = null;
    RadioButton     radioNeverPostDupDB  = null;
    RadioButton     radioSeeAsNew        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_filter_options);

        // Must run before the radios and the field below are set up, because they are seeded from
        // these fields.
        loadPreferences();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        //Get controls
        //radio
        radioSeeAsNew = (RadioButton)findViewById(R.id.radioSeeAsNew);
        radioSeeAsNew.setChecked(m_bSeeAsNew);//Default is See as New
        // Each listener sets both flags at once, so any click leaves one of the three pairs
        // described above.
        radioSeeAsNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bSeeAsNew = true;
                m_bNeverPostDupDB = false;
            }
        });

        radioNeverPostDup = (RadioButton)findViewById(R.id.radioDontPostDuplicated);
        radioNeverPostDup.setChecked(!m_bSeeAsNew);
        radioNeverPostDup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bSeeAsNew = false;
                m_bNeverPostDupDB = false;
            }
        });

        radioNeverPostDupDB = (RadioButton)findViewById(R.id.radioDontPostDuplicatedDB);
        radioNeverPostDupDB.setChecked(m_bNeverPostDupDB);
        radioNeverPostDupDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bSeeAsNew = false;
                m_bNeverPostDupDB = true;
            }
        });

        //Edit text
        EditText editSeeAsNew = (EditText)findViewById(R.id.editSeeAsNew);
        // Shows the saved count; changes typed here are read only when the screen is left.
        editSeeAsNew.setText(Integer.toString(m_iSeeAsNew));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        savePreferences();
        // Runs after savePreferences, so m_iSeeAsNew already holds the value parsed from the
        // field.
        App.updateDataFilter(m_bSeeAsNew, m_bNeverPostDupDB, m_iSeeAsNew);
    }

    //This methid store in prefrances settings from the screen.
    public void savePreferences(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();

        editor.putBoolean("filter_see_as_new", m_bSeeAsNew);
        editor.putBoolean("filter_never_post_dup_db", m_bNeverPostDupDB);

        EditText editSeeAsNew   = (EditText)findViewById(R.id.editSeeAsNew);
        String strSeeAsNew = editSeeAsNew.getText().toString();
        // An empty field stores 0, and "5" stores 5.
        if(strSeeAsNew != null && strSeeAsNew.length() > 0){
            try {
                m_iSeeAsNew = Integer.parseInt(strSeeAsNew);
            } catch (NumberFormatException e) {
                // Text that is not a decimal int keeps the current count.
            }
        }else
            m_iSeeAsNew = 0;

        editor.putInt("filter_see_as_new_value", m_iSeeAsNew);

        // commit writes synchronously, so the values are on disk before App.updateDataFilter is
        // called.
        editor.commit();
    }

    public void loadPreferences(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each read falls back to the field's current value, which on first launch means the
        // defaults declared above.
        m_bNeverPostDupDB = mySharedPrefs.getBoolean("filter_never_post_dup_db", m_bNeverPostDupDB);
        m_bSeeAsNew       = mySharedPrefs.getBoolean("filter_see_as_new", m_bSeeAsNew);
        m_iSeeAsNew       = mySharedPrefs.getInt("filter_see_as_new_value", m_iSeeAsNew);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The Up arrow takes the same save-then-update path as Back, then finish closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            savePreferences();
            App.updateDataFilter(m_bSeeAsNew, m_bNeverPostDupDB, m_iSeeAsNew);
            finish();
            handled = true;
        }else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }


}
