/*
 * Shows the trigger preferences from trigger_pref_sdm and refreshes the summary of list
 * preferences whenever a shared preference changes while the fragment is resumed. The stored
 * command mode is read from shared preferences before the screen is inflated and then pushed into
 * its list preference. The fragment registers itself as the back listener of its hosting
 * TriggerSettingsActivitySDM, so onBack finishes that activity.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;


public class TriggerSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, TriggerSettingsActivitySDM.OnBackListener
{
    private ListPreferenceShowValueInSummary commandModePref;
    String commandMode;

    /**
     * Follows the checkbox through its click listener; the fragment itself does not read it.
     */
    boolean triggersEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the preference manager exists; it fills commandMode before
        // the list preference is found below.
        loadCommandMode();

        addPreferencesFromResource(R.xml.trigger_pref_sdm);
        final CheckBoxPreference triggersEnabledPref = (CheckBoxPreference) findPreference("pref_enable_triggers_btn");
        triggersEnabledPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Preference.performClick toggles a CheckBoxPreference before calling this
                // listener, so isChecked already holds the new state; returning true marks the
                // click as handled.
                triggersEnabled = triggersEnabledPref.isChecked();

                return true;
            }

        });
        commandModePref = (ListPreferenceShowValueInSummary) findPreference("pref_trigger_command_mode_key_sdm");
        // Applies the loaded value to the list, so a missing key shows "Disable".
        commandModePref.setValue(commandMode);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be TriggerSettingsActivitySDM; registering here makes that
        // activity forward back presses to onBack.
        TriggerSettingsActivitySDM triggerSettingsActivity = (TriggerSettingsActivitySDM) getActivity();
        triggerSettingsActivity.setBackListener(this);
    }

    public void resetState()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The change listener is registered only between onResume and onPause, so summaries update
        // only while the screen is active.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key)
    {
        // findPreference returns null for keys not on this screen; null fails the instanceof test
        // in updateSummary, so nothing changes.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    @Override
    public void onBack()
    {
        resetState();
        this.getActivity().finish();
    }
    public void loadCommandMode()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        commandMode= prefs.getString(
                "pref_trigger_command_mode_key_sdm", "Disable");
    }
    private void updateSummary(Preference pref)
    {
        if (pref instanceof ListPreferenceShowValueInSummary)
        {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) pref;
            // The summary shows the entry label of the selected value rather than the stored value
            // string.
            listPref.setSummary(listPref.getEntry());
        }
    }

}
