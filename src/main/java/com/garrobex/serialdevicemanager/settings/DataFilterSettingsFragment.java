/*
 * Edits the scan data filter settings: whether repeated scans are never posted again or are
 * re-posted after a delay in seconds, and which tag filter pattern applies. onCreate loads stored
 * values into fields, inflates the preference screen and wires listeners that keep the two repeat
 * options mutually exclusive. The fields are kept under their own SharedPreferences keys, which
 * saveSettings writes only when onBack runs. onStop asks SdmSingleton to reopen the data filter
 * each time the screen stops. Tag filters are edited in TagFiltersSettings, and onActivityResult
 * rereads the chosen pattern and refreshes the Ignore/Allow summary.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

public class DataFilterSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,DataFilterSettingsActivitySDM.OnBackListener {

	CheckBoxPreference noDuplicatePostPref;
	CheckBoxPreference seeAsNewPref;
	EditTextPreference seeAsNewValuePref;
	Preference tagFiltersPref;
	ListPreferenceShowValueInSummary tagTypePref;
	
	/**
	 * These are the defaults that loadSettings uses when a key has not been stored yet. The two
	 * change listeners keep seeAsNew and noDuplicatePost from both being true after a user click.
	 */
	private boolean seeAsNew = true;
	private boolean noDuplicatePost = false;
	private int seeAsNewValue = 0; // default value in seconds
	String tagFilterPattern="Disable";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// This must run before the widgets are set up below, because setChecked and the delay
		// summary read these fields.
		loadSettings(); // updates: noDuplicatePost, seeAsNew, seeAsNewValue and tagFilterPattern

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preference_data_filter_sdm);

		final PreferenceCategory filterTypeCategory = (PreferenceCategory)findPreference("filter_type_pref_category");

		noDuplicatePostPref = (CheckBoxPreference) findPreference("pref_data_filter_no_dup_post_db_sdm");
		noDuplicatePostPref.setChecked(noDuplicatePost);

		noDuplicatePostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean toVal = ((Boolean)newValue).booleanValue();
				// setChecked on the other box does not call its change listener, so the delay
				// field is hidden here directly. Unchecking this box leaves seeAsNew unchanged.
				noDuplicatePost = toVal;

				if(toVal){
					seeAsNew = false;
					seeAsNewPref.setChecked(false);

					//Remove the see as value field
					filterTypeCategory.removePreference(seeAsNewValuePref);
				}
				// Returning true accepts the new value, so the checkbox state is persisted.
				return true;
			}
		});

		seeAsNewPref = (CheckBoxPreference) findPreference("pref_data_filter_see_as_new_sdm");
		seeAsNewPref.setChecked(seeAsNew);

		seeAsNewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean toVal = ((Boolean)newValue).booleanValue();
				seeAsNew = toVal;

				// Checking re-adds the delay field and clears noDuplicatePost; unchecking only
				// hides the field.
				if(toVal){
					noDuplicatePost = false;
					noDuplicatePostPref.setChecked(false); //unselect pref

					//Add the see as value field
					filterTypeCategory.addPreference(seeAsNewValuePref);
				} else {
					filterTypeCategory.removePreference(seeAsNewValuePref);
				}
				return true;
			}
		});

		seeAsNewValuePref = (EditTextPreference) findPreference("pref_data_filter_see_as_new_value_sdm");
		// The summary shows the stored int, so 30 gives "Post same scan value after: 30 (sec)".
		// Later edits refresh it in onSharedPreferenceChanged.
		seeAsNewValuePref.setSummary("Post same scan value after: "+String.valueOf(seeAsNewValue) + " (sec)");

		// When re-posting is off, the delay field starts hidden, matching what the seeAsNew
		// listener does on uncheck.
		if(seeAsNew == false){
			filterTypeCategory.removePreference(seeAsNewValuePref);
		}

		tagFiltersPref = findPreference("pref_tag_filters_btn");
		tagFiltersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			   public boolean onPreferenceClick(Preference preference) {
			        // Called when the Preference is clicked. 
				   openTagFilters();
			        return true;
			   }
		});
		
		tagTypePref = (ListPreferenceShowValueInSummary)findPreference("pref_tag_type_filters_sdm");
		
		// This needs tagTypePref and tagFiltersPref assigned first, since it writes to both.
		updateTagFiltersSummary();
	}
	/**
	 * Called immediately after onCreateView().
	 * Registers this fragment as the activity's back listener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The fragment must be hosted by DataFilterSettingsActivitySDM; any other host makes this
		// cast throw.
		DataFilterSettingsActivitySDM activity = ((DataFilterSettingsActivitySDM)getActivity());
		activity.setBackListener(this);
	}
	
	/**
	 * Part of the activity's back button stuff, where we have a call back.
	 */
	@Override
	public void onBack() {
		// Settings are committed before finishing, so they are in storage by the time onStop
		// triggers reopenDataFilter.
		saveSettings();
		getActivity().finish();
	}
			
	public void saveSettings() {
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		editor.putBoolean("filter_see_as_new_sdm", seeAsNew);
		editor.putBoolean("filter_never_post_dup_db_sdm", noDuplicatePost);

		// now we need to parse the existing string
		// if it's empty or not a valid integer, we set it to zero.
		String temp = seeAsNewValuePref.getText();
		// Parsing rule: null or empty text gives 0, non-numeric text such as "abc" gives 0, and
		// "45" gives 45. The parsed value also replaces the field.
		if ((temp==null) || (temp.length()<=0))
			seeAsNewValue = 0;
		else
			try {
				seeAsNewValue = Integer.parseInt(temp);
			} catch (NumberFormatException nfe) {
				seeAsNewValue = 0;
			}
		editor.putInt("filter_see_as_new_value_sdm", seeAsNewValue);
		// commit writes synchronously, so the values are stored before onBack calls finish().
		editor.commit();
	}

	public void loadSettings() {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		noDuplicatePost = prefs.getBoolean("filter_never_post_dup_db_sdm", noDuplicatePost);
		seeAsNew = prefs.getBoolean("filter_see_as_new_sdm", seeAsNew);
		seeAsNewValue = prefs.getInt("filter_see_as_new_value_sdm", seeAsNewValue);
		
		String[] tagPatternList = getResources().getStringArray(R.array.tag_filter_pattern_list_sdm);

		// The default is the first entry of the pattern array, or an empty string if the array is
		// empty.
		tagFilterPattern = prefs.getString("pref_tag_type_filters_sdm", tagPatternList.length>0?tagPatternList[0]:"");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// This runs on every stop of the fragment, whether or not onBack saved first.
		SdmSingleton.getInstance().reopenDataFilter();
		//Unregister the key change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, such as the filter_* keys
		// written by saveSettings. updateSummary and the instanceof check then do nothing.
		Preference pref = findPreference(key);
		updateSummary(pref);

		if (pref instanceof EditTextPreference) {
			if(pref.getKey().equals("pref_data_filter_see_as_new_value_sdm")){
				pref.setSummary("Post same scan value after: "
						+ ((EditTextPreference) pref).getText() + " (sec)");
			}
		}
	}
	
	private void updateSummary(Preference pref){
		if (pref instanceof ListPreferenceShowValueInSummary) {
			// A list preference shows the label of its selected entry as its summary.
			pref.setSummary(((ListPreferenceShowValueInSummary)pref).getEntry());
		}
	}
	
	void openTagFilters() {
		Intent intent = new Intent(getActivity(), TagFiltersSettings.class);
		// The current list value is handed to TagFiltersSettings as the filter_pattern extra.
		intent.putExtra("filter_pattern", tagTypePref.getValue() );
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SdmHandler.gLogger.putt("DataFilterSettingsFragment.onActivityResult:%d\n", requestCode);
		switch (requestCode) {
			case 1:
				// Request code 1 matches openTagFilters, and the result code is not checked. The
				// pattern is reread from storage, keeping the current one if the key is missing.
				tagFilterPattern = getPreferenceManager().getSharedPreferences().getString("pref_tag_type_filters_sdm", tagFilterPattern);
				updateTagFiltersSummary();
				break;
			default:
				break;
		}
	}
	void updateTagFiltersSummary() {
		
		// This syncs the list preference with the field, which may have been reread after
		// TagFiltersSettings returned.
		tagTypePref.setValue(tagFilterPattern);
		
		DataFilterSingleton s = DataFilterSingleton.getInstance(getActivity());
		// Index 0 is counted as the Ignore filters and index 1 as the Allow filters, per the
		// labels below.
		long bins = s.getFilterCount(0);
		long binsEnabled = s.getFilterEnabledCount(0);
		long bouts = s.getFilterCount(1);
		long boutsEnabled = s.getFilterEnabledCount(1);
		String t = String.format("Ignore:[%d]%d Allow:[%s]%d", bins, binsEnabled, bouts, boutsEnabled);
		SdmHandler.gLogger.putt("DataFilterSettingsFragment.updateTagFiltersSummary\n%s\n",t);

		// Only enabled counts appear in the summary, while the log line above also carries the
		// totals in brackets. For example, 5 Ignore filters with 3 enabled and 2 Allow filters
		// with 1 enabled give "Ignore:3 Allow:1".
		String b = String.format("Ignore:%d Allow:%d", binsEnabled, boutsEnabled);
		tagFiltersPref.setSummary(b);
	}
}
