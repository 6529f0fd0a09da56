/*
 * Builds the per-device scanner settings screen. onCreate loads the SioDevice for the address
 * passed to newInstance, copies its ScannerParams into the preference widgets, then hides,
 * disables or relabels widgets by detected scanner type and device name. savePreferencesToDevice
 * reads the widgets back, compares them with the stored ScannerParams, updates the device list
 * and, when the device is connected, pushes settings through the DeviceHandler. Tag write, lock
 * and NDEF actions launch helper activities whose results arrive in onActivityResult. Background
 * code reports results through static send methods that post to a shared Handler, which forwards
 * them to the live fragment in the static instance field.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.garrobex.bluetooth.BluetoothService;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.DeviceAbilityChecker;

/**
 * The fragment is registered as a SharedPreferences listener from onResume until onStop. While
 * registered, each changed key refreshes that preference's summary and may start key-specific
 * follow-up work in onSharedPreferenceChanged.
 */
public class SettingsFragment extends
		PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {


	/**
	 * Preference keys serve three purposes: onCreate uses them with findPreference, the
	 * SharedPreferences writes below use them, and onSharedPreferenceChanged compares them against
	 * the changed key. A key must therefore match the key attribute in R.xml.pref_sdm, or
	 * findPreference returns null and the cast field stays null.
	 */
	public static String actionByteKey = "pref_action_byte";
	public static String startFlagKey = "pref_start_flag";
	public static String tagTypeKey = "pref_tag_type";
    public static String unitTypeKey = "pref_unit_type";
	public static String roundDownEnableKey = "pref_round_down_enable";
	public static String roundDownValueKey = "pref_round_down_value";
	public static String epcPostKey = "pref_epc_post";
	public static String byteOrderPostKey = "pref_byte_order_post";
	public static String tidPostKey = "pref_tid_post";
	public static String utidoPostKey = "pref_utido_post";
	public static String userDataPostKey = "pref_user_data_post";
	public static String userDataSizeKey = "pref_user_data_size";
    public  static String userDataPagesKey = "pref_user_data_pages";
    public  static String ndefReadKey = "pref_ndef_read";
	public static String separatorKey = "pref_separator";
	public static String rssiPostKey = "pref_rssi_post";
	public static String rawModeKey = "pref_raw_mode";
	public static String enableBeepKey = "pref_enable_beep";
	public static String constantReadModeKey = "pref_constant_read_mode";
	public static String scanningTimeKey = "pref_scanning_time";
	public static String streamMonitorTimeKey = "pref_stream_monitor_time";
	public static String packetByTimerModeKey = "pref_packet_by_timer_mode";
	public static String sdmRs4ContactlessConfigKey = "pref_sdm_rs4_contactless_config";
	public static String sdmRs4CsnCredentialFormatKey = "pref_sdm_rs4_csn_credential_format";
	public static String intervalTimeKey = "pref_interval_time";
	public static String readerPowerKey = "pref_reader_power";
	public static String scanfobModeKey = "pref_scanfob_mode";
	public static String writeEpcKey = "pref_write_epc";
	public static String writeUserDataKey = "pref_write_user_data";
	public static String lockTagKey = "pref_lock_tag";
    public static String writeNdefKey ="pref_write_ndef";
	public static String setupScannerKey = "pref_setup_scanner";

	/**
	 * Keys for the batch and setup checkboxes. batchModeKey and showUnitTypeKey both load from
	 * ScannerParams.batch_mode. savePreferencesToDevice reads showUnitTypeKey's checkbox instead
	 * of batchModeKey's only for scanner type 29.
	 */
	public static String enableBattKey = "pref_enable_batt";
	public static String autoreconnectKey = "pref_autoreconnect";
	public static String batchModeKey = "pref_batch_mode";
	public static String autoclearBatchKey = "pref_autoclear_batch";
	public static String setupTimeKey = "pref_setup_time";
	public static String showUnitTypeKey = "pref_show_unit_type";

	/**
	 * showMonitorScanKey's preference opens MonitorEPCActivity instead of holding a value. The RTS
	 * keys belong to rts_line_cat, which configureForScanner keeps only for scanner type 33.
	 */
	public static String showMonitorScanKey = "pref_show_monitor_scan";
	public static String autoOffTimeKey = "pref_auto_off_time";
	public static String enableRtsKey = "pref_enable_rts";
	public static String disableRtsKey = "pref_disable_rts";
	public static String pulseRtsKey = "pref_pulse_rts";
	public static String pulseTimeRtsKey = "pref_pulse_time_rts";

	/**
	 * Message codes for messageHandler. Each static send method builds a Bundle, and the matching
	 * case reads back the same keys: "address", "command", "result" and "message".
	 */
	private static final int MSG_RESULT_WRITE_TAG = 1;
	private static final int MSG_SHOW_ADDR_MESSAGE = 2;
	private static final int MSG_SHOW_WAIT_DIALOG = 3;
	private static final int MSG_RESULT_LOCK_TAG = 4;

	/**
	 * Set at the end of onCreate and cleared in onDestroy. While it is null, messageHandler drops
	 * every message, so results that arrive after the screen is gone change nothing.
	 */
	private static SettingsFragment instance = null;

	/**
	 * The handler is static, so the static senders can post from any thread without holding a
	 * fragment. Its no-argument constructor binds it to the Looper of the thread that first
	 * initializes this class, and handleMessage runs on that thread.
	 */
	private static final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// only if object is created
			if(instance != null){
				switch (msg.what) {
					// Builds a toast from the sender's address and message text. No static sender
					// for this code appears here.
					case MSG_SHOW_ADDR_MESSAGE: {
						Bundle bundle = msg.getData();
						String message_address = bundle.getString("address");
						String message_message = bundle.getString("message");
						instance.showAddressMessage(message_address, message_message);
						break;
					}

					case MSG_RESULT_WRITE_TAG: {
						Bundle bundle = msg.getData();
						String message_address = bundle.getString("address");
						int message_command = bundle.getInt("command");
						int message_result = bundle.getInt("result");

						// The command and result are only logged. Any outcome, success or failure,
						// just dismisses the progress dialog through action 3.
						LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_WRITE_TAG] Addr:%s  Cmd:%d Result:%d\n",
								message_address, message_command, message_result);
						instance.updateProgressDialog(3,"","");
						break;
					}

					case MSG_RESULT_LOCK_TAG: {
						Bundle bundle = msg.getData();
						int message_result = bundle.getInt("result");

						// As with a write result, the lock result value does not change the UI;
						// the dialog is simply dismissed.
						LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_LOCK_TAG] Result:%d\n",
								message_result);
						instance.updateProgressDialog(3,"","");
						break;
					}
					// Posted by sendShowWaitMessage. Action 2 updates the message of a dialog that
					// is already showing; otherwise it opens a new dialog with an empty title and
					// the please-wait text.
					case MSG_SHOW_WAIT_DIALOG:{
						instance.updateProgressDialog(2, "", instance.getString(R.string.please_wait));
					}
				}
			}
		}
	};

	/**
	 * Stores the device address in the fragment arguments so that onCreate can look up the device
	 * again, including after the framework re-creates the fragment.
	 */
	public static SettingsFragment newInstance(String deviceAdress) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putString("deviceAddress", deviceAdress);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Owned by updateProgressDialog, which may replace it with a new dialog. onDestroy dismisses
	 * it and sets it to null.
	 */
	ProgressDialog progressDialog;
	DeviceHandler deviceHandler;
	private TimingSeekBarPreference scanningTimeSeekBar;
	private TimingSeekBarPreference intervalTimeSeekBar;
	private StreamMonitorSeekBarPreference streamMonitorSeekBar;
	private PacketByTimerSeekBarPreference packetByTimerSeekBar;
	private PowerSeekBarPreference powerSeekBar;

	private ListPreferenceShowValueInSummary scanfobModeList;
	private ListPreferenceShowValueInSummary autoOffTimeList;

	private ListPreferenceShowValueInSummary byteOrderPostList;
	private Preference writeEpcPreference;
	private Preference writeUserDataPreference;
	private Preference lockTagPreference;
    private Preference writeNdefPreference;
	private Preference setupScannerPreference;
	private Preference enableRtsPreference;
	private Preference disableRtsPreference;
	private Preference pulseRtsPreference;
	private EditTextPreference pulseTimeRtsPreference;

	/**
	 * Filled in onCreate from the SioDevice. setupReaderPower, the write and lock checks, and the
	 * ScannerHandler model tests all read this name.
	 */
	private String deviceName = null;
	SioDevice device;
	/**
	 * The same object the device returned, not a copy made here. initPrefsFromParams can change
	 * auto_off_time and RS4PACSCredentialFormat in it directly, and savePreferencesToDevice
	 * overwrites its fields before handing it back to the device list.
	 */
	ScannerParams scannerParams;

	DeviceListSingleton deviceList;
	SdmHandler sdmHandler;
	boolean writeRequested = false;

	private String deviceAddress = null;
	/**
	 * True when the device type is 2. It is passed together with the name to ScannerHandler to
	 * detect the scanner type and whether the scanner is RFID.
	 */
	boolean isType2Device = false;
	/**
	 * Numeric type from ScannerHandler.detectScannerType. Many branches in configureForScanner,
	 * setupReaderPower, savePreferencesToDevice and onSharedPreferenceChanged depend on this
	 * value.
	 */
	int scannerType = 0;
	/**
	 * This default title is replaced in setupReaderPower whenever the scanner type supports reader
	 * power.
	 */
	String powerTitle = "Reader power";

/**
 * Order matters here. The device must be loaded before the preferences are inflated. Widgets must
 * be found before initPrefsFromParams fills them. Values must be filled before configureForScanner
 * reads them, for example the EPC post value for type 23 or the scanfob mode for the layout
 * toggle. Summaries are computed only after hiding, so only the remaining preferences get one.
 */
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The address from newInstance is used only as the lookup key. It is then replaced by the
		// device's own address, which every later handler call uses.
		deviceAddress = args.getString("deviceAddress");
		deviceList = DeviceListSingleton.getInstance();
		device = deviceList.getDevice(deviceAddress);
		scannerParams = device.getScannerParams();
		deviceName = device.getDeviceName();
		deviceAddress = device.getDeviceAddr();

		// The SdmHandler singleton provides the DeviceHandler that runs the scanner operations and
		// the RTS line calls used further down.
		sdmHandler = SdmSingleton.getInstance();
		deviceHandler = sdmHandler.getDeviceHandler();

		// The subtitle shows the connection state as it is at creation time; nothing here
		// refreshes it later.
		updateActionBarTitle(device);

		// Every findPreference below depends on this inflation. The casts assume each key maps to
		// the matching widget class in pref_sdm.
		addPreferencesFromResource(R.xml.pref_sdm);
		actionByteList = (ListPreferenceShowValueInSummary) findPreference(actionByteKey);
		startFlagList = (ListPreferenceShowValueInSummary) findPreference(startFlagKey);
		tagTypeList = (ListPreferenceShowValueInSummary) findPreference(tagTypeKey);
        unitTypeList = (ListPreferenceShowValueInSummary) findPreference(unitTypeKey);
		roundDownEnableCheck = (CheckBoxPreference) findPreference(roundDownEnableKey);
        roundDownValueList = (ListPreferenceShowValueInSummary)findPreference(roundDownValueKey);
		epcPostList  = (ListPreferenceShowValueInSummary)findPreference(epcPostKey);
		byteOrderPostList = (ListPreferenceShowValueInSummary) findPreference(byteOrderPostKey);
		tidPostList = (ListPreferenceShowValueInSummary)findPreference(tidPostKey);
		utidoPostList = (ListPreferenceShowValueInSummary)findPreference(utidoPostKey);
		userDataPostList = (ListPreferenceShowValueInSummary)findPreference(userDataPostKey);
		userDataSizeList = (ListPreferenceShowValueInSummary)findPreference(userDataSizeKey);
		pagesSeekBar = (PagesSeekBarPreference)findPreference(userDataPagesKey);
		separatorList = (ListPreferenceShowValueInSummary)findPreference(separatorKey);
		scanfobModeList = (ListPreferenceShowValueInSummary)findPreference(scanfobModeKey);
		autoOffTimeList = (ListPreferenceShowValueInSummary)findPreference(autoOffTimeKey);
		rawModeCheck = (CheckBoxPreference) findPreference(rawModeKey);
		rssiPostCheck = (CheckBoxPreference) findPreference(rssiPostKey);
		enableBeepCheck = (CheckBoxPreference) findPreference(enableBeepKey);
		rs4ConfigPreference = findPreference(sdmRs4ContactlessConfigKey);
		rs4CredentialFormatList = (ListPreferenceShowValueInSummary)findPreference(sdmRs4CsnCredentialFormatKey);
		constantReadCheck = (CheckBoxPreference) findPreference(constantReadModeKey);
		scanningTimeSeekBar = (TimingSeekBarPreference) findPreference(scanningTimeKey);
		intervalTimeSeekBar = (TimingSeekBarPreference) findPreference(intervalTimeKey);
		streamMonitorSeekBar = (StreamMonitorSeekBarPreference) findPreference(streamMonitorTimeKey);
		packetByTimerSeekBar = (PacketByTimerSeekBarPreference) findPreference(packetByTimerModeKey);
		powerSeekBar = (PowerSeekBarPreference) findPreference(readerPowerKey);
		writeEpcPreference = findPreference(writeEpcKey);
		writeUserDataPreference = findPreference(writeUserDataKey);
		lockTagPreference = findPreference(lockTagKey);
        writeNdefPreference = findPreference(writeNdefKey);
		setupScannerPreference = findPreference(setupScannerKey);

        enableRtsPreference = findPreference(enableRtsKey);
        disableRtsPreference = findPreference(disableRtsKey);
        pulseRtsPreference = findPreference(pulseRtsKey);
        pulseTimeRtsPreference = (EditTextPreference) findPreference(pulseTimeRtsKey);

		// state 3 means the device is connected
		if(device.getDeviceState() != 3) {
			// The setup preference stays visible but greyed out, so the user can see it exists but
			// cannot use it without a live connection.
			setupScannerPreference.setEnabled(false);
		}

		batchModeCheck = (CheckBoxPreference) findPreference(batchModeKey);
		showUnitTypeCheck = (CheckBoxPreference) findPreference(showUnitTypeKey);
		autoclearBatchCheck = (CheckBoxPreference) findPreference(autoclearBatchKey);
		setupTimeCheck = (CheckBoxPreference) findPreference(setupTimeKey);

		isType2Device = false;
		if (device.getDeviceType() == 2) {
			isType2Device = true;
		}
		// Uses the name together with the type-2 flag. An unrecognized device gives 0, which
		// configureForScanner treats as the generic case that keeps the action and start byte
		// lists enabled.
		scannerType = ScannerHandler.detectScannerType(deviceName, isType2Device);

		rs4ConfigPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				openContactlessConfig(deviceAddress);

				// Returning false leaves the click unconsumed after the contactless configuration
				// activity has been started.
				return false;
			}
		});

		initPrefsFromParams(scannerParams);
		configureForScanner(deviceName, scannerParams);

		// Assigned only after the widgets are configured, so a queued handler message cannot reach
		// a half-built screen.
		instance = this;
		// Walks the whole hierarchy once so that lists and edit texts show their current value
		// before any change event arrives.
		updateSummariesRecursive(getPreferenceScreen());

		heartbeatTagPreference = findPreference(showMonitorScanKey);
		if (heartbeatTagPreference != null) {
			// The heartbeat tag is kept under "heartbeat_tag" in the default preferences. It is
			// read here and again when the monitor activity returns with request 52. A missing
			// value shows an empty summary.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String sValue = prefs.getString("heartbeat_tag", "");
			heartbeatTagPreference.setSummary(sValue);
			heartbeatTagPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					openMonitorEpcActivity();
					return true;
				}
			});

		}

		// The stream monitor seek bar is no list or edit text, so the recursive pass skips it and
		// its summary is set here.
		updateStreamMonitorSummary(streamMonitorSeekBar);

	}


	/**
	 * Opens the contactless configuration activity for the given address. The address is passed as
	 * the same "deviceAddress" extra that this fragment itself receives.
	 */
	public void openContactlessConfig(String deviceAddress) {

		Intent rs4ContactlessIntent = new Intent(getActivity(), RS4ContactlessConfigSettingsActivitySDM.class);
		rs4ContactlessIntent.putExtra("deviceAddress", deviceAddress);
		startActivity(rs4ContactlessIntent);

		return ;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * Widget fields found in onCreate. configureForScanner may detach a widget from the screen,
	 * but the field still holds it and still reports its last value. savePreferencesToDevice reads
	 * every one of them whether shown or not.
	 */
	private ListPreferenceShowValueInSummary actionByteList;
	private ListPreferenceShowValueInSummary startFlagList;
	private ListPreferenceShowValueInSummary tagTypeList;
	private ListPreferenceShowValueInSummary unitTypeList;
	private ListPreferenceShowValueInSummary epcPostList;
	private ListPreferenceShowValueInSummary tidPostList;
	private ListPreferenceShowValueInSummary utidoPostList;
	private ListPreferenceShowValueInSummary userDataPostList;
	private ListPreferenceShowValueInSummary userDataSizeList;
	private PagesSeekBarPreference pagesSeekBar;
	private ListPreferenceShowValueInSummary separatorList;
	private ListPreferenceShowValueInSummary roundDownValueList;
	private CheckBoxPreference rssiPostCheck;
	private CheckBoxPreference rawModeCheck;
	private CheckBoxPreference enableBeepCheck;
	private CheckBoxPreference roundDownEnableCheck;

	private Preference rs4ConfigPreference;
	private ListPreferenceShowValueInSummary rs4CredentialFormatList;

	private CheckBoxPreference constantReadCheck;

	private CheckBoxPreference batchModeCheck;
	private CheckBoxPreference showUnitTypeCheck;
	private CheckBoxPreference autoclearBatchCheck;
	private CheckBoxPreference setupTimeCheck;

	/**
	 * Null when pref_sdm has no showMonitorScanKey entry. onCreate checks for null before use.
	 */
	Preference heartbeatTagPreference;


	/**
	 * Builds a two-part subtitle. The device name is drawn in green. The state name from
	 * BluetoothService follows in brackets at an absolute size of 8, which AbsoluteSizeSpan treats
	 * as pixels. TextUtils.concat keeps both spans in the joined text.
	 */
	private void updateActionBarTitle(SioDevice device) {
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		Spannable title1;

		String title0 = String.format("%s", device.getDeviceName());
		title1 = new SpannableString(title0);
		title1.setSpan(new ForegroundColorSpan(Color.GREEN), 0, title1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		String title0State = String.format("[%s]",BluetoothService.getStateName(device.getDeviceState()));
		SpannableStringBuilder titleState = new SpannableStringBuilder(title0State);
		titleState.setSpan(new AbsoluteSizeSpan(8), 0,title0State.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		CharSequence cs = TextUtils.concat(title1," ",titleState);
		actionBar.setSubtitle(cs);

	}


	/**
	 * Copies every ScannerParams field into its widget and logs them first. Several widgets share
	 * one field: tag type and unit type both load tag_type, and batch mode and show-unit-type both
	 * load batch_mode. That is why savePreferencesToDevice can take either control depending on
	 * the scanner type.
	 */
	public void  initPrefsFromParams(ScannerParams scannerParams){

		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tag_type or unit_type = %s\n",    	scannerParams.tag_type);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  epc_posting_format = %s\n",    		scannerParams.epc_posting_format);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  byte order = %s\n",    		scannerParams.byteOrderPost);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tid_posting_format = %s\n",    	scannerParams.tid_posting_format);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  utidu_posting_format = %s\n",    	scannerParams.utidu_posting_format);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_posting_format = %s\n",    scannerParams.userdata_posting_format);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_size = %s\n", 		scannerParams.userdata_size);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_delimiter = %s\n",    		scannerParams.rfid_delimiter);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_rssi_post = %b\n",	        		scannerParams.rfid_rssi_post);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_constant_read = %b\n",      scannerParams.rfid_constant_read);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_scanning_time = %d\n",      	scannerParams.rfid_scanning_time);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_interval_time = %d\n",      	scannerParams.rfid_interval_time);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_reader_power = %d\n",       	scannerParams.rfid_reader_power);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bRawMode = %b\n", 		scannerParams.bRawMode);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bBeep = %b\n",       			scannerParams.bBeep);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  StartByte = %d\n", 		scannerParams.iStartByte);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  ActionByte = %d\n",			scannerParams.iActionByte);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  scanfob mode = %s\n",       		scannerParams.rfid_scanfob_nfc_mode);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  batch_mode or show_unit_type = %B\n",     	scannerParams.batch_mode);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  autoclear_batch = %B\n",     	scannerParams.autoclear_batch);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  setup_time = %B\n",     		scannerParams.setup_time);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  stream_monitor_time = %d\n",      	scannerParams.stream_monitor_time);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  packet_by_timer = %d\n",     	scannerParams.packet_by_timer);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  auto_off_time = %d\n",      	scannerParams.auto_off_time);
		SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rs4CredentialFormat = %s\n",     	scannerParams.RS4PACSCredentialFormat);

		ScannerParams params = scannerParams;

		// The four seek bar values are written with commit, which is synchronous. This happens in
		// onCreate, before onResume registers the listener, so on first creation these writes fire
		// no onSharedPreferenceChanged.
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = defaultSharedPrefs.edit();

		prefsEditor.putInt(scanningTimeKey, scannerParams.rfid_scanning_time);
		prefsEditor.putInt(intervalTimeKey, scannerParams.rfid_interval_time);
		prefsEditor.putInt(streamMonitorTimeKey, scannerParams.stream_monitor_time);
		prefsEditor.putInt(packetByTimerModeKey, scannerParams.packet_by_timer);

		prefsEditor.commit();

		tagTypeList.setValue(params.tag_type);
		unitTypeList.setValue(params.tag_type);
		epcPostList.setValue(params.epc_posting_format);
		// The byte order list keeps its inflated default when the stored value is null or empty.
		// Every other list is set unconditionally.
		if(params.byteOrderPost != null && !params.byteOrderPost.contentEquals(""))byteOrderPostList.setValue(params.byteOrderPost);
		tidPostList.setValue(params.tid_posting_format);
		utidoPostList.setValue(params.utidu_posting_format);
		userDataPostList.setValue(params.userdata_posting_format);
		userDataSizeList.setValue(params.userdata_size);
		separatorList.setValue(params.rfid_delimiter);
		scanfobModeList.setValue(params.rfid_scanfob_nfc_mode);

		rawModeCheck.setChecked(params.bRawMode);
		rssiPostCheck.setChecked(params.rfid_rssi_post);
		enableBeepCheck.setChecked(params.bBeep);
		constantReadCheck.setChecked(params.rfid_constant_read);

		scanningTimeSeekBar.setProgressValue(params.rfid_scanning_time);
		intervalTimeSeekBar.setProgressValue(params.rfid_interval_time);
		streamMonitorSeekBar.setProgressValue(params.stream_monitor_time);
		packetByTimerSeekBar.setProgressValue(params.packet_by_timer);

		// Start and action bytes are stored as character codes but shown as labels. For example,
		// 0x0D is shown as the cr_sdm label, and charCodeForLabel turns it back into 13 on save.
		startFlagList.setValue(charLabelForCode(params.iStartByte));
		actionByteList.setValue(charLabelForCode(params.iActionByte));

		batchModeCheck.setChecked(params.batch_mode) ;
		showUnitTypeCheck.setChecked(params.batch_mode) ;
		autoclearBatchCheck.setChecked(params.autoclear_batch) ;
		setupTimeCheck.setChecked(params.setup_time);

		// A stored 0 becomes 300 seconds in the params object itself. The value is shown in whole
		// minutes through integer division: 300 becomes "5 min", and 90 would become "1 min",
		// which saves back as 60.
		if (params.auto_off_time==0) params.auto_off_time=300;
		String sAutoOffTime = String.format("%d min", params.auto_off_time/60);
		autoOffTimeList.setValue(sAutoOffTime);


		// A stored format containing "H10301 26-bit" is replaced by the fourth entry of the
		// rs4_csn_format array and written back into params. A later save therefore compares the
		// list value against the replaced text. A null format leaves the list at its default.
		if (params.RS4PACSCredentialFormat != null) {
			if (params.RS4PACSCredentialFormat.contains("H10301 26-bit")) {
				params.RS4PACSCredentialFormat = getResources().getStringArray(R.array.rs4_csn_format)[3];
			}
			rs4CredentialFormatList.setValue(params.RS4PACSCredentialFormat);
		}

	}


	/**
	 * Maps a code to its display label. Codes other than 0x00, 0x02, 0x03, 0x0A, 0x0D and 0x24
	 * fall back to the none label. For example, 0x1B shows as none and is saved back as 0.
	 */
	String charLabelForCode(int chCode) {
		String res;
		switch (chCode) {
			case 0x00:	res = getString(R.string.none_sdm);		break;
			case 0x02:	res = getString(R.string.stx_sdm);		break;
			case 0x03:	res = getString(R.string.etx_sdm);		break;
			case 0x0A:	res = getString(R.string.lf_sdm);			break;
			case 0x0D:	res = getString(R.string.cr_sdm);			break;
			case 0x24:	res = getString(R.string.bucks_sdm); break;
			default:							res = getString(R.string.none_sdm);
		}


		return res;
	}

	/**
	 * Inverse of charLabelForCode, comparing without regard to case. A label that matches nothing
	 * gives 0, the same as none. The label must be non-null, since equalsIgnoreCase is called on
	 * it.
	 */
	int charCodeForLabel(String label) {

		int res = 0;
		if (label.equalsIgnoreCase(getString(R.string.none_sdm)))	res = 0;
		else if (label.equalsIgnoreCase(getString(R.string.stx_sdm)))			res = 0x02;
		else if (label.equalsIgnoreCase(getString(R.string.etx_sdm)))			res = 0x03;
		else if (label.equalsIgnoreCase(getString(R.string.lf_sdm)))				res = 0x0A;
		else if (label.equalsIgnoreCase(getString(R.string.cr_sdm)))				res = 0x0D;
		else if (label.equalsIgnoreCase(getString(R.string.bucks_sdm)))		res = 0x24;

		return res;
	}



	/**
	 * Shapes the screen for one device. It first removes whole categories by scanner type. Then,
	 * for RFID scanners, it clears the posting lists from the post format category and re-adds
	 * only those the ScannerHandler name check selects, enabling the matching timing, write and
	 * lock controls.
	 */
	public void configureForScanner(String szDeviceName, ScannerParams scannerParams){

		// These lookups rely on the category keys in pref_sdm. removePreference on a child that is
		// not in the group simply returns false, so repeated removals below do no harm.
		PreferenceScreen SDMScreen			= (PreferenceScreen) findPreference("app_settings");

		PreferenceCategory postFormatCat	= (PreferenceCategory) findPreference("post_format_cat");
		PreferenceCategory postFormatCat1	= (PreferenceCategory) findPreference("post_format_cat1");

		PreferenceCategory tagTypeCat		= (PreferenceCategory) findPreference("tag_type_cat");
		PreferenceCategory timingCat		= (PreferenceCategory) findPreference("timing_cat");
		PreferenceCategory powerCat			= (PreferenceCategory) findPreference("power_cat");
		PreferenceCategory commonCat		= (PreferenceCategory) findPreference("common_cat");
		PreferenceCategory additTagCat		= (PreferenceCategory) findPreference("addit_tag_cat");
		PreferenceCategory batchCat			= (PreferenceCategory) findPreference("batch_cat");
		PreferenceCategory postFlagsCat		= (PreferenceCategory) findPreference("post_flags_cat");
		PreferenceCategory dataStreamCat	= (PreferenceCategory) findPreference("data_stream_cat");
		PreferenceCategory rtsLineCat	= (PreferenceCategory) findPreference("rts_line_cat");

		// Decides whether the RFID-only categories are kept at all. The same name and type-2 flag
		// used for scannerType go into this check.
		boolean bRfidScanner = ScannerHandler.isRfidScanner(szDeviceName, isType2Device);


		SdmHandler.gLogger.putt("SettingsFragment.ScannerType=%d\n",    scannerType);
		SdmHandler.gLogger.putt("SettingsFragment.bRfidScanner=%B\n",    bRfidScanner);

		// Scanner type 33 gets only the RTS line controls in place of the common, data stream and
		// post flag categories. Every other type loses the RTS category.
		if(scannerType == 33) {
			SDMScreen.removePreference(commonCat);
			SDMScreen.removePreference(dataStreamCat);
			SDMScreen.removePreference(postFlagsCat);
		}else{
			SDMScreen.removePreference(rtsLineCat);
		}

		if(scannerType == 22)   {
			streamMonitorSeekBar.setEnabled(true);
		}

		// Type 0 hides RSSI posting and constant read but keeps the action and start byte lists
		// usable. Any other type disables those two lists instead.
		if(scannerType == 0)   {
			commonCat.removePreference(rssiPostCheck);
			commonCat.removePreference(constantReadCheck);
		}else {
			actionByteList.setEnabled(false);
			startFlagList.setEnabled(false);
		}

		if(!ScannerHandler.isDeviceScanfob(szDeviceName))
			SDMScreen.removePreference(batchCat);

		// The beep checkbox is kept only for scanner types 6, 7, 3, 21, 16 and 31. Type 29
		// repurposes beep_enable_ on save, reading it from the round-down checkbox instead.
		if(scannerType != 6 &&
		   scannerType != 7 &&
		   scannerType != 3 &&
		   scannerType != 21 &&
		   scannerType != 16 &&
		   scannerType != 31 )
			commonCat.removePreference(enableBeepCheck);

		// RSSI posting survives only for types 8, 20, 24 and 9. For type 0 the checkbox was
		// already removed above, so this second removal returns false.
		if(scannerType != 8 &&
		   scannerType != 20 &&
		   scannerType != 24 &&
		   scannerType != 9)
			commonCat.removePreference(rssiPostCheck);

		// post_format_cat1 is shown only for type 29. That category holds the unit type and
		// round-down controls that savePreferencesToDevice reads for that type.
		if(scannerType != 29	)   {
			SDMScreen.removePreference(postFormatCat1);
		}

		// Only type 23 keeps the contactless configuration entry and the credential format list.
		// It retitles the EPC post list and disables the format list while EPC posting is at the
		// off value. onSharedPreferenceChanged keeps that enabled state in step afterwards.
		if(scannerType != 23	)   {
			tagTypeCat.removePreference(rs4ConfigPreference);
			postFormatCat.removePreference(rs4CredentialFormatList);
		}else{
			epcPostList.setTitle(getString(R.string.rs4_csn_post_sdm));
			epcPostList.setDialogTitle(getString(R.string.rs4_csn_post_sdm));
			if(epcPostList.getValue().equals(getString(R.string.scanner_data_post_arr_sdm_off))){
				rs4CredentialFormatList.setEnabled(false);
			}
		}

		// Types 5, 7, 19 and 31 retitle the same EPC post list with the csn_post_sdm string. For
		// type 23 this block does not run, so its title set above stays.
		if(scannerType == 5
			|| scannerType == 7
			|| scannerType == 19
			|| scannerType == 31
			){
			epcPostList.setTitle(getString(R.string.csn_post_sdm));
			epcPostList.setDialogTitle(getString(R.string.csn_post_sdm));
		}

		// The empty statement keeps the auto-off list only for types 6 and 7; every other type
		// removes it.
		if(scannerType == 6
	 	   || scannerType == 7)
			;
		else
			commonCat.removePreference(autoOffTimeList);


		if(!bRfidScanner){
			SDMScreen.removePreference(postFormatCat);
			SDMScreen.removePreference(timingCat);
			SDMScreen.removePreference(powerCat);
			SDMScreen.removePreference(tagTypeCat);
			SDMScreen.removePreference(additTagCat);

		}else {

            // setupReaderPower both configures the power seek bar and reports whether the type has
            // power control at all. When it returns false, the power category is removed.
            if(!setupReaderPower(scannerType,  scannerParams.rfid_reader_power)) {
				SDMScreen.removePreference(powerCat);
			}

		    // Every posting list is detached first, so each model branch below shows exactly the
		    // lists it re-adds. Write EPC and lock start disabled, and only the branches that call
		    // setEnabled(true) turn them back on.
		    postFormatCat.removePreference(tagTypeList);
            postFormatCat.removePreference(epcPostList);
			postFormatCat.removePreference(tidPostList);
			postFormatCat.removePreference(utidoPostList);
			postFormatCat.removePreference(userDataPostList);
			postFormatCat.removePreference(userDataSizeList);
			postFormatCat.removePreference(separatorList);
			postFormatCat.removePreference(pagesSeekBar);
			writeEpcPreference.setEnabled(false);
			lockTagPreference.setEnabled(false);

			// With a name, the first matching ScannerHandler model check wins. Branches that hide
			// TID or user TID output also force those lists to DATA_POSTING_FORMAT_LIST[0].
			// Because the hidden widget is still saved, that value then reaches the device.
			if (szDeviceName != null) {
				if (ScannerHandler.isDeviceIP30(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(tidPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					commonCat.removePreference(constantReadCheck);
					writeEpcPreference.setEnabled(true);
				}else if (ScannerHandler.isDeviceScanfobUHF(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(tidPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					utidoPostList.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
					intervalTimeSeekBar.setEnabled(true);
					scanningTimeSeekBar.setEnabled(true);
					userDataSizeList.setEnabled(true);
					writeEpcPreference.setEnabled(true);
					lockTagPreference.setEnabled(true);
				}else if (ScannerHandler.isDeviceScanfobHF(szDeviceName) ||
						ScannerHandler.isDeviceVWand(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					tidPostList.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
					utidoPostList.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
					intervalTimeSeekBar.setEnabled(true);
					scanningTimeSeekBar.setEnabled(true);
					userDataSizeList.setEnabled(true);
				}else if (ScannerHandler.isDeviceRS4(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					tidPostList.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
					utidoPostList.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
					intervalTimeSeekBar.setEnabled(true);
					scanningTimeSeekBar.setEnabled(true);
					userDataSizeList.setEnabled(true);
					lockTagPreference.setEnabled(true);

				}else if (ScannerHandler.isDeviceUhf1153(szDeviceName) ||
						  ScannerHandler.isDeviceUhf1128(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(tidPostList);
					postFormatCat.addPreference(utidoPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
				}else if (ScannerHandler.isDeviceU1862(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					writeEpcPreference.setEnabled(true);
				}else if (ScannerHandler.isDeviceNF2(szDeviceName)) {
					// This model also drops the whole tag type category. It enables user data and
					// NDEF writing but leaves write EPC and lock disabled.
					SDMScreen.removePreference(tagTypeCat);
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					writeUserDataPreference.setEnabled(true);
					writeNdefPreference.setEnabled(true);
				}else if (ScannerHandler.isDeviceScanfobQID(szDeviceName)) {
					postFormatCat.addPreference(epcPostList);
					postFormatCat.addPreference(userDataPostList);
					postFormatCat.addPreference(userDataSizeList);
					postFormatCat.addPreference(separatorList);
					intervalTimeSeekBar.setEnabled(true);
					scanningTimeSeekBar.setEnabled(true);
					userDataSizeList.setEnabled(true);
				}else if (ScannerHandler.isDeviceDX1(szDeviceName)) {

					// This branch reuses the scanfob mode list as a tag type chooser, setting its
					// entries and values to DX1_TAG_TYPE_ALLOW. It narrows the separator list to
					// DATA_DELIMITER_NEWPOST and removes timing, data stream, constant read, byte
					// order and most tag write entries.
					scanfobModeList.setTitle("DX1 tag type");
					scanfobModeList.setDialogTitle("DX1 tag type");

					scanfobModeList.setEntries(Constants.DX1_TAG_TYPE_ALLOW);
					scanfobModeList.setEntryValues(Constants.DX1_TAG_TYPE_ALLOW);
					separatorList.setEntries(Constants.DATA_DELIMITER_NEWPOST);
					separatorList.setEntryValues(Constants.DATA_DELIMITER_NEWPOST);

					SDMScreen.removePreference(dataStreamCat);
					SDMScreen.removePreference(timingCat);
					commonCat.removePreference(constantReadCheck);
					additTagCat.removePreference(writeEpcPreference);
					additTagCat.removePreference(writeNdefPreference);
					additTagCat.removePreference(lockTagPreference);
					postFormatCat.removePreference(byteOrderPostList);
					postFormatCat.addPreference(epcPostList);
					epcPostList.setTitle(getString(R.string.animal_post_sdm));
					epcPostList.setDialogTitle(getString(R.string.animal_post_sdm));

					// Runs the layout toggle once with the value loaded by initPrefsFromParams. It
					// then seeds the pages seek bar from userdata_size, which for scanner type 32
					// is saved from that seek bar.
					startWriteOperationForDx1Layout();
					setUserDataPages(scannerParams.userdata_size);
				}
				else{
					// An RFID scanner matching no model check shows no posting lists at all, since
					// they were all detached above. Only the TID title is set.
					tidPostList.setTitle(getString(R.string.tid_post_sdm));
				}
			}else{
				// Without a device name, the timing and user data controls are disabled rather
				// than removed.
				intervalTimeSeekBar.setEnabled(false);
				scanningTimeSeekBar.setEnabled(false);
				userDataPostList.setEnabled(false);
				userDataSizeList.setEnabled(false);
				tidPostList.setTitle(getString(R.string.tid_post_sdm));
			}
		}
	}

	/**
	 * Setup user data pages number
	 * @param pages user data size text; its digits give the number of pages
	 */
	void setUserDataPages(String pages) {
		// Keeps only the digits of the text. For example, "8 pages" becomes 8. Text with no digit
		// at all leaves an empty string, so Integer.parseInt throws NumberFormatException.
		int udPages = Integer.parseInt(pages.replaceAll("[\\D]", ""));

		// Values outside 1..17 fall back to 1. For example, 0 or 20 both become 1.
		if(udPages < 1 || udPages > 17) udPages = 1;

		SdmHandler.gLogger.putt("SettingsFragment.setUserDataPagesValue. %d\n", udPages);

		pagesSeekBar.setProgressValue(udPages);
		pagesSeekBar.setSummary(String.format(getString(R.string.user_data_pages_sdm1), udPages));

		// The page count is also committed under userDataPagesKey. This keeps the stored
		// preference in step with the seek bar that savePreferencesToDevice reads.
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = defaultSharedPrefs.edit();
		prefsEditor.putInt(userDataPagesKey, udPages);
		prefsEditor.commit();
	}

	/**
	 * Returns true only for scanner types 6, 7, 8, 17, 18, 20, 22 and 24, and configures the power
	 * seek bar for them. Types 17, 18, 20 and 24 show the stored power plus an offset that
	 * savePreferencesToDevice subtracts again. For example, type 20 with power 3 shows 8 in a
	 * 5..22 range and saves 3.
	 */
	boolean setupReaderPower(int scanner_type, int power){
		boolean res = false;
		int mMinPower = 10;
		int mMaxPower = 19;
		// Negative power is raised to 0 only for the types without an offset. The offset cases
		// replace modPower with power plus the offset. Only the upper bound is clamped further
		// down.
		int modPower = power < 0 ? 0 : power;

		// per scanner type: power range and offset of the stored value
		switch (scanner_type) {
			case 6:
			case 7:
				res = true;
				mMinPower = 0;
				break;
			case 8:
				res = true;
				mMaxPower = 15;
				mMinPower = 0;
				break;
			case 17:
			case 18:
				res = true;
				mMaxPower = 29;
				modPower = power + 10;
				break;
			case 20:
				res = true;
				mMinPower = 5;
				mMaxPower = 22;
				modPower = power + 5;
				break;
			case 22:
				res = true;
				mMinPower = 0;
				break;
			case 24:
				res = true;
				mMaxPower = 27;
				modPower = power + 10;
				break;

		}
		// The title defaults to the generic reader power string. It is then replaced by the first
		// device name test that matches, so the order of these tests decides the title for a name
		// that would match several.
		if (res) {
			powerTitle = getString(R.string.reader_power_sdm);

			if(deviceName != null){
                           if(deviceName.indexOf(ConstantsSdm.BlE_DEVICE_NAME_READ[1])>=0)
                               powerTitle = getString(R.string.scanfob_ultra_bb2_le_power_sdm);
                           else if(deviceName.contains("Scanfob-U"))
                               powerTitle =  getString(R.string.scanfob_ultra_bb_power_sdm);
                           else if(deviceName.contains("IP30"))
                               powerTitle =  getString(R.string.ip30_power_sdm);
						   else if(deviceName.contains("idChamp-1128"))
							   powerTitle =  getString(R.string.scanfob_uhf_1128_power_sdm);
						   else if(deviceName.contains("idChamp-1153"))
							   powerTitle =  getString(R.string.scanfob_uhf_1153_power_sdm);
                           else if(deviceName.indexOf(ConstantsSdm.BlE_DEVICE_NAME_READ[6])>=0)
								powerTitle = getString(R.string.idchamp_eua_power_conducted_sdm);
 						   else if(ScannerHandler.isDeviceScanfobQID(deviceName))
								powerTitle =  getString(R.string.qidmini_power_erp_sdm);
						   else if(ScannerHandler.isDeviceU1862(deviceName))
								powerTitle =  getString(R.string._1862_uhf_power_sdm);
                       }

			// Clamps only from above. For example, type 17 with stored power 25 shows 35, is cut
			// to 29, and saves back as 19. Type 8 with power 20 becomes 15.
			if (modPower > mMaxPower) {
				modPower = mMaxPower;
			}

			// The shown value is committed under readerPowerKey before the seek bar is set.
			// onCreate calls this before the listener exists, so the write fires no change event.
			SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor prefsEditor = defaultSharedPrefs.edit();
			prefsEditor.putInt(readerPowerKey, modPower);
			prefsEditor.commit();

			// The minimum and maximum are set before the progress, so the new value is placed
			// against the new range.
			powerSeekBar.setEnabled(true);
			powerSeekBar.setMinValue(mMinPower);
			powerSeekBar.setMaxValue(mMaxPower);
			powerSeekBar.setProgressValue(modPower);
			powerSeekBar.setTitle(powerTitle);
			String summary = String.format(getString(R.string.current_value_is__db_sdm), modPower);
			powerSeekBar.setSummary(summary);
		}
		return res;
	}

	/**
	 * Registration happens on each resume, so preference edits are observed only while the screen
	 * is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		defaultSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		defaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onDestroy() {
		// Clears the flag that request 45 sets to true when an EPC write starts, so the device no
		// longer reports the options screen as open.
		device.setScannerOptionOpened(false);

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Clearing the static reference makes messageHandler drop later results instead of calling
		// into a destroyed fragment.
		instance = null;

		super.onDestroy();
	}

	/**
	 * Operation 0 writes EPC, 1 writes user data and 2 writes NDEF. Each first checks the
	 * connection state and then the device ability check for the device name. It either opens the
	 * editor activity or shows a toast explaining why not. Any other operation value does nothing.
	 */
	void startWriteOperation(int operation) {

		if(device.getDeviceState() == 3) {
			switch (operation) {
				case 0:
					if(DeviceAbilityChecker.isDeviceCanWritEPC(deviceName))
						openWriteTagActivity();
					else {
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_scanfob_uhf_sdm), Toast.LENGTH_SHORT).show();
					}
					break;

				case 1:
					if(DeviceAbilityChecker.isDeviceCanWriteUD(deviceName))
						openWriteUserDataActivity();
					else {
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm), Toast.LENGTH_SHORT).show();
					}
					break;

				case 2:
					if(DeviceAbilityChecker.isDeviceCanWriteNDEF(deviceName))
						openWriteNdefActivity();
					else {
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm), Toast.LENGTH_SHORT).show();
					}
			}
		}else{
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Checks the connection first; startLockTag then checks the device model.
	 */
	void startLockTagFlow() {

		if(device.getDeviceState() == 3) {
			startLockTag(deviceName);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Only devices accepted by the scanfob UHF, scanfob HF or RS4 check may lock tags. RS4 first
	 * gets a note dialog whose Continue button opens the same lock activity.
	 */
	private void startLockTag(String deviceName) {
		if(!ScannerHandler.isDeviceScanfobUHF(deviceName) && !ScannerHandler.isDeviceScanfobHF(deviceName) && !ScannerHandler.isDeviceRS4(deviceName)) {
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_sdm), Toast.LENGTH_LONG).show();
		} else {
			if(ScannerHandler.isDeviceRS4(deviceName)) {
				showLockTagNote("idChamp RS4 currently supports only tag lock for Mifare Ultralight chips");
			} else {
				openLockTagActivity(deviceName);
			}
		}
	}

	/**
	 * Request code 45 routes the editor's result to the EPC case in onActivityResult. The same
	 * applies to 50 for NDEF, 46 for user data, 49 for lock and 52 for the monitor.
	 */
	private void openWriteTagActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		ComponentName comp = new ComponentName(getActivity().getPackageName(), WriteTagActivity.class.getName());
		intent.setComponent(comp);
		startActivityForResult(intent, 45);
	}

    private void openWriteNdefActivity() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName comp = new ComponentName(getActivity().getPackageName(), WriteNDEFActivity.class.getName());
        intent.setComponent(comp);
        startActivityForResult(intent, 50);
    }

	/**
	 * For scanner type 32, the editor gets the tag type currently chosen in the scanfob mode list;
	 * other types get the first TAG_TYPES entry. The scanner type travels along too.
	 */
	private void openWriteUserDataActivity() {
		Intent intent = new Intent(getActivity(), WriteUserDataActivity.class);
		intent.putExtra("connected_device", deviceName);
		if (scannerType == 32) {
			intent.putExtra("tag_type", scanfobModeList.getValue());
		} else {
			intent.putExtra("tag_type", Constants.TAG_TYPES[0]);
		}
		intent.putExtra("scanner_type", scannerType);
		startActivityForResult(intent, 46);
	}

	private void openLockTagActivity(String deviceName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		ComponentName comp = new ComponentName(getActivity().getPackageName(), LockTagActivity.class.getName());
		intent.setComponent(comp);
		intent.putExtra("device_name", deviceName);
		startActivityForResult(intent, 49);
	}

	private void openMonitorEpcActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		ComponentName comp = new ComponentName(getActivity().getPackageName(), MonitorEPCActivity.class.getName());
		intent.setComponent(comp);

		// The address is sent under the extra key "adderess", exactly as spelled here, so the
		// receiving activity must read the same key.
		intent.putExtra("adderess", deviceAddress);

		startActivityForResult(intent, 52);
	}


	/**
	 * Can be called from any thread. The result is only delivered once messageHandler processes it
	 * on its Looper, and it is dropped if no fragment instance exists then.
	 */
	public static void sendCommandResult(String address, int command, int result) {
		if (messageHandler != null)  {
			Message msg = messageHandler.obtainMessage(MSG_RESULT_WRITE_TAG);
			Bundle bundle = new Bundle();
			bundle.putString("address", address);
			bundle.putInt("command", command);
			bundle.putInt("result", result);

			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	/**
	 * Carries only the lock result value. The handler logs it and dismisses the progress dialog.
	 */
	public static void sendLockResult(int result) {
		if (messageHandler != null)  {
			Message msg = messageHandler.obtainMessage(MSG_RESULT_LOCK_TAG);
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);

			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	/**
	 * All three parameters are ignored; the message carries an empty Bundle and only its what code
	 * matters.
	 */
	public static void sendShowWaitMessage(String address, int command, int result) {
		if (messageHandler != null)  {
			Message msg = messageHandler.obtainMessage(MSG_SHOW_WAIT_DIALOG);
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}


	/**
	 * The address and message go into a short toast using the application context.
	 */
	private void showAddressMessage(String message_address, String message) {
		Toast.makeText(getActivity().getApplicationContext(), String.format("Addr:%s\nMsg:%s", message_address, message), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show modal dialog
	 */
	private void updateProgressDialog(int action, String title, String message) {
		// Action 0 always replaces any dialog with a new one showing the given title and message.
		// Action 2 only changes the message of a dialog already showing, or else creates one.
		// Action 3 dismisses without clearing the field. Other values do nothing.
		switch(action) {
			case 0:
				if (progressDialog != null) {
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				// Cancelling the dialog, by back or outside touch, turns constant read off on the
				// device. It uses the beep flag from the stored params rather than the checkbox.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(deviceHandler != null) {
							SdmHandler.gLogger.putt("wait tag canceled\n");
							deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
						}
					}
				});

				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.show();
				break;

			case 2:
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(message);
				} else {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if (deviceHandler != null) {
								SdmHandler.gLogger.putt("wait tag canceled\n");
								deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
							}
						}
					});

					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
					progressDialog.show();
				}
				break;

			case 3:
				if (progressDialog != null) {
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code matches the one its open method used. Results other than OK and
		// CANCELED fall through without action. Case 52 refreshes the heartbeat summary whatever
		// the result code.
		switch (requestCode) {
			case 45:
				final Activity parent = getActivity();
				switch (resultCode) {
					case Activity.RESULT_OK:
						if (data != null) {
							// The tag ID comes back under the
							// "com.garrobex.serialdevicemanager.bt_message_data" extra. It is
							// stored on the device through SioDeviceAccessor before any write
							// starts.
							String szTagID = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
							device.setScannerOptionOpened(true);
							SioDeviceAccessor.getDevice().setTagID(device, szTagID);
							SdmHandler.gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC.  TagID = %s\n",szTagID);
							// When ScannerHandler.isDeviceU1862 matches, the EPC is written at
							// once and the stored tag ID is cleared right after. Other devices
							// instead switch on constant read and wait for a tag to be presented,
							// with the stored ID kept for that later write.
							if (deviceName != null &&ScannerHandler. isDeviceU1862(deviceName)) {
								SdmHandler.gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC. DeviceU1862  m_strTagID = %s\n", szTagID);
								String waitMessage = getString(R.string.waiting_writing_epc_data_sdm);
								if (deviceHandler != null) {
									updateProgressDialog(0, getString(R.string.write_epc_sdm), waitMessage);
									deviceHandler.writeEPC(deviceAddress, szTagID);
									SioDeviceAccessor.getDevice().setTagID(device, "");
								}
							}else{
								if (deviceHandler != null) {
									updateProgressDialog(0, getString(R.string.write_epc_options_sdm), getString(R.string.waiting_for_tag_sdm));
									// Here the beep flag is read from the current preference
									// value, not from scannerParams. So an unsaved checkbox change
									// already affects this write.
									SharedPreferences defaultSharedPrefs = getPreferenceScreen().getSharedPreferences();
									boolean bBeep = defaultSharedPrefs.getBoolean(enableBeepKey, false);
									deviceHandler.setConstantRead(deviceAddress, true, bBeep);
								}
							}
						} else {
							// An OK result with no data intent gets a toast instead of a write.
							Toast.makeText(parent.getApplicationContext(),getResources().getString(R.string.no_epc_defined_sdm), Toast.LENGTH_SHORT).show();
						}
						break;

					case Activity.RESULT_CANCELED:
						break;
				}
				break;

			case 46:
				Activity parent2 = getActivity();
				switch (resultCode) {
					case Activity.RESULT_OK:
						if (data != null) {
							String userData = data.getStringExtra("data");
							// The offset defaults to 1 when the editor sets none. User data is
							// written with a null third argument to writeUserData.
							int userDataOffset = data.getIntExtra("offset", 1);
							String waitMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
							// Only the wait text differs by model; every device gets the same
							// writeUserData call.
							if (deviceName != null && ScannerHandler.isDeviceU1862(deviceName)) {
								waitMessage = getString(R.string.waiting_writing_user_data_to_scanner_buffer_sdm);
							}
							if (deviceHandler != null) {
								updateProgressDialog(0, getString(R.string.write_userdata_sdm), waitMessage);
								deviceHandler.writeUserData(deviceAddress, userDataOffset, null, userData);
							}
						} else {
							Toast.makeText(parent2.getApplicationContext(), getResources().getString(R.string.no_tag_defined_sdm), Toast.LENGTH_SHORT).show();
						}

						break;

					case Activity.RESULT_CANCELED:
						break;
				}
				break;

            case 50:
                Activity parent3 = getActivity();

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
							String waitMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
							String progress_title = getString(R.string.writing_ndef_data_sdm);
                            byte[] ndefData = data.getByteArrayExtra("ndefData");
							int ndefOffset = data.getIntExtra("offset", 1);
							// Devices that pass the RS4 check see the put-tag-in-view text for
							// that model; all others see the generic wait text.
							updateProgressDialog(0, progress_title,
									deviceName != null && ScannerHandler.isDeviceRS4(deviceName)
									? getString(R.string.wput_tag_in_view_rs4_sdm) : waitMessage);
							deviceHandler.writeNDEF(deviceAddress, ndefOffset, null, ndefData);

                        } else {
                            Toast.makeText(parent3,"No TAG defined", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }break;

			case 49:
				Activity parent4 = getActivity();

				switch (resultCode) {
					case Activity.RESULT_OK:
						if (data != null) {
							String payload = data.getStringExtra("payload");
							String waitMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);

							if(deviceHandler != null) {
								// A missing payload starts no dialog and no lock. The user gets no
								// message in that case.
								if(payload != null) {
									updateProgressDialog(0, getString(R.string.lock_tag_sdm), waitMessage);
									deviceHandler.lockTag(deviceAddress, payload);
								}
							}
						} else {
							Toast.makeText(parent4, getResources().getString(R.string.no_tag_defined_sdm), Toast.LENGTH_SHORT).show();
						}

						break;
					case Activity.RESULT_CANCELED:
						break;
				}break;

			case 52:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				String sValue = prefs.getString("heartbeat_tag", "");

				heartbeatTagPreference.setSummary(sValue);
		}
		// The superclass is called after the switch for every request code, including ones this
		// method does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With bCheckChanges true, the settings are stored only when some widget differs from
	 * scannerParams, and the activity is then finished with the address. If nothing changed, the
	 * activity is cancelled. With false, the settings are always stored and nothing finishes.
	 * Either way, stored settings are sent to a connected device.
	 */
	public void savePreferencesToDevice(boolean bCheckChanges){

		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB. bCheckChanges=%B\n",  bCheckChanges);

		// Some params fields are shared by two widget sets. For scanner type 29, the unit type,
		// round-down checkbox, round-down value and show-unit-type controls replace the tag type,
		// beep, TID post and batch controls.
		String tag_type_  			= tagTypeList.getValue();
		boolean beep_enable_		= enableBeepCheck.isChecked();
		String tid_post_format_ 	= tidPostList.getValue();
		boolean show_unit_type_ 	= batchModeCheck.isChecked();

		if(scannerType == 29) {
			tag_type_ = unitTypeList.getValue();
			beep_enable_ = roundDownEnableCheck.isChecked();
			tid_post_format_ = roundDownValueList.getValue();
			show_unit_type_ = showUnitTypeCheck.isChecked();
		}

		String epc_post_format_  	= epcPostList.getValue();
		String byte_order_post_format  	= byteOrderPostList.getValue();
		String utido_post_format_ 	= utidoPostList.getValue();
		String userdata_post_format_= userDataPostList.getValue();
		String userdata_size_		= userDataSizeList.getValue();
		// For scanner type 32, the user data size saved is the pages seek bar value. For example,
		// a progress of 4 is saved as "4", and setUserDataPages reads it back as 4 pages.
		if(scannerType==32)
			userdata_size_ = String.valueOf(pagesSeekBar.getProgressValue());

		String rfid_separador_ 		= separatorList.getValue();
		String rfid_rs4_csn_format_ = rs4CredentialFormatList.getValue();

		String rfid_scanfob_mode_	= scanfobModeList.getValue();
		boolean rfid_raw_mode_		= rawModeCheck.isChecked();
		boolean rfid_rssi_post_		= rssiPostCheck.isChecked();
		boolean rfid_constant_read_	= constantReadCheck.isChecked();

		int iScanningTime_ 			= scanningTimeSeekBar.getProgressValue();
		int iIntervalTime_ 			= intervalTimeSeekBar.getProgressValue();
		// The seek bar holds the shown, offset value. The switch below turns it back into the
		// stored one.
		int iReaderPower_ 			= powerSeekBar.getProgressValue();
		int iStreamMonitorTime_ 	= streamMonitorSeekBar.getProgressValue();
		int iPacketByTimer_ 		= packetByTimerSeekBar.getProgressValue();

		// remove the offset added in setupReaderPower
		switch (scannerType) {
			case 17:
			case 18:
				iReaderPower_ -= 10;
				break;

			case 20:
				iReaderPower_ -= 5;
				break;
			case 24:
				iReaderPower_ -= 10;
				break;
		}

		// Labels turn back into character codes; an unrecognized label saves as 0.
		int startByte_= charCodeForLabel(startFlagList.getValue());
		int actionByte_ = charCodeForLabel(actionByteList.getValue());
		boolean autoclear_batch_ = autoclearBatchCheck.isChecked();
		boolean setup_time_ = setupTimeCheck.isChecked();

		// Turns the "N min" entry back into seconds. For example, "5 min" loses its space and
		// "min" to give "5", then 5 × 60 = 300. An entry not in that shape makes Integer.valueOf
		// throw NumberFormatException.
		int iAutoOffTime = Integer.valueOf(autoOffTimeList.getValue().replace(" ", "").replace("min", "") ).intValue();
		iAutoOffTime *= 60;

		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tag_type or unit type = %s\n",    	 tag_type_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  epc_posting_format = %s\n",    		 epc_post_format_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  byte order format = %s\n",    		 byte_order_post_format);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tid_posting_format or round enable (DISTO scanner) = %s\n",  tid_post_format_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  utidu_posting_format = %s\n",    	 utido_post_format_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_posting_format = %s\n",    userdata_post_format_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_size = %s\n", 		 userdata_size_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_delimiter = %s\n",    		 rfid_separador_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_rssi_post = %b\n",	        		 rfid_rssi_post_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_constant_read = %b\n",      rfid_constant_read_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_scanning_time = %d\n",      	 iScanningTime_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_interval_time = %d\n",      	 iIntervalTime_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_reader_power = %d\n",       	 iReaderPower_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bRawMode = %b\n", 		 rfid_raw_mode_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bBeep (or round enable DISTO scanner)= %b\n",       			 beep_enable_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  StartByte = %d\n", 		 startByte_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  ActionByte = %d\n",			 actionByte_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  scanfob mode = %s\n",       		 rfid_scanfob_mode_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  batch_mode or show_unit_type = %B\n",     	 show_unit_type_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  autoclear_batch = %B\n",     	 autoclear_batch_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  setup_time = %B\n",     		 setup_time_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  stream_monitor_time = %d\n",      	 iStreamMonitorTime_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  packet_by_timer = %d\n",     	 iPacketByTimer_);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  iAutoOffTime = %d\n",      	 iAutoOffTime);
		SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rs4CredentialFormat = %s\n",     	 rfid_rs4_csn_format_);

		boolean bSettingsChanged = false;
		if (bCheckChanges) {
		// Any single difference counts as a change. The credential format is compared only when
		// its list returns a value. These comparisons call equals on the widget values, so each
		// must be non-null.
		bSettingsChanged =
						!tag_type_.equals(scannerParams.tag_type)   				||
								!epc_post_format_.equals(scannerParams.epc_posting_format)   	||
								!tid_post_format_.equals(scannerParams.tid_posting_format)   	||
								!utido_post_format_.equals(scannerParams.utidu_posting_format)  ||
								!userdata_post_format_.equals(scannerParams.userdata_posting_format) ||
								!userdata_size_.equals(scannerParams.userdata_size) 				||
								!rfid_separador_.equals(scannerParams.rfid_delimiter) 			||
								!(rfid_rssi_post_ == scannerParams.rfid_rssi_post)         	 			||
								!(rfid_constant_read_ == scannerParams.rfid_constant_read)      			||
								!(iScanningTime_ == scannerParams.rfid_scanning_time ) 				||
								!(iIntervalTime_ ==scannerParams.rfid_interval_time )					||
								!(iReaderPower_ == scannerParams.rfid_reader_power ) 					||
								!(rfid_raw_mode_ == scannerParams.bRawMode )		 						||
								!(beep_enable_== scannerParams.bBeep) 			 				||
								!rfid_scanfob_mode_.equals(scannerParams.rfid_scanfob_nfc_mode)					||
								!(startByte_ == scannerParams.iStartByte) 										||
								!(actionByte_ == scannerParams.iActionByte)										||
								!(show_unit_type_ == scannerParams.batch_mode) 								||
								!(autoclear_batch_ == scannerParams.autoclear_batch) 								||
								!(setup_time_ == scannerParams.setup_time) 									||
								!(iStreamMonitorTime_ == scannerParams.stream_monitor_time )			||
								!(iPacketByTimer_ == scannerParams.packet_by_timer )					||
								!(iAutoOffTime == scannerParams.auto_off_time )	||
								!byte_order_post_format.equals(scannerParams.byteOrderPost)					||
								( (rfid_rs4_csn_format_ != null)  && !rfid_rs4_csn_format_.equals(scannerParams.RS4PACSCredentialFormat) )
								;
		}

		// A null credential format leaves the stored one unchanged; every other field is
		// overwritten.
		if ((!bCheckChanges) || (bSettingsChanged)) {

			scannerParams.tag_type = tag_type_;
			scannerParams.epc_posting_format = epc_post_format_;
			scannerParams.tid_posting_format = tid_post_format_;
			scannerParams.utidu_posting_format = utido_post_format_;
			scannerParams.userdata_posting_format = userdata_post_format_;
			scannerParams.userdata_size = userdata_size_;
			scannerParams.rfid_delimiter = rfid_separador_;
			scannerParams.rfid_rssi_post = rfid_rssi_post_;
			scannerParams.rfid_constant_read = rfid_constant_read_;
			scannerParams.rfid_scanning_time = iScanningTime_;
			scannerParams.rfid_interval_time = iIntervalTime_;
			scannerParams.rfid_reader_power = iReaderPower_;
			scannerParams.rfid_scanfob_nfc_mode = rfid_scanfob_mode_;
			scannerParams.bRawMode = rfid_raw_mode_;
			scannerParams.bBeep = beep_enable_;
			scannerParams.iStartByte = startByte_;
			scannerParams.iActionByte = actionByte_;
			scannerParams.batch_mode = show_unit_type_;
			scannerParams.autoclear_batch = autoclear_batch_;
			scannerParams.setup_time = setup_time_;
			scannerParams.stream_monitor_time = iStreamMonitorTime_;
			scannerParams.packet_by_timer = iPacketByTimer_;
			scannerParams.auto_off_time = iAutoOffTime;
			scannerParams.byteOrderPost = byte_order_post_format;
			if (rfid_rs4_csn_format_ != null) {
				scannerParams.RS4PACSCredentialFormat = rfid_rs4_csn_format_;
			}

			//update Scanner params
			SioDeviceAccessor.getDevice().setScannerParams(device, scannerParams);
			// The same params go both to the device object and to the device list entry for this
			// address, so both report the new values.
			deviceList.UpdateScannerParameters(deviceAddress, scannerParams);

			if (bCheckChanges) {
				// return result with the device address
				((DeviceSettingsActivity) getActivity()).finishWithAddress(deviceAddress);
			}

			// Settings are pushed to the scanner only while the device state is 3. Otherwise they
			// are saved locally and nothing is sent.
			if(device.getDeviceState() == 3)
				deviceHandler.setScannerSettings(deviceAddress);

		} else if(bCheckChanges){
			// Cancelling instead of finishing with the address tells the activity that nothing
			// needs to be applied.
			SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  SETTINGS NOT CHANGED\n");
			((DeviceSettingsActivity) getActivity()).cancelAndFinish();
		}
	}


    /**
     * findPreference returns null for keys not on the screen, such as "heartbeat_tag" or a removed
     * widget. The three summary updaters test the type with instanceof and so skip null. Each key
     * then gets at most one follow-up action.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference(key);
		updateSummary(preference);
		updatePowerSummary(preference);
		updateStreamMonitorSummary(preference);

		if (key.equals(constantReadModeKey)) {
			boolean bConstantRead = constantReadCheck.isChecked();
			// The info dialog appears only when constant read is switched on and the device passes
			// the scanfob UHF or HF check.
			if ((ScannerHandler.isDeviceScanfobUHF(deviceName) || ScannerHandler.isDeviceScanfobHF(deviceName)) && bConstantRead) {
				showInfoDialog(getString(R.string.when_scanfob_hf_and_uhf_are_in_constant_mode_yellow_led_flesh_sdm));
			}
		} else if (key.equals(rawModeKey)) {
			// Ticking raw mode opens a confirmation dialog whose buttons set the checkbox again.
			// Unticking shows nothing.
			if (rawModeCheck.isChecked()) {
				showRawModeDialog();
			}
		} else if (key.equals(unitTypeKey)) {
			// Choosing the third entry of unit_type_list_sdm forces round-down on. Choosing any
			// other entry leaves the round-down checkbox as it is.
			if (unitTypeList.getValue().equals(getResources().getStringArray(R.array.unit_type_list_sdm)[2])) {
				roundDownEnableCheck.setChecked(true);
			}
		} else if (key.equals(epcPostKey)) {
			String epcPostValue = epcPostList.getValue();
			PreferenceCategory postFormatCat = (PreferenceCategory) findPreference("post_format_cat");
			// For type 23, the credential format list is enabled exactly when EPC posting is not
			// at the off value. For type 7, a toast warns when both EPC and user data posting read
			// "OFF", but the change is still kept.
			if (scannerType == 23) {
				if (epcPostValue.equals(getString(R.string.scanner_data_post_arr_sdm_off))) {
					rs4CredentialFormatList.setEnabled(false);
				} else {
					rs4CredentialFormatList.setEnabled(true);
				}
			} else if (scannerType == 7) {
				String userDataPostValue = userDataPostList.getValue();
				if (epcPostValue.equals("OFF") && userDataPostValue.equals("OFF")) {
					Toast.makeText(getActivity().getApplicationContext(),
							"You disabled all formats to post data. Please select at least one to post data.", Toast.LENGTH_LONG).show();
				}
			}
		} else if (key.equals(scanfobModeKey)) {
			// This runs for any scanner type, not only the one that relabels this list. The layout
			// is recomputed first, then all settings are saved and sent at once through
			// clickSetupScanner, without the change check.
			startWriteOperationForDx1Layout();
			clickSetupScanner();
		}
	}

	/** Shows or hides the DX1 options depending on the selected DX1 tag type */
	void startWriteOperationForDx1Layout() {
		PreferenceScreen SDMScreen			= (PreferenceScreen) findPreference("app_settings");
		PreferenceCategory postFormatCat	= (PreferenceCategory) findPreference("post_format_cat");
		PreferenceCategory additTagCat		= (PreferenceCategory) findPreference("addit_tag_cat");

		// Only the fourth DX1_TAG_TYPE entry shows user data writing, user data posting, separator
		// and pages and hides EPC posting. Any other value reverses each of those.
		if (scanfobModeList.getValue().equals(Constants.DX1_TAG_TYPE[3])) {
			additTagCat.addPreference(writeUserDataPreference);
			postFormatCat.addPreference(userDataPostList);
			postFormatCat.addPreference(separatorList);
			postFormatCat.addPreference(pagesSeekBar);
			postFormatCat.removePreference(epcPostList);
		} else {
			additTagCat.removePreference(writeUserDataPreference);
			postFormatCat.removePreference(userDataPostList);
			postFormatCat.removePreference(separatorList);
			postFormatCat.removePreference(pagesSeekBar);
			postFormatCat.addPreference(epcPostList);
		}
	}

	/** Updates the summary for the preference */
	private void updateSummary(Preference p) {
        // List preferences show the entry label rather than the stored value. Edit text
        // preferences show their raw text. Other types, and null, are left unchanged.
        if (p instanceof ListPreferenceShowValueInSummary) {
            p.setSummary(((ListPreferenceShowValueInSummary)p).getEntry());
        }
		else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
            return;
        }
	}

	/** Update all the preference summaries */
	private void updateSummariesRecursive(Preference preference) {
		// Recurses through nested screens and categories. Only leaf preferences reach
		// updateSummary, so group summaries are never touched.
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for(int i = 0; i < preferenceGroup.getPreferenceCount(); ++i) {
				updateSummariesRecursive(preferenceGroup.getPreference(i));
			}
		} else {
			updateSummary(preference);
		}
	}

	/**
	 * The progress is shown multiplied by 5, and 0 means disabled. For example, a progress of 4
	 * shows "Current value is: 20", and 0 shows "Current value is: disabled".
	 */
	private void updateStreamMonitorSummary(Preference p) {
		if (p instanceof StreamMonitorSeekBarPreference) {
			StreamMonitorSeekBarPreference seek = (StreamMonitorSeekBarPreference) p;

			int value = seek.getProgressValue();
			String sValue = value > 0 ? String.format("%d", 5*value) : "disabled";
			String summary = String.format("Current value is: %s", sValue);
			p.setSummary(summary);
		}
	}

	/**
	 * Handles both the power and the pages seek bars. Each progress value is formatted into its
	 * own string resource; any other preference is ignored.
	 */
	private void updatePowerSummary(Preference p) {
		if (p instanceof PowerSeekBarPreference) {
			PowerSeekBarPreference seek = (PowerSeekBarPreference) p;

			int value = seek.getProgressValue();
			String summary = String.format(getString(R.string.current_value_is__db_sdm), value);
			p.setSummary(summary);
		} else if(p instanceof PagesSeekBarPreference) {
			PagesSeekBarPreference seek = (PagesSeekBarPreference) p;

			int value = seek.getProgressValue();
			String summary = String.format(getString(R.string.user_data_pages_sdm1), value);
			p.setSummary(summary);
		}
	}

	public void onLockTagSelected() {
		startLockTagFlow();
	}

	/**
	 * writeRequested is set even when startWriteOperation only showed a toast.
	 */
	public void onWriteEpcSelected() {
		startWriteOperation(0);
		writeRequested = true;
	}

    public void onWriteUserDataSelected() {
		startWriteOperation(1);
		writeRequested = true;
	}

    /**
     * Unlike the EPC and user data entry points, the NDEF path leaves writeRequested unchanged.
     */
    public void onWriteNdefSelected() {
		startWriteOperation(2);
	}

	/**
	 * The OK button has an empty handler and only closes the dialog.
	 */
	private void showInfoDialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("SerialDeviceManager");
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	private void showLockTagNote(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Note");
		builder.setMessage(text);
		// Continue opens the lock activity using the fragment's device name field, not the
		// parameter startLockTag received. Cancel only closes the dialog.
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openLockTagActivity(deviceName);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Saves and sends every setting without the change check, so the activity is neither finished
	 * nor cancelled.
	 */
	public void clickSetupScanner() {
		savePreferencesToDevice(false);
	}

	/**
	 * The checkbox is already ticked when this opens. Yes keeps it ticked, and No unticks it,
	 * which fires onSharedPreferenceChanged again without reopening this dialog. Closing the
	 * dialog by cancelling keeps the tick.
	 */
	public void showRawModeDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setTitle("Raw mode");
		builder.setMessage(getString(R.string.using_this_option_disables_packet_mode_processing_sdm));

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {

				rawModeCheck.setChecked(true);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				rawModeCheck.setChecked(false);
			}
		});
		builder.show();
	}

	/**
	 * Sets the RTS line high through SdmHandler, only while the device state is 3; otherwise a
	 * toast is shown.
	 */
	public void setRtsOn() {
		if(device.getDeviceState() == 3) {
			sdmHandler.setRTS(deviceAddress, true);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same guard as setRtsOn, driving the RTS line low instead.
	 */
	public void setRtsOff() {
		if(device.getDeviceState() == 3) {
			sdmHandler.setRTS(deviceAddress, false);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The pulse length comes from the edit text preference and defaults to 1000.
	 */
	public void sendRtsPulse() {
		if(device.getDeviceState() == 3) {
			int pulse_time = 1000;

			// Text that is not an integer keeps the 1000 default and resets the stored text to
			// "1000", so the next pulse parses cleanly.
			try {
				pulse_time = Integer.parseInt(pulseTimeRtsPreference.getText().toString());
			} catch(NumberFormatException nfe) {
				System.out.println("Could not parse " + nfe);
				pulseTimeRtsPreference.setText("1000");
			}

			sdmHandler.setRTSpulse(deviceAddress, pulse_time);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT).show();
		}
	}
}
