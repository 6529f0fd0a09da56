/*
 * Base for settings screens that show one PreferenceFragment under a toolbar with an Up arrow.
 * onCreate inflates the layout, asks the subclass for the fragment through createFragment and puts
 * it in R.id.content, and a press on Up is handed to the subclass's onBackAction. The Back key is
 * not routed here, so subclasses that need it override onBackPressed themselves.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garrobex.serialdevicemanager.InitDeinitActivity;
import com.garrobex.serialdevicemanager.R;

abstract public class PreferenceSettingsActivity extends InitDeinitActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity_sdm);
        // createFragment is called on every onCreate, including a re-creation after a
        // configuration change, and replace swaps out whatever fragment R.id.content held.
        getFragmentManager().beginTransaction().replace(R.id.content, createFragment()).commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    }

    //********************************************************************
    // handle various events
    //********************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Returning true marks the Up click as consumed so no other handler acts on it.
            onBackAction();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    //********************************************************************
    // abstract methods
    //********************************************************************

    /**
     * абстрактный интерфейс для метода, который создаст фрагмент настроек
     */
    abstract public PreferenceFragment createFragment();

    /**
     * абстрактный интерфейс для метода, который обработает нажатие кнопки Back
     */
    abstract public void onBackAction();
}
