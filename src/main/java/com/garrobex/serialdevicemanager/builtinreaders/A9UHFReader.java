/*
 * Drives a built-in UHF RFID module through UHFService, but only on devices whose model string
 * contains "PDT-90P". A single trigger read runs one timed inventory and posts the tag ID.
 * Continuous mode starts a hardware inventory plus a polling thread that every 100 ms sends
 * message 1 to a Handler, which fetches the current tag list and posts each ID. The
 * mInventoryStart flag is shared by that thread, the Handler path and stopTriggerScan. Tag writes
 * run on their own thread and report back to the Handler as message 2.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.BuiltInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.seuic.uhf.EPC;
import com.seuic.uhf.UHFService;

import java.util.List;

public class A9UHFReader extends BuiltInReader {
	/**
	 * Stays null unless initReader runs on a matching model and getInstance returns an instance;
	 * most methods return defaults while it is null.
	 */
	private UHFService mDevice = null;

	/**
	 * Set true only after inventoryStart succeeds and cleared by stopTriggerScan; the polling loop
	 * and postEpcList both stop when it is false.
	 */
	public boolean mInventoryStart = false;
	/**
	 * Replaced by each message 1 with the device's latest tag ID list.
	 */
	private List<EPC> mEPCList;
	private InventoryRunable mInventoryRunable;
	private Thread mInventoryThread;
	/**
	 * Set through setWakeUp and checked by the key-down receiver before it sends the wake-up
	 * broadcast.
	 */
	boolean isWakeUpEnable;
	private Context m_Context = null;

	A9UHFReader(Context context) {
		super(context);
	}

	/**
	 * Counts consecutive empty trigger reads outside the write flow; it is reset by a non-empty
	 * read and on reaching 3.
	 */
	int failedReadEPCattempts = 0;

	@Override
	protected void initReader() {
		m_Context = context;

		try {
			if (Build.MODEL.contains("PDT-90P")) {
				mDevice = UHFService.getInstance();
				if (mDevice != null) {
					// A failed open leaves bBuiltItReady unchanged and skips registering the
					// receiver.
					if (!mDevice.open()) {
						SdmHandler.gLogger
								.putt("A9UHFReader.Init: Open Filed.\n");
					} else {
						mInventoryRunable = new InventoryRunable();
						SdmHandler.gLogger
								.putt("===== A9UHFReader.Init: Ok!!! =====\n");
						bBuiltItReady = true;

						IntentFilter filter = new IntentFilter(
								"seuic.android.scanner.key_down");
						// The receiver is registered only after a successful open, which is why
						// releaseReaderResource catches IllegalArgumentException when
						// unregistering.
						m_Context.registerReceiver(receiver, filter);
					}
				} else {
					SdmHandler.gLogger.putt("A9UHFReader.Init: mDevice = null.\n");
				}
			}

		} catch (Exception ex) {
			SdmHandler.gLogger.putt("A9UHFReader.Init Exception:%s\n",
					String.valueOf(ex.getMessage()));
		}
	}

	@Override
	protected void releaseReaderResource() {
		if (mDevice != null)
			mDevice.close();
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			SdmHandler.gLogger.putt("A9UHFReader.receiver was not registered\n");
		}
	}

	@Override
	protected void startTriggerScan() {
		String id = null;
		EPC epc = new EPC();

		// inventoryOnce fills epc within a 100 timeout; a false result, or a missing device, is
		// only logged.
		if (mDevice != null && mDevice.inventoryOnce(epc, 100)) {
			id = epc.getId();
			System.out.println("" + id);

			if (id != null && ("").equals(id) == false) {
				failedReadEPCattempts = 0;
				// While the settings fragment waits for a tag to write, the ID is posted exactly
				// as read and skips the formatting chain.
				if (BuiltInReaderSettingsFragment.waitingForTag) {
					SdmHandler.gLogger
							.putt("A9UHFReader.writing EPC inventoryOnce: EPC: %s\n",
									id);

					postScanData(6, id);
				} else {
					SdmHandler.gLogger.putt(
							"A9UHFReader.inventoryOnce: EPC: %s\n", id);

					// Order matters: tagDataModification strips or trims first, formatEPCData runs
					// on that result, and setEPCSizeFromEnd cuts the final string.
					postScanData(6,
							setEPCSizeFromEnd(formatEPCData(tagDataModification(id))));
				}
			} else {
				// An empty read during the write flow closes the progress dialog and asks for a
				// retry, and it does not count toward the failure alert.
				if (BuiltInReaderSettingsFragment.waitingForTag) {
					SdmHandler.gLogger
							.putt("A9UHFReader. startTriggerScan.writing EPC inventoryOnce: EPC NOT FOUND\n");
					BuiltInReaderSettingsFragment.closeProgress();
					BuiltInReaderSettingsFragment.postConfirmation("Tag not found\nTry to write EPC again");
				} else {
					failedReadEPCattempts++;
					SdmHandler.gLogger
							.putt("A9UHFReader.inventoryOnce. empty\n");
					// With three empty reads in a row the alert is shown and the counter returns
					// to 0, so another three empty reads are needed before the next alert.
					if(failedReadEPCattempts == 3){
						failedReadEPCattempts = 0;
						SdmHandler.gLogger
								.putt("A9UHFReader.Attempts to get the tag EPC have been unsuccessful\n");
						showAlert("Attempts to get the tag EPC have been unsuccessful\nPlease check Scan Tool app or reboot device", context);
					}
				}

			}
		} else

		{
			SdmHandler.gLogger
					.putt("A9UHFReader.inventoryOnce result false\n");
		}
	}

	/**
	 * Unless include_id_to_scan_data is set, the first 4 characters are dropped, so "3000E200"
	 * becomes "E200". Leading zeros are then stripped if drop_0_from_scan_data is set, or else if
	 * the posting format equals the third entry of DATA_POSTING_FORMAT_LIST.
	 */
	private String tagDataModification(String data) {
		SdmHandler.gLogger.putt(
				"A9UHFReader.tagDataModification  data =%s\n", data);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean isIncludeID = pref.getBoolean(
				"include_id_to_scan_data", false);
		boolean isDrop0 = pref.getBoolean("drop_0_from_scan_data",
				false);
		String newData = data;

		if (!isIncludeID) {
			// IDs of 4 or fewer characters are kept whole.
			if (data != null && data.length() > 4) {
				newData = data.substring(4);
				SdmHandler.gLogger.putt(
						"A9UHFReader.tagDataModification newData =%s\n",
						newData);
			}
		}

		if (newData != null && isDrop0) {
			// The lookahead keeps a final zero: "0012" becomes "12", and "000" becomes "0", not
			// empty.
			newData = newData.replaceFirst("^0+(?!$)", "");
			SdmHandler.gLogger
					.putt("A9UHFReader.tagDataModification drop_leading_0_from_scan_data  =%s\n",
							newData);
		} else if (newData != null
				&& pref.getString("built_in_pref_epc_post",
						context.getString(R.string.hex_sdm)).equals(
						Constants.DATA_POSTING_FORMAT_LIST[2])) {
			// Drop leading 0 for ASCII
			newData = newData.replaceFirst("^0+(?!$)", "");
			SdmHandler.gLogger
					.putt("A9UHFReader.tagDataModification Drop leading 0for ASCII  =%s\n",
							newData);

		}

		return newData;

	}


	/**
	 * When is_post_certain_epc_length is set, this keeps only the last N characters; for N = 8,
	 * "E2003412ABCD5678" becomes "ABCD5678". A value of "0" means full length, an unparsable value
	 * returns the input unchanged, and an ID no longer than N is kept whole.
	 */
	private String setEPCSizeFromEnd(String tagID){ //if customer wants only part of EPC
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		String tagIDmodifiedForSize = tagID;
		boolean setEpcDataLength = pref.getBoolean(
				"is_post_certain_epc_length", false);

		if(setEpcDataLength){
			int length = -1;
			String clength =
					pref.getString("pref_epc_data_length", "0"); //default full length

			SdmHandler.gLogger
					.putt("A9UHFReader.tagDataModification epcLength =%s\n",
							clength);

			if(!clength.equals("0")){
				try{
					length = Integer.parseInt(clength);
				}catch (NumberFormatException e) {
					SdmHandler.gLogger
							.putt("A9UHFReader.setEPCSizeFromEnd can't parse value\n");
					return tagIDmodifiedForSize;
				}

				if(tagID != null && length != -1 && tagID.length() > length){ //cut tag id from end on sdm side

					tagIDmodifiedForSize = tagID.substring(tagID.length() - length,
							tagID.length());
					SdmHandler.gLogger
							.putt("A9UHFReader.can't setEPCSizeFromEnd\n");

				}else{
					SdmHandler.gLogger
							.putt("A9UHFReader.can't setEPCSizeFromEnd\n");
				}
			}else{
				SdmHandler.gLogger
						.putt("A9UHFReader setEPCSizeFromEnd length set to FULL\n");
			}
		}
		return tagIDmodifiedForSize;
	}


	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SdmHandler.gLogger.putt(
					"A9UHFReader:BroadcastReceiver. Action: %s\n", action);
			if (action.equals("seuic.android.scanner.key_down")) {
				int key = intent.getIntExtra("key", -1);
				SdmHandler.gLogger.putt("A9UHFReader:ACTION_KEY_DOWN %d\n",
						key);
				// Only key code 250 with wake-up enabled produces the local "SeuicKeyService.wake
				// up" broadcast; other keys are just logged.
				if (isWakeUpEnable && key == 250) {
					// send broadcast
					SdmHandler.gLogger
							.putt("A9UHFReader:send wake up local broadcast\n");
					Intent i = new Intent("SeuicKeyService.wake up");
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}
			}

		}
	};

	/**
	 * Polls the Handler every 100 ms until mInventoryStart is false. An interrupt during sleep is
	 * printed, and the loop then re-checks the flag.
	 */
	private class InventoryRunable implements Runnable {
		@Override
		public void run() {
			while (mInventoryStart) {
				Message msg = Message.obtain();
				msg.what = 1;
				if (handler != null)
					handler.sendMessage(msg);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Created without an explicit Looper, so messages run on the looper of the thread that
	 * constructs this reader. Both getTagIDs and the write-result callback run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				synchronized (this) {
					mEPCList = mDevice.getTagIDs();
				}
				postEpcList(mEPCList);
				break;
			case 2:
				if (msg.arg1 == 1) {
					writeTagDataResult(true);
				} else {
					writeTagDataResult(false);
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void startConstantTriggerScan() {
		// Returns early if the device is missing or a polling thread is still alive, so two
		// pollers never run at once.
		if (mDevice == null
				|| (mInventoryThread != null && mInventoryThread.isAlive())) {
			SdmHandler.gLogger.putt("A9UHFReader.Thread not null\n");
			return;
		}
		if (mDevice.inventoryStart()) {
			SdmHandler.gLogger.putt("A9UHFReader.RfidInventoryStart sucess.\n");

			mInventoryStart = true;
			// A new Thread is made on every start because a finished Thread cannot be restarted.
			mInventoryThread = new Thread(mInventoryRunable);
			mInventoryThread.start();

		} else {
			SdmHandler.gLogger.putt("A9UHFReader.RfidInventoryStart faild.\n");

		}
	}

	@Override
	protected void stopTriggerScan() {
		if (mDevice != null) {
			// The flag is cleared before the interrupt, so the woken loop sees false and exits;
			// then inventoryStop halts the hardware.
			mInventoryStart = false;
			if (mInventoryThread != null) {
				mInventoryThread.interrupt();
				mInventoryThread = null;
			}
			SdmHandler.gLogger.putt("A9UHFReader.begin stop!!\n");

			if (mDevice.inventoryStop()) {
				SdmHandler.gLogger.putt("A9UHFReader.end stop!!\n");

			} else {
				SdmHandler.gLogger.putt("A9UHFReader.RfidInventoryStop faild.\n");

			}
		}
	}

	@Override
	protected int getPower() {
		int power = 0;
		if (mDevice != null) {
			power = mDevice.getPower();
			// The device returning 0 is logged as a failure but is still returned.
			if (power == 0) {
				SdmHandler.gLogger.putt("A9UHFReader.RfidGetPower faild.\n");
			}
			SdmHandler.gLogger.putt("A9UHFReader.power: %d\n", power);
		}
		return power;
	}

	@Override
	protected void setPower(int p) {
		if (mDevice != null) {
			SdmHandler.gLogger.putt("A9UHFReader.setPower： %d\n", p);
			// Values outside 0..30 become 30, so both 35 and -1 set 30.
			if (p < 0 || p > 30) {
				p = 30;
				SdmHandler.gLogger.putt(
						"A9UHFReader.setPower. updated to： %d\n", p);
			}
			// power is stored before the device call, so it keeps the new value even if setPower
			// fails.
			power = p;
			if (!mDevice.setPower(p)) {
				SdmHandler.gLogger.putt("A9UHFReader.RfidSetPower faild.\n");
			}
		}
	}

	@Override
	protected boolean isReaderPresent() {
		return mDevice != null;
	}

	@Override
	protected int getType() {
		// Same type code 6 that this reader passes to postScanData.
		return 6;
	}

	@Override
	protected String getFirmwareVersion() {
		String version = "";
		if (mDevice == null) {
			return version;
		} else {
			version = mDevice.getFirmwareVersion();
			if (version != null && version != "") {
				SdmHandler.gLogger.putt("A9UHFReader.version: %s\n", version);
			} else {
				// A null version from the device becomes the empty string.
				version = "";
			}
		}
		return version;
	}

	@Override
	protected int getTriggerScanKeyCode() {
		int resultCode = triggerScanKeyCode;

		return resultCode;
	}

	@Override
	protected void setTriggerScanKeyCode(int triggerScanKeyCode) {
		this.triggerScanKeyCode = triggerScanKeyCode;
	}

	@Override
	protected void setConstantRead(boolean key) {
		
	}

	@Override
	protected void CModeCommand(boolean key) {
		SdmHandler.gLogger.putt("A9UHFReader [bBuiltItReady:%B] CModeCommand: %B\n",bBuiltItReady, key);
		// true starts continuous inventory and false stops it, using the same paths as trigger
		// scanning.
		if (key) {
			startConstantTriggerScan();
		} else {
			stopTriggerScan();
		}
	}

	@Override
	protected void setWakeUp(boolean key) {
		SdmHandler.gLogger.putt("A9UHFReader  setWakeUp %b\n", key);
		isWakeUpEnable = key;
	}

	@Override
	protected String getTemperature() {
		String temper = "";
		if (mDevice == null) {
			return temper;
		} else {
			temper = mDevice.getTemperature();
			if (temper != null && temper != "") {
				SdmHandler.gLogger.putt("A9UHFReader.temperature: %s\n", temper);
			} else {
				SdmHandler.gLogger.putt("A9UHFReader.RfidGetTemperature faild.\n");
				temper = "";
			}
		}
		return temper;
	}

	@Override
	protected String getRegion() {
		String region = "";
		if (mDevice == null) {
			return region;
		} else {
			region = mDevice.getRegion();
			if (region == null) {
				SdmHandler.gLogger.putt("A9UHFReader.RfidGetRegion faild.\n");
				region = "";
			} else {
				SdmHandler.gLogger.putt("A9UHFReader.region: %s\n", region);
			}
		}

		return region;
	}

	@Override
	protected boolean setRegion(String region) {
		boolean result = false;
		if (mDevice == null) {
			return false;
		} else {
			if (region == null || region.length() == 0) {
				// A null or empty region falls back to "FCC".
				region = "FCC";
			}
			result = mDevice.setRegion(region);
			if (!result) {
				SdmHandler.gLogger.putt("A9UHFReader.RfidSetRegion faild.\n");
			}
		}
		return result;
	}

	public void ReadTagData(byte[] tagIDData, byte[] res, int bank, int offset,
			int dataLen, byte[] password) {
		SdmHandler.gLogger.putt("A9UHFReader.ReadTagData.\n");
		// Forwards every argument unchanged to the device, with only a log line.
		mDevice.readTagData(tagIDData, res, bank, offset, dataLen, password);
	}

	@Override
	public void writeEPCTagData(final byte[] tagIDData, final byte[] dataTowrite) {
		// These logged values match the literal bank 1 and offset 4 passed to writeTagData below.
		int bank = 1;
		int startOffset = 4;
		int dataSize = dataTowrite.length;
		SdmHandler.gLogger
				.putt("A9UHFReader.EPC bank  =%d, address = %d, data length = %d\n",
						bank, startOffset, dataSize);
		SdmHandler.gLogger.putt("A9UHFReader.writeEPCTagData.\n");
		// Four zero bytes are used as the access password.
		final byte[] password = { 0x00, 0x00, 0x00, 0x00 };
		// The write runs off the caller's thread; its result returns as message 2 with arg1 1 for
		// success and 0 for failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = mDevice.writeTagData(tagIDData, password, 1, 4,
						dataTowrite.length, dataTowrite);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = ret ? 1 : 0;
				if (handler != null)
					handler.sendMessage(msg);
			}
		}).start();

	}

	private void writeTagDataResult(boolean mWritingResult) {
		SdmHandler.gLogger.putt("DeviceHandler.writeResult %b:\n", mWritingResult);
		BuiltInReaderSettingsFragment.postWriteTagResult(mWritingResult);
	}
	
	/**
	 * Stops partway through a batch once continuous mode is turned off, so later IDs in that list
	 * are dropped. Entries with null or empty IDs are logged and skipped.
	 */
	void postEpcList(List<EPC> epcs) {
		for (int i = 0; i < epcs.size(); i++) {
	       if(mInventoryStart == false){
	    	   SdmHandler.gLogger
				.putt("A9UHFReader.postEpcList Cmode is stopped so we no need more scan data\n");
	    	   break;
	       }
			EPC epc = epcs.get(i);
			if (epc.getId() != null && epc.getId().length() > 0) {
				SdmHandler.gLogger.putt("A9UHFReader.postEpcList %s\n",
						epc.getId());
				
				if (BuiltInReaderSettingsFragment.waitingForTag) {
					postScanData(6, epc.getId());
				} else {
					postScanData(6,
							setEPCSizeFromEnd(formatEPCData(tagDataModification(epc.getId()))));
				}
			} else
				SdmHandler.gLogger.putt("A9UHFReader.postEpcList empty\n");

		}
	}

}
