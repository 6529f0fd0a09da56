/*
 * Settings screen that inflates its preferences from XML, opens the log-sending screen or the
 * data-filter options screen when two entries are tapped, and shows the app version and device ID
 * as entry summaries. The stored grid font size is read into a field before the preferences are
 * added.
 */
package com.garrobex.nfcleadcapture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garrobex.nfcleadcapture.utils.ForceCloseActivity;

public class SettingsFragment extends PreferenceFragment {
	private int gridTextSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads the stored font size before inflation; the version and device-ID summaries must
		// come after addPreferencesFromResource, since findPreference returns null until the
		// preferences are added.
		loadPreference();
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// The key must exist in R.xml.preferences, or findPreference returns null and setting the
		// listener throws.
		Preference prefSendLog = (Preference) findPreference("settings_send_log");
		prefSendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openForceClose();
				// True marks the click as handled.
				return true;
			}
		});
		
		Preference triggerOptions = (Preference) findPreference("settings_data_filter_option");
		triggerOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	openTriggerOptionsActivity();
                return true;
            }
        });
		
		ShowVersion();
		showDeviceId();

	}
	
	private void loadPreference() {
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 // 17 is used when the setting has never been saved.
		 gridTextSize = prefs.getInt("grid_font_size_pref", 17);
	}
	
	private void openTriggerOptionsActivity() {
		Intent intent = new Intent(getActivity(), DataFilterOptionsActivity.class);
		startActivity(intent);
	}
	
	
    /**
     * Hands the log screen the device ID, the current log file name, the app name as title and a
     * confirmation message as extras.
     */
    private void openForceClose() {
    	Intent intent=new Intent(getActivity(),ForceCloseActivity.class);
		intent.putExtra("deviceid", Constants.DEVICE_ID);
		intent.putExtra("logname", MainActivity.gLogger.getFilename());
		intent.putExtra("title", getString(R.string.app_name));
		intent.putExtra("message", "Do you want to send log file to datahub.example?");
		startActivity(intent);
    }	
	
	void ShowVersion() {
		PackageManager manager = getActivity().getPackageManager();
	    PackageInfo info = null;
		try {
			info = manager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			MainActivity.gLogger.putt("Can't get a version info!\n");
		}
	    // "---" is shown when the package info lookup fails.
	    String v = "---";
	    if(info != null)
	      v =  info.versionName.toString();
	    Preference pref = findPreference("app_version");
	    pref.setSummary(" Ver: " + v);
	}
	
	private void showDeviceId() {
		   Preference pref = findPreference("device_id");
		   // Shows the device ID held in Constants as this entry's summary.
		   pref.setSummary(Constants.DEVICE_ID);
	}	
}
