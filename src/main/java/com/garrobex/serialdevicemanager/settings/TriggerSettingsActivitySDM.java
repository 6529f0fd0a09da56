/*
 * Shows TriggerSettingsFragment through PreferenceSettingsActivity, with the same back handling as
 * the other preference screens. A listener registered with setBackListener receives both Up and
 * Back presses; with none set, Up finishes the activity and Back falls to the default behaviour.
 */
package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

public class TriggerSettingsActivitySDM extends PreferenceSettingsActivity {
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
        return new TriggerSettingsFragment();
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
        // Releasing the listener here means a destroyed activity no longer holds it.
        backListener = null;
        super.onDestroy();
    }
}
