/*
 * Edits the clip-at-start and clip-at-end values for scan data, with a checkbox that enables or
 * disables the two number fields. onCreate loads the stored ints, inflates the screen and shows
 * them as summaries. While the fragment is resumed, edits refresh those summaries. The values are
 * parsed and written under their own keys only when onBack calls saveSettings, after which the
 * activity finishes.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.R;

/**
 * The Scan-modification settings handler. 
 * 
 */
public class ScanModificationFragment
		extends
			PreferenceFragment
			implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			ScanModificationSettingsActivitySDM.OnBackListener {

	EditTextPreference clipAtStartPref;
	EditTextPreference clipAtEndPref;

	/**
	 * These defaults of 0 apply when loadSettings finds no stored value.
	 */
	private int clipAtStart = 0;
	private int clipAtEnd = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before inflation so the summaries set below show the stored values.
		loadSettings(); // updates the preference members

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.scan_modification_pref_sdm);

		final CheckBoxPreference clipScanDataPref = (CheckBoxPreference) findPreference("pref_clip_scan_data_btn");
		clipScanDataPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The click listener runs after the checkbox has toggled, so isChecked
						// gives the new state.
						if (clipScanDataPref.isChecked()) {
							enableClipFields();
						} else {
							disableClipFields();
						}
						return true;
					}
				});

		clipAtStartPref = (EditTextPreference) findPreference("clip_at_start_sdm");
		clipAtStartPref.setSummary("Value: " + String.valueOf(clipAtStart));

		clipAtEndPref = (EditTextPreference) findPreference("clip_at_end_sdm");
		clipAtEndPref.setSummary("Value: " + String.valueOf(clipAtEnd));

		// This applies the initial enabled state, since the click listener only reacts to later
		// clicks.
		if (!clipScanDataPref.isChecked()) {
			disableClipFields();
		}
	}

	/**
	 * Called immediately after onCreateView().
	 * Registers this fragment as the activity's back listener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ScanModificationSettingsActivitySDM activity = ((ScanModificationSettingsActivitySDM) getActivity());
		activity.setBackListener(this);
	}

	private void enableClipFields() {
		clipAtStartPref.setEnabled(true);
		clipAtEndPref.setEnabled(true);
	}

	private void disableClipFields() {
		clipAtStartPref.setEnabled(false);
		clipAtEndPref.setEnabled(false);
	}

	public void saveSettings() {
		SharedPreferences.Editor editor = getPreferenceManager()
				.getSharedPreferences().edit();

		// now we need to parse the existing string
		String temp = clipAtStartPref.getText().toString();
		// Parsing rule for both fields: empty text becomes "0" and so 0, "abc" falls back to 0,
		// and "4" gives 4.
		if (temp.length() == 0)
			temp = "0";
		try {
			clipAtStart = Integer.parseInt(temp);
		} catch (NumberFormatException nfe) {
			clipAtStart = 0;
		}
		editor.putInt("filter_clip_at_start_sdm", clipAtStart);

		// now we need to parse the existing string
		temp = clipAtEndPref.getText().toString();
		if (temp.length() == 0)
			temp = "0";
		try {
			clipAtEnd = Integer.parseInt(temp);
		} catch (NumberFormatException nfe) {
			clipAtEnd = 0;
		}
		editor.putInt("filter_clip_at_end_sdm", clipAtEnd);

		// commit is synchronous, so the values are stored before onBack finishes the activity.
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// The listener is active only between onResume and onPause, so summaries update only while
		// the screen is in front.
		super.onPause();
		// Remove the key change listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			// Both fields show "Value: " plus the raw text, for example "Value: 4"; the text is
			// not parsed here.
			if (pref.getKey().equals("clip_at_start_sdm")) {
				pref.setSummary("Value: "
						+ ((EditTextPreference) pref).getText());
			} else if (pref.getKey().equals("clip_at_end_sdm")) {
				pref.setSummary("Value: "
						+ ((EditTextPreference) pref).getText());
			}
		}
	}

	/**
	 * Part of the activity's back button stuff, where we have a call back.
	 */
	@Override
	public void onBack() {
		// Saving happens only on this path; leaving any other way keeps the ints stored before.
		saveSettings();
		getActivity().finish();
	}

	public void loadSettings() {
		SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();

		// These int keys differ from the edit-text keys, so the stored values and the edited text
		// stay separate until saveSettings runs.
		clipAtStart = prefs.getInt("filter_clip_at_start_sdm", clipAtStart);

		clipAtEnd = prefs.getInt("filter_clip_at_end_sdm", clipAtEnd);
	}
}
