/*
 * Shows and saves the settings of one built-in reader slot, and runs the write-EPC flow for it.
 * onCreate reads per-slot values from default shared preferences, using keys suffixed with the
 * slot index from the hosting activity. It fills the preference widgets and removes the categories
 * that the stored reader type does not show, and savePreferences writes edited values back under
 * the same suffixed keys. Writing an EPC opens WriteTagActivity, turns the returned hex string
 * into pendingEpc, sets waitingForTag and starts a trigger scan behind a spinner dialog. Static
 * post methods send tag-arrived, write-result, confirmation and close messages through a static
 * Handler, which acts on the fragment set in instance.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BuiltInReaderSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	// request code for WriteTagActivity
	private static final int REQUEST_CODE_GET_TAG_ID = 45;

	// progress dialog states
	private static final int SETTINGS_SHOW_PROGRESS = 0;
	/**
	 * SCAN_SHOW_PROGRESS reuses a showing dialog and changes only its message,
	 * SETTINGS_SHOW_PROGRESS always replaces the dialog, and SCAN_NOT_SHOW_PROGRESS closes it and
	 * clears waitingForTag.
	 */
	private static final int SCAN_SHOW_PROGRESS = 2;
	private static final int SCAN_NOT_SHOW_PROGRESS = 3;

	/**
	 * Read from builtin_type plus the slot suffix in onCreate, where it decides which preference
	 * categories stay on screen.
	 */
	int readerType;
	PowerSeekBarPreference powerPreference;
	CheckBoxPreference constantReadPreference;
	ListPreferenceShowValueInSummary regionPreference;
	Preference temperaturePreference;
	Preference firmwarePreference;
	ListPreferenceShowValueInSummary triggerScanKeyPreference;
	CheckBoxPreference wakeUpPreference;
	SdmHandler sdmHandler;
	Preference writeEpcPreference;
	/**
	 * Appended to each stored key so each slot keeps its own values; slot 1 reads
	 * pref_buildin_reader_power1, for example. The constructor default "0" holds until onCreate.
	 */
	String keySuffix;
	int readerSlot;
	/**
	 * Set in onCreate; messageHandler logs and drops every message while this is still null.
	 */
	private static BuiltInReaderSettingsFragment instance=null;
	ProgressDialog progressDialog;
	/**
	 * Public static flag, set when a write is armed and cleared on dialog cancel, on
	 * SCAN_NOT_SHOW_PROGRESS and in onDestroy.
	 */
	public static boolean waitingForTag = false;
	/**
	 * Bytes of the EPC the user asked to write, made by DataConverter.hexStringToByteArray from
	 * the WriteTagActivity result; static, so it can be read without a fragment instance.
	 */
	public static byte[] pendingEpc;
	
	
	public BuiltInReaderSettingsFragment() {
		readerType = 0;
		keySuffix = "0";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get reader type from main activity and use this info for the keys of preferences
		BuildInReaderSettingsActivity activity = (BuildInReaderSettingsActivity)getActivity();
		// The cast requires the host to be BuildInReaderSettingsActivity; its scannerIndex picks
		// which slot's keys are read.
		readerSlot = activity.scannerIndex;
		keySuffix = String.valueOf(readerSlot);	
		
		// The XML must be inflated before any findPreference call below, or the lookups return
		// null.
		addPreferencesFromResource(R.xml.build_in_pref_sdm);
		instance=this;
		sdmHandler = SdmSingleton.getInstance();


		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());

        readerType = settings.getInt("builtin_type" + keySuffix, 0);

        int power = settings.getInt("pref_buildin_reader_power" + keySuffix, 15);
		boolean is_constant_read_mode = settings.getBoolean(
				"pref_buildin_constant_read_mode"  + keySuffix, false);
		String strRegion = settings
				.getString("pref_buildin_region" + keySuffix, "");
		String strTemperature= settings
				.getString("pref_buildin_temperature" + keySuffix, "");
		String strFirmWareVersion= settings
				.getString("pref_buildin_firmware" + keySuffix, "");

		String strTriggerScanKey= settings
				.getString("pref_trigger_scan_key_sdm" + keySuffix, "UNKNOWN");

        // Widgets are found by their plain XML keys; only the stored values carry the slot suffix.
        powerPreference = (PowerSeekBarPreference) findPreference("pref_buildin_reader_power");
        constantReadPreference = (CheckBoxPreference) findPreference("pref_buildin_constant_read_mode");
        regionPreference = (ListPreferenceShowValueInSummary) findPreference("pref_region_sdm");
        temperaturePreference = (Preference) findPreference("pref_buildin_temperature_sdm");
        firmwarePreference = (Preference) findPreference("pref_buildin_firmware_sdm");
        triggerScanKeyPreference = (ListPreferenceShowValueInSummary) findPreference("pref_trigger_scan_key_sdm");
        wakeUpPreference= (CheckBoxPreference) findPreference("pref_buildin_trigger_wake_up_mode");
		writeEpcPreference = ((Preference) findPreference("pref_write_epc"));

		// Wake-up mode may be turned on only when no secure screen lock is set. Otherwise the box
		// is unchecked, the lock dialog opens, and false is returned so the new value is not
		// stored. Turning it off always passes.
		wakeUpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					Boolean boolValue = (Boolean) newValue;
					if (boolValue == true && hasNoScreenLock(getActivity()) == true) {
						// no screen lock set: nothing to do
					} else if (boolValue == true && hasNoScreenLock(getActivity()) == false) {
						wakeUpPreference.setChecked(false);
						showScreenLockDialog("To use this feature, Android \"Screen lock\" setting must first be set to \"none\".");
						return false;
					}
				}
				// report as success once processed in here
				return true;
			}
		});

		// A stored power outside 0..30 falls back to 15, so a stored 42 is shown as 15.
		if(power < 0 || power > 30) power = 15;

        powerPreference.setProgressValue(power);
        constantReadPreference.setChecked(is_constant_read_mode);
		PreferenceScreen screen = (PreferenceScreen) findPreference("builtin_settings");


		// When the shared logger is still null it is only fetched here, so the first creation
		// skips this log line.
		if(SdmHandler.gLogger != null)
			SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onCreate[%d] ReaderType=%d  constant_read_mode=%B strTriggerScanKey=%s\n", readerSlot, readerType, is_constant_read_mode, strTriggerScanKey);
		else
			SdmHandler.gLogger = LoggerSinglton.getInstance();

		// Type 5 loses the power category but keeps the wake-up category below.
		if(readerType == 5 ){
				PreferenceCategory category = (PreferenceCategory) findPreference("power_cat");
				screen.removePreference(category);
		}
				
		PreferenceCategory powerCat = (PreferenceCategory) findPreference("a9_uhf_cat");
		// Only types 5 and 6 keep the wake-up category.
		if(readerType != 6 &&  readerType != 5){
			PreferenceCategory a9Cat = (PreferenceCategory) findPreference("a9_uhf_cat_wakeup");
			screen.removePreference(a9Cat);
		}

		CheckBoxPreference filterReadTags;
		// Type 2 keeps the post-format category without its four EPC formatting options, and keeps
		// a9_uhf_cat and the write-EPC entry.
		if (readerType == 2){
			PreferenceCategory category = (PreferenceCategory) findPreference("built_in_post_format_cat");
			filterReadTags = (CheckBoxPreference) findPreference("include_id_to_scan_data");
			category.removePreference(filterReadTags);

			filterReadTags = (CheckBoxPreference) findPreference("drop_0_from_scan_data");
			category.removePreference(filterReadTags);

			filterReadTags = (CheckBoxPreference) findPreference("is_post_certain_epc_length");
			category.removePreference(filterReadTags);

			EditTextPreference edittext = (EditTextPreference) findPreference("pref_epc_data_length");
			category.removePreference(edittext);
		} else if (readerType != 6){
			PreferenceCategory category = (PreferenceCategory) findPreference("built_in_post_format_cat");
			screen.removePreference(category);
		    screen.removePreference(powerCat);
			screen.removePreference(writeEpcPreference);
		}
		// Type 6 keeps all categories, shows the stored region, temperature and firmware strings,
		// and drops only the trigger-key choice.
		if (readerType == 6) {
			if (regionPreference != null)
				regionPreference.setValue(strRegion);

			if (temperaturePreference != null)
				temperaturePreference.setSummary(strTemperature);
			if (firmwarePreference != null)
				firmwarePreference
						.setSummary(strFirmWareVersion);

			powerCat.removePreference(triggerScanKeyPreference);
		} 
	}

	/**
	 * Returns true when the device has no secure lock. From API 23 it negates
	 * KeyguardManager.isDeviceSecure; below that it calls LockPatternUtils.isLockScreenDisabled
	 * through reflection.
	 */
	private boolean hasNoScreenLock(Context context) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// use only Official API for API 23 and above
			KeyguardManager keyguardManager= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			result = ! keyguardManager.isDeviceSecure();
		} else {
			// use hidden API (with crude reflection)
			try {
				Class<?> utilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
				Constructor<?> constructor = utilsClass.getConstructor(Context.class);
				Object utils = constructor.newInstance(context);
				Method libraryMethod = utilsClass.getMethod("isLockScreenDisabled");
				// An exception thrown inside isLockScreenDisabled leaves result at its initial
				// true, while a failure to find or build the class goes to the outer catch and
				// yields false.
				try {
					result = Boolean.valueOf(String.valueOf(libraryMethod.invoke(utils)));
				}
				catch (InvocationTargetException ite) {
					// Ignore, this is the expected exception with screen lock type equals 'None':
					Log.w("SDM", "Expected exception with screen lock type equals 'None': " + ite);
				}
			} catch (Exception ex) {
				Log.e("SDM", "Error detecting whether screen lock is disabled: " + ex);
				ex.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * The dialog is not cancelable, so the user must choose. Go to Settings opens lock setup with
	 * request code 1, which onActivityResult handles, and Cancel leaves the box unchecked.
	 */
	public void showScreenLockDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent pickIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				startActivityForResult(pickIntent, 1);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				wakeUpPreference.setChecked(false);
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from lock settings, the box is checked again only if no secure lock is set now;
		// otherwise it stays unchecked from the listener.
		if (requestCode == 1) {
			SdmHandler.gLogger.putt("BuildInReaderSettingsFragment REQUEST_SCREEN_LOCK_SETTINGS\n");
			if (hasNoScreenLock(getActivity())) {
				// Set lock back to "true" if no screen lock was set when settings activity was closed.
				wakeUpPreference.setChecked(true);
			}
		}

		// WriteTagActivity result: only RESULT_OK is handled, and the EPC hex string arrives in
		// the bt_message_data extra.
		if(requestCode == REQUEST_CODE_GET_TAG_ID){
			Activity activity = (Activity) getActivity();
			if (resultCode == activity.RESULT_OK) {
				if(data != null){
					String barcode = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
					BuiltInReaderManager manager = sdmHandler.getBuildInReaderManager();
					SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onActivityResult.  TagID = %s\n",barcode);
					// A null or empty EPC shows a toast. With no reader manager, the EPC is still
					// stored in pendingEpc but no scan starts and no dialog appears.
					if(barcode != null && barcode.length() != 0){
						pendingEpc = (DataConverter.hexStringToByteArray(barcode));
						if(manager != null) {
							SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onActivityResult.  manager != null\n" );
							// The flag is set before startTriggerScan(1), and the spinner that
							// follows clears it again if the user cancels.
							waitingForTag = true;
							manager.startTriggerScan(1);
							setProgressState(SETTINGS_SHOW_PROGRESS, getString(R.string.write_epc_options_sdm), getString(R.string.waiting_for_tag_sdm) );
						}
					}else{
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_epc_defined_sdm), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_epc_defined_sdm), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());

		// Registered on each resume and removed in onStop, so summaries refresh while the screen
		// is visible.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
	}
 
	@Override
	public void onStop() {
		super.onStop();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * A key with no matching widget yields null, which the instanceof test in updateSummary
	 * ignores; only list preferences get their summary set to the chosen entry.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {	
		Preference connectionPref = findPreference(key);		
		updateSummary(connectionPref);		
	}

	private void updateSummary(Preference connectionPref) {		
		if (connectionPref instanceof ListPreferenceShowValueInSummary) {
			((ListPreferenceShowValueInSummary) connectionPref).setSummary(((ListPreferenceShowValueInSummary) connectionPref).getEntry());
		}
	}

	/**
	 * Writes constant-read mode, power and region under the slot-suffixed keys, clamping power as
	 * onCreate does; temperature, firmware and wake-up are not written here.
	 */
	public void savePreferences(){

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("pref_buildin_constant_read_mode" +keySuffix, constantReadPreference.isChecked());

		int power = powerPreference.getProgressValue();

		if(power <0 || power>30) power = 15;
		editor.putInt("pref_buildin_reader_power" + keySuffix, power);
		editor.putString("pref_buildin_region" + keySuffix, regionPreference.getValue());

		SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.savePreferences[%d] ReaderType=%d  constant_read_mode=%B \n", readerSlot, readerType, constantReadPreference.isChecked());

		// commit writes synchronously, so the values are stored by the time this method returns.
		editor.commit();
	}

	public void onWriteEpcRequested() {
	     startWriteTagActivity();
	}

	/**
	 * Uses an explicit component in this package, and request code 45 routes the result to the tag
	 * branch of onActivityResult.
	 */
	private void startWriteTagActivity() {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteTagActivity.class.getName()));
		startActivityForResult(intent, REQUEST_CODE_GET_TAG_ID);
	}

	private void setProgressState(int state, String title, String message) {

		switch (state) {
			case SCAN_NOT_SHOW_PROGRESS:
				waitingForTag = false;
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			case SETTINGS_SHOW_PROGRESS:
				// A showing dialog is dismissed before the field is replaced, so only one spinner
				// is referenced at a time.
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Cancelling only clears waitingForTag; the trigger scan started earlier is not
				// stopped here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SdmHandler.gLogger.putt("wait tag canceled\n" );
						waitingForTag = false;
					}
				});
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.show();
				break;
			// When a dialog is showing, only its message changes and the title argument is
			// ignored; otherwise a new dialog is built with both.
			case SCAN_SHOW_PROGRESS:
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.setMessage(message);
				}else
				{
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							SdmHandler.gLogger.putt("wait tag canceled\n" );
							waitingForTag = false;
						}
					});
					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
					progressDialog.show();
				}
				break; 
		}
	}

	@Override
	public void onDestroy() {
		//cancel a scanner action
		waitingForTag = false;
		// Clears the wait flag and dismisses the dialog before the fragment is destroyed.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		 super.onDestroy();
	}
	
	private void showToast(String strMessage) {
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), String.format("%s", strMessage), Toast.LENGTH_SHORT);
		toast.show();
	}
	
		
	///////////////////////////////
	//a temporary result receiver
	private static final int MSG_RESULT_WRITE_TAG = 1;
	private static final int MSG_RESULT_TAG_ARRIVED = 3;
	private static final int MSG_RESULT_SHOW_CONFIRMATION = 4;
	private static final int MSG_CLOSE_PROGRESS = 5;

	/**
	 * Static so the static post methods can reach it. It handles messages on the looper of the
	 * thread that loaded the class and forwards each one to instance.
	 */
	private static final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance != null) {
				switch (msg.what) {
					case MSG_CLOSE_PROGRESS: {
						LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_CLOSE_PROGRESS]\n");
						instance.setProgressState(SCAN_NOT_SHOW_PROGRESS, "", "");
					}
					break;
					case MSG_RESULT_WRITE_TAG: {
						boolean result = msg.getData().getBoolean("result");

						LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_WRITE_TAG] Result:%b\n", result);
						instance.setProgressState(SCAN_NOT_SHOW_PROGRESS, "", "");
						// The spinner is closed first, then true shows Success and false shows
						// Failed.
						instance.showToast(result ? "Success" : "Failed");

					}
					break;
					case MSG_RESULT_TAG_ARRIVED: {
						String strEPC = msg.getData().getString("tag_epc");
						LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_TAG_ARRIVED] EPC= %s\n", strEPC);
						// Through SCAN_SHOW_PROGRESS, the EPC appears in the title only when a new
						// dialog has to be built.
						instance.setProgressState(SCAN_SHOW_PROGRESS, "Trying to write EPC to tag: " + strEPC, instance.getString(R.string.please_wait));
					}
					break;
	
					case MSG_RESULT_SHOW_CONFIRMATION: {
						String msgText = msg.getData().getString("msg");
						instance.showAlert(msgText);
					}
						break;
					default:
						break;
				}
			} else {
				LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.m_instance NULL\n");
			}
		}
	};

	/**
	 * The boolean travels in the message Bundle under "result" and is acted on in the handler's
	 * thread, not the caller's.
	 */
	public static void postWriteTagResult(boolean result) {
		
		Message msg;
		if (messageHandler != null) {


			msg = messageHandler.obtainMessage(MSG_RESULT_WRITE_TAG);

			Bundle data = new Bundle();
			data.putBoolean("result", result);
			msg.setData(data);

			msg.sendToTarget();
		}else{
			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment sendResultWriteTag.handler is null\n"); 
		}
	}

	/**
	 * Passes the EPC under "tag_epc"; the handler only updates the spinner and does not write
	 * anything.
	 */
	public static void postTagDetected(String strEPC) {
		
		Message msg;
		if (messageHandler != null) {


			msg = messageHandler.obtainMessage(MSG_RESULT_TAG_ARRIVED);

			Bundle data = new Bundle();

			data.putString("tag_epc", strEPC);
			msg.setData(data);

			msg.sendToTarget();
		}else{
			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment sendResultTagDetected.handler is null\n"); 
		}
	}
	
	/**
	 * The text goes under "msg" and is shown by showAlert in an alert with only an OK button.
	 */
	public static void postConfirmation(String text) {

		Message msg;
		if (messageHandler != null) {

			msg = messageHandler
					.obtainMessage(MSG_RESULT_SHOW_CONFIRMATION);

			Bundle data = new Bundle();
			data.putString("msg", text);
			msg.setData(data);

			msg.sendToTarget();
		}else{
			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showConformationDialog.handler is null\n");
		}
	}

	/**
	 * When the fragment is not attached to an activity it only logs and shows nothing.
	 */
	private void showAlert(final String strmsg) {
		if (this.getActivity() != null) {

			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showAlert\n");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getActivity());
			builder.setMessage(strmsg);

			builder.setPositiveButton("OK", null);
			builder.show();
		} else {
			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showAlert activity NULL!!!\n");
		}

	}

	/**
	 * Sends an empty MSG_CLOSE_PROGRESS, which dismisses the spinner and clears waitingForTag.
	 */
	public static void closeProgress() {

		Message msg;
		if (messageHandler != null) {

			msg = messageHandler.obtainMessage(MSG_CLOSE_PROGRESS);

			msg.sendToTarget();
		}
		else {
			LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment closeProgress.handler is null\n");
		}
	}

}
