package com.garrobex.nfcleadcapture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// Hosts the app's SettingsFragment; MainActivity reloads the settings when it returns
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
