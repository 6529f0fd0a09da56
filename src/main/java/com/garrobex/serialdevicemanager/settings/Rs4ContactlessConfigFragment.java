/*
 * Shows and edits the contactless credential types of an RS4 reader as checkboxes. newInstance
 * stores the device address in the fragment arguments. onCreate uses that address to look up the
 * device and take the shared DeviceHandler, inflates the checkboxes, registers a local broadcast
 * receiver and then requests the current configuration. The reply arrives asynchronously as an
 * "rs4_configuration" broadcast, whose config applyConfig copies onto the checkboxes. writeConfig
 * builds a config from the checkboxes and sends it through the DeviceHandler; back navigation only
 * closes the activity without writing.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.garrobex.contactless.RS4ContactlessConfig;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

public class Rs4ContactlessConfigFragment extends PreferenceFragment implements RS4ContactlessConfigSettingsActivitySDM.OnBackListener {
	
	CheckBoxPreference iso14443aPref;
	CheckBoxPreference iso14443bPref;
	CheckBoxPreference felicaPref;
	CheckBoxPreference iclass14443bPref;
	CheckBoxPreference iclass15693Pref;
	CheckBoxPreference iso15693Pref;
	CheckBoxPreference proxPref;
	CheckBoxPreference blePref;
	CheckBoxPreference configCardsPref;
	
	SioDevice device;
	DeviceHandler deviceHandler;
	
	String deviceAddress;
	
	/**
	 * Create the fragment through this factory rather than the constructor. Without arguments,
	 * getArguments() is null and onCreate throws.
	 */
	public static Rs4ContactlessConfigFragment newInstance(String deviceAddress) {
		Rs4ContactlessConfigFragment fragment = new Rs4ContactlessConfigFragment();
        Bundle args = new Bundle();
        args.putString("deviceAddress", deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceAddress = getArguments().getString("deviceAddress");
		
		// This device lookup feeds the state checks in readConfig and writeConfig.
		device = DeviceListSingleton.getInstance().getDevice(deviceAddress);

		deviceHandler = SdmSingleton.getInstance().getDeviceHandler();
			
		addPreferencesFromResource(R.xml.rs4_contactlessconfig);
		
		iso14443aPref = (CheckBoxPreference)findPreference("pref_sdm_rs4_iso14443a");
		iso14443bPref = (CheckBoxPreference)findPreference("pref_sdm_rs4_iso14443b");
		felicaPref = (CheckBoxPreference)findPreference("pref_sdm_rs4_felica");
		iclass14443bPref = (CheckBoxPreference)findPreference("pref_sdm_rs4_iclass14443b");
		iclass15693Pref = (CheckBoxPreference)findPreference("pref_sdm_rs4_iclass15693");
		iso15693Pref = (CheckBoxPreference)findPreference("pref_sdm_rs4_iso15693");
		proxPref= (CheckBoxPreference)findPreference("pref_sdm_rs4_prox");
		blePref = (CheckBoxPreference)findPreference("pref_sdm_rs4_ble");
		configCardsPref = (CheckBoxPreference)findPreference("pref_sdm_rs4_config_cards");
		
		// The receiver is registered before readConfig sends its request, so it is already
		// listening when the reply broadcast is sent.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configReceiver, new IntentFilter("rs4_configuration"));
		
		// This only sends a request to the reader. The checkboxes keep their inflated state until
		// the broadcast arrives, and keep it for good if no device is connected.
		readConfig();
	}
	private void applyConfig(RS4ContactlessConfig config) {
		
		// Each checkbox is paired with the same config field here as in writeConfig, so reading
		// and then writing sends the same flags back.
		iso14443aPref.setChecked(config.getMifareEnabled());
		iso14443bPref.setChecked(config.getFelicaEnabled());
		felicaPref.setChecked(config.getTypeAEnabled());
		iclass14443bPref.setChecked(config.getTypeBEnabled());
		iclass15693Pref.setChecked(config.getIso15693Enabled());
		iso15693Pref.setChecked(config.getEmvEnabled());
		proxPref.setChecked(config.getPollingEnabled());
		blePref.setChecked(config.getAutoDetectEnabled());
		configCardsPref.setChecked(config.getBeepEnabled());
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		RS4ContactlessConfigSettingsActivitySDM activity = ((RS4ContactlessConfigSettingsActivitySDM)getActivity());
		// The fragment must be hosted by RS4ContactlessConfigSettingsActivitySDM; any other host
		// makes this cast throw.
		activity.setBackListener(this);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy, balancing the registration in
		// onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configReceiver);
		super.onDestroy();
	}
	
	/**
	 * Part of the activity's backbutton stuff, where we have a callback.
	 */
	@Override
	public void onBack() {
		// Finishing does not call writeConfig, so checkbox changes that were not written are
		// dropped.
		getActivity().finish();
	}
	
	/**
	 * Writes the checked credential types to the RS4 card reader.
	 * 
	 * Check that we are connected first
	 */
	public void writeConfig(String deviceAddress) {
		
		// Only device state 3 proceeds; any other state shows a toast and sends nothing.
		if (device.getDeviceState() == 3) {
			RS4ContactlessConfig config = new RS4ContactlessConfig();

			config.setMifareEnabled(iso14443aPref.isChecked());
			config.setFelicaEnabled(iso14443bPref.isChecked());
			config.setTypeAEnabled(felicaPref.isChecked());
			config.setTypeBEnabled(iclass14443bPref.isChecked());
			config.setIso15693Enabled(iclass15693Pref.isChecked());
			config.setEmvEnabled(iso15693Pref.isChecked());
			config.setPollingEnabled(proxPref.isChecked());
			config.setAutoDetectEnabled(blePref.isChecked());
			config.setBeepEnabled(configCardsPref.isChecked());
			
			// The address passed in is used to send, while the state check above used the device
			// looked up in onCreate.
			deviceHandler.startRS4ContactlessConfig(deviceAddress, config);

			Toast.makeText(getActivity(), "Writing RS4 Credential Types ...", Toast.LENGTH_SHORT)
					.show();

		} else {
			Toast.makeText(getActivity(), "No device connected", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Requests the configuration from the RS4 card reader.
	 * The result arrives through the "rs4_configuration" broadcast.
	 */
	public void readConfig() {
		if (device.getDeviceState() == 3) {
			
			deviceHandler.startRS4ContactlessConfigReading(deviceAddress);
			
			Toast.makeText(getActivity(),"Reading RS4 Credential Types ...",Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(getActivity(), "No device connected",Toast.LENGTH_SHORT).show();
		}
	}

	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The config travels as a Serializable extra under "rs4_config".
			RS4ContactlessConfig c = (RS4ContactlessConfig)intent.getSerializableExtra("rs4_config");
			applyConfig(c);
		}
	};
}
