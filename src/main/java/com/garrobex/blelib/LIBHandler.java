/*
 * Bridges an Android app and a bound BLEService: it checks requests, packs them into Message
 * bundles for the service, and turns the service's replies into calls on registered LIBCallbacks
 * and LIBCallbacksScanner listeners. init() finds the adapter, builds a BLEDevicesScanner and
 * binds the service. onServiceConnected stamps a time-based client id, and BleCmdProcData uses it
 * to drop replies meant for another binding, running each matching reply on the UI thread of the
 * Activity given as context. ListConnectedDevice is filled and emptied from the service's state
 * messages and is the local registry that connect, read, write and notify commands check before
 * sending. For TruConnect devices, getTruBleName, ProcData and ParseResBle run a step-by-step name
 * read whose progress lives in each device's TruStatus, guarded by a 6.5 second timeout.
 */
package com.garrobex.blelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garrobex.blelib.truconnect.TruCommands;
import com.garrobex.blelib.truconnect.TruconnectParser;
import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Scanner events reach this class through iBLEScanner and go to LIBCallbacksScanner clients;
 * events from the service go to LIBCallbacks clients.
 */
@SuppressLint("NewApi")
public class LIBHandler implements LIBHandlerAPI, LIBHandlerAPIscanner, LIBHandlerAPItruconnect, iBLEScanner {
	private final static String TAG = BLEService.class.getSimpleName();
	/**
	 * Static, so one logger is shared by every LIBHandler and, through onServiceConnected, by the
	 * bound service; setLogger replaces it for all of them.
	 */
	public static Logger gLogger = new Logger();
	/**
	 * Shared with BLEDevicesScanner, which fills it during a scan, and handed to scanner clients
	 * with each found device.
	 */
	BLEDeviceList mScanList;
	BLEDevicesScanner mDeviceScanner;
	ArrayList<LIBCallbacks> LIBCallbacksList;
	ArrayList<LIBCallbacksScanner> LIBCallbacksScannerList;
	/**
	 * Devices treated as connected: added only when the service reports MSG_ACTION_STATE status 3,
	 * and removed on status 0, 1 or 4, on a GATT error, or when the service goes away.
	 */
	ArrayList<BLEDevice> ListConnectedDevice;
	LIBCallbacksScanner callbacks_scannerfn;
	LIBCallbacks callbacksfn;
	Calendar Cal;
	/**
	 * Replaced by the wall-clock millisecond time at each onServiceConnected and passed to the
	 * service; replies carrying a different id are ignored in BleCmdProcData.
	 */
	long CurrentID=1;	// current client ID
	private BluetoothAdapter mBluetoothAdapter;
	Context mContext;
	
	BLEService mBleServiceBinder;
	/**
	 * True between onServiceConnected and a disconnect, stop or unbind; SendMessToBLEservice
	 * silently drops messages while it is false.
	 */
	boolean mIsBound;
	BLEService.BLEBinder bleBinder;
	/**
	 * Address whose name read the rWaitingBleName timeout will fail; only one address is held, so
	 * a second getTruBleName moves the timeout to the newer device.
	 */
	String AdressBleName = ""; 

	/**
	 * Steps of the TruConnect name read: they are the values reported through onTruBleName and,
	 * for 0 to 5, the TruStatus stored on a BLEDevice. SEND_CMD is 2 and READ_NAME is 3.
	 */
	public static final int BLENAME_FAILED 		= 0,
					BLENAME_START 		= 1,
					BLENAME_READ_NAME 	= 3,
					BLENAME_SEND_CMD 	= 2,
					BLENAME_RECEIVED	= 4,
					BLENAME_SEND_STREAM	= 5,
					BLENAME_FINISHED	= 6,
					BLENAME_BAD_RESULT	= 7;
	/**
	 * Has no entry in strBLENAME, so getStatusBLENAME(8) yields INVALID_STATE.
	 */
	public static final int BLENAME_RETRY 		= 8;
	
	
	/**
	 * Built with the no-argument Handler, so it posts to the Looper of the thread that ran the
	 * constructor; it only carries the name-read timeout.
	 */
	private Handler mHandlerBleName;

		

	/**
	 * Class constructor
	 * @param scanList
	 */
	LIBHandler(BLEDeviceList scanList) {
		gLogger.putt("LIBHandler:constructor\n");
		Log.d(TAG, "LIBHandler:constructor");
		mScanList=scanList;
		ListConnectedDevice = new ArrayList<BLEDevice>();
		LIBCallbacksList = new ArrayList<LIBCallbacks>();
		LIBCallbacksScannerList = new ArrayList<LIBCallbacksScanner>();
		mHandlerBleName = new Handler();	
	}
	
	/**
	 * Indexed by BLENAME_* value in numeric order, so index 2 is SEND_CMD and index 3 is READ_NAME
	 * even though the constants are declared in another order.
	 */
	static public final String[] strBLENAME = {
			"BLENAME_FAILED",
			"BLENAME_START",
	 		"BLENAME_SEND_CMD",	
			"BLENAME_READ_NAME",
	 		"BLENAME_RECEIVED",	
	 		"BLENAME_SEND_STREAM",	
	 		"BLENAME_FINISHED",
	 		"BLENAME_BAD_RESULT"	};

	public static String getStatusBLENAME(int status) {
		// Out-of-table values such as -1 or 8 return a fixed string instead of throwing
		// ArrayIndexOutOfBoundsException.
		if (status < 0 || status >= strBLENAME.length)
			return "INVALID_STATE";
		return strBLENAME[status]; 
	}	

	
	
	/**
	 * Register callback funk
	 * @param pComeAddressArg --  pointer to new callback function
	 */
	@Override
	public void SetCallbacksScanner (LIBCallbacksScanner pComeAddressArg) {
		int list_size = LIBCallbacksScannerList.size();
		gLogger.putt("LIBHandler:SetCallbacksScanner1. Clients:%d \n", list_size);
		// Clearing first keeps at most one scanner client: a new registration replaces the
		// previous one instead of adding to it.
		LIBCallbacksScannerList.clear();
		LIBCallbacksScannerList.add(pComeAddressArg);
		list_size = LIBCallbacksScannerList.size();
		gLogger.putt("LIBHandler:SetCallbacksScanner2. Clients:%d \n", list_size);
	}
	
	@Override
	public void UnregisterCallbacksScanner(LIBCallbacksScanner pComeAddressArg ) {
		LIBCallbacksScannerList.remove(pComeAddressArg);
	}	
	
	/**
	 * Fans scanner events out to LIBCallbacksScannerList: cmd 1 is a found device with its RSSI, 2
	 * is the end of a scan, and 3 is an error whose message string is what the client receives.
	 */
	private void SendCallbackCmdToClient(final int cmd, final Object arg1, final Object arg2) {
		int list_size = LIBCallbacksScannerList.size();
		gLogger.putt("LIBHandler:SendCallbackCmdToClient.  Clients:%d  CMD:%d\n", list_size, cmd);
		for (LIBCallbacksScanner pCallb : LIBCallbacksScannerList) {
			switch (cmd) {
			case 1: pCallb.onFoundBLEDevice((BluetoothDevice)arg1,(Integer)arg2, mScanList); break;
			case 2: pCallb.onScanFinished(); break;
			case 3: 
				int error_code = (Integer)arg1;
				pCallb.onErrorScanner ((String)arg2); 
				break;
			default: break;			
			} 
		}		
	}	
	
		
	/**
	 * Internal codes for SendCallbackScannerCmdToClient; each maps to one LIBCallbacks method, and
	 * callers pick arg1 and arg2 to match that method's parameters.
	 */
	static final int CMD_REGISTRED_IN_SERVICE 	= 1,
					CMD_ON_BLE_SERVICE_CONNECTED 	= 2,
					CMD_ONSERVICEDISCONNECTED =3,
					CMD_ON_CONNECTION_STATUS 	= 4,
					CMD_ON_CHARACTERISTICS 	= 5,
					CMD_ON_DATA_READ 	= 6,
					CMD_ON_DATA_WRITE 	= 7,					
					CMD_ON_TRU_BLENAME 	= 8,
					CMD_ON_NOTIFICATION 	= 9,
					CMD_ON_ERROR = 0;
	
	
	/**
	 * Register callback funk
	 * @param pComeAddressArg --  pointer to new callback function
	 */
	@Override
	public void SetCallbacks (LIBCallbacks pComeAddressArg) {
		int list_size = LIBCallbacksList.size();
		gLogger.putt("LIBHandler:SetCallbacks1. Clients:%d \n", list_size);
		// As with scanner clients, the list is cleared so the newest LIBCallbacks is the only one
		// notified.
		LIBCallbacksList.clear();
		LIBCallbacksList.add(pComeAddressArg);
		list_size = LIBCallbacksList.size();
		gLogger.putt("LIBHandler:SetCallbacks2. Clients:%d \n", list_size);		
	}
	
	@Override
	public void UnregisterCallbacks(LIBCallbacks pComeAddressArg ) {
		LIBCallbacksList.remove(pComeAddressArg);
		int list_size = LIBCallbacksList.size();
		gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d\n", list_size);
	}
	
	/**
	 * Delivers service events to LIBCallbacksList, not to scanner clients. For CMD_ON_TRU_BLENAME
	 * arg1 is a BLENAME_* step and arg2 a name or code string; for CMD_ON_ERROR arg1 is a numeric
	 * code, 8 for GATT errors and 9 for connection or characteristic failures in this class.
	 */
	private void SendCallbackScannerCmdToClient(final int cmd, final String MacAddress, final Object arg1, final Object arg2) {
		int list_size = LIBCallbacksList.size();
		gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d [%s] CMD:%d\n", list_size, MacAddress, cmd);
		for (LIBCallbacks pCallb : LIBCallbacksList) {
			switch (cmd) {
			case CMD_REGISTRED_IN_SERVICE: 		pCallb.RegistredInService(); break;
			case CMD_ON_BLE_SERVICE_CONNECTED:	pCallb.onBLEServiceConnected(); break;
			case CMD_ONSERVICEDISCONNECTED: 	pCallb.onBLEServiceDisConnected(); break;
			case CMD_ON_CONNECTION_STATUS: 		pCallb.onConnectionStatus(MacAddress, (String)arg1, (Integer)arg2); break;
			case CMD_ON_CHARACTERISTICS: 		pCallb.onCharacteristics(MacAddress, (ArrayList)arg1); break;
			case CMD_ON_DATA_READ: 				pCallb.onDataRead (MacAddress, (String)arg1, (byte[]) arg2); break;
			case CMD_ON_ERROR: 					pCallb.onError ( (String)MacAddress, (Integer)arg1,(String)arg2);  break;
			case CMD_ON_DATA_WRITE:				pCallb.onDataWrite(MacAddress, (String)arg1); break;
			case CMD_ON_TRU_BLENAME:			pCallb.onTruBleName(MacAddress,  (Integer)arg1, (String) arg2); break;
			case CMD_ON_NOTIFICATION:			pCallb.onNotification(MacAddress,  (Integer)arg1, (ArrayList) arg2); break;
			default: break;			
			} 
		}		
	}
	
	
	/*****************************************************************************
	 * Инициализация блютуз.  GATT сервиса
	 *****************************************************************************/
	@Override
	public int init(final Context mycontext) {
		// Returns 0 on success, 2 below API 18 (where the BLE API is absent) or with no
		// BluetoothManager, 3 with no adapter, 5 when binding fails. The context must be an
		// Activity, because replies are later posted through runOnUiThread after casting mContext.
		int ret = 0;
		mContext = mycontext;
		gLogger.putt("LIBHandler:init\n");
		if (Build.VERSION.SDK_INT < 18) {
			ret = 2;
		}
		else {
			// Adapter and scanner are built only once, so calling init again after deinit reuses
			// them and only binds the service again.
			if (mBluetoothAdapter == null) {
				final BluetoothManager bluetoothManager = (BluetoothManager) mycontext.getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) return 2;
				mBluetoothAdapter =bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					return 3;
				}
			}
			if (mDeviceScanner == null) mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this);

			// True only means the bind was requested or scheduled; clients learn the service is
			// ready through onBLEServiceConnected and RegistredInService.
			boolean bRet = bindGattService();
			if (!bRet) {
				ret = 5;
			} else {
				int list_size1 = this.LIBCallbacksList.size();
				int list_size2 = this.LIBCallbacksScannerList.size();
				gLogger.putt("LIBHandler.clear():LIBCallbacksList:%d  LIBCallbacksScannerList:%d\n", list_size1, list_size2);
		
			}
		}
		return ret;
	}


	/**
	 * UnRegister callback. DeInit &GattService
	 */
	@Override
	public void deinit() {
		gLogger.putt("LIBHandler:deinit\n");
		// Unbinding first lets SetviceDisconnected report each connected device as status 0 to the
		// still-registered clients before the lists are cleared.
		unbindGattService();
		LIBCallbacksList.clear();
		LIBCallbacksScannerList.clear();
	}


/*****************************************************************************
 * raw commands
 *****************************************************************************/
	/**
	 * Service disconnected
	 */
	void SetviceDisconnected() {
		// Shared by onServiceDisconnected, MSG_STOP_SERVICE and unbindGattService: marks the
		// binding gone, reports each locally connected device as disconnected, then tells clients
		// the service is lost.
		gLogger.putt("LIBHandler:onServiceDisconnected !!!!\n");
		mIsBound = false;
		ClearAllConnections();
		SendCallbackScannerCmdToClient(CMD_ONSERVICEDISCONNECTED, null, null, null);
	}

	/**
	 * Bind service
	 * @return -- True if succesful, false if not
	 */	
	public boolean bindGattService() {
		boolean bRet;
		gLogger.putt("LIBHandler:bindgattService(). mIsBound=%b\n", mIsBound);
		// If a BLEService is running or still bound, checkIsMyServiceRunning stops it and resets
		// local state; the new bind then runs 100 ms later on a Handler of the calling thread, and
		// true is returned before that bind is tried.
		if (checkIsMyServiceRunning()) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean bRet = connectToService();
					gLogger.putt("LIBHandler:bindgattService().postDelayed 100mc. bRet=%b\n", bRet);
				}
			}, 100);
			bRet = true; //(just waiting for reconnect)
		} else {
			bRet = connectToService();
		}
		gLogger.putt("LIBHandler:bindgattService(). bRet=%b\n", bRet);
		return bRet;
	}


	boolean connectToService() {
		boolean bRet = false;
		Intent gattServiceIntent = new Intent(mContext, BLEService.class);
		try {
			// With flags 0, bindService does not create the service; the startService call below
			// creates it, and the connection callback follows once it runs. A SecurityException
			// leaves bRet false, but startService is still called.
			bRet = mContext.bindService(gattServiceIntent, mConnection, 0);
		} catch (SecurityException e) {
			gLogger.putt("LIBHandler:bindgattService. SecurityException: %s\n", e.getMessage().toString());
		}
		mContext.startService(gattServiceIntent);
		return bRet;
	}


	//****** Check is service already running: ****************************
	boolean checkIsMyServiceRunning() {
		boolean bRet = false;
		boolean bBLEServiceRunning = isMyServiceRunning(mContext, BLEService.class);
		gLogger.putt("++++++++++++++++++ LIBHandler:checkIsMyServiceRunning.bBLEServiceRunning = %B +++++++++++++++++++\n", bBLEServiceRunning);

		// Returns true only when a running service was stopped, which tells bindGattService to
		// delay its bind; a bound flag with no running service only resets local state.
		if (bBLEServiceRunning || mIsBound) {
			if (bBLEServiceRunning) {
				bRet = true;
				Intent gattServiceIntent = new Intent(mContext, BLEService.class);
				boolean bStopRet = mContext.stopService(gattServiceIntent); 			
				gLogger.putt("LIBHandler:FreeBleResourse.stopService bRet=%b\n", bStopRet);
			}
			FreeBleResourse();
		}
		return bRet;
	}

	
	/**
	 * Drops the connected-device list without any client callbacks, unlike ClearAllConnections.
	 */
	private void FreeBleResourse() {
		gLogger.putt("LIBHandler:FreeBleResourse\n");
		mIsBound = false;
		ListConnectedDevice.clear();
	}
	
	
	private void unbindGattService(){
		gLogger.putt("LIBHandler:Unbind&StopGattService\n");	
		// Does nothing unless bound. releaseResource, unbindService and stopService run only when
		// a service object was obtained; any exception from them is logged, and the callback list
		// is cleared either way.
		if (mIsBound ) {
			mIsBound = false;
			SetviceDisconnected();
			Message msg = Message.obtain(null, 2); // MSG_UNREGISTER_CLIENT
			SendMessToBLEservice(msg);
			try {
				if (mBleServiceBinder != null) {
					mBleServiceBinder.releaseResource();
					mContext.unbindService(mConnection);
					Intent gattServiceIntent = new Intent(mContext, BLEService.class);
					mContext.stopService(gattServiceIntent);				
				}
			} catch (Exception e) {
				gLogger.putt("unbindService exception: %s\n", e.getMessage().toString());
			}
			LIBCallbacksList.clear();
		}
    }

	
	
	private void ClearAllConnections() {
		// Each device gets a disconnect request and a status 0 report before the list is emptied;
		// clearing after the loop rather than during it keeps the for-each iteration valid.
		String strMac = "";
		for (BLEDevice pDev : ListConnectedDevice) {
			strMac = pDev.getAddress();
			disconnect(strMac, false);
			SendCallbackScannerCmdToClient(CMD_ON_CONNECTION_STATUS, strMac, pDev.getName(), 0);
		}
		ListConnectedDevice.clear();
	}	
	
	

	//******************** Create mConnection with service: 
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			gLogger.putt("LIBHandler:onServiceConnected !!!!\n");
			// The binder is cast to BLEService.BLEBinder; the fresh millisecond id is handed to
			// the service together with mBleInterface so replies to this binding can be told
			// apart.
			mIsBound = true;
			mBleServiceBinder = ((BLEService.BLEBinder) binder).getService();
	        if (mBleServiceBinder != null) {
	        	Cal = Calendar.getInstance();
	        	CurrentID = Cal.getTimeInMillis();
	        	gLogger.putt("LIBHandler:Set client ID: %d\n", CurrentID );
	        	mBleServiceBinder.SetDeviceHandlerInterface(mBleInterface, CurrentID);
	        	mBleServiceBinder.setLogger(gLogger);
	            gLogger.putt("DeviceHandler. onServiceConnected\n");
	        } else {
	        	gLogger.putt("LIBHandler. BleServiceBinder == null !!!\n");
	        }
			// Clients hear of the connection first; when a message with what 1 comes back through
			// BleCmdProcData, it becomes RegistredInService.
			SendCallbackScannerCmdToClient(CMD_ON_BLE_SERVICE_CONNECTED, null, null, null);
			// Register our client:
			Message msg = Message.obtain(null, 1); // MSG_REGISTER_CLIENT
			SendMessToBLEservice(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			gLogger.putt("LIBHandler:onServiceDisconnected\n");
			SetviceDisconnected();
		}
	};

	/**
	 * Class that has an interface for receiving data from Service with a wide range of teams
	 *
	 */
	BleServiceCmdHandlerInterface mBleInterface = new BleServiceCmdHandlerInterface() {

		@Override
		public void BleCmdProcData(final Message msg) {
			final Bundle data = msg.getData();
			final String address =data.getString("address"); 
			final int status = data.getInt("status");
			final String status_message = data.getString("info");
			final byte[] raw_buf = data.getByteArray("data");
			// Fields are read before the id check and any may be absent for a given message; a
			// missing id defaults to 0, which does not match CurrentID, so such a reply is
			// dropped.
			final long ClientID =  data.getLong("id", 0);
			
			if (ClientID != CurrentID) {
				gLogger.putt("LIBHandler:Wrong ID: our id=%d, recieved id=%d\n", CurrentID, ClientID);
			} else  {
				// The cast requires init to have received an Activity; the switch runs on its UI
				// thread, so client callbacks for service replies are delivered there.
				Activity a = (Activity)mContext;
				a.runOnUiThread(new Runnable() {public void run() {
						switch (msg.what) {
						case 1: // MSG_REGISTER_CLIENT
							gLogger.putt("LIBHandler:MSG_REGISTER_CLIENT\n");
							SendCallbackScannerCmdToClient(CMD_REGISTRED_IN_SERVICE, null, null, null); 
							break;
						case 2: // MSG_UNREGISTER_CLIENT
							gLogger.putt("LIBHandler:MSG_UNREGISTER_CLIENT\n");							
							break;
						case 106:
							gLogger.putt("LIBHandler:STATE_SERVICES_DISCOVERED\n"); 
							break;
						// Both 107 and 108 go through ProcData, which decides whether the bytes
						// belong to a TruConnect name read or reach the client as onDataRead.
						case 107: // MSG_ACTION_DATA_AVAILABLE_READ
							gLogger.putt("LIBHandler:MSG_ACTION_DATA_AVAILABLE_READ\n");
							ProcData(address, status_message, raw_buf);
							break;
						case 108: 
							ProcData(address, status_message, raw_buf);
							break;
						case 109: // MSG_ACTION_GATT_CHARACTERISTIC_WRITE
							gLogger.putt("LIBHandler:MSG_ACTION_GATT_CHARACTERISTIC_WRITE\n");
							// Write confirmations are hidden from the client while a name read is
							// in TruStatus 1 to 3, because those writes belong to the name-read
							// sequence.
							if (!isReadingBLEname(address)) 
								SendCallbackScannerCmdToClient(CMD_ON_DATA_WRITE, address, status_message, null);
							break;
						case 110: // MSG_ACTION_DATA_DESCRIPTION_WRITE
							gLogger.putt("LIBHandler:MSG_ACTION_DATA_DESCRIPTION_WRITE\n");
							break;
						case 111: // MSG_ON_READ_CHARACTERISTICS
							gLogger.putt("LIBHandler:MSG_ON_READ_CHARACTERISTICS\n");							
							if (data != null) {
								// A non-empty list is stored on the device if it is in the
								// connected list and then forwarded; an empty or missing list is
								// reported as error 9 and the device is disconnected.
								ArrayList g_serv = (ArrayList) data.getSerializable("CharacteristicsList");
								if (g_serv != null && g_serv.size()!= 0) {
									BLEDevice pDev = getBleDevice(address);
									if (pDev!=null) pDev.setServiceCharacteristic(g_serv); 
									SendCallbackScannerCmdToClient(CMD_ON_CHARACTERISTICS, address, g_serv, null); 
								} else {
									gLogger.putt("LIBHandler:Couldn't read characteristics\n");
									SendCallbackScannerCmdToClient(CMD_ON_ERROR, address, 9, "Couldn't read characteristics");
									disconnect(address, false);
								}								
							}
							break;
						case 103: // MSG_ACTION_GATT_ERROR
							gLogger.putt("LIBHandler:MSG_ACTION_GATT_ERROR: %d\n", status);
							// A GATT error drops the device locally before clients get error 8
							// with the service's message.
							RemoveDeviceFromList(address);
							SendCallbackScannerCmdToClient(CMD_ON_ERROR, address, 8, status_message);
							break;
						case 112: // MSG_CONNECTION_ERROR
							gLogger.putt("LIBHandler:MSG_CONNECTION_ERROR\n");
							SendCallbackScannerCmdToClient(CMD_ON_ERROR, address, 9, status_message);
							break;
						case 113: // MSG_RESULT_OF_COMMAND
						{
							// Only the address, type and status reach the log below and nothing is
							// forwarded to clients; values() indexing throws if cmd_type lies
							// outside the enum.
							String s_address = data.getString("address");
							BLEcmdType cmd_type = BLEcmdType.values()[data.getInt("cmd_type")]; 
							int cmd_status = data.getInt("status"); 
							String cmd_erorr_message = data.getString("error_message");
							String cmd_charact = data.getString("characteristic");
							String cmd_data_str = data.getString("data_str");							
							boolean cmd_data_bool = data.getBoolean("data_bool");
							byte[] cmd_bt = data.getByteArray("data_bytes");
							ByteBuffer cmd_bt1 = null;
							if (cmd_bt != null) cmd_bt1 = ByteBuffer.wrap(cmd_bt); 
							gLogger.putt("LIBHandler:MSG_RESULT_OF_COMMAND:\n[%s] type:%d status:%d\n", s_address, cmd_type.ordinal(), cmd_status);
						}
							break;
						case 11: // MSG_STOP_SERVICE
							gLogger.putt("LIBHandler:MSG_STOP_SERVICE\n");
							SetviceDisconnected(); 
							mIsBound = false; 
							break;
						case 114: // MSG_ACTION_STATE
							gLogger.putt("LIBHandler:MSG_ACTION_STATE Status:%d\n", status);
							// State changes are handled only while a LIBCallbacks client is
							// registered, so with no client the connected list is not updated
							// either.
							if (LIBCallbacksList.size() > 0) {
								boolean bUpdateStatus = true; 
								BLEDevice pDev = getBleDevice(address);
								switch (status) {
									// Status 0 and 1 remove the device, 3 adds a new BLEDevice
									// named by the info string, and 4 removes it but is not
									// reported when the device was never listed; any other status
									// is only forwarded.
									case 0:
									case 1:
										RemoveDeviceFromList(address);
										break;
									case 3: {
										BLEDevice newDev = new BLEDevice(address, status_message);
										ListConnectedDevice.add(newDev);
										newDev.setConnectionStatus(status); 
										break;
									}
									case 4:	
										if (pDev==null) {
											gLogger.putt("--- LIBHandler:STATE_CONNECTION_LOST when device not connected\n");
											bUpdateStatus = false;
										}
										RemoveDeviceFromList(address);
										break;
									default: break;									
								}
								if (bUpdateStatus) SendCallbackScannerCmdToClient(CMD_ON_CONNECTION_STATUS, address, status_message, status);
							}
							break;
						case 115: // MSG_NOTIFICATION_OF_CONNECT
							// Forwards the service status and the serialized devices list as
							// onNotification; cound_device is only logged.
							if (data!=null) {
								int cound_device =  data.getInt("cound_device", 0);
								gLogger.putt("LIBHandler:MSG_NOTIFICATION_OF_CONNECT. status=%d cound_device=%d\n", status, cound_device);
								ArrayList listAddress = (ArrayList)data.getSerializable("devices");
								SendCallbackScannerCmdToClient(CMD_ON_NOTIFICATION, address, status, listAddress);
							}							
							break;
						default: break; 
						}
				}});
			}
		}
	};
	
		

/*****************************************************************************
 * Интерфейс +передача инструкций на сервис
 *****************************************************************************/	
	// Scanner API:
	@Override
	public void onSFoundBLEDevice(final BluetoothDevice device, final int rssi) {
		// The three scanner callbacks from BLEDevicesScanner are relayed unchanged to scanner
		// clients as codes 1, 2 and 3.
		SendCallbackCmdToClient(1, device, rssi);	
	}

	@Override
	public void onSFinishedScann() {
		SendCallbackCmdToClient(2, null, null);		
	}

	@Override
	public void onSError(final int error_code, final String error_message) {
		SendCallbackCmdToClient(3, error_code, error_message);
		
	}
	
	@Override
	public boolean isScanning() {
		if (mDeviceScanner != null) return mDeviceScanner.isScanning();
		return false;
	}
	
	@Override
	public boolean startBLEScan() {
		// Each scan call returns false while init has not built the scanner.
		if (mDeviceScanner == null) return false; 
		return mDeviceScanner.scanLeDevice(true);
	}
	

	@Override
	public boolean startBLEScan(final long PeriodScannerMs) {
		if (mDeviceScanner == null) return false; 
		return mDeviceScanner.scanLeDevice(true, PeriodScannerMs);
	}
	
	@Override
	public boolean stopBLEScan() {
		if (mDeviceScanner != null) return mDeviceScanner.scanLeDevice(false);	
		return false;
	}

/*****************************************************************************
 * commands to service
 *****************************************************************************/
	// commands to service:
	private void SendMessToBLEservice(Message msg) {
		// Messages are dropped, not queued, while unbound, so the command methods can return 0
		// even though nothing reached the service.
		if (mIsBound ) 
			mBleServiceBinder.IncomingProc(msg);
	}

	/**
	 * Connects to BLE device by it MAC address 
	 * @param MacAddress --
	 * @return --  BTRSConnectionStatus
	 */
	@Override
	public int connect(final String MacAddress, final boolean autoReconnect) {
		// Returns 1 for a null address or one that is not 17 characters long, such as
		// AA:BB:CC:DD:EE:FF; 6 when it is already in ListConnectedDevice; otherwise 0 after
		// sending. The device is added only once the service reports state 3.
		int ret = 0;
		gLogger.putt("LIBHandler:connect to [%s] reconnect=%B\n", MacAddress, autoReconnect);
		if ((MacAddress == null) || (MacAddress.length() != 17)) 
			ret = 1;
		else {
			if (isDeviceConnected(MacAddress))	ret = 6;
			else {
				Message msg = Message.obtain(null, 3);
				Bundle bundle = new Bundle(); 
				bundle.putString("DeviceAddress", MacAddress); 
				bundle.putBoolean("autoReconnect", autoReconnect);
				msg.setData(bundle);
				SendMessToBLEservice(msg);								
			}
		}
		return ret;
	}

	@Override
	public void setAutoConnect(final String MacAddress, final boolean autoReconnect) {
		gLogger.putt("LIBHandler:setAutoConnect [%s] reconnect=%B\n", MacAddress, autoReconnect);
		// Unlike connect, no address check is made and no result returned; the flag goes straight
		// to the service.
		Message msg = Message.obtain(null, 12);
		Bundle bundle = new Bundle(); 
		bundle.putString("DeviceAddress", MacAddress); 
		bundle.putBoolean("autoReconnect", autoReconnect);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
	}	
	
	@Override
	public int disconnect(final String MacAddress, final boolean disableTxNotification) {
		int ret = 0;
		gLogger.putt("LIBHandler:disconnect from [%s]\n", MacAddress);
		// Only the address format is checked, not the connected list, so ClearAllConnections can
		// call it for every entry.
		if ((MacAddress == null) || (MacAddress.length() != 17)) 
			ret = 1;
		else {
			Message msg = Message.obtain(null, 4);
			Bundle bundle = new Bundle(); 
			bundle.putString("DeviceAddress", MacAddress); 
			bundle.putBoolean("disableTxNotification", disableTxNotification);
			msg.setData(bundle);
			SendMessToBLEservice(msg);
		}
		return ret;
	}

	@Override
	public int writeData(final String MacAddress, final String characteristic, final String data) {
		int ret = 0;
		gLogger.putt("LIBHandler:writeDataS [%s] %s\n", MacAddress, data);
		// Codes: 1 for a bad address or empty characteristic id, 4 when the device is not in
		// ListConnectedDevice, 0 once the message is handed on; the data string itself is not
		// checked.
		if ((MacAddress == null) || (MacAddress.length() != 17) || (characteristic == null) || (characteristic.length()<1)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else {
				Message msg = Message.obtain(null, 8);
				Bundle bundle = new Bundle();
				bundle.putString("DeviceAddress", MacAddress); 
				bundle.putString("Characteristic", characteristic);
				bundle.putString("data", data);
				msg.setData(bundle);				
				SendMessToBLEservice(msg);
			}
		}
		return ret;
	}

	@Override
	public int writeData(final String MacAddress, final String characteristic, final ByteBuffer data) {
		int ret = 0;
		gLogger.putt("LIBHandler:writeDataB [%s]\n", MacAddress);
		if ((MacAddress == null) || (MacAddress.length() != 17) || (characteristic == null) || (characteristic.length()<1)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else {
				Message msg = Message.obtain(null, 9);
				Bundle bundle = new Bundle(); 
				bundle.putString("DeviceAddress", MacAddress); 
				bundle.putString("Characteristic", characteristic);
				// array() sends the whole backing array regardless of position and limit, and
				// needs an array-backed ByteBuffer.
				bundle.putByteArray("data", data.array());
				msg.setData(bundle);				
				SendMessToBLEservice(msg);
			}			
		}
		return ret;
	}

	@Override
	public int readData(final String MacAddress, final String IDCharact) {
		int ret = 0;
		// lookup is used only to print a readable characteristic name, falling back to the raw id.
		gLogger.putt("LIBHandler:readData [%s] from %s\n", MacAddress, BLEGattAttributes.lookup(IDCharact, IDCharact));
		if ((MacAddress == null) || (MacAddress.length() != 17) || (IDCharact == null) || (IDCharact.length()<1)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else {
				Message msg = Message.obtain(null, 7);
				Bundle bundle = new Bundle(); 
				bundle.putString("DeviceAddress", MacAddress); 
				bundle.putString("Characteristic", IDCharact);
				msg.setData(bundle);
				SendMessToBLEservice(msg);				
			}		
		}
		return ret;
	}

	@Override
	public int readMode(final String MacAddress) {
		int ret = 0;
		if ((MacAddress == null) || (MacAddress.length() != 17)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else 
				readData(MacAddress, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
		}
		return ret;
	}	

	@Override
	public int writeMode(final String MacAddress, final int mode_num) {
		int ret = 0;
		if ((MacAddress == null) || (MacAddress.length() != 17)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else {
				// Only the low 8 bits of mode_num are sent: 3 becomes the byte 0x03, and 256 would
				// become 0x00.
				ByteBuffer buf = ByteBuffer.wrap(new byte[] { (byte) mode_num });
				writeData(MacAddress, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", buf);
			}
		}
		return ret;
	}	
	
	@Override
	public int setNotify(final String MacAddress, final String IDCharact, boolean enabled) {
		// ret starts at 1 and becomes 0 only after the message is sent; the other codes match
		// readData.
		int ret = 1;
		if ((MacAddress == null) || (MacAddress.length() != 17) || (IDCharact == null) || (IDCharact.length()<1)) 
			ret = 1;
		else {
			if (!isDeviceConnected(MacAddress))	ret = 4;
			else {
				ret = 0;
				Message msg = Message.obtain(null, 6);
				Bundle bundle = new Bundle(); 
				bundle.putString("DeviceAddress", MacAddress); 
				bundle.putString("Characteristic", IDCharact);
				bundle.putBoolean("bEnable", enabled);
				msg.setData(bundle);
				SendMessToBLEservice(msg);				
			}
		}
		return ret;
	}

	@Override
	public void setLogger(Logger logger) {
		// Replaces the static logger for every LIBHandler; a service connected after this call
		// receives the new logger in onServiceConnected.
		gLogger = logger;
		gLogger.putt("\nblelib-infos:\nblelib ver: %s\n\n", "3.37");	
		gLogger.putt("LIBHandler:Logging: %B (%s)\n", true, logger.getFilename());
	}	
	
/*****************************************************************************
 * common functions
 *****************************************************************************/
	BLEDevice getBleDevice(String address) {
		// Linear search by exact address; returns null when the device is not in the connected
		// list.
		BLEDevice pRetDev =null;
		for (BLEDevice pDev : ListConnectedDevice) {
			String strMac2 = pDev.getAddress();
			if (strMac2.equals(address)) {
				pRetDev = pDev;
				break;
			}
		}
		return pRetDev;
	}	
	
	private boolean isDeviceConnected(final String address) {
		String strMac = "";
		for (BLEDevice pDev : ListConnectedDevice) {
			strMac = pDev.getAddress();
			if (strMac.equals(address)) 
				return true;
		}
		return false;
	}	
	
	
	private void RemoveDeviceFromList(String address) {
		// Matches with contains rather than equals and removes only the first hit; the break right
		// after remove keeps the for-each loop from throwing ConcurrentModificationException.
		for (BLEDevice pDev : ListConnectedDevice) {
			String strMac2 = pDev.getAddress();
			if (strMac2.contains(address)) {
				ListConnectedDevice.remove(pDev);
				break;
			}
		}		
	}		
	
	
/*****************************************************************************
 * trucannect API
 */
	private boolean isTruConnectDevice(String address) {
		boolean bRet = false;
		// Besides being connected, the device must report isTruConnectDevice; setResponseHeader
		// and prepareForConsole return 11 when it does not.
		if ((address == null) || (address.length() != 17)) return false;
		for (BLEDevice pDev : ListConnectedDevice) {
			String strMac2 = pDev.getAddress();
			if (strMac2.equals(address)  &&  pDev.isTruConnectDevice())  {
				bRet=true; 
				break;
			}
		}
		return bRet;
	}


		@Override
		public int prepareForTilt(String address) { 
			// Writes response header off, echo on and prompt on, in that order, stopping at the
			// first non-zero result and returning it; a non-TruConnect device therefore gets 11
			// from setResponseHeader.
			int ret = 0;
			gLogger.putt("LIBHandler:prepForTilt[%s]\n", address);
			if (!isDeviceConnected(address))	ret = 4;
			else {
				ret = setResponseHeader(address, false);
				if (ret == 0) {
					ret = setEcho(address, true);
					if (ret == 0) 
						ret = setPrompt(address, true);
				}
			}
			return ret;
		}

		
		
	//*********** setPrompt: ****************************
		/**
		 * Enable or disable the prompt in the Truconnect device
		 * @param bEnabled
		 */
		@Override
		public int setPrompt(final String address, final boolean bEnabled) {
			// The three setters write a TruCommands string to the same characteristic through
			// writeData, so their codes follow writeData; only setResponseHeader also requires a
			// TruConnect device.
			int ret = 1;
			if ((address == null) || (address.length() != 17)) return 1;
			if (!isDeviceConnected(address))	
				return 4;
			else { 
				gLogger.putt("LIBHandler:setPrompt[%s] = %B\n", address, bEnabled);
				String cmd = TruCommands.PromptStr(bEnabled);
				ret = writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", cmd);
			}
			return ret;
		}	
		
	
	//*********** setEcho: ****************************
		/**
		 * Enable or disable the echo in the TruConnect device
		 * @param bEnabled
		 */
		@Override
		public int setEcho(final String address,  final boolean bEnabled) {
			int ret = 1;
			if ((address == null) || (address.length() != 17)) return 1;
			if (!isDeviceConnected(address))	
				return 4;
			else { 
				gLogger.putt("LIBHandler:setEcho[%s] = %B\n", address, bEnabled);
				String cmd = TruCommands.EchoStr(bEnabled);
				ret = writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", cmd);
			}
			return ret;
		}
	
		
		
	//*********** setResponseHeader: ****************************
		/**
		 * Enable or disable the response header in the Truconnect device
		 * @param bEnabled
		 */
		@Override
		public int setResponseHeader(final String address, final boolean bEnabled) {
			int ret = 1;
			if ((address == null) || (address.length() != 17)) return 1;
			if (!isDeviceConnected(address))	
				return 4;
			else if (!isTruConnectDevice(address))	
				return 11;
			else { 
				gLogger.putt("LIBHandler:setResponseHeader[%s] = %B\n", address, bEnabled);
				String cmd = TruCommands.ResponseHeaderStr(bEnabled);
				ret = writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", cmd);
			}
			return ret;
		}

		
	//*********** prepareForConsole: ************************
		@Override
		public int prepareForConsole(final String address) {
			// Response header on, then echo on; unlike prepareForTilt, the prompt setting is left
			// unchanged.
			int ret = 0;
			if ((address == null) || (address.length() != 17)) return 1;
			if (!isDeviceConnected(address))	
				return 4;
			else if (!isTruConnectDevice(address))	
				return 11;
			else {
				gLogger.putt("LIBHandler:prepForConsole\n");
				ret = setResponseHeader(address, true);
				if (ret == 0) ret = setEcho(address, true);	
			}
			return ret;
		}
	
		
		
//****************Получаем имя сули с помощью TRU Connect API (в зависимости от вида устройства) ********************	
	@Override
	public int getTruBleName(String address) {
		// Returns 1 for a bad address, 4 if not connected, 11 if not TruConnect, else the first
		// write's result. With TruMode 0, mode byte 3 is written and ParseResBle(0) reports
		// SEND_CMD and sets TruStatus to 1. With TruMode already 3, the header command is sent at
		// once and TruStatus becomes 2.
		int ret = 1;
		gLogger.putt("LIBHandler:getTruBleName[%s]\n", address);
		if ((address == null) || (address.length() != 17)) 
			ret = 1;
		else {
			BLEDevice pDev = getBleDevice(address);
			if (pDev ==null) ret = 4;
			else if (!pDev.isTruConnectDevice()) ret = 11;
			else {
				// Discards partial response text from an earlier read so parseResponse starts from
				// an empty buffer.
				pDev.truParcer.m_strTotalBuffer="";
				
				SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_START, null); //call BLE_NAME_START
				pDev.setTruStatus(0);
				int mode = pDev.getTruMode();
				gLogger.putt("LIBHandler:Current TruMode: %d\n", mode);
				if (mode != 3) {
					pDev.setTruName("");
					ret = writeMode(address, 3);
					ParseResBle(address, pDev, 0, ret, null);
				} else  {
					ret = setResponseHeader(address, true);
					ParseResBle(address, pDev, 1, ret, null);
				}
				// After a successful first step, a 6.5 second timeout is set again;
				// removeCallbacks keeps a single pending timeout, and rWaitingBleName fails the
				// read if FINISHED has not been reached by then.
				if (ret == 0) {
					gLogger.putt("LIBHandler:postDelayed(rWaitingBleName, 6500) [%s]\n", address);
					AdressBleName = address;
					mHandlerBleName.removeCallbacks(rWaitingBleName); 
					mHandlerBleName.postDelayed(rWaitingBleName, 6500);
				}
			}
		}
		return ret;
	}
	

	Runnable  rWaitingBleName = new Runnable() {
		public void run() {	
			gLogger.putt("LIBHandler:rWaitingBleName[%s]!!!!\n", AdressBleName);
			// Looks the device up when the timeout fires, so nothing is reported if it left the
			// connected list in the meantime.
			BLEDevice pDev = getBleDevice(AdressBleName);
			if (pDev!= null) BleNameFailed(pDev);		
		}
	};	


	void ProcData(final String address, final String characteristic, final byte[] raw_buf) {
		int state_name;
		// Data from a device that is not TruConnect, or whose TruStatus is 0, goes straight to
		// onDataRead. Otherwise a value on the mode characteristic first updates TruMode from its
		// first byte, and statuses 1 to 5 drive the name read: mode values move the START and
		// SEND_STREAM steps, and text on the other characteristic is parsed while TruMode is 3.
		BLEDevice pDev = getBleDevice(address);
		if (pDev!= null) {
			int status = pDev.getTruStatus();
			boolean isBleName =  (pDev.isTruConnectDevice() &&  (status>0));
			if (!isBleName) {  // Обычные данные
				SendCallbackScannerCmdToClient(CMD_ON_DATA_READ, address, characteristic, raw_buf);
			} else {
				if ("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(characteristic)  && raw_buf!=null && raw_buf.length>0) {
					pDev.setTruMode(raw_buf[0]);
				}
				int truMode = pDev.getTruMode();
				gLogger.putt("LIBHandler:ProcData[%s] TruStatus=%d TruMode=%d\n", address, status, truMode);
				// TruStatus values above 5 skip the name-read steps and are delivered as ordinary
				// data in the else branch.
				if (status >= BLENAME_START && status <= BLENAME_SEND_STREAM) {
					if ("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(characteristic)) {
					if (raw_buf!=null && raw_buf.length>0 ) {
						switch(raw_buf[0]) {
							case 3: // REMOTE_COMMAND_MODE
								gLogger.putt("LIBHandler:ProcData.Received REMOTE_COMMAND_MODE\n"); 
								// Mode 3 confirms the switch requested by getTruBleName; only in
								// START does it send the response-header command, moving TruStatus
								// from 1 to 2.
								if (status == BLENAME_START) {
									state_name = setResponseHeader(address, true);
									ParseResBle(address, pDev, status, state_name, null);
								}
								break;
							case 1: // STREAM_MODE
								gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE\n"); 
								// Mode 1 at SEND_STREAM is the last step: ParseResBle(5, 0)
								// reports FINISHED, cancels the timeout and wraps TruStatus to
								// (5+1) % 6 = 0. Mode 1 while still in START means the switch to
								// mode 3 did not happen, so the read fails.
								if (status == BLENAME_SEND_STREAM) {
									ParseResBle(address, pDev, status, 0, null);
									pDev.truParcer.m_strTotalBuffer="";
								} else if (status == BLENAME_START) {
									gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE. But we tried to set REMOTE_COMMAND_MODE!!!!\n");
									BleNameFailed(pDev);
								}
								break;
						}
					} } else if ("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(characteristic)) {
						String str =new String(raw_buf);
						gLogger.putt("LIBHandler:ProcData. Received string: %s\n", str);
						
						if (truMode == 3) {
							// Text is appended and the whole buffer is parsed for the current
							// status; the buffer is emptied only once parseResponse returns
							// tokens, so a response spread over several packets still parses.
							pDev.truParcer.m_strTotalBuffer +=str;
							String[] output_tokens = pDev.truParcer.parseResponse(status, pDev.truParcer.m_strTotalBuffer);
							if (output_tokens != null) {
								pDev.truParcer.m_strTotalBuffer="";
								switch (status)  {
								case BLENAME_SEND_CMD:
									// Status 2: the header reply is in, so echo is switched on,
									// and ParseResBle checks the reply code and moves TruStatus to
									// 3.
									state_name = setEcho(address, true);
									ParseResBle(address, pDev, status, state_name, output_tokens);
									break;
								case BLENAME_READ_NAME:
									//Ответ принимаем только в REMOTE_COMMAND_MODE!
									String cmd = "get us v\r\n";
									state_name = writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", cmd);
									ParseResBle(address, pDev, status, state_name, output_tokens);
									break;
								case BLENAME_RECEIVED:// После get us v  возвращаемся в STREAM_MODE    
								{
									// On a matching success code, token 0 is stored as the name
									// and sent as BLENAME_RECEIVED; otherwise the code goes out as
									// BLENAME_BAD_RESULT. Either way mode 1 is written, and
									// ParseResBle reports SEND_STREAM and moves TruStatus to 5.
									if (output_tokens[1].equals(TruconnectParser.CODE_STRING[0])) {
										pDev.setTruName(output_tokens[0]);
										SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_RECEIVED, output_tokens[0]);
										
									} else {
										SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_BAD_RESULT, output_tokens[1]);
									}
									state_name = writeMode(address, 1);
									ParseResBle(address, pDev, status, state_name, output_tokens);
									break;
								}
									
								} //switch
							} 
						} else if (truMode == 0) {
							// TruMode 0 while text arrives means the mode was never switched, so
							// the name read is abandoned.
							gLogger.putt("LIBHandler:ProcData.MODE still = 0\n"); 
							BleNameFailed(pDev);
						}
					}
				} else {  //не BLENAME данные
					gLogger.putt("LIBHandler:ProcData[%s] --------\n", address);  
					SendCallbackScannerCmdToClient(CMD_ON_DATA_READ, address, characteristic, raw_buf);
				}
			}
		}
	}
	
	//После каждой посылки команды исполнитель должен вызвать эту процедуру что бы - узнать результат
	private void ParseResBle(String address, BLEDevice pDev, int status, int state_name, String[] parse_token) {
		// Takes the step just run and its write result; a non-zero result fails the whole read. On
		// success it reports the next step and advances TruStatus by one modulo 6, so 0→1, 1→2 …
		// 5→0; status 0 reports SEND_CMD and status 1 reports READ_NAME.
		gLogger.putt("LIBHandler:ParseResBle[%s] CurCmd=%d retValue=%d\n", address, status, state_name);
		if (state_name == 0){
			switch (status)  {  //call callback
			case BLENAME_FAILED:	SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_SEND_CMD, null); break;
			case BLENAME_START:	SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_READ_NAME, null); break; 
			case BLENAME_SEND_CMD: 
			case BLENAME_READ_NAME: 
				// Statuses 2 and 3 need non-null tokens, which both ProcData callers for those
				// steps pass; a failed code is reported as BAD_RESULT, but the sequence still
				// advances.
				if (!parse_token[1].equals(TruconnectParser.CODE_STRING[0]))			
				SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_BAD_RESULT, parse_token[1]);
				break;
			case BLENAME_RECEIVED:	SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_SEND_STREAM, null); break; 
			// The final step also cancels the name-read timeout.
			case BLENAME_SEND_STREAM: SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_FINISHED, null);  mHandlerBleName.removeCallbacks(rWaitingBleName); break; 
			default:  break;
			}
			
			pDev.setTruStatus((status+1) % (BLENAME_SEND_STREAM+1));
		} else {
			BleNameFailed(pDev);
		}
		gLogger.putt("LIBHandler:end__ParseResBle[%s] CurCmd=%d retValue=%d\n", address, status, state_name);
	}
	
	void BleNameFailed(BLEDevice pDev) {
		if (pDev != null) {
			String address = pDev.getAddress();
			gLogger.putt("LIBHandler:BleNameFailed [%s] \n", address);
			// Resetting TruStatus to 0 routes later data as ordinary reads; clients get FAILED
			// then FINISHED, so FINISHED arrives on both success and failure.
			pDev.setTruStatus(0);
			SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_FAILED, null);
			mHandlerBleName.removeCallbacks(rWaitingBleName);
			SendCallbackScannerCmdToClient(CMD_ON_TRU_BLENAME, address, BLENAME_FINISHED, null);
		}
	}
	
	boolean isReadingBLEname(String address) {
		boolean bRet = false;
		BLEDevice pDev = getBleDevice(address);
		if (pDev!=null) { 
			if (pDev.isTruConnectDevice()) {
				int status = pDev.getTruStatus();
				// True only for TruConnect devices in TruStatus 1 to 3; write confirmations during
				// steps 4 and 5 reach the client.
				bRet = (status >= BLENAME_START) && (status <= BLENAME_READ_NAME);
			}
			gLogger.putt("LIBHandler:isReadingBLEname [%s]: %s\n", address, bRet ?  "TRUE" : "FALSE");
		}
		return bRet;
	}
	
//***************service is launched ********************//	    
	private boolean isMyServiceRunning(Context ctx, Class<?> service_class) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    // Compares running service class names with the given class; Integer.MAX_VALUE asks for
	    // the full list.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (service_class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}		
}
