/*
 * Hosts the built-in reader settings fragment and hands the scanner index back to whoever launched
 * the screen. onCreate reads "scanner_index" from the launching intent, with -1 as the default,
 * and puts it in a result intent. It sets that result as RESULT_OK straight away, then places a
 * new settings fragment in R.id.content. Leaving by the toolbar up arrow or the back key first
 * runs applySettings, so the fragment saves its preferences before the activity goes. writeEPC
 * passes a view click on to the same fragment.
 */
package com.garrobex.serialdevicemanager;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class BuildInReaderSettingsActivity extends InitDeinitActivity
{


    /**
     * Filled from the launching intent; stays -1 when the "scanner_index" extra is absent.
     */
    public int scannerIndex = -1;
    Intent resultIntent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("BuildInReaderSettingsActivity.onCreate\n");
        setContentView(R.layout.device_settings_activity_sdm);

        setupToolbar();

        Intent scanningActivityIntent = getIntent();
        this.scannerIndex = scanningActivityIntent.getIntExtra("scanner_index", -1);
        resultIntent = new Intent();
        resultIntent.putExtra("scanner_index", this.scannerIndex);

        // The result is set before the user does anything, so the caller gets RESULT_OK and the
        // index whichever way the screen is closed.
        setResult(RESULT_OK, resultIntent);
        FragmentManager fm = getFragmentManager();
        BuiltInReaderSettingsFragment mf = new BuiltInReaderSettingsFragment();
        fm.beginTransaction().replace(R.id.content, mf).commit();

        SdmHandler.gLogger.putt("BuildInReaderSettingsActivity.onCreate [end]\n");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean aboutMe = false;
        if (item.getItemId() == android.R.id.home)
        {
            // Preferences are saved before finish() while the fragment is still attached; without
            // this, edits would be lost when leaving by the up arrow.
            applySettings();
            finish();
            aboutMe = true;
        } else
        {
            aboutMe = super.onOptionsItemSelected(item);
        }

        return aboutMe;
    }

    void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        applySettings();
        super.onBackPressed();
    }

    /**
     * Finds the fragment that onCreate placed in R.id.content and casts it, so it relies on that
     * container still holding a BuiltInReaderSettingsFragment.
     */
    private void applySettings()
    {
        FragmentManager fm = getFragmentManager();
        BuiltInReaderSettingsFragment mf = (BuiltInReaderSettingsFragment) fm.findFragmentById(R.id.content);
        mf.savePreferences();
    }

    /**
     * Has the View-taking signature Android uses for click handlers; it looks up the current
     * settings fragment and asks it to write the EPC.
     */
    public void writeEPC(View v)
    {
        FragmentManager fm = getFragmentManager();
        BuiltInReaderSettingsFragment mf = (BuiltInReaderSettingsFragment) fm.findFragmentById(R.id.content);
        mf.onWriteEpcRequested();
    }

}
