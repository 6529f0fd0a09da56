/*
 * Shows CommonSettingsFragmentSdm in the content area of a layout that has its own toolbar, and
 * makes the toolbar Up arrow behave like Back. Both ways out, the Back key and Up, first call
 * saveFragmentSettings, which looks up the hosted fragment and calls it, and only then leave the
 * screen.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garrobex.serialdevicemanager.InitDeinitActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class CommonSettingsActivitySDM extends InitDeinitActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("CommonSettingsActivitySDM.onCreate\n");

        setContentView(R.layout.device_settings_activity_sdm);
        // Must come after setContentView, because the toolbar is found in the inflated layout and
        // getSupportActionBar only returns it after setSupportActionBar.
        setupToolbar();

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.content, new CommonSettingsFragmentSdm()).commit();
        SdmHandler.gLogger.putt("CommonSettingsActivitySDM.onCreate [end]\n");
    }

    @Override
    public void onBackPressed() {

        saveFragmentSettings();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        if (item.getItemId() == android.R.id.home) {

            saveFragmentSettings();
            // finish is called directly rather than onBackPressed, so the fragment call above runs
            // once, not twice.
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void saveFragmentSettings() {
        // The cast relies on R.id.content holding the fragment placed there in onCreate; a
        // fragment of another type there would throw ClassCastException.
        CommonSettingsFragmentSdm fragment = (CommonSettingsFragmentSdm) getFragmentManager().findFragmentById(R.id.content);
        fragment.noOp();
    }

    void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    }
}
