/*
 * Connects the app's device list to a bound BluetoothService. Outgoing requests are packed as
 * android Messages, each with a numeric code and an address Bundle, and passed to the service's
 * IncomingProc. The service answers by calling mDHInterface, whose BtCmdProcData runs most replies
 * on the UI thread. Scan data is filtered, clipped and handed to CallbacksSender, while connection
 * statuses flow through ParseBluetoothState and ProcessConnectionState into progress dialogs,
 * retries and the per-device first-command, auto-reconnect and stream-monitor timers that
 * SioDeviceAccessorSpp keeps on each SioDevice. The constructor registers a local receiver and
 * loads preferences, bindBluetoothService must connect before most senders do anything, and deinit
 * unbinds and cancels every timer.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.connection.ConnectionStateNames;
import com.garrobex.contactless.RS4ContactlessConfig;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.BuiltInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SettingsFragment;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.LimitedSizeQueue;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.MessageDialogActivitySDM;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceHandler {
	/**
	 * Command codes understood by MakeProgress: connect, disconnect and the setup code show a
	 * progress dialog and arm the close-progress timeout, UPDATE changes the dialog text, and
	 * DISMISS hides the dialog and cancels the timeout.
	 */
	final int CMD_DISCONNECT = 0;
	final int CMD_CONNECT = 1;
	final int CMD_CONNECT_RETRY = 2;
	final int CMD_UPDATE = 3;
	final int CMD_DISMISS = 4;
	final int CMD_BLUESNAP_SETUP = 5;
	/**
	 * Counts "FN" scans from devices that pass the model check in the printable data path, and its
	 * parity picks the action. The first FN (count 1) hides the soft keyboard; the second (count
	 * 2) shows it.
	 */
	int keyboardShowCounter=0;

	/**
	 * Recent stack toast messages, which case 14 of BtCmdProcData joins newest first into the
	 * shared toast; the queue is built with a capacity of 4.
	 */
	private LimitedSizeQueue<String> toastQueue =  new LimitedSizeQueue<String>(4);

	CallbacksSender callbacks;
	DeviceListSingleton devListSingl;
	BlueSnapSetup mBSSetup;
	SioDeviceAccessorSpp deviceAccessorSpp;
	SdmHandler sdmHandler;
	Context context;  /* The Context in which the service is being used. */
	BluetoothService mBTServiceBinder;
	
	/**
	 * True from onServiceConnected with a non-null service until onServiceDisconnected or deinit.
	 * Most senders skip IncomingProc while it is false, so commands issued before binding are
	 * dropped rather than queued.
	 */
	Boolean bBounded = false;
	BleHandler bleHandler = null;
	/**
	 * Set by deinit; from then on BtCmdProcData logs and drops every message except 100.
	 */
	boolean bProcDeinit;
	
	/**
	 * Time in ms of the last "Scanning is ignored when Writing Tag" toast, used to throttle that
	 * toast.
	 */
	long m_lastignoretime = 0;
	long m_lastignoretimeEpcBuiltIn = 0;
	
	/**
	 * A single retry task and its timer, shared by all devices; startReconecTimer replaces any
	 * earlier one. CountAttemptConnection counts retries since the last connect, and
	 * TryToReconnectAfterFail stops retrying once it reaches 2.
	 */
	TimerTask taskReconect = null; //task to retry the connection
	Timer timerReconnect = null;
	int CountAttemptConnection = 0;

	/**
	 * Five-minute timer that resets CoutAttemmptToCheckBTstck; while it exists,
	 * TryToReconnectAfterFail does not show the restart-Bluetooth warning again. The counter rises
	 * on every retry and is cleared on connect, when a mode switch starts, and by this timer.
	 */
	TimerTask taskBadStack = null; //task to make CoutAttemmptToCheckBTstck = 0
	Timer timerBadStack = null;
	/**
	 * Set true by a state-3 status or by CloseProgressConnBT, and set false by any other status.
	 * While it is true, the next failed attempt is not retried.
	 */
	boolean bWasConnected;
	int CoutAttemmptToCheckBTstck = 0;
	private Toast toast;
	/**
	 * Loaded from the "heartbeat_tag" preference. Scans equal to it are never posted and only keep
	 * the stream monitor alive; with no tag set, any scan stops the monitor.
	 */
	String HeartbeatTag;
	/**
	 * Address of the connection last started by the user or by a retry. runnableCloseProgress
	 * reports a failure for this address, and ProcessConnectionState retries only failures of this
	 * address.
	 */
	String strCurrentAddrReconnect = ""; //Address of device to connect
	/**
	 * Last address passed to MakeProgress; CloseProgressConnBT uses it to hide the matching
	 * dialog.
	 */
	String ProgressConnBTAddress = ""; //Address of device in process of connecting
	/**
	 * Handler created on the constructing thread; it runs runnableCloseProgress once a progress
	 * dialog has waited past the timeout that MakeProgress set.
	 */
	private Handler mHandlerCloseProgress;
	Runnable runnableCloseProgress;
	/**
	 * Read through isInit and set by setInitFinished.
	 */
	boolean bInitFinished=false;
	PopupWindow  m_ConfigurePopup=null;
	int scannerScanIndexHelp=0;
	/**
	 * Gates the genuine-device warnings shown after connection, after setup and on scans. It
	 * starts true and this class does not change it.
	 */
	boolean bShowWarning = true;
	/**
	 * Mirrors the last "is_can_receive" extra received by mMessageReceiver. While true, printable
	 * device scans are forwarded as "scan_data_event" broadcasts, and bNeedPostScan is false for
	 * every scan.
	 */
	boolean isMonitorEPCOpened = false;
	boolean bSound_on_scan = false;
	/**
	 * Index chosen in the attached-device type dialog. It survives across dialogs and is
	 * preselected the next time the dialog opens.
	 */
	int select_type_attached_bluesnap = 0;

	/**
	 * Handles the two local broadcasts registered in the constructor. When the scan monitor
	 * reports with mode 1 that it can no longer receive, preferences are reloaded so that a
	 * heartbeat tag edited meanwhile applies to the next scans; the device lookup there only adds
	 * a log line.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ability_to_receive_scan_event".equals(action)) {
				isMonitorEPCOpened = intent.getBooleanExtra("is_can_receive", false);
				int mode = intent.getIntExtra("mode", 0);
				String address = intent.getStringExtra("address");
				SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity opened = %b Mode=%d\n",isMonitorEPCOpened,mode);
				if (isMonitorEPCOpened == false && mode == 1) {
					loadPreferences();
					SioDevice device = devListSingl.getDevice(address);
					if (device != null) {
						SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity:[%s] %s\n", address, HeartbeatTag);
					}
				}
			} else if ("accessibility_service_event".equals(action)) {
				// Missing extras default to -1, which matches no trigger key in
				// checkTriggerKeyCode.
				int keyCode = intent.getIntExtra("key_code", -1);
				int keyAction = intent.getIntExtra("key_action", -1);
				ProcessKeyEvent(keyCode, keyAction);
			}
		}
	};

	/**
	 * Callback the service calls for every reply. BtCmdProcData applies its gates in order: 100 is
	 * only logged, everything is dropped after deinit, and an unknown address is reported as state
	 * 0. Codes 103 and 143 then run on the caller's thread; all other codes are posted to the UI
	 * thread, which requires context to be an Activity.
	 */
	public BtServiceCmdHandlerInterface mDHInterface = new BtServiceCmdHandlerInterface() {
		@Override
		public void BtCmdProcData(final Message incommingMsg) {
			final Bundle bundle = incommingMsg.getData();
			final String Address = bundle.getString("address");

			// A device that connected while the link waited for one (1113, with its name) joins
			// the known devices as a classic device; its status is then handled as 113's.
			if (incommingMsg.what == 1113 && incommingMsg.arg1 == 3 && devListSingl.getDevice(Address) == null) {
				sdmHandler.addKnownDevice(Address, bundle.getString("string"), 1, false);
			}
			// Looked up after the optional add above, so a 1113 status for a newcomer finds its
			// device.
			final SioDevice device = devListSingl.getDevice(Address);

			if(incommingMsg.what == 100){
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
			}
			else if (bProcDeinit) {
				SdmHandler.gLogger.putt("=============== DeviceHandler.HandleMessage: bProcDeinit! (msg.what:%d) ==============\n",incommingMsg.what);
			}
			else if (device == null && incommingMsg.what != 312) {
				SdmHandler.gLogger.putt("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n",Address);
				// With no device, ParseBluetoothState only dismisses the connection progress
				// dialog; listeners then hear state 0 for the address.
				ParseBluetoothState(Address,0);
				callbacks.onConnectionStatus(Address, 0);
			}
			else {
				switch (incommingMsg.what) {
					case 103:
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SEND_DATA\n");
						if (bundle != null) {
							// Sends are refused unless the device is in state 3, the connected
							// state that the senders in this class check for.
							if (device.getDeviceState() != 3) {
								SdmHandler.gLogger.putt("Scanner %s not connected. command ignored\n", Address);
								break;
							}
							byte[] sendData = bundle.getByteArray("string");
							doSendCommand(Address, sendData);
						}
						break;

					case 143: {
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_BLE_DATA\n");

						byte [] data = bundle.getByteArray("data");
						// BLE payloads go straight to the device's LeDevice; if it has none, the
						// data is dropped without notice.
						LeDevice bleDevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(Address));
						if (bleDevice != null)
							bleDevice.writeData(data);
					}
					break;

					default:
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							switch (incommingMsg.what) {
								case 112:
								case 115:
								case 312: {
									// Codes 112 and 115 come from a listed device. Code 312 skips
									// scan counting, the genuine check, raw mode, the stream
									// monitor, and the scanner-option and monitor branches.
									boolean isBuiltInData = (incommingMsg.what == 312);
									boolean bNeedPostScan = false;
									// bStartTimer decides whether
									// DeviceManagerActivity.postStartTimer runs at the end;
									// branches that post nothing lower it.
									boolean bStartTimer = true;
									boolean bPosted = false;
									String displayPrefix = "";
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_RECEIVE_DATA: %d  isBuiltInData=%B\n", incommingMsg.what, isBuiltInData);
									final byte [] data = bundle.getByteArray("data");
									if (data == null) {
										SdmHandler.gLogger.putt("no data!!!\n");
										break;
									}
									String str1 = "";
									// new String uses the platform default charset; if decoding
									// throws, str1 stays empty.
									try {
										str1 = new String(data);
									}catch (Exception e){
									}

									// Heartbeat tags and scans taken while the EPC monitor is open are not posted
	 								bNeedPostScan = !HeartbeatTag.equals(str1) && !isMonitorEPCOpened;

									// Steps for listed devices only: stop the stream monitor, drop
									// data while the scanner is in mode 3 (logged as config mode),
									// count the scan and build the genuine-warning prefix.
									if (!isBuiltInData) {
		
										SdmHandler.gLogger.putt("bNeedPostScan(stream_monitor_time=%d):%B    [HeartbeatTag=%s]\n", device.getScannerParams().stream_monitor_time, bNeedPostScan, HeartbeatTag);
										
										// With no heartbeat tag, any scan stops the monitor; with
										// one, only the heartbeat does, and the printable branch
										// then starts it again. Example: stream_monitor_time 2
										// gives a 10000 ms timer, so each heartbeat pushes the
										// deadline 10 s ahead.
										if ((HeartbeatTag == null) || (HeartbeatTag.length() == 0) || HeartbeatTag.equals(str1))
											stopStreamMonitorTimer(Address);
									
										ScannerHandler scaner = null;
										if(bBounded)
											scaner = mBTServiceBinder.getScanner(Address);
										
										// Data from a scanner in mode 3 is dropped before it is
										// counted, and the end-of-branch timer is not started.
										if((scaner!=null) && (scaner.getMode()==3)){
										   SdmHandler.gLogger.putt("+++ MSG_RECEIVE_DATA. Scanner in MODE_CONFIG. return +++\n");
										   return;
										}
										
										// The incremented count feeds CheckGenuine, which returns
										// a warning only on every third scan.
										long scans = device.getScans();	
										deviceAccessorSpp.setScans(device, ++scans);

										String genuinename = device.getDeviceName();
										// For a BLE device with a known BLE name, the genuine
										// check uses that name instead of the list name.
										if ((device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE) && (device.getBleName().length() > 0))
											genuinename = device.getBleName();
										SdmHandler.gLogger.putt("MSG_RECEIVE_DATA.genuinename: %s [ble name:%s]\n",genuinename, device.getBleName());
										if(bShowWarning) {
											String sWarning = CheckGenuine(Address, genuinename, device.getDeviceType(), device.getScans());
											displayPrefix = sWarning;
										}
									}
										
									// in raw mode the data is posted as raw bytes
									
									if (!isBuiltInData && device.getRawMode()) {							
										// In raw mode the clipped bytes are posted with the
										// warning prefix; heartbeats and scans taken while the
										// monitor is open are not posted and do not start the
										// timer.
										if (bNeedPostScan) {
											byte[] doClip = doClip(data);
											callbacks.onReceiveRawData(Address, doClip, displayPrefix);
										}
										else
											bStartTimer = false;
									}
									else if (isPrintable(data)) {
										// Printable text passes through a chain where the first
										// matching case wins: a pending tag write, then an open
										// monitor, then the keyboard toggle for one model family,
										// then normal posting.
										SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_RECEIVE_DATA: %s\n", str1);
										long lTickTime = Calendar.getInstance().getTimeInMillis();

										// If scanner options are opened, write the EPC ID
			
										if (!isBuiltInData && deviceAccessorSpp.getScannerOptionOpened(device)) {
											// While the scanner-option screen is open, a scan
											// triggers the write of the pending tag ID: the
											// settings screen gets result 0 and writeEPC sends
											// code 126. With no ID pending, the scan is ignored
											// and a throttled toast says so.
											String strEPCId = deviceAccessorSpp.getTagID(device);
											if ((strEPCId != null) && (strEPCId.length() > 0)) {
												SettingsFragment.sendCommandResult(Address, 0, 0);
												writeEPC(Address, strEPCId);
											} else {
												// Whole seconds since the last toast. For example,
												// 4900 ms gives 4 and no toast; 5000 ms gives 5 and
												// a new toast.
												long iDiff = (lTickTime - m_lastignoretime) / 1000;
												if (iDiff > 4) {
													Toast.makeText(context, "Scanning is ignored when Writing Tag", Toast.LENGTH_LONG).show();
													m_lastignoretime = lTickTime;
												}
											}
										}
										// If Monitor EPC is opened, forward the scan to it
			
										else if (!isBuiltInData && isMonitorEPCOpened) {
											// Forwarded to the monitor screen by local broadcast
											// rather than to the callbacks, so bPosted stays
											// false.
											Intent sendIntent = new Intent("scan_data_event");
											sendIntent.putExtra("device_address", Address);
											sendIntent.putExtra("device_name", device.getDeviceName());
											sendIntent.putExtra("scan_data", str1);
											LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
										}
										else if (!isBuiltInData && ScannerHandler.isDeviceScanfob(device.getDeviceName()) && str1.equals("FN")) {
											// An "FN" scan from these devices switches the soft
											// keyboard and is never posted.
											keyboardShowCounter++;
											if (keyboardShowCounter % 2 == 0) {
												sdmHandler.showSoftKeybord();
											} else {
												sdmHandler.hideSoftKeyboard();
											}
										}
										else
										{
											// A heartbeat scan arms a fresh monitor timer when
											// monitoring is configured and no timer runs; the
											// earlier stop has just cleared the timer in that
											// case.
											if(!isBuiltInData && HeartbeatTag != null && HeartbeatTag.length() > 0 && HeartbeatTag.equals(str1)
													&& device.getScannerParams().stream_monitor_time > 0
													&& deviceAccessorSpp.getTimerStreamMonitor(device) == null)
												startStreamMonitorTimer(Address);
			
											// Both filters are checked before posting. A filtered
											// scan is reported through onScanFiltered and returns
											// without starting the timer. The status notice
											// appears only when pref_disable_filter_notice is
											// false, and that preference defaults to true.
											if (bNeedPostScan || isBuiltInData){
												if(sdmHandler.isScanFiltered(str1)) {
													SdmHandler.gLogger.putt("DeviceHandler. SCAN DATA FILTERED !!!!\n");
													callbacks.onScanFiltered(Address,str1);
													if(!isFilterNoticeDisabled())
														sdmHandler.startStatusUpdateTimer("Device Manager", "Data "+str1+" was filtered",1000000,1000000);
													return;
												}
												else if(sdmHandler.isScanFilteredByFilterTable(str1)) {
													SdmHandler.gLogger.putt("DeviceHandler. SCAN DATA FILTERED BY FILTER TABLE !!!!\n");
													callbacks.onScanFiltered(Address,str1);
													if(!isFilterNoticeDisabled())
														sdmHandler.startStatusUpdateTimer("Device Manager", "Data "+str1+" was filtered by Filter table",1000000,1000000);
													return;
												}
			
												// External devices post the clipped string with its
												// prefix; built-in data may instead be used as the
												// target of a pending tag write.
												String sDataToPost = "";
												if (!isBuiltInData) {
													sDataToPost = doClip(str1);
													callbacks.onReceiveString(Address, sDataToPost,displayPrefix);
												}
												else {

													if (isTryingToWriteEPCOnBuiltIn(str1)){
														SdmHandler.gLogger.putt("DeviceHandler.try to write EPC to builtIn1\n");
														writeEPCToBuiltIn(1, str1);
														return;
													}
													sDataToPost = doClip(str1);
													// Built-in scans are posted with an empty address,
													// kind 1 and the message's arg1, which the sound
													// step below logs as the reader type.
													callbacks.onReceiveData("",1, incommingMsg.arg1, sDataToPost);
												}

												// sound on scan
													
												if (devListSingl.getCommonParams().bSound_on_scan && devListSingl.getCommonParams().strSoundOnScan.length() > 0) {
													// The sound comes from the shared common parameters,
													// not from the bSound_on_scan field that
													// loadPreferences loads. On one device model, reader
													// type 6 replaces a matching melody name with a
													// fixed file under external storage.
													String strFileMelody = devListSingl.getCommonParams().strSoundOnScan;
														
													if(Build.MODEL.contains("PDT-90P"))
													{
														int type = incommingMsg.arg1;
															
														if(strFileMelody.contains("A9Barcode") && type == 6 )
															strFileMelody = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/alarms/A9UHF.mp3";										
														SdmHandler.gLogger.putt("DeviceHandler.PDT-90P[BuiltInReaderType=%d].soud_file: %s\n",type,strFileMelody);
													}
													UtilsSDM.doPlaysound(context, strFileMelody,false);
												}
												// launch app on the scan
													
												if (devListSingl.getCommonParams().bLaunchAppWithScanData){

													// The posted text picks the target. It is tried
													// first as a package with a launch intent.
													// Otherwise, text that starts with BEGIN:VCARD and
													// ends with END:VCARD opens as text/vcard, and any
													// other text is parsed as a URI. The view intent
													// starts only if some activity resolves it;
													// exceptions are logged and the scan still counts as
													// posted.
													try {
													// It's a package name
													Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(sDataToPost);
													if (launchIntent != null) {
														SdmHandler.gLogger.putt("DeviceHandler. launch intent by package\n");
														context.startActivity(launchIntent);
													} else {
													// It's not a package name but can be a URI
														Intent webIntent = null;
														if (sDataToPost.startsWith("BEGIN:VCARD") && sDataToPost.endsWith("END:VCARD")) {
															SdmHandler.gLogger.putt("DeviceHandler. launch intent by vCard\n");
															webIntent = new Intent(android.content.Intent.ACTION_VIEW);
															webIntent.setDataAndType(Uri.parse(sDataToPost), "text/vcard");
														}
														else {
															SdmHandler.gLogger.putt("DeviceHandler. launch URI intent\n");
															Uri triggerUri = Uri.parse(sDataToPost);
															webIntent = new Intent(Intent.ACTION_VIEW, triggerUri);
														}
														if (webIntent != null) {
															if (webIntent.resolveActivity(context.getPackageManager()) != null) {
																context.startActivity(webIntent);
															}
														}
													}
													}
													catch (NullPointerException e) {
														SdmHandler.gLogger.putt("DeviceHandler.parse URI %s\n", e);
													}
													catch (Exception e) {
														SdmHandler.gLogger.putt("DeviceHandler.parse URI Exception %s\n", e);
													}
												}
												bPosted = true;
											}
										}
										// In the printable branch the timer restarts only for a
										// posted scan. Monitor forwards, keyboard toggles, tag
										// writes, ignored scans and heartbeats leave it alone.
										bStartTimer = bPosted;
									}
									else if (isBuiltInData){
										// Non-printable built-in data skips both filters but still
										// checks for a pending tag write before it is posted.
										long lTickTime = Calendar.getInstance().getTimeInMillis();
										if (isTryingToWriteEPCOnBuiltIn(str1)){
											SdmHandler.gLogger.putt("DeviceHandler.try to write EPC to builtIn2\n");
											writeEPCToBuiltIn(1, str1);
											return;
										}
										String sDataToPost = doClip(str1);
										callbacks.onReceiveData("",1, incommingMsg.arg1, sDataToPost);
									}
									else if (bNeedPostScan) {
										// Non-printable device data is posted as bytes with the
										// prefix; heartbeats and scans taken while the monitor is
										// open are not posted and leave the timer off.
										byte[] doClip = doClip(data);
										callbacks.onReceiveBytes(Address,doClip,displayPrefix);
									}
									else
										bStartTimer = false;

	                                if(bStartTimer) {
										DeviceManagerActivity.postStartTimer(Address);
	                                }
								}
								break;

								// Code 1113 shares this path with 113. A repeated state is logged
								// and still processed. State 4 also raises the out-of-range
								// notification when that alarm is enabled, using its own sound and
								// vibration settings.
								case 113:
								case 1113: {
									int state = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n", state, ConnectionStateNames.getStateName(state));

									SioDevice device = devListSingl.getDevice(Address);
									if (device != null) {
										if(device.getDeviceState() == state)
											SdmHandler.gLogger.putt("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
										ParseBluetoothState(Address,state);
										callbacks.onConnectionStatus(Address,state);
										if (state == 4 &&
												devListSingl.getCommonParams().bOutOfRangeAlarm &&
												device != null) {
											sdmHandler.showAutoDismissNotification("Device manager",
													"Device "+device.getDeviceName() +" is out of range",
													devListSingl.getCommonParams().bSoundOnOutOfRange,
													devListSingl.getCommonParams().strSoundOnOutOfRange,
													devListSingl.getCommonParams().bOutOfRangeAlarmVibrate
											);
										}
									}
								}
								break;
								
								case 123: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BAD_DATA_FORMAT\n");
									callbacks.onError(Address, 28, SdmError.getErrorString(28));
								}
								break;

								// Each stack message is appended with a newline, and all queued
								// messages are shown in one toast, newest first; for example, a
								// queue of a, b, c shows "c\nb\na\n". With five or more queued,
								// five are shown and a "..." entry prints last. Reusing one Toast
								// replaces the previous text instead of stacking toasts.
								case 14: {
									String messageToast = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", messageToast);
									toastQueue.add(messageToast + "\n");

									String[] stockArr = null;
									String formattedArr = "";
									if (toastQueue.size() >= 5) {
										Object[] arr = toastQueue.toArray(new String[toastQueue.size()]);
										String[] temp = (String[]) arr;
										stockArr = new String[6];
										System.arraycopy(temp, 0, stockArr, 1, 5);
										stockArr[0] = "...";
									}else {
										Object[] arr = toastQueue.toArray(new String[toastQueue.size()]);
										stockArr = (String[]) arr;
									}

									// newest message first
									for (int i = stockArr.length; i > 0; i--) {
										formattedArr += stockArr[i-1];
									}

									toast.setText(formattedArr);
									toast.show();
									// The setup-done text also closes the connection progress
									// dialog.
									if (messageToast.contains("BlueSnap setup done")) {
										MakeProgress(Address, CMD_DISMISS, "");
									}
								}
								break;
									
								// Short toasts go to the callbacks; a setup-done message here also
								// dismisses progress and disconnects the device.
								case 13: {
									String messageToast = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:short toast message: %s\n", messageToast);
									callbacks.onScannerShortTimeToast(Address,messageToast);
									if (messageToast.contains("BlueSnap setup done")) {
										MakeProgress(Address, CMD_DISMISS, "");
										sdmHandler.disconnect(Address);
									}
								}
								break;
								
								case 12: {
								
									String message = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast message: %s\n", message);
									callbacks.onScannerToast(Address,message);
									if (message.contains("BlueSnap setup done")) {
										MakeProgress(Address, CMD_DISMISS, "");
									}
								}
								break;
								
								case 111: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_FW_RESP\n");
									String fw_version = bundle.getString("string");
									SdmHandler.gLogger.putt("scanner FW: %s\n", fw_version);
									callbacks.ResponseFW(Address, fw_version);
								}
								break;
								
								// The serial number is stored in the device list before listeners
								// hear about it.
								case 109: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_SN_RESP\n");
									String sn = bundle.getString("string");
									SdmHandler.gLogger.putt("scanner SN: %s\n", sn);
									devListSingl.setSN(Address, sn);
									callbacks.ResponseSN(Address, sn);
								}
								break;
								
								// The level arrives in arg2 and the string is only logged.
								// onBatteryLevel decides whether the level is stored and reported.
								case 125: {
									String battlvl = bundle.getString("string");
									
									int iBat = incommingMsg.arg2;
									boolean show_batt = device.getScannerParams().show_batt;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_BAT_LVL_RESP: %s (show_batt=%B)\n", battlvl, show_batt);
									onBatteryLevel(Address, iBat);
								}
								break;
								
								// Stored on the device through the accessor; nothing is reported
								// to listeners.
								case 119: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_TOKEN_RESP\n");
									String token = bundle.getString("string");
									SdmHandler.gLogger.putt("scanner token: %s\n",token);
									deviceAccessorSpp.setSecureToken(device, token);
								}
								break;
								
								// Progress kind 1 serves service-driven operations; code 117 hides
								// it.
								case 116: {
									String messageText = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_START: %s\n", messageText);
									callbacks.ShowProgress(Address, 1,"", messageText);									
								}
								break;	
								
								case 117: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_STOP\n");
									callbacks.HideProgress(Address, 1);
								}
								break;
								// A scanner that never answered setup is closed out like a
								// finished setup for the listeners and the kind-3 dialog, but
								// unlike case 156 it is not marked as set up.
								case 170: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_SCANNER_NO_RESPONSE: %s\n",Address);
									callbacks.onScannerSetupDone(device.getDeviceAddr(), device.getDeviceName());
									callbacks.HideProgress(Address, 3);
									DeviceManagerActivity.postDialogMessage(Address, 3, 2, "", "");
	                                boolean isBLEConnect = (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE);
	                                int type = ScannerHandler.detectScannerType(device.getDeviceName(),isBLEConnect);
	                                if (bShowWarning && type == 1) {
	                                	showGenuineWarning(device);
	                                }
								}
								break;								
									
								// setSetupDone must run first, because showGenuineWarning warns a
								// type-1 scanner only once its setup is marked done.
								case 156: {
									SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n",device.getDeviceName());
									deviceAccessorSpp.setSetupDone(device);
									callbacks.onScannerSetupDone(device.getDeviceAddr(), device.getDeviceName());
									callbacks.HideProgress(Address, 3);
									DeviceManagerActivity.postDialogMessage(Address, 3, 2, "", "");
	                                boolean isBLEConnect = device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE;
	                                int type = ScannerHandler.detectScannerType(device.getDeviceName(),isBLEConnect);
	                                if (type != 0 || type == 30 || type == 15 || type == 28
	                                		|| type == 9 || type == 100 || type == 29) {
	                                	Toast.makeText(context, String.format("Scanner %s setup done.", device.getDeviceName()), Toast.LENGTH_SHORT).show();
	                                }
	                                if (bShowWarning && type == 1)
	                                	showGenuineWarning(device);
								}
								break;

								// Plays the tag-present sound only when it is enabled and a file
								// is configured.
								case 172: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TAG_PRESENT_EVENT\n");

									if (devListSingl.getCommonParams().bSound_on_scan_present &&
											devListSingl.getCommonParams().strSoundOnScanPresent.length() > 0) {
                                        String strFileMelody = devListSingl.getCommonParams().strSoundOnScanPresent;
                                        if ((strFileMelody != null) && (strFileMelody.length() > 0))
											UtilsSDM.doPlaysound(context, strFileMelody, false);
									}
								}
								break;

								case 171: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");
									callbacks.onSendLogMessage();
								}
								break;
									
								// The confirmation text opens in its own activity. Case 167 closes
								// that activity by starting it again with is_finish set, and does
								// so only when the activity reports itself active.
								case 161: {
									String confdialog_message = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:conformation message: %s\n",confdialog_message);
									Intent dmsgDialog = new Intent(context, MessageDialogActivitySDM.class);
									dmsgDialog.putExtra("dialog_message", confdialog_message);
									context.startActivity(dmsgDialog);
								}
								break;
									
								// The service asks for the disconnect, and it goes through
								// sdmHandler like a user request.
								case 162: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disconnect from device\n");
									sdmHandler.disconnect(Address);

								}
								break;
								
								// Opens the dialog that lets the user turn off posting of user
								// data for this address.
								case 169: {
									String confdialog_message = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disable User Data post: %s\n",confdialog_message);

									Intent dmsgDialog = new Intent(context, DisableUserDataPostDialogActivity.class);
									dmsgDialog.putExtra("dialog_message", confdialog_message);
									dmsgDialog.putExtra("address", Address);
									context.startActivity(dmsgDialog);
								}
								break;

								// Write results: 127 goes only to the callbacks, while 129 and 130
								// also reach the settings screen with the message code so it can
								// tell them apart.
								case 127: {
									int response = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_EPC_RESP: %d\n",response);
									callbacks.onWriteEpcResponce(Address,response);
								}
								break;
									
								case 129: {
									int response = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP: %d\n",response);
                                    SettingsFragment.sendCommandResult(Address, incommingMsg.what, response);
									callbacks.onWriteUserDataResponce(Address,response);								
								}
								break;	

								case 130: {
									int response = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK: %d\n",response);
									SettingsFragment.sendCommandResult(Address, incommingMsg.what, response);									
									callbacks.onWriteUserDataWithReadCheckResponse(Address,response);								
								}
								break;	

								// An incoming connection reported while waiting (see
								// waitForConnection): on state 3 a new SioDevice built from the
								// name and address is added and announced as connected. Other
								// states are only logged.
								case 133: {
									int state = incommingMsg.arg1;
									String name = bundle.getString("string");
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_WAIT_CONNECTION:\nAddress:%s Name:%s state:%d [%s]\n", Address, name, state, ConnectionStateNames.getStateName(state));
									if (state == 3) {
										// add the device that connected to us to the device list
										SioDevice newDevice = new SioDevice(name, Address, "", 1, -1, false, -1);
										devListSingl.addDevice(newDevice);
										ParseBluetoothState(Address, state);
										callbacks.onConnectionStatus(Address, state);
									}
								}
								break;
									
								case 201: {
									String mgap_name = bundle.getString("mgap_name");
									String mgap_value = bundle.getString("mgap_value");									
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MgapPushVariable: [%s] mgap_name=%s mgap_value=%s\n", Address, mgap_name, mgap_value);
									callbacks.MgapPushVariable(Address, mgap_name, mgap_value);									
								}
								break;		

								// Tag-arrived notices are forwarded to the settings screen's wait
								// message with the response code.
								case 166: {
									int response = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_TAG_ARRIVED: %d\n", response);
									SettingsFragment.sendShowWaitMessage(Address, incommingMsg.what, response);
								}
								break;
								
								case 150: {
									int iLockRes = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_LOCK_TAG_RESP: %d\n", iLockRes);
									SettingsFragment.sendLockResult(iLockRes);		
								}								
								break;								
								
								case 148: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_START\n");
								
								}	
								break;	
								
								case 149: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_STOP\n");
								
								}	
								break;									
								
								case 158: {
									SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_WRITE_EPC_RETURN\n");
								}										
								break;
								// Clears the pending tag ID and the scanner-option flag, so later
								// scans are posted normally instead of triggering writeEPC.
								case 159: {
									SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_CLEAR_TAG_ID\n");
	
									deviceAccessorSpp.setTagID(device,null);
									deviceAccessorSpp.setScannerOptionOpened(device, false);
								}								
								break;
								
								case 167: {
									if(MessageDialogActivitySDM.isActive) {
										SdmHandler.gLogger.putt("DeviceHandler.HandleMessage: close conformation dialog\n");
										Intent dmsgDialog = new Intent(context, MessageDialogActivitySDM.class);
										dmsgDialog.putExtra("is_finish", true);
										context.startActivity(dmsgDialog);
										Log.d("RS4","MessageDialogActivitySDM MESSAGE_SDM_CLOSE_DIALOG_MESSAGE finish\n");
									}
								}
								break;
								
								case 134: {
									SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");	
								}
								break;
								
								case 41: {
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BATCH\n");	
								}							
								break;
										
								// Mode read and write requests are passed straight to the device's
								// LeDevice.
								case 181: {
									 SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
									 deviceAccessorSpp.getBleDevice(device).readMode();
								}
								break;
								
								case 180:{
									int tru_mode = incommingMsg.arg1;
									SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n",tru_mode);
									deviceAccessorSpp.getBleDevice(device).writeMode(tru_mode);
								}
								break;
									
								// Start and action bytes are written back only when they differ,
								// so repeated reports do not rewrite the stored parameters.
								case 154: {
									int startByte = bundle.getInt("start_byte");
									int actionByte = bundle.getInt("action_byte");					
	
									ScannerParams scnparams = device.getScannerParams();
									
									if(scnparams.iStartByte != startByte || scnparams.iActionByte != actionByte){
										scnparams.iStartByte = startByte;
										scnparams.iActionByte = actionByte;
									
										SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: start_byte=%d action_byte=%d\n", Address, startByte,actionByte);							
										devListSingl.UpdateScannerParameters(Address, scnparams);
									}
								}
								break;

								default:
									break;
							}
						}
					});
					break;
				}
			}
		}

		// True only while the built-in settings screen waits for a tag, an EPC is pending and the
		// scan is non-empty. In that case the scan becomes the target of the write and is not
		// posted.
		private boolean isTryingToWriteEPCOnBuiltIn(String data) {
			SdmHandler.gLogger.putt("DeviceHandler.is writting EPC %b, EPC to write not null = %s\n",
					BuiltInReaderSettingsFragment.waitingForTag, BuiltInReaderSettingsFragment.pendingEpc != null ? "true" : "false");
			return BuiltInReaderSettingsFragment.waitingForTag && BuiltInReaderSettingsFragment.pendingEpc != null && data != null && data.length() > 0;
		}

		// The scanned string is taken as the hex EPC of the tag in the field and converted to
		// bytes; the pending EPC is the new value. The settings screen hears of the tag even when
		// no reader manager exists, but the write happens only with one. Both callers pass reader
		// type 1.
		private void writeEPCToBuiltIn(int readerType, String tagEpc) {
			SdmHandler.gLogger.putt("DeviceHandler.Write EPC to tag = %s\n", tagEpc);
			SdmHandler.gLogger.putHex(BuiltInReaderSettingsFragment.pendingEpc);
			BuiltInReaderSettingsFragment.postTagDetected(tagEpc);
			BuiltInReaderManager builtin = sdmHandler.getBuildInReaderManager();
			if (builtin != null && BuiltInReaderSettingsFragment.pendingEpc != null) {
				byte[] tagEpcBytes = DataConverter.hexStringToByteArray(tagEpc);
				SdmHandler.gLogger.putt("DeviceHandler.tagEPC:\n");
				SdmHandler.gLogger.putHex(tagEpcBytes);
				builtin.writeTagData(readerType, tagEpcBytes, BuiltInReaderSettingsFragment.pendingEpc);
			}
		}
		
		// Replies that carry an object. Only code 168 is handled, forwarding its object with kind
		// 4 and arg 0; other codes are only logged.
		@Override
		public void BtCmdProcDataObj(String address, int MsgCmd, Object param) {
			
			SdmHandler.gLogger.putt("Handler.BtCmdProcDataObj [%s]: cmd:%d\n",address,MsgCmd);

			switch (MsgCmd){
					case 168:
					
					callbacks.onReceiveData(address, 4,0,param);
					break;
				}
				
			 }
	};
	
	/**
	 * On connect, the interface and context are set before message 100 is sent, so the service can
	 * reply through mDHInterface as soon as it registers this client. A null service leaves
	 * bBounded false.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public  void onServiceConnected(ComponentName className,IBinder binder) {
			mBTServiceBinder = ((BluetoothService.BTServiceBinder) binder).getService();
		
			if(mBTServiceBinder!=null){
				bBounded = true;
				
				mBTServiceBinder.SetDeviceHandlerInterface(mDHInterface);
				mBTServiceBinder.SetContext(context);
				Message msg = Message.obtain(null,100);
				mBTServiceBinder.IncomingProc(msg);	
				SdmHandler.gLogger.putt("DeviceHandler. onServiceConnected\n");
			}else{
				SdmHandler.gLogger.putt("DeviceHandler. BTServiceBinder == null !!!\n");
			}

		}

		// Android calls this when the service's process stops unexpectedly; commands are then
		// dropped until a new binding connects.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			SdmHandler.gLogger.putt("DeviceHandler. onServiceDisconnected\n");
			mBTServiceBinder = null;
			bBounded = false;
		}
	};


	/**
	 * Several paths cast context to Activity for runOnUiThread, so it must be an Activity. The
	 * singletons are fetched once and kept for the handler's life.
	 */
	public DeviceHandler(Context context,BleHandler bleHandler) {
		this.context = context;
		this.bleHandler = bleHandler;
		bProcDeinit=false;
		
		callbacks = CallbacksSender.getInstance();
		devListSingl = DeviceListSingleton.getInstance();
		mBSSetup = SdmSingleton.getInstance().getBSSutupClass();
		deviceAccessorSpp = SioDeviceAccessorSpp.getDevice();
		sdmHandler=SdmSingleton.getInstance();
		mHandlerCloseProgress=new Handler();
		// Fires when a progress dialog times out. It injects a 113 status with state 1 for
		// strCurrentAddrReconnect through BtCmdProcData, so an attempt that got no answer is
		// handled as a failed connection and may be retried by ProcessConnectionState.
		runnableCloseProgress = new Runnable() {
			@Override
			public void run() {
				SdmHandler.gLogger.putt("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");					
				Bundle data = new Bundle();
				data.putString("address", strCurrentAddrReconnect);
				Message message = Message.obtain(null, 113, 1, -1);
				message.setData(data);
				mDHInterface.BtCmdProcData(message);
			}			
		};
		
		// A single Toast, built on the application context, is reused for all stack messages.
		toast = Toast.makeText(context.getApplicationContext(), null, Toast.LENGTH_LONG);

		// Unregistered in deinit; loadPreferences fills HeartbeatTag before the first scan
		// arrives.
		IntentFilter intentFilter = new IntentFilter("ability_to_receive_scan_event");
		intentFilter.addAction("accessibility_service_event");
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, intentFilter);
		loadPreferences();
	}

	/**
	 * Maps the chosen trigger label to a key by its index in the string array: index 1 is volume
	 * up, 2 volume down, 3 search, and any other label gives 0, which matches no key. action -1
	 * accepts any key action. Example: the label at index 2 with a volume-down event whose
	 * keyAction equals action returns true, while a volume-up event returns false.
	 */
	public boolean checkTriggerKeyCode(int action, int keyCode, int keyAction) {
		boolean is_activated = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bCmodeAction = prefs.getBoolean("pref_enable_triggers_btn", false);
		String old = prefs.getString("pref_trigger_command_mode_key_sdm", "Disable");
		SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[Enable: %B]: KeyCode=%d  Action=%d \n", bCmodeAction, keyCode, keyAction);

		if (bCmodeAction) {
			List triggerLabels = Arrays.asList(context.getResources().getStringArray(R.array.trigger_command_mode_key_arr_sdm));
			int cdmKek = 0;
			if (old.equals(triggerLabels.get(1))) {
				cdmKek = KeyEvent.KEYCODE_VOLUME_UP;
			} else if (old.equals(triggerLabels.get(2))) {
				cdmKek = KeyEvent.KEYCODE_VOLUME_DOWN;
			} else if (old.equals(triggerLabels.get(3))) {
				cdmKek =  KeyEvent.KEYCODE_SEARCH;
			}
			if (action == keyAction || action == -1) {
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_SEARCH:
						if (cdmKek == keyCode) {
							is_activated = true;
						}
					break;
				}

			}
		}
		return is_activated;
	}


	/**
	 * Passing action 0 (KeyEvent.ACTION_DOWN) makes a key press trigger rather than its release. A
	 * scan command then goes to every listed device that supports triggers.
	 */
	private void ProcessKeyEvent(int keyCode, int keyAction){
		boolean bCmodeAction = checkTriggerKeyCode(0, keyCode, keyAction);
		SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n",bCmodeAction);
		if (bCmodeAction && devListSingl.getDeviceList() != null)
			for (SioDevice device : devListSingl.getDeviceList())
				// sendScanCommand itself passes over a device that is not connected
				if (isScannerSupportTrigger(device.getDeviceAddr()))
					sdmHandler.sendScanCommand(device.getDeviceAddr());
	}
	
	/**
	 * Returns 0 on success, 4 when the device is not in state 3 and 21 when the address is
	 * unknown. The flag is saved into the stored scanner parameters before the command is sent.
	 */
	public int sendConstReadMode(String address,boolean rfid_constant_read){
		int errorCode = 0;
		SioDevice device = devListSingl.getDevice(address);
		
		if  (device != null)
  		{
			if(device.getDeviceState() == 3){		
  				ScannerParams scannerParams = device.getScannerParams();
  				SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[%s]: %s. New CostRead=%B\n",address, device.getDeviceName(), rfid_constant_read);
  				
  				scannerParams.rfid_constant_read = rfid_constant_read;
  				devListSingl.UpdateScannerParameters(address, scannerParams);
  				sdmHandler.setConstantRead(address, rfid_constant_read);
  			}else
  				errorCode = 4;
  		}
		else
  		{
			errorCode = 21;
  		}
		
		return errorCode;
	}
	
	/**
	 * Finds the first built-in settings entry, within the reader count, whose builtin_type equals
	 * reader_type, and returns 1 if none does. The flag is stored under a key ending with that
	 * index; for example, index 1 gives "pref_buildin_constant_read_mode1". The settings are then
	 * updated and the command sent. Returns 0 also when no reader manager exists.
	 */
	public int sendConstReadModeBuiltIn(int reader_type,boolean rfid_constant_read){ 
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 SharedPreferences.Editor prefEditor = prefs.edit();
		 
		  BuiltInReaderManager builtin = sdmHandler.getBuildInReaderManager();
		  if (builtin != null) {
			  
			SearchableList<BuiltInScannerSettings> listSettings = sdmHandler.getBuiltInScannerSettingsList();
			
			int cnd_builtin = builtin.CountBuildInReaderPresent();
			int iIndexFound = -1;
			for(int index=0; index<cnd_builtin; index++){
				if(reader_type == listSettings.get(index).builtin_type){
					 iIndexFound = index;					
					 break;
				}
			}		
			
			if(iIndexFound == -1){
				return 1;
			}		  
			
			SdmHandler.gLogger.putt("DeviceHandler.doCModeCommand. cnd_builtin=%d\n",cnd_builtin);				
			
			if (iIndexFound < cnd_builtin) {						
				prefEditor.putBoolean("pref_buildin_constant_read_mode"+String.valueOf(iIndexFound),rfid_constant_read);
				prefEditor.commit();	
				
				sdmHandler.updateBuiltInSettings(iIndexFound);
				builtin.CModeCommand(iIndexFound,rfid_constant_read);
			}			
		  }		
		return 0;
	}	
	
	/**
	 * Called by the constructor and again when the scan monitor closes in mode 1.
	 */
	public void loadPreferences() {	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		HeartbeatTag = prefs.getString("heartbeat_tag", "");
		bSound_on_scan = prefs.getBoolean("pref_sound_on_scan", false);
		SdmHandler.gLogger.putt("DeviceHandler.loadPreferences: pref_sound_on_scan=%B HeartbeatTag=%s\n",  bSound_on_scan, HeartbeatTag);
	}
	
	/**
	 * A missing preference counts as disabled, so filtered-scan notices stay off until the user
	 * turns them on.
	 */
	private boolean isFilterNoticeDisabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return  prefs.getBoolean("pref_disable_filter_notice", true);
	}
	
	/**
	 * With clipping on, removes cut_len_start characters from the front and cut_len_end from the
	 * back, but only if at least one character remains. Example: "ABCDEFG" with 2 and 1 gives
	 * "CDEF"; with 4 and 3 the input comes back whole, since 7 is not below 7. Out-of-range values
	 * are caught and leave the input unchanged.
	 */
	private String doClip(String strInput){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		
		boolean bNeedClip =  prefs.getBoolean("pref_clip_scan_data_btn",false);
		if(bNeedClip){
			String ss = strInput;
			SdmHandler.gLogger.putt("doClip String\n");
			int cut_len_start = prefs.getInt("filter_clip_at_start_sdm", 0);
			int cut_len_end = prefs.getInt("filter_clip_at_end_sdm", 0);
				if(cut_len_start+cut_len_end < ss.length()){
					try{
						strInput = ss.substring(cut_len_start, ss.length()-cut_len_end);
					}catch (IndexOutOfBoundsException e ){
						SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
					}
				}
		}
		
		return strInput;
	}
	
	/**
	 * Byte version of the same rule, used for raw and non-printable data; for example, 6 bytes
	 * with 1 and 1 keep bytes 1 to 4.
	 */
	private byte[] doClip(byte[] bytes){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		
		boolean bNeedClip =  prefs.getBoolean("pref_clip_scan_data_btn",false);
		if(bNeedClip){
			SdmHandler.gLogger.putt("doClip byte array\n");
			int cut_len_start = prefs.getInt("filter_clip_at_start_sdm", 0);
			int cut_len_end = prefs.getInt("filter_clip_at_end_sdm", 0);
				if(cut_len_start+cut_len_end < bytes.length){
					try{
						bytes = Arrays.copyOfRange(bytes, cut_len_start,bytes.length-cut_len_end);
					}catch (IndexOutOfBoundsException e ){
						SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
					}
				}
		}
		
		return bytes;
	}
	
	/**
	 * With bShow, a bottom-centred popup asks for setup barcodes. Without it, an open popup is
	 * dismissed and a success toast is chosen by model name, with a default message when no model
	 * matches or the name is null.
	 */
	private void doShowScannerSetupHelp(SioDevice device,boolean bShow){
		SdmHandler.gLogger.putt("doShowScannerSetupHelp\n");
		if(bShow){			
			m_ConfigurePopup = new PopupWindow();
			LinearLayout ll = new LinearLayout(context);	
			TextView tv = new TextView(context);
			
			LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ll.setOrientation(LinearLayout.VERTICAL);
			tv.setText(context.getResources().getString(R.string.please_scan_3_barcode_sdm));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			ll.addView(tv,parameters); 
		
			m_ConfigurePopup.setContentView(ll);
			
			// bottom, horizontally centered
			m_ConfigurePopup.showAtLocation(ll, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,10);	
			// Places the popup 10 pixels from the bottom at a fixed 300 by 80 size.
			m_ConfigurePopup.update(0, 10, 300, 80);

		}else if((m_ConfigurePopup!=null) && m_ConfigurePopup.isShowing()){
			m_ConfigurePopup.dismiss();	
			String name = device.getDeviceName();
			if(name != null){
				if(ScannerHandler.isDeviceScanfob2002i(name)) {
					Toast.makeText(context, context.getResources().getString(R.string.scanfob_2002_setup_correctly_sdm), Toast.LENGTH_SHORT).show();
					return;
				}
				if(ScannerHandler.isDeviceScanfob2Di(name)) {
					Toast.makeText(context, context.getResources().getString(R.string.scanfob_3002_setup_correctly_sdm), Toast.LENGTH_SHORT).show();
					return;
				}
				if(ScannerHandler.isDeviceScanfob4000i(name)) {
					Toast.makeText(context, context.getResources().getString(R.string.scanfob_4000_setup_correctly_sdm), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Toast.makeText(context, context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false at the first byte that is an ISO control character other than LF (10) or CR
	 * (13). Bytes above 0x7F widen to negative ints, which are neither letters nor controls, so
	 * they count as printable. Example: "12\r\n" is printable, while any byte 0x02 makes the data
	 * non-printable.
	 */
	private boolean isPrintable(byte [] data){
		boolean status = false;

		for (int i=0;i< data.length; i++ ) {
			if(!Character.isLetterOrDigit(data[i]) && Character.isISOControl(data[i])  && data[i] != 10 && data[i] != 13){
				  return  status;

			}
		}

		return !status;
	}
	
	/**
	 * Stores the new state first. If an auto-reconnect loop is running, it absorbs any
	 * non-connected state. Otherwise the full handling runs: progress and retry logic, publishing,
	 * the battery reset and per-state work. State 3 is published only after case 3 has settled its
	 * name and type.
	 */
	private void ParseBluetoothState(final String Address,int iState){
		SioDevice device;
		
		SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: [%s] state=%d\n",Address,iState);
		
		device = devListSingl.getDevice(Address);
		if (device != null) {	
			devListSingl.setConnectionState(Address,iState);
			int type = device.getDeviceType();
			if((deviceAccessorSpp.getTimerAutoReconnect(device) != null)&&(iState != 3)){
				SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
			}
			else{
				ProcessConnectionState(Address,iState);
				
				if(iState != 3){
					 DeviceManagerActivity.postConnectionState(Address, iState);
					 DeviceListActivity.publishState(Address, iState);
				}
				
				// A battery level of -1 marks the level as unknown until the next report.
				if(iState != 3)
					deviceAccessorSpp.setBattLevel(device,-1);
				
				switch (iState) {
					// Stream monitor state 4 means the monitor itself caused this disconnect, so
					// the device is reconnected 2300 ms later.
					case 0: {
						int StreamMonitorState = deviceAccessorSpp.getStreamMonitorState(device);
						if(StreamMonitorState == 4){
							final String name = device.getDeviceName();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									SdmHandler.gLogger.putt("DeviceHandler. Connect afrer 2300 ms");
									sdmHandler.connect(Address, name);
								}
							}, 2300);
						}
					}
					break;
					case 3: {
						// A connected device that has no name takes the name the Bluetooth adapter
						// reports for its address.
						if((device.getDeviceName()==null || device.getDeviceName().length() == 0) &&
							(type==BluetoothDevice.DEVICE_TYPE_CLASSIC || 
							type==BluetoothDevice.DEVICE_TYPE_LE ||
							type==11)){
							BluetoothAdapter mBThandler = UtilsSDM.getBluetoothAdapter(context);
							// take the name from the paired device
							if (mBThandler!=null) {
								BluetoothDevice btDevice = mBThandler.getRemoteDevice(Address);
								if (btDevice != null) {
									String newName = btDevice.getName();	
									devListSingl.updateName(Address, newName)	;					
								}
							}
						}					
						
						// Only classic and type-4 devices push their settings here, one second
						// after connecting, through the first-command timer.
						UpdateBluetoothDeviceType(device);
						if(type == BluetoothDevice.DEVICE_TYPE_CLASSIC  || type == 4)
						   startFirstCommand(Address,1000,false);
						
						//Stop timer for SPP auto reconnect
						stopAutoReconnectTimer(Address);
						
						if (bShowWarning)
							showGenuineWarning(device);
					
						DeviceManagerActivity.postConnectionState(Address, iState);
						DeviceListActivity.publishState(Address, iState);

						// restart the data stream monitor
						if(HeartbeatTag != null && HeartbeatTag.length() > 0
								&& deviceAccessorSpp.getStreamMonitorState(device) == 4) {
							// A device brought back after a monitor disconnect moves from monitor
							// state 4 to state 1, and listeners are told.
							deviceAccessorSpp.setStreamMonitorState(device, 1);
							CallbacksSender.getInstance().onDataStreamMonitorState(Address, 1);
						}
					}
					break;
					
					// A lost classic or type-4 link starts the 6 s auto-reconnect loop when the
					// common setting allows it and no loop is running.
					case 4: {
						if ((device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getDeviceType() == 4)
								&& devListSingl.getCommonParams().bAutoReconnect
								&& deviceAccessorSpp.getTimerAutoReconnect(device) == null)
							StartAutoReconnectSPPandUSB(Address);
					}
					break;
				}
			}
		}
		else{
				SdmHandler.gLogger.putt("DeviceHandler.CMD_DISMISS if device already removed [%s])\n",Address);
				MakeProgress(Address,CMD_DISMISS,"");
		}
	}
	/**
	 * Picks the name for the genuine check: BLE devices use their BLE name unless the scanner type
	 * is 21. For scanner type 1, the warning waits until setup is marked done. The message goes to
	 * the resumed main screen as a timed dialog, or otherwise to an alert on the current activity;
	 * both close after 5000 ms.
	 */
	void showGenuineWarning(SioDevice device) {

		if (device != null) {
			String Address = device.getDeviceAddr();
			String genuinename = device.getDeviceName();
			int type = device.getDeviceType();
			int scannerType = ScannerHandler.detectScannerType(genuinename, true);
			if ((type == BluetoothDevice.DEVICE_TYPE_LE)  && (scannerType != 21))
				genuinename = device.getBleName();
			SdmHandler.gLogger.putt("STATE_CONNECTED.genuinename: %s\n", genuinename);
			
			//Check if Genuine scanner or Serial Device Manager is licensed
			boolean bWasSetup = true;
			if (scannerType == 1)
				bWasSetup = device.getSetupDone();
			
			if (bWasSetup && !sdmHandler.isGenuine(Address,genuinename,type))
			{
				if (DeviceManagerActivity.isScreenResumed())
					DeviceManagerActivity.postTimedDialog("Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.",5000);
				else
					showWarningWithAutoDismiss("Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.",5000);
			}

		}
	}
	
	/**
	 * Cancels the first-command timers of every device, not only this one, before scheduling. With
	 * needChoice and the main screen present, BLE name prefixes from ConstantsSdm rename the
	 * device to an attached type before scheduling, and one name family gets a type-choice dialog
	 * 20 ms later instead. Scheduling always uses a 20000 ms repeat.
	 */
	public void startFirstCommand(String Address,final int iDelay,boolean needChoice){
		SdmHandler.gLogger.putt("startFirstCommand\n");
		stopFirstCommandTimers();
		final SioDevice device = devListSingl.getDevice(Address);

		if(needChoice && DeviceManagerActivity.activeInstance != null) {
			String strBleName = device.getBleName();
			String strDeviceName = device.getDeviceName();
			if(strBleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[13]) &&
					!ScannerHandler.isDeviceCfRu5103(strDeviceName)) {
				updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[1]);
				startFirstCommandTimer(Address, iDelay, 20000);
			}else if(strBleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[14]) &&
					!ScannerHandler.isDeviceBlueSnapRTS(strDeviceName)
					) {
				updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[2]);
				startFirstCommandTimer(Address, iDelay, 20000);
			}else if(ScannerHandler.isDeviceDB9(strDeviceName)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ChoiceBLEAttachedDeviceType(device, iDelay);
						}
					}, 20);
			}
			else{
				startFirstCommandTimer(Address,iDelay, 20000);
			}
		}
		else {
			startFirstCommandTimer(Address,iDelay, 20000);
		}
	}
	
	/**
	 * Copies the type list and puts the current name at index 0, so choosing the first entry keeps
	 * the name unchanged.
	 */
	protected void ChoiceBLEAttachedDeviceType(SioDevice device,int iDelay){
		if(DeviceManagerActivity.activeInstance != null && DeviceManagerActivity.activeInstance.floatingWindow != null)
		   DeviceManagerActivity.activeInstance.floatingWindow.dismiss();
		
		String mSupportedTypes[] = Arrays.copyOf(ConstantsSdm.BlE_ATTACHED_DEVICE,ConstantsSdm.BlE_ATTACHED_DEVICE.length);

		// the first choice keeps the current device name
		mSupportedTypes[0] = device.getDeviceName();
		doShowBLEAttachedToBlueSnapDeviceChoice(context.getString(R.string.select_type_of_attached_bluesnap_sdm), mSupportedTypes,device,iDelay);
	}
	
	/**
	 * OK renames only for a selection above 0 and then schedules the first command; Cancel
	 * schedules nothing. Any dismissal, OK or Cancel, calls setBLEState with state 3, which sends
	 * a connect request to the service and reports the state there.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void doShowBLEAttachedToBlueSnapDeviceChoice(String title,final String[] values,final SioDevice device,final int iDelay) {
		String[] mSupportedTypes = Arrays.copyOf(values,values.length);

		SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", values.length);

		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.activeInstance);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice OK\n");
				if (select_type_attached_bluesnap > 0) {
					updateDeviceWithNewName(device, values[select_type_attached_bluesnap]);
				}

				startFirstCommandTimer(device.getDeviceAddr(), iDelay, 20000);
			}
		});
		builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice Cancel\n");
			}
		});

		try {
			builder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		builder.setSingleChoiceItems(mSupportedTypes, select_type_attached_bluesnap, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice type: %s\n", values[which]);
				select_type_attached_bluesnap = which;
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setBLEState(device.getDeviceAddr(),3);
			}
		});
		builder.create().show();


	}
	
	/**
	 * The steps run in order: the accessor renames the object, the list is saved, the service gets
	 * the new names, and the main screen's adapter is refreshed, which requires that screen to be
	 * active.
	 */
	void updateDeviceWithNewName(SioDevice device,String new_name){
		SdmHandler.gLogger.putt("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n",device.getDeviceAddr(),device.getDeviceName(),new_name);
		deviceAccessorSpp.setDeviceName(device, new_name);
		devListSingl.updateDeviceMainValue(device);
		updateDeviceInBtService(device.getDeviceAddr(),device.getDeviceName(),device.getBleName());
		DeviceManagerActivity.activeInstance.deviceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Message 160 keeps the service's copy of the name and BLE name in step with the list.
	 */
	public void updateDeviceInBtService(String Address, String name,String btname) {
		Message msg;
		
		msg = Message.obtain(null,160);
		Bundle data = new Bundle();
		data.putString("address", Address);
		data.putString("name", name);
		data.putString("ble_name", btname);		
		msg.setData(data);
		if(bBounded)
			mBTServiceBinder.IncomingProc(msg);
		
	}
	
	/**
	 * Returns 4 when the device is not in state 3. For devices other than classic and type 4, it
	 * returns the LeDevice write result. Otherwise it returns 0, including when the address is
	 * unknown, no LeDevice exists or the service is unbound. The classic path puts a copy of the
	 * bytes into message 103.
	 */
	public int doSendCommand(String address, byte[] data){
		SioDevice device;
		LeDevice ledevice ;
		SdmHandler.gLogger.putt("doSendCommand - bytes\n");
		int type;
		device = devListSingl.getDevice(address);
		
		if (device != null)
  		{
  			if(device.getDeviceState() != 3){
  				SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
  				return 4;
  			}
  			type = device.getDeviceType();
  			if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != 4) {
	  			ledevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(address));
	  			if(ledevice  != null) 
	  				return ledevice.writeData(data);
  			}
  			else
  			{
  				Message msg;
  				msg = Message.obtain(null,103);		
  				Bundle myData = new Bundle();
  				myData.putString("address", address);
  				myData.putByteArray("data", data.clone());
  				msg.setData(myData);
  				if(bBounded)
      				mBTServiceBinder.IncomingProc(msg);
  			}
  		}
		else
  		{
  			SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n",address);
  		}
		return 0;
	}
	
	
	/**
	 * Records the address as the current target, which ProcessConnectionState retries on failure,
	 * and stops its auto-reconnect loop so that a user action ends the loop.
	 */
	public boolean connectDisconnect(SioDevice device, int iConnect, Context context){
		boolean success = false;
		strCurrentAddrReconnect = device.getDeviceAddr();
		stopAutoReconnectTimer(strCurrentAddrReconnect);	
		success = connectDisconnectLocal(device,iConnect,context);		
		
		return success;
		
	}
	
	/**
	 * iConnect 0 disconnects, but a reader of scanner type 21 or 22 with constant read on first
	 * gets a confirmation dialog. Any other value connects, marking the device active and saving
	 * that once. Returns false only when the service is unbound.
	 */
	public boolean connectDisconnectLocal(SioDevice device, int iConnect, Context context){
		
		boolean success = true;
		boolean bBoundedTaskFinished = false;
		
		if (device != null) {

			if (iConnect == 0) {
				int type = device.getDeviceType();
				boolean bBLE = (type == BluetoothDevice.DEVICE_TYPE_LE);

				int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), bBLE);
				SdmHandler.gLogger.putt("DeviceHandler. connectDisconnectLocal[%s]. iConnect=%d  bBLE=%B ScannerType=%d const_read=%B\n", device.getDeviceAddr(), iConnect, bBLE, scannerType, device.getScannerParams().rfid_constant_read);
				// constant read has to be stopped before disconnecting these readers
				bBoundedTaskFinished = ((scannerType == 22) || (scannerType == 21)) && (device.getScannerParams().rfid_constant_read);
				if (bBoundedTaskFinished) {
					SdmHandler.gLogger.putt("DeviceHandler. Stop Constants read before disconnect for SCANNER: %d\n", scannerType);
				}
			} else {
				if (!deviceAccessorSpp.getActive(device)) { 
					deviceAccessorSpp.setActive(device,true);
					devListSingl.updateDeviceMainValue(device);   
				}
			}
		}
		
		if(bBounded){
			if(bBoundedTaskFinished){
				askDisablCMode(device, context);
			}
			else{
				doConnectDisconnect( device, iConnect);
			}
		}
		else
			success = false;
		
		return success;
		
	}

	/**
	 * iConnectIn above 0 means connect. BLE devices are also routed to BleHandler with the
	 * auto-reconnect setting. Values below 2 show a progress dialog; the auto-reconnect loop
	 * passes 2 so its retries stay silent. The service always receives message 102 with 1 or 0.
	 */
	void doConnectDisconnect(final SioDevice device, int iConnectIn){
		boolean isConnect;

		SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n",device.getDeviceAddr(),device.getDeviceType(),iConnectIn);
		isConnect = (iConnectIn > 0) ? true : false;	
		if(isConnect)
			UpdateBluetoothDeviceType(device);
		if(device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE && bleHandler!= null) {
			bleHandler.ConnectDisconnect(device.getDeviceAddr(),(isConnect) ? 1 : 0 ,devListSingl.getCommonParams().bAutoReconnect);
		}
		if (iConnectIn < 2)
		{
			MakeProgress(device.getDeviceAddr(),(isConnect) ? CMD_CONNECT : CMD_DISCONNECT,"");
		}
		SendConnectDisconnectToBTservice(device, (isConnect) ? 1 : 0);
	}

	
	/**
	 * From API 18 the adapter reports the Bluetooth type, which replaces the stored one only when
	 * it is known (above 0) and different. Type-4 devices are not looked up.
	 */
	void UpdateBluetoothDeviceType(SioDevice device){
		
		BluetoothAdapter mBThandler = UtilsSDM.getBluetoothAdapter(context);
		if (mBThandler!=null && device!=null && (device.getDeviceType()!=4)) { 
			String addr = device.getDeviceAddr();
			BluetoothDevice btDevice = mBThandler.getRemoteDevice(addr);
			if (btDevice != null) {
					if (android.os.Build.VERSION.SDK_INT >= 18) {
						int iType = btDevice.getType();
						int iOldType = device.getBtDeviceType();
						if(iType > 0 && iOldType != iType){	
							SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect. UpdateBluetoth Device Type: %d->%d\n",iOldType,iType);
							devListSingl.setBtDeviceType(addr, iType); 
						}
					}
			}
		}
		
	}
	
	
	/**
	 * It calls the service without checking bBounded, so callers need a live binding; arg2 is
	 * always -1.
	 */
	public void SendConnectDisconnectToBTservice(SioDevice device, int iUserCommand){
		Message msg = Message.obtain(null,102);
		msg.arg1 = iUserCommand;
		msg.arg2 = -1;
		Bundle data = new Bundle();
		data.putInt("device_type", device.getDeviceType());		
		data.putString("name", device.getDeviceName());
		data.putString("ble_name", device.getBleName());
		data.putString("address", device.getDeviceAddr());
		msg.setData(data);
		mBTServiceBinder.IncomingProc(msg);
	}
	
	/**
	 * OK sends constant read off and disconnects 200 ms later, so the off command is queued first.
	 * Cancel disconnects at once, leaving constant read on in the reader.
	 */
	private void askDisablCMode(final SioDevice device, Context context){
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		builderSingle.setCancelable(false);
		
		builderSingle.setTitle("Constant Read Mode");
		String strMessage = String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?",device.getDeviceName());
		builderSingle.setMessage(strMessage);
		
		builderSingle.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: OK\n");
				setConstantRead(device.getDeviceAddr(),false,false);
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms");
						doConnectDisconnect(device, 0);
					}
				}, 200);
			}
		});
		
		builderSingle.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: CANCEL\n");
				doConnectDisconnect(device, 0);					
			}
		});
		
		builderSingle.create().show();
	}
	
	/**
	 * Sends every stored scanner parameter to the service as message 120. For scanner type 103
	 * with a setup mode pending, the setup command goes first with its own progress, and the mode
	 * is reset so it runs only once. Other types get the Configuration progress and the
	 * setup-start callback instead. While the service is unbound, no message is sent.
	 */
	public void setScannerSettings(String address){
		Message msg;
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			ScannerParams scanParams = device.getScannerParams();
			if (scanParams == null) {
				SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
			}
			else {
				boolean bBLE = (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE);
				int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), bBLE);
				
				if( mBSSetup.mBSmode!= 0 && scannerType == 103){
					setupBluesnap(address);
					MakeProgress(address,CMD_BLUESNAP_SETUP,"");
					mBSSetup.mBSmode = 0;
				}
				SdmHandler.gLogger.putt("DeviceHandler.setScannerSettings\n");
				msg = Message.obtain(null,120);
				Bundle data = new Bundle();
				data.putString("address", address);
				data.putBoolean("rfid_constant_read", scanParams.rfid_constant_read);
				data.putBoolean("rfid_rssi_post", scanParams.rfid_rssi_post);
				data.putBoolean("show_batt", scanParams.show_batt);
				data.putInt("rfid_scanning_time", scanParams.rfid_scanning_time);
				data.putInt("rfid_interval_time", scanParams.rfid_interval_time);
				data.putInt("rfid_reader_power", scanParams.rfid_reader_power);
				data.putString("rfid_scanfob_nfc_mode", scanParams.rfid_scanfob_nfc_mode);
				data.putString("epc_posting_format", scanParams.epc_posting_format);
				data.putString("byte_order_post", scanParams.byteOrderPost);
				data.putString("tid_posting_format", scanParams.tid_posting_format);
				data.putString("utidu_posting_format", scanParams.utidu_posting_format);
				data.putString("userdata_posting_format", scanParams.userdata_posting_format);
				data.putString("userdata_size", scanParams.userdata_size);
				data.putString("tag_type", scanParams.tag_type);
				data.putString("rfid_delimiter", scanParams.rfid_delimiter);
				data.putInt("start_byte", scanParams.iStartByte);
				data.putInt("action_byte", scanParams.iActionByte);
				data.putBoolean("beep", scanParams.bBeep);
				data.putBoolean("batch_mode", scanParams.batch_mode);
				data.putBoolean("autoclear_batch", scanParams.autoclear_batch);
				data.putBoolean("setup_time", scanParams.setup_time);
				data.putBoolean("raw_mode", scanParams.bRawMode);
				data.putBoolean("rs4_ble_mode", scanParams.RS4BLEMode);
				data.putInt("packet_by_timer", scanParams.packet_by_timer);
				data.putInt("auto_off_time", scanParams.auto_off_time);
				data.putString("utidu_posting_format", scanParams.utidu_posting_format);
				data.putString("rs4_pacs_credential_format", scanParams.RS4PACSCredentialFormat);
				msg.setData(data);
				if(bBounded){
					if (scannerType != 103) {
						String strProgressMessage = String.format("Setup: %s",device.getDeviceName());
						callbacks.ShowProgress(address, 3, "Configuration", strProgressMessage);
						callbacks.onScannerSetupStart(device.getDeviceAddr(), device.getDeviceName());
						DeviceManagerActivity.postDialogMessage(address, 3, 0, "Configuration", strProgressMessage);
					}
					mBTServiceBinder.IncomingProc(msg);
				}
			}
		}
	}
	
	/**
	 * Message 108 carries only the show_batt flag.
	 */
	public void setShowBattery(String address){
		Message msg;
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			ScannerParams scanParams = device.getScannerParams();
			if (scanParams == null) {
				SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
			}
			else {
				SdmHandler.gLogger.putt("DeviceHandler.setShowBattery\n");
				msg = Message.obtain(null,108);
				Bundle data = new Bundle();
				data.putString("address", address);
				data.putBoolean("show_batt", scanParams.show_batt);
				msg.setData(data);
				if(bBounded)
					mBTServiceBinder.IncomingProc(msg);
			}
		}
	}	
	
	/**
	 * True for devices whose name passes any of the ten model checks; these are the devices
	 * ProcessKeyEvent sends a scan command to.
	 */
	public boolean isScannerSupportTrigger(String address){
		SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger %s\n",address);
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger name = %s , %s\n",device.getDeviceName(),device.getBleName());
			String name = device.getDeviceName();
			if(ScannerHandler.isDeviceScanfob(name) ||
			   ScannerHandler.isDeviceScanfob2Di(name) ||
			   ScannerHandler.isDeviceDISTO(name) ||
			   ScannerHandler.isDeviceU1862(name) ||
			   ScannerHandler.isDeviceScanfobQID(name) ||
			   ScannerHandler.isDeviceFS900(name) ||
			   ScannerHandler.isDeviceIdBlue(name) ||
			   ScannerHandler.isDeviceScanfobUHF(name) ||
			   ScannerHandler.isDeviceScanfobHF(name) ||	
			   ScannerHandler.isDeviceUhf1128(name)
					)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 when a command was built, even while the service is unbound, and 1 for unknown,
	 * disconnected or unsupported devices. The first five model checks get a plain trigger (122);
	 * the other five get a tag-read request (104) carrying the tag type and posting formats.
	 */
	public int doSendScanCommand(String address){
		
		int success = 1;

		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
  		{
  			SdmHandler.gLogger.putt("DeviceHandler.doSendScanCommand\n");
  			if(device.getDeviceState() == 3){		
  				ScannerParams scanParams =  device.getScannerParams();
  				String name = device.getDeviceName();
		
  				SdmHandler.gLogger.putt("send SendScanCommand for device %s (%s)\n",address,device.getDeviceName());

  				if(ScannerHandler.isDeviceScanfob(name) ||
  							  ScannerHandler.isDeviceScanfob2Di(name) ||
  							  ScannerHandler.isDeviceDISTO(name) ||
  							  ScannerHandler.isDeviceU1862(name) ||
  							  ScannerHandler.isDeviceScanfobQID(name)){
  					Message msg = Message.obtain(null,122);		
  	  				Bundle mdata = new Bundle();
  	  				mdata.putString("address", address);
  	  				msg.setData(mdata);
  	  				if(bBounded)
  	      				mBTServiceBinder.IncomingProc(msg);
  	  				success = 0;
  				}
  				else if( ScannerHandler.isDeviceFS900(name) ||
  						 ScannerHandler.isDeviceIdBlue(name) ||
  						 ScannerHandler.isDeviceScanfobUHF(name) ||
  						 ScannerHandler.isDeviceScanfobHF(name) ||
  						 ScannerHandler.isDeviceUhf1128(name))
  				{
  					SdmHandler.gLogger.putt("VOLUME UP - start TAG reading\n");
  					Message msg = Message.obtain(null,104);		
  	  				Bundle mdata = new Bundle();
					mdata.putString("address", address);
					mdata.putString("tag_type", scanParams.tag_type);
					mdata.putString("rfid_delimiter", scanParams.rfid_delimiter);
					mdata.putString("epc_posting_format", scanParams.epc_posting_format);
					mdata.putString("byte_order_post", scanParams.byteOrderPost);
					mdata.putString("tid_posting_format", scanParams.tid_posting_format);
					mdata.putString("utidu_posting_format", scanParams.utidu_posting_format);
					mdata.putString("userdata_posting_format", scanParams.userdata_posting_format);
					mdata.putString("userdata_size", scanParams.userdata_size);
					mdata.putBoolean("rfid_constant_read", scanParams.rfid_constant_read);
  					msg.setData(mdata);
  	  				if(bBounded)
  	      				mBTServiceBinder.IncomingProc(msg);
  	  				success = 0;
  				}
  			}else
  				SdmHandler.gLogger.putt("DeviceHandler:Scanner is not connected now\n");
  		}
		return success;

	}
	 
	/**
	 * The task is stored on the device before the timer starts, so stopFirstCommandTimers can
	 * cancel it. It first runs after iDelay ms and then every recycleTime ms. The first run that
	 * finds the device in state 3 cancels itself and sends the settings, so a device that is still
	 * connecting is tried again. Example: 1000 and 20000 try at 1 s, 21 s, 41 s.
	 */
	void startFirstCommandTimer(final String address,int iDelay,int recycleTime){
		SdmHandler.gLogger.putt("startFirstCommandTimer (%s)\n",address);

		final SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			TimerTask taskFristCommand = new TimerTask() {
				public   String Address = address;
				@Override
				public void run() {
					SioDevice device = devListSingl.getDevice(Address);
					if (device != null)
			  		{
						if(device.getDeviceState() == 3){	
							String deviceName = device.getDeviceName();

							TimerTask task       = deviceAccessorSpp.getTaskTimer(device);
							Timer timerFirst  = deviceAccessorSpp.getTimerFirst(device);
							
							SdmHandler.gLogger.putt("send First command for device [%s] %s\n",Address,deviceName);
							
							if (task != null) {
								SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
								task.cancel();
								deviceAccessorSpp.setTaskTimer(device, null);
							}
							
							if (timerFirst != null) {
								 SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
								 timerFirst.cancel();
								 deviceAccessorSpp.setTimerFirst(device, null);
							}	
							
							setScannerSettings(Address);
						}
					}
				}
			};
				
			deviceAccessorSpp.setTaskTimer(device, taskFristCommand);

			if (taskFristCommand != null)
			{
				Timer mTimerFirstCommand = new Timer();			
				mTimerFirstCommand.scheduleAtFixedRate(taskFristCommand, iDelay, recycleTime);	
				deviceAccessorSpp.setTimerFirst(device, mTimerFirstCommand);
			}	
			else
				SdmHandler.gLogger.putt("taskFirstCommand[%s] == null !!!\n",address);
		}
	}
	
	/**
	 * Cancels and clears the first-command task and timer of every listed device.
	 */
	void stopFirstCommandTimers(){
			SdmHandler.gLogger.putt("stopFirstCommandTimer\n");
			
			if(devListSingl == null)
				return;
			
			SearchableList<SioDevice> deviceList = devListSingl.getDeviceList();
			if(deviceList == null)
				return;
			Iterator<SioDevice> iterator = deviceList.iterator();
			while (iterator.hasNext()) {
				SioDevice device =  iterator.next();
				TimerTask task = deviceAccessorSpp.getTaskTimer(device);
				Timer timerFirst = deviceAccessorSpp.getTimerFirst(device);
				if (task != null) {
					SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
					task.cancel();
					deviceAccessorSpp.setTaskTimer(device, null);
				}
				if (timerFirst != null) {
					SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
					 timerFirst.cancel();
					 deviceAccessorSpp.setTimerFirst(device, null);
				}
			}
	}
	
	
	/**
	 * Runs every 6000 ms. A device in state 2 (logged as connecting) is left alone, a device that
	 * still needs reconnection gets a silent connect (iConnect 2), and otherwise the loop stops
	 * itself.
	 */
	void StartAutoReconnectSPPandUSB(final String address){
		SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s)\n",address);
		
		final SioDevice device = devListSingl.getDevice(address);	
		final int reconnectTimer = 6000;
		if (device != null && (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getDeviceType() == 4))
		{
			TimerTask taskAutoReconnect = new TimerTask() {
		        public   String Address = address;
		        @Override 
		        public void run() {		              
		        	SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s)\n",Address);	
			  		SioDevice device = devListSingl.getDevice(Address);
			  		if (device != null )
			  		{
			  			if(device.getDeviceState() == 2 )
			  			{
			  				SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s) Connecting\n",Address);
			  			}
			  			else if(CheckNeedAutoreconnect(Address)){
			  					connectDisconnectLocal(device,2,context);
			  			}
			  			else
			  				stopAutoReconnectTimer(Address);
			  		}
		        }
		    };	
			deviceAccessorSpp.setTaskAutoReconnect(device, taskAutoReconnect);//Store value to device
			if (taskAutoReconnect != null){
				Timer mTimerAutoReconnect = new Timer();
				mTimerAutoReconnect.scheduleAtFixedRate(taskAutoReconnect, reconnectTimer, reconnectTimer);
				deviceAccessorSpp.setTimerAutoReconnect(device, mTimerAutoReconnect);//Store value to device	
			}
		}	
	}
	
	/**
	 * True only for a classic or type-4 device that is not in state 3 while the common
	 * auto-reconnect setting is on.
	 */
	boolean CheckNeedAutoreconnect(String Address){
		
		boolean CheckNeedAutoreconnect = false;
		
		SioDevice device = devListSingl.getDevice(Address);
		if ((device != null) && ((device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) || 
			(device.getDeviceType() == 4))
			 && devListSingl.getCommonParams().bAutoReconnect){
					int device_state = device.getDeviceState();
					if((device_state != 3))
							CheckNeedAutoreconnect = true;
			}
		SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s) Res:%B\n",Address,CheckNeedAutoreconnect);		
		return CheckNeedAutoreconnect;
	}
	
	/**
	 * Cancels and clears the loop of one classic or type-4 device; other types never start one.
	 */
	void stopAutoReconnectTimer(String Address){
		
		SioDevice device = devListSingl.getDevice(Address);	
		
		if (device != null && (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getDeviceType() == 4)) {	
			String deviceName = device.getDeviceName();
			TimerTask taskAutoReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);
			Timer timerAutoReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);
			SdmHandler.gLogger.putt("stopAutoReconnectTimer [%s] %s\n", Address, deviceName);
			
			if (taskAutoReconnect != null) {
				SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
				taskAutoReconnect.cancel(); 
				deviceAccessorSpp.setTaskAutoReconnect(device, null);
			}
			if (timerAutoReconnect != null) {
				SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
				timerAutoReconnect.cancel();
				deviceAccessorSpp.setTimerAutoReconnect(device, null);
			}
		}
	}
	
	
	/**
	 * Cancels and clears the auto-reconnect loop of every listed device, whatever its type.
	 */
	void stopAutoReconnectTimers(){
		SdmHandler.gLogger.putt("stopAutoReconnectTimers\n");
		
		if(devListSingl == null)
			return;
		
		SearchableList<SioDevice> deviceList = devListSingl.getDeviceList();
		if(deviceList == null)
			return;
		Iterator<SioDevice> iterator = deviceList.iterator();
		while (iterator.hasNext()) {
			SioDevice device =  iterator.next();
			TimerTask taskAutoReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);
			Timer timerAutoReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);
			
			if (taskAutoReconnect != null) {
				SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
				taskAutoReconnect.cancel();
				deviceAccessorSpp.setTaskAutoReconnect(device, null);
			}
			if (timerAutoReconnect != null) {
				SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
				timerAutoReconnect.cancel();
				deviceAccessorSpp.setTimerAutoReconnect(device, null);  
			}
		}
	}
	
	/**
	 * The interval is stream_monitor_time times 5000 ms; for example, 3 gives 15000 ms. When the
	 * timer fires it stops itself. With a heartbeat and a time set, the monitor state goes to 0,
	 * and a connected device is reported as 0, marked 4 and disconnected; ParseBluetoothState then
	 * reconnects it after 2300 ms and sets state 1 again on connect. Otherwise the state becomes
	 * 3.
	 */
	void startStreamMonitorTimer(final String address){
		final SioDevice device = devListSingl.getDevice(address);
		
		int interval = device.getScannerParams().stream_monitor_time*5000;
		SdmHandler.gLogger.putt("StartStreamMonitorTimer[%s] Timer:%d\n",address,interval);
		
		if (device != null && interval > 0)
		{
			TimerTask taskStreamMonitor = new TimerTask() {
		        public   String Address = address;
		        @Override 
		        public void run() {		              
		        	SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s)\n",Address);	
			  		SioDevice device = devListSingl.getDevice(Address);
			  		if (device != null )
			  		{	  			
			  			stopStreamMonitorTimer(Address);
			  			
			  			boolean bNeedDisconnect = (HeartbeatTag.length() > 0) && (device.getScannerParams().stream_monitor_time > 0);
			  			SdmHandler.gLogger.putt("bNeedDisconnect:%B\n",bNeedDisconnect);
			  			if(bNeedDisconnect == true){
			  				deviceAccessorSpp.setStreamMonitorState(device,0);
			  				if(device.getDeviceState() == 3 )
			  				{
			  					SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s) Connected\n",Address);
			  					((Activity) context).runOnUiThread(new Runnable() {
			  			            @Override
			  			            public void run() {
			  			            	CallbacksSender.getInstance().onDataStreamMonitorState(Address, 0);
			  			            }
			  			        });
			  					// reconnect after the disconnection
			  					deviceAccessorSpp.setStreamMonitorState(device,4);
			  					sdmHandler.disconnect(Address);
			  				}
			  			}
			  			else
			  				deviceAccessorSpp.setStreamMonitorState(device,3);
			  		}
		        }
		    };	
			deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitor);//Store value to device
			if (taskStreamMonitor != null){
				Timer mTimerStreamMonitor = new Timer();
				mTimerStreamMonitor.scheduleAtFixedRate(taskStreamMonitor, interval, interval);
				deviceAccessorSpp.setTimerStreamMonitor(device, mTimerStreamMonitor);
			}
		}
	}
	
	/**
	 * Cancels and clears the stream-monitor task and timer of one device, so the next heartbeat
	 * can arm a fresh one.
	 */
	void stopStreamMonitorTimer(String address){	
		SioDevice device = devListSingl.getDevice(address);	
		
		if (device != null){	
			String deviceName = device.getDeviceName();
			TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
			Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);
			SdmHandler.gLogger.putt("stopStreamMonitorTimer [%s] %s\n",address,deviceName);
			
			if (taskStreamMonitor != null) {
				SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
				taskStreamMonitor.cancel();
				deviceAccessorSpp.setTaskStreamMonitor(device, null);
			}
			if (timerStreamMonitor != null) {
				SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
				timerStreamMonitor.cancel();
				deviceAccessorSpp.setTimerStreamMonitor(device, null);
			}
		}
	}
	
	/**
	 * Cancels and clears the stream-monitor task and timer of every listed device.
	 */
	void stopStreamMonitorTimers(){
		SdmHandler.gLogger.putt("stopStreamMonitorTimers\n");
		if(devListSingl == null)
			return;	
		
		SearchableList<SioDevice> deviceList = devListSingl.getDeviceList();
		if(deviceList == null)
			return;
		Iterator<SioDevice> iterator = deviceList.iterator();
		while (iterator.hasNext()) {
			SioDevice device =  iterator.next();
			TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
			Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);
			
			if (taskStreamMonitor != null) {
				SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
				taskStreamMonitor.cancel();
				deviceAccessorSpp.setTaskStreamMonitor(device, null);
			}
			if (timerStreamMonitor != null) {
				SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
				timerStreamMonitor.cancel();
				deviceAccessorSpp.setTimerStreamMonitor(device, null);  
			}
		}
	}
	
	
	/**
	 * Builds a message that carries the text both as obj and as bytes under "data", marked with
	 * ble_service true.
	 */
	public void SendCmdFromBLE(String Address,int MsgID, int arg1,int arg2,String strMsg){
		    SdmHandler.gLogger.putt("[Addr=%s] SendDataFromBLE[MsgID=%d]\n",Address, MsgID);
			Message msg;
			if(strMsg != null)
				SdmHandler.gLogger.putt("str=%s\n",strMsg);
			msg = Message.obtain(null,MsgID,arg1,arg2,strMsg);		
			Bundle data = new Bundle();
			data.putString("address", Address);
			if(strMsg != null)
				data.putByteArray("data", strMsg.getBytes());
			data.putBoolean("ble_service", true);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);		
	}
	
	/**
	 * Returns early for unknown devices or devices without battery support. The low-battery notice
	 * fires when the flag is set and the level is below 15; for example, 14 notifies and 15 does
	 * not. The flag is then cleared so later reports stay quiet.
	 */
	public void onBatteryLevel(String address,int batteryLevel){
		SioDevice device = devListSingl.getDevice(address);
		if(device == null || !checkSupportBatteryLevel(device))
			return;
		if(device != null){
			deviceAccessorSpp.setBattLevel(device,batteryLevel);
			DeviceManagerActivity.postDeviceListUpdate(address);
			if(device.getScannerParams().show_batt){
				callbacks.onBattLevel(address,batteryLevel);				
			}
		}
		if(device != null &&  deviceAccessorSpp.getNeedLowBatteryNotif(device) == true && batteryLevel < 15){
			String message = String.format("Device %s  Battery %d%%\n", device.getDeviceName(), batteryLevel);
			sdmHandler.showAutoDismissNotification("Low battery",message,true,devListSingl.getCommonParams().strSoundOnOutOfRange,false );
			deviceAccessorSpp.setNeedLowBatteryNotif(device,false);
		}
	}
	
	/**
	 * Non-BLE devices always qualify. A BLE device qualifies when its service type is not 0, which
	 * includes -1 when it has no LeDevice, or when its name passes one of five model checks.
	 */
	boolean checkSupportBatteryLevel(SioDevice device){
		boolean checkLevel = false;
		if(device != null){
			boolean isLedevice = (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE);
			if(isLedevice){
				String name = device.getDeviceName();	
				LeDevice led=deviceAccessorSpp.getBleDevice(device);
				int servicetype = led!= null? led.getBLEserviseType():-1;			
				checkLevel = servicetype != 0 
						|| ScannerHandler.isDeviceDB9(name)
						|| ScannerHandler.isDeviceRS3(name)
						|| ScannerHandler.isDeviceRS4(name)
						|| ScannerHandler.isDeviceDX1(name)
						|| ScannerHandler.isDeviceNF2(name);	
				SdmHandler.gLogger.putt("checkSupportBatteryLevel: %B\n",checkLevel);
			}
			else
				checkLevel = true;			
		}
		return checkLevel;
	}
	
	/**
	 * For state 3, a connect request is sent to the service first; every state is then sent to the
	 * service as a 113 status.
	 */
	public void setBLEState(String Address,int state){
		
		if(state == 3){
			SioDevice device = devListSingl.getDevice(Address);
			if(device != null)
				SendConnectDisconnectToBTservice(device,1);
		}		
		
		SendCmdFromBLE(Address,113,state,-1,null);
		
	} 
	
	/**
	 * Status 1 and 2 pick the progress text; any other value sends an empty text.
	 */
	public void setBLEProcess(String Address,int status){
		String text = "";
		switch(status){
			case 1:
				text = "Reading BLE Services...";
				break;
			case 2:
				text = "Configuration...";
				break;
		}
		
		MakeProgress(Address,CMD_UPDATE,text);
	}
	
	/**
	 * Message 212 carries the command in arg1, and the bytes and characteristic in the Bundle.
	 */
	public void sendBleData(String addr, String mArrayAdapterString,byte[] data,int cmd){
		Message msg = Message.obtain(null,212);
		msg.arg1 = cmd;
		Bundle mdata = new Bundle();
		
		mdata.putString("address", addr);
		mdata.putByteArray("data", data);
		mdata.putString("characteristic", mArrayAdapterString); 
		msg.setData(mdata);
		if(bBounded)
			mBTServiceBinder.IncomingProc(msg);	
		
	}
	

	public void sendStopSearching(String Address){
		Message msg = Message.obtain(null,105);
		Bundle data = new Bundle();
		data.putString("address", Address);
		msg.setData(data);
		if(bBounded)
			mBTServiceBinder.IncomingProc(msg);	
	}
	
	/**
	 * Returns 0 when the request is built (also while unbound), 4 when the device is not connected
	 * and 21 for an unknown address.
	 */
	public int sendSetTime(String address){
		int success = 0;
		
		SdmHandler.gLogger.putt("sendSetTime\n");
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
  		{
  			if(device.getDeviceState() != 3){
  				SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
  				success = 4;
  			}
  			else{
  				Message msg = Message.obtain(null,124);		
  				Bundle data = new Bundle();
  				data.putString("address", address);
  				msg.setData(data);
  				if(bBounded)
      				mBTServiceBinder.IncomingProc(msg);
  			}
  		}
		else
		{
			SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n",address);
			success = 21;
		}
		
		return success;
	}
	
	/**
	 * arg2 carries the flag as 1 or 0; arg1 is always 0.
	 */
	public void setConstantRead(String address,boolean bEnable,boolean bBeep){
		SdmHandler.gLogger.putt("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n",address,bEnable,bBeep);
		
		Message msg = Message.obtain(null,145);
		msg.arg1 = 0;
		msg.arg2 = (bEnable==false) ? 0:1;
		Bundle data = new Bundle();
		data.putString("address", address);
		data.putBoolean("beep", bBeep);
		msg.setData(data);
		if(bBounded)
			mBTServiceBinder.IncomingProc(msg);
	}

	/**
	 * Message 157 ends a pending tag write for the address.
	 */
	public void stopWriteEPC(String address){
		SdmHandler.gLogger.putt("DeviceHandler. MESSAGE_TIMEOUT_WRITE_EPC[%s]\n",address);
		Message msg = Message.obtain(null,157);
		Bundle data = new Bundle();
		data.putString("address", address);
		msg.setData(data);
		if(bBounded)
			mBTServiceBinder.IncomingProc(msg);
	}
	
	/**
	 * Message 126 asks the service to write tagID; case 127 of BtCmdProcData handles the response.
	 */
	public void writeEPC(String address, String tagID) {
		SdmHandler.gLogger.putt("DeviceHandler. writeId[%s]: Tag=%s\n",address, tagID);
		Message msg = Message.obtain(null, 126);
		Bundle data = new Bundle();
		data.putString("address", address);
		data.putString("tag", tagID);
		msg.setData(data);
		if (bBounded)
			mBTServiceBinder.IncomingProc(msg);
	}
		
		/**
		 * Message 128 writes user data at the offset on the given tag; case 129 handles the
		 * response.
		 */
		public void writeUserData(String address, int iOffset, String strId, String strUserData){
			SdmHandler.gLogger.putt("DeviceHandler. writeUserData[%s]: Tag=%s, iOffset:%d  UserData:%s\n",address,strId,iOffset,strUserData);
			Message msg = Message.obtain(null,128);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putString("tag", strId);
			data.putString("user_data", strUserData);
			data.putInt("offset", iOffset);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);		
		}
		
		/**
		 * Message 148 requests a read of iLength units of user data from the offset on the given
		 * tag.
		 */
		public void readUserData(String address, int iOffset, int iLength, String strTag){
			SdmHandler.gLogger.putt("DeviceHandler. readUserData[%s]: iOffset=%d, iLength:%d  strTag:%s\n",address,iOffset,iLength,strTag);
			Message msg = Message.obtain(null,148);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putString("tag", strTag);
			data.putInt("offset", iOffset);
			data.putInt("length", iLength);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);		
		}
		
		/**
		 * Message 151 carries the NDEF bytes, tag ID and offset.
		 */
		public void writeNDEF(String address, int iOffset, String strId, byte [] bNdefData){
			SdmHandler.gLogger.putt("DeviceHandler. writeNDEF[%s]: data: %s iOffset:%d  strId:%s\n",address,Arrays.toString(bNdefData) , iOffset, strId);
			Message msg = Message.obtain(null,151);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putByteArray("ndef_data", bNdefData);
			data.putString("id", strId);
			data.putInt("offset", iOffset);	
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);			
		}

		/**
		 * Same fields as writeNDEF, sent under code 202.
		 */
		public void writeNDEFWithReadCheck(String address, int iOffset, String strId, byte [] bNdefData){
			SdmHandler.gLogger.putt("DeviceHandler. writeNDEFWithReadCheck[%s]: data: %s iOffset:%d  strId:%s\n",address,Arrays.toString(bNdefData) , iOffset, strId);
			Message msg = Message.obtain(null,202);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putByteArray("ndef_data", bNdefData);
			data.putString("id", strId);
			data.putInt("offset", iOffset);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);
		}
		
		/**
		 * Message 149 sends the lock payload; case 150 passes the lock result to the settings
		 * screen.
		 */
		public void lockTag(String address, String strPayload){
			SdmHandler.gLogger.putt("lDeviceHandler. ockTag device addess [%s], payload:%s\n",address,strPayload);
			Message msg = Message.obtain(null,149);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putString("payload", strPayload);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);			
		}
		
		/**
		 * Sends the device's current raw-mode flag; nothing is sent while the device is
		 * disconnected.
		 */
		public void setRawModeScanner(String address){
			SioDevice device = devListSingl.getDevice(address);
			if (device != null)
	  		{
	  			if(device.getDeviceState() != 3){
	  				SdmHandler.gLogger.putt("DeviceHandler. Remote device is not connected. quit\n");
	  			}
	  			else{
	  				boolean bRawMode = device.getRawMode();
	  				SdmHandler.gLogger.putt("DeviceHandler. setRawModeScanner device addess [%s], bRawMode:%B\n",address,bRawMode);
	  				
	  				Message msg = Message.obtain(null,152);
					Bundle data = new Bundle();
					data.putString("address", address);
					data.putBoolean("rawmode", bRawMode);
					msg.setData(data);
					if(bBounded)
						mBTServiceBinder.IncomingProc(msg);		
	  			}
	  		}
		}
		
		/**
		 * Message 144 passes the BLE name read from the device to the service.
		 */
		void setBleName(String address,String mBleName){
			SdmHandler.gLogger.putt("DeviceHandler. setBleName[%s], ble_name:%s\n",address,mBleName);
			Message msg = Message.obtain(null,144);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putString("ble_name", mBleName);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);			
		}
		
		/**
		 * Message 153 requests the packet flags for the address.
		 */
		public void getPasketFlags(String address){
			SdmHandler.gLogger.putt("DeviceHandler. getPasketFlags[%s]\n",address);
			Message msg = Message.obtain(null,153);
			Bundle data = new Bundle();
			data.putString("address", address);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);		
		}
		
		/**
		 * A device that connects meanwhile arrives as status 133 or 1113 with state 3 and is added
		 * to the list.
		 */
		public void waitForConnection(boolean bFlag){
			SdmHandler.gLogger.putt("DeviceHandler.waitForConnection[%B]\n", bFlag);
			Message msg = Message.obtain(null,133);
			Bundle data = new Bundle();
			data.putBoolean("start_stop", bFlag);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);	
		}
		
		/**
		 * The remote address has its colons removed; for example, "A1:B2:C3" becomes "A1B2C3".
		 */
		public void setupBluesnap(String address){
			SdmHandler.gLogger.putt("DeviceHandler.setupBluesnap\n");
			Message msg = Message.obtain(null,155);	
			Bundle data = new Bundle();
			
			data.putString("address", address);
			data.putString("remote_addr", mBSSetup.m_strBsRemoteAddr.replace(":",""));
			data.putString("pin", mBSSetup.m_strBsPin);
			data.putBoolean("auto_connect", mBSSetup.m_bBsAutoConnect);
			data.putBoolean("authen", mBSSetup.m_bBsAuthen);
			msg.setData(data);
			
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);	
		}
		
		/**
		 * Returns 1 when unbound, else 0; the line goes under "cmd" and the value under "ms".
		 */
		public int setRTSline(String address,int line,int value){
			int er = 0;
			SdmHandler.gLogger.putt("DeviceHandler. setRTSline[%s]\n",address);
			Message msg = Message.obtain(null,182);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putInt("cmd", line);
			data.putInt("ms", value);
			msg.setData(data);
			if(bBounded)
				mBTServiceBinder.IncomingProc(msg);	
			else
				er ++;
			return er;
		}
		
		public void setAutoReConnect(boolean auto_reconnect_enabled){
			bleHandler.setAutoReConnect(auto_reconnect_enabled);		
		}

		/**
		 * Binds by component name with BIND_AUTO_CREATE, which creates the service when needed.
		 * bBounded turns true only in onServiceConnected.
		 */
		public void bindBluetoothService() {	
			SdmHandler.gLogger.putt("bindBluetoothService\n");
			if (!bBounded) { 
				ComponentName serviceClass = new ComponentName(this.context.getPackageName(), "com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService");
				Intent intent = new Intent().setComponent(serviceClass); 
				this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}	
	
	/**
	 * The steps run in order: mark deinit so late replies are dropped, stop the receiver, send 101
	 * while still bound, unbind and stop the service, then cancel all timers. The timers are
	 * cancelled only when a binding existed.
	 */
	public void deinit() { 
		SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [BEGIN]\n");
		bProcDeinit = true;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        if (bBounded){  
        	SdmHandler.gLogger.putt("DeviceHandler. before sending UNREGISTER message\n");
            Message msg = Message.obtain(null,101);
        	mBTServiceBinder.IncomingProc(msg);
        	SdmHandler.gLogger.putt("before unbindService\n");            	
        	this.context.unbindService(mConnection);
        	SdmHandler.gLogger.putt("after unbindService\n");    	
        	
    	  	Intent intent = new Intent();
    	  	ComponentName serviceClass = new ComponentName(this.context.getPackageName(), BluetoothService.class.getName());
			intent.setComponent(serviceClass);
			this.context.stopService(intent);
        	
			SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [END]\n");
        	bBounded = false;
        	stopFirstCommandTimers();
        	stopAutoReconnectTimers();
			stopStreamMonitorTimers();
			stopBadStackTimer();
        }
    }
    
    /**
     * Dismisses the connection progress for states 4, 1, 0, 3 and 6. A state-1 failure of the
     * current target is retried when TryToReconnectAfterFail allows, and the device is then shown
     * as state 6. Otherwise, devices passing one name check try the other Bluetooth mode on API 18
     * and later, while the rest restore any earlier type and get a failure toast. State 3 resets
     * the counters and reports a completed mode change.
     */
    public void ProcessConnectionState(String Address, int state){
    	
    	if (state == 4 ||
    		state == 1 ||
    		state == 0 ||	
    		state == 3 ||
    		state == 6)	
    	{	    		
    		MakeProgress(Address,CMD_DISMISS,"");
    	}

    	SioDevice device = devListSingl.getDevice(Address);
    	if ((state == 1) && (strCurrentAddrReconnect.equals(Address)))
    	{
    	if(!TryToReconnectAfterFail(Address)){	
    			// Mode-switch state 0 means no switch is under way. A switch sets it to 1,
    			// ReturnOldBluetoothType sets it to 2, and only a later connect sets it back to 0,
    			// so a device switches at most once until it next connects.
    			boolean bCheckForChangeBTType = true;
    			// a failed attempt may mean the device uses the other Bluetooth mode
    			if(Build.VERSION.SDK_INT >= 18 && (device != null) && (deviceAccessorSpp.getStateChangeBtModeProc(device)) == 0)
    			{
    				int dtype = device.getDeviceType();
    				if (dtype == BluetoothDevice.DEVICE_TYPE_LE){	//unsuccessful attempt to connect to BLE -> check SPP
    					if(ScannerHandler.isDeviceScanfob(device.getDeviceName())){
    						SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: BLE->SPP (DevType:%d)\n",device.getDeviceType());
    						CoutAttemmptToCheckBTstck = 0;
    						bCheckForChangeBTType = false;
    						deviceAccessorSpp.setStateChangeBtModeProc(device,1);
    						deviceAccessorSpp.setOldDeviceType(device, device.getDeviceType());
    						sdmHandler.ConnectSPP(Address);
    					}
    				}
    				else if (dtype == BluetoothDevice.DEVICE_TYPE_CLASSIC){//unsuccessful attempt to connect to SPP -> check LE
    						if(ScannerHandler.isDeviceScanfob(device.getDeviceName())){
        						SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: SPP->BLE (DevType:%d)\n",device.getDeviceType());
        						CoutAttemmptToCheckBTstck = 0;
        						bCheckForChangeBTType = false;
        						deviceAccessorSpp.setStateChangeBtModeProc(device,1);	
        						deviceAccessorSpp.setOldDeviceType(device, device.getDeviceType());
        						sdmHandler.ConnectBLE(Address);
        					}   			
    				}
    			}
            	if(bCheckForChangeBTType){
					ReturnOldBluetoothType(device);
					Toast.makeText(context, "Connection to device " + devListSingl.getDevice(Address).getDeviceName() + " failed", Toast.LENGTH_SHORT).show();
				}
    		}
    		else{
    				if(device != null){
    					deviceAccessorSpp.setDeviceState(device, 6);
    					DeviceManagerActivity.postConnectionState(Address, 6);
    				}
    		}  	
    		
    	}
    	
    	if(state == 3)
    	{
    		CountAttemptConnection = 0;
    		CoutAttemmptToCheckBTstck = 0;
    		bWasConnected = true;
    		if(device != null && deviceAccessorSpp.getStateChangeBtModeProc(device) > 0){
				int oldType = deviceAccessorSpp.geOldDeviceType(device);
				int newType = device.getDeviceType();
				if(oldType != newType){
					// The labels follow the Android device type values 0 to 3; for example, old 2
					// and new 1 read "Low Energy(BLE) -> Classic(SPP)".
					String [] btTypes   = {"Unknown", "Classic(SPP)","Low Energy(BLE)","Dual Mode{SPP and BLE)"};		
    				String mess = String.format("Bluetooth Type of Device changed:\n%s -> %s",btTypes[oldType],btTypes[newType]);
    				SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n",mess);
    				Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
    			}
    			deviceAccessorSpp.setStateChangeBtModeProc(device,0);
    		}
    	}
    	else
    		bWasConnected =false;
    		
    }
    
    /**
     * Acts only during a mode switch (state above 0): it restores the type from before the switch
     * and sets the state to 2.
     */
    void ReturnOldBluetoothType(SioDevice device){
		if(deviceAccessorSpp.getStateChangeBtModeProc(device) > 0){
			int oldType = deviceAccessorSpp.geOldDeviceType(device);
			int newType = device.getDeviceType();
    		
				String mess = String.format("Return the Bt Device type what was before trying to connect in other mode :\n%d -> %d",oldType,newType);
				SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n",mess);
				deviceAccessorSpp.setStateChangeBtModeProc(device,2);
				deviceAccessorSpp.setDeviceType(device, oldType);
    		}
    		
    }
    
    /**
     * Returns true after scheduling a retry when fewer than 2 retries have run and the device was
     * not connected before; otherwise it resets the count and returns false. Example: the first
     * and second failures retry (count 0, then 1) and the third gives up. After more than 3
     * retries with no bad-stack timer pending, a 15 s warning suggests restarting Bluetooth, and
     * the 5-minute timer blocks a repeat.
     */
    public boolean TryToReconnectAfterFail(String Address){
    	boolean bResult = true;
    	SioDevice device;
     	
    	SdmHandler.gLogger.putt("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n",Address,CountAttemptConnection,CoutAttemmptToCheckBTstck);

    	if(CountAttemptConnection < 2 && !bWasConnected )
    	{
    		startReconecTimer(Address);
    	}
    	
    	else
    	{
    		CountAttemptConnection = 0;
    		bWasConnected = false;
    		if(CoutAttemmptToCheckBTstck > 3 && timerBadStack == null){

    			CoutAttemmptToCheckBTstck = 0;
    			device = devListSingl.getDevice(Address);
				String name = device.getDeviceName();
    			String strToast = String.format("Can't connect to device %s\nIf the Bluetooth device %s is active and properly setup, try turn Bluetooth OFF then ON using the Android Bluetooth Settings app on this mobile device. Then try to connect device %s again",name, name,name);
    			SdmHandler.gLogger.putt("DeviceHandler.Toast: %s\n",strToast);
				showWarningWithAutoDismiss(strToast, 15*1000);
				startBadStackTimer(Address);		
    		}
    		bResult = false;
    	}  	  	
    	return bResult;
    }
    
    /**
     * Replaces any pending retry. After 500 ms it stops its own timer on the UI thread, raises
     * both counters, sets the current target and reconnects through SdmSingleton.
     */
    void startReconecTimer(final String addr){
    	stopReconecTimer();
    	SdmHandler.gLogger.putt("DeviceHandler. startReconnectdTimer (%s)\n",addr);
    	
    	taskReconect = new TimerTask() {
            @Override
            public void run() {
            	   ((Activity) context).runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                    stopReconecTimer();
                    SdmHandler.gLogger.putt("startReconnectTimer.run\n");  
                    CountAttemptConnection++;
                    CoutAttemmptToCheckBTstck++;
                    strCurrentAddrReconnect = addr;                    
                    SioDevice device = devListSingl.getDevice(addr);
                    if (device != null)
                    {
                    	  SdmSingleton.getInstance().connectDisconnect(1,device);
                    }
                   }
            	   });
            }
        };
                   
        timerReconnect = new Timer();
        timerReconnect.schedule(taskReconect, 500, 2000);                       
    }
    
    void stopReconecTimer(){
		SdmHandler.gLogger.putt("DeviceHandler. stopReconecTimer\n");
		if (taskReconect != null) {
			taskReconect.cancel();
			timerReconnect.cancel();

			taskReconect = null;
			timerReconnect = null;
		}
	}
    
    /**
     * Replaces any running timer. After 300000 ms (five minutes) it stops itself and clears
     * CoutAttemmptToCheckBTstck on the UI thread.
     */
    void startBadStackTimer(String addr){
    	stopBadStackTimer();
    	SdmHandler.gLogger.putt("DeviceHandler. startBadStackTimer (%s)\n",addr);
    	
    	taskBadStack = new TimerTask() {
            @Override
            public void run() {
            		stopBadStackTimer();
            		 ((Activity) context).runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
           				SdmHandler.gLogger.putt("startBadStacktTimer.run\n"); 
           				CoutAttemmptToCheckBTstck = 0;
                         }
            		 });
            }
        };
                   
        timerBadStack = new Timer();
        timerBadStack.schedule(taskBadStack, 1000*60*5, 1000*60*5);                       
    }
    
    void stopBadStackTimer(){
		SdmHandler.gLogger.putt("DeviceHandler. stopBadStackTimer\n");
		if (taskBadStack != null) {
			taskBadStack.cancel();
			timerBadStack.cancel();

			taskBadStack = null;
			timerBadStack = null;
		}
	}
    
    /**
     * While bonding is in progress, the progress dialog of the current target is dismissed,
     * whichever address the bond event names.
     */
    public void SetBoundState(int BoundState,String Address)
    {
    	SdmHandler.gLogger.putt("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n",Address,strCurrentAddrReconnect);

    	switch(BoundState)
    	{
    	case BluetoothDevice.BOND_BONDING:
    		MakeProgress(strCurrentAddrReconnect,CMD_DISMISS,"");
    		break;
    	default:
    		break;
    	}
    	
    }
    //**********************************************
    //Progress screen
    
    void MakeProgress(String Address,int state, String strMessage){
    	
    	// Records the address for CloseProgressConnBT and shows or hides progress kind 0 in both
    	// the callbacks and the main screen. Connect, disconnect and setup restart the close
    	// timeout at 11000, 5000 and 8000 ms; dismiss cancels it and also hides the BLE-name
    	// progress.
    	ProgressConnBTAddress = Address;
    	CallbacksSender instance = CallbacksSender.getInstance();
		String title = "";
		String text = "";
		String ScannerName = "";
		SioDevice device = devListSingl.getDevice(Address);
		if(device != null)
			ScannerName = device.getDeviceName();
		
		switch (state) {

		case CMD_DISCONNECT: {
			title = String.format("Disconnection: %s", Address);
			if(ScannerName.length() > 0)
				title += "\n"+ScannerName;
			text = "waiting...";
			instance.ShowProgress(Address,0, title,text);
			DeviceManagerActivity.postDialogMessage(Address,0,0, title,text);
			SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 5 sec\n");
			if(mHandlerCloseProgress != null)
				mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
			mHandlerCloseProgress.postDelayed(runnableCloseProgress, 5000); 
			break;
		}

		case CMD_CONNECT: 
		{
			String strBTTypeName = SioDevice.getDeviceTypeString(device.getDeviceType());
			String strDeviceType = strBTTypeName.length() > 0 ? "["+strBTTypeName+"]":strBTTypeName;
			
			title = String.format("Connection%s: %s",strDeviceType, Address);
			if(ScannerName.length() > 0)
				title += "\n"+ScannerName;
			// For example, the second retry shows "retrying connect[2]...".
			if(CountAttemptConnection > 0)
				text = String.format("retrying connect[%d]...",CountAttemptConnection);
			else
				text = "connecting...";
			instance.ShowProgress(Address,0, title,text);
			DeviceManagerActivity.postDialogMessage(Address,0,0, title,text);
			SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec\n");
			if(mHandlerCloseProgress != null)
				mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
			mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000);
			break;
		}
		case CMD_UPDATE:
			instance.UpdateProgress(Address,0, strMessage);
			DeviceManagerActivity.postDialogMessage(Address,0,1, "",strMessage);	
			text = strMessage;
			break;
		case CMD_DISMISS:
			if(mHandlerCloseProgress != null)
				mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
			instance.HideProgress(Address,0);
			DeviceManagerActivity.postDialogMessage(Address,0,2, "","");
			ParseTruBleName(6,Address,"","");
			break;
			
		case CMD_BLUESNAP_SETUP:
			title = String.format("Bluesnap setup: %s", Address);
			text = "waiting...";
			instance.ShowProgress(Address,0, title,text);
			DeviceManagerActivity.postDialogMessage(Address,0,0, title,text);
			SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 8 sec\n");
			if(mHandlerCloseProgress != null)
				mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
			mHandlerCloseProgress.postDelayed(runnableCloseProgress, 8000);
			break;
			
		}
		SdmHandler.gLogger.putt("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n",title,text);
    }
    
    /**
     * Drives progress kind 2 during the BLE name read: status 1 shows it, 2, 3, 5 and 8 update it,
     * 0 and 6 hide it, and 4 stores the received name. Status 8 re-arms the 11000 ms close
     * timeout, so a retry that gets no answer ends as a failed connection.
     */
    public void ParseTruBleName(int status, String Addr, String strDev,String strBLE){

		SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [status=%d]\n",Addr,status);
		switch(status){
		
					case 0 :
					{
						String strToast = String.format("READ BLE NAME [%s]: FAILED", Addr);
						Toast.makeText(context, strToast,Toast.LENGTH_SHORT).show();
						callbacks.HideProgress(Addr, 2);
						DeviceManagerActivity.postDialogMessage(Addr,2,2, "","");
						break;
					}
					case 1 :
					{				
						callbacks.ShowProgress(Addr,2, "Getting BLE device information","Preparation...");
						DeviceManagerActivity.postDialogMessage(Addr,2,0, "Getting BLE device information","Preparation...");
						break;
					}
										
					case 2:
					{				
						callbacks.UpdateProgress(Addr, 2, "Set COMMAND MODE");
						DeviceManagerActivity.postDialogMessage(Addr,2,1, "", "Set COMMAND MODE");
						break;
					}
					
					case 3:
					{
						callbacks.UpdateProgress(Addr, 2, "Read ble name");
						DeviceManagerActivity.postDialogMessage(Addr,2,1, "", "Read ble name");
						break;
					}
					
					case 5:
					{
						callbacks.UpdateProgress(Addr, 2, "Set STREAM MODE");
						DeviceManagerActivity.postDialogMessage(Addr,2,1, "", "Set STREAM MODE");
						break;			
					}
					
					case 6:
						callbacks.HideProgress(Addr, 2);
						DeviceManagerActivity.postDialogMessage(Addr,2,2, "","");
						break;	
						
					case 8:
						callbacks.UpdateProgress(Addr, 2, "Retry to read ble name");
						DeviceManagerActivity.postDialogMessage(Addr,2,1, "", "Retry to read ble name");
						SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec(BLENAME_RETRY)\n");
						if(mHandlerCloseProgress != null)
							mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
						mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000);
					break;
					
					case 4:
						String strToast = String.format("%s\nBLE name:%s", Addr,strDev);
						Toast.makeText(context, strToast,Toast.LENGTH_SHORT).show();
						SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n",Addr,strDev);	
						
						// The BLE name is saved in the list and, when non-null, pushed to the
						// service.
						devListSingl.updateBleName(Addr, strBLE);
						if(strBLE != null)setBleName(Addr,strBLE);
						DeviceManagerActivity.postDialogMessage(Addr,2,1, "","");	
						break;

		}

    }
    
    /**
     * Marks the attempt as finished so the next failure is not retried, restores any type changed
     * by a mode switch, and hides the kind-0 progress for the address MakeProgress last used.
     */
    public void CloseProgressConnBT()
    {
    	CountAttemptConnection = 0;
		bWasConnected = true;
		SioDevice device =  devListSingl.getDevice(ProgressConnBTAddress);
		if(device != null){
			deviceAccessorSpp.setReadBleNameFailed(device,5);
			ReturnOldBluetoothType(device);
		}
		callbacks.HideProgress(ProgressConnBTAddress,0);
    }
    
    public boolean isInit(){
    	return bInitFinished;
    }
    
    public void setInitFinished(){
    	SdmHandler.gLogger.putt("DeviceHandler. setInitFinished\n");
    	bInitFinished = true;
    }
    
    /**
     * Returns an empty string for a genuine device. Otherwise it picks a message by the first
     * matching model check, or a generic unlicensed message, but returns it only when NumScans is
     * a multiple of 3. Example: scans 1 and 2 return "", and scan 3 returns the warning.
     */
    String CheckGenuine(String addr,String deviceName,int deviceType,long NumScans)
    {	
    	boolean bGenuine = true;
    	String  strWarningMsg = "";
    	bGenuine = sdmHandler.isGenuine(addr,deviceName,deviceType);
    	if (!bGenuine)
    	{
    		SdmHandler.gLogger.putt("device " + deviceName + " is not genuine or app unlicensed\n");
			if(ScannerHandler.isDeviceSNF(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® NFC-BB2-LE device";
			} else if (ScannerHandler.isDeviceSUH(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® Ultra-BB2-LE device";
			} else if (ScannerHandler.isDeviceRS3(deviceName))
			{
				strWarningMsg = "Please use genuine idChamp RS3-BLE device";
			} else if (ScannerHandler.isDeviceRS4(deviceName))
			{
				strWarningMsg = "Please use genuine idChamp RS4-LE device";
			} else if (ScannerHandler.isDeviceDB9(deviceName))
			{
				strWarningMsg = "Please use genuine BlueSnap CaBLE DB9 device";
			} else if (ScannerHandler.isDeviceEUA(deviceName)) {
				strWarningMsg = "Please use genuine idChamp-EUA device";
			} else if (ScannerHandler.isDeviceScanfobUHF(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® Brand device or register the app";
			} else if (ScannerHandler.isDeviceScanfob2Di(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® Brand device or register the app";
			} else if (ScannerHandler.isDeviceScanfobHF(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® Brand device or register the app";
			} else if (ScannerHandler.isDeviceScanfob(deviceName)) {
				strWarningMsg = "Please use genuine Scanfob® Brand device or register the app";
			} else if (ScannerHandler.isDeviceRestock(deviceName)) {
				strWarningMsg = "Please use genuine Restock device";
			} else if (ScannerHandler.isDeviceU1862(deviceName)) {
				strWarningMsg = "Please use genuine idChamp-1862 device";
			} else if (ScannerHandler.isDeviceNF2(deviceName)) {
				strWarningMsg = "Please use genuine idChamp NF2 device";
			} else if (ScannerHandler.isDeviceDX1(deviceName)) {
				strWarningMsg = "Please use genuine idChamp DX1 device";
			} else
				strWarningMsg = "Unlicensed SerialDeviceManager";
			// the warning is shown on every third scan only
			bGenuine = !(NumScans % 3 == 0);
    	}
    	
    	if(bGenuine)
    		strWarningMsg = "";
    	
    	SdmHandler.gLogger.putt("DeviceHandler.CheckGenuine[%s]: %s\n",deviceName,strWarningMsg);
    	return strWarningMsg;
    }
    
	/**
	 * Builds the alert on the current activity when one is known, or else on context; if building
	 * throws, nothing is shown. The alert closes itself after timeMillis, and an earlier dismissal
	 * removes the pending close.
	 */
	private void showWarningWithAutoDismiss(final String message, final int timeMillis)
	{
		AlertDialog.Builder builder;
		final AlertDialog alert;
		try {
			Activity activeActivity = UtilsSDM.getCurrentActiveActivity();
			if(activeActivity != null)
				builder = new AlertDialog.Builder(activeActivity)
						.setTitle("Serial Device Manager")
						.setMessage(message);
			else
				builder = new AlertDialog.Builder(context)
						.setTitle("Serial Device Manager")
						.setMessage(message);
		} catch (Exception e) {
			return;
		}


			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    // Do Nothing
					}
			});

			alert = builder.create();
			alert.show();
		
			final Handler handler  = new Handler();
			final Runnable runnableWarningWithAutoDismiss = new Runnable() {
				@Override
		        public void run() {
	                try {
	                    if (alert.isShowing())
	                        alert.dismiss();
	                } catch (Exception e) {
						SdmHandler.gLogger.putt("DeviceHandler.showWarningWithAutoDismiss. Exception: %s\n",e.getMessage().toString());
	                }
		        }
		    };

		    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        @Override
		        public void onDismiss(DialogInterface dialog) {
		            handler.removeCallbacks(runnableWarningWithAutoDismiss);
		        }
		    });
		    handler.postDelayed(runnableWarningWithAutoDismiss, timeMillis);
	}

	//**********************************************************************
	//				RS4CONTACTLESS READER

	public void startRS4ContactlessConfig(String address, RS4ContactlessConfig rs4ContactlessConfig) {
		// Sends the contactless configuration as a serializable extra under code 164, only for a
		// listed device.
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfig\n");
			Message msg = Message.obtain(null,164);
			Bundle data = new Bundle();
			data.putString("address", address);
			data.putSerializable("rs4_contactless_config",rs4ContactlessConfig);
			msg.setData(data);
			if(bBounded){
					mBTServiceBinder.IncomingProc(msg);
			}
		}
	}

	public void startRS4ContactlessConfigReading(String address) {
		// Code 165 asks the service to read the contactless configuration back, only for a listed
		// device.
		SioDevice device = devListSingl.getDevice(address);
		if (device != null)
		{
			SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfigReading\n");
			Message msg = Message.obtain(null,165);
			Bundle data = new Bundle();
			data.putString("address", address);
			msg.setData(data);
			if(bBounded){
					mBTServiceBinder.IncomingProc(msg);
			}
		}
	}

}
