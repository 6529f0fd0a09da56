/*
 * Shows Rs4ContactlessConfigFragment for the device whose address comes in the "deviceAddress"
 * intent extra, and adds a menu item that tells the fragment to write its configuration to that
 * address. Up and Back go to an OnBackListener when one is set; otherwise Up finishes and Back
 * does the default.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.serialdevicemanager.R;

public class RS4ContactlessConfigSettingsActivitySDM extends PreferenceSettingsActivity {

    Rs4ContactlessConfigFragment contactlessFragment;
    String deviceAddress;

    protected OnBackListener backListener;

    public interface OnBackListener {
        void onBack();
    }

    public void setBackListener(OnBackListener listener) {
        backListener = listener;
    }

//********************************************************************************
    // realization of abstract methods of PreferenceSettingsActivity
    //********************************************************************************
    @Override
    public PreferenceFragment createFragment() {

        Intent intent = getIntent();
        // Runs from the base onCreate, so deviceAddress and contactlessFragment are set before the
        // options menu can be used; a missing extra gives null, which is passed on as is.
        deviceAddress = intent.getStringExtra("deviceAddress");

        contactlessFragment = Rs4ContactlessConfigFragment.newInstance(deviceAddress);
        return contactlessFragment;
    }

    @Override
    public void onBackAction() {
        if (backListener != null) backListener.onBack();
        else finish();
    }

    //******************************************************
    // override of base class
    //******************************************************
    @Override
    public void onBackPressed() {
        if (backListener != null) backListener.onBack();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        backListener = null;
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.rs4_contacless_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();

        if (id == R.id.write_rs4_contactless_settings) {
            contactlessFragment.writeConfig(deviceAddress);
            res = true;
        } else {
            // Every other item, Up included, goes to the base class, which sends Up to
            // onBackAction.
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
