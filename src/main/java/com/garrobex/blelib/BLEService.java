/*
 * Runs an Android service that keeps BLE connections to several devices. It takes commands as
 * Message objects through IncomingProc and reports results and GATT events back through a single
 * BleServiceCmdHandlerInterface sink. Client commands are queued per address in BLEQueueHandler
 * and started with triggerNextCommandWpar. Callbacks from each BLEConnection arrive in OnBLEData
 * and advance the queue with processNextCommandWpar once the previous GATT operation ends.
 * DeviceMap holds the addresses the client asked to connect; it drives the status notification and
 * an auto-reconnect loop in which a repeating timer starts scans and a scan hit reconnects one
 * dropped device. initialize builds the shared lists and must run first; releaseResource tears
 * them down.
 */
package com.garrobex.blelib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BLEService extends Service implements BLEConnection.iBLEConnection, iBLEScanner{
	final static private String TAG = BLEService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; setLogger and CMD_LOGGING replace or reopen it,
     * and each method logs through it.
     */
    public static Logger gLogger = new Logger();
	/**
	 * One fixed id, so each showNotification call cancels and reposts the same status notification
	 * instead of adding another.
	 */
	private static final int NOTIFY_ID = 1234;

	/**
	 * Handed out by onBind; an in-process client uses it to reach this instance directly.
	 */
	BLEBinder binder = new BLEBinder();
	/**
	 * Messengers registered by CMD_REGISTER_CLIENT; replies go through mBleServInterface, not
	 * through these.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 

	//cmd
	static final int CMD_REGISTER_CLIENT = 1;
	static final int CMD_UNREGISTER_CLIENT = 2;
	static final int CMD_CONNECT = 3; 
	static final int CMD_DISCONNECT = 4;
	static final int CMD_CHATACTERISTICS_LIST = 5;
	static final int CMD_SET_NOTIFY = 6;
	static final int CMD_READ_CHARACTERISTIC = 7;
	static final int CMD_WRITE_DATA_STRING = 8;
	static final int CMD_WRITE_DATA_BINARY = 9;
	static final int CMD_LOGGING = 10;
	static final int CMD_STOP_SERVICE = 11;
	static final int CMD_AUTO_RECONNECT = 12;
	
	/**
	 * Indexed by msg.what in IncomingProc's log line before the switch, so any incoming code must
	 * lie in 0..12; entry 0 pads the array so that code 1 maps to index 1.
	 */
	static final String STRING_SERVICE_CMD[]={"0", 
		"CMD_REGISTER_CLIENT", 
		"CMD_UNREGISTER_CLIENT", 
		"CMD_CONNECT", 
		"CMD_DISCONNECT", 
		"CMD_CHATACTERISTICS_LIST", 
		"CMD_SET_NOTIFY", 
		"CMD_READ_CHARACTERISTIC", 
		"CMD_WRITE_DATA_STRING", 
		"CMD_WRITE_DATA_BINARY", 
		"CMD_LOGGING", 
		"CMD_STOP_SERVICE", 
		"CMD_AUTO_RECONNECT"};
	
    /**
     * Codes for messages sent to the client. 103 to 110 mirror the GATT actions forwarded by
     * SendMessageToLibHandlerFromConnection, and 111 carries the characteristics list after
     * service discovery.
     */
    static final int MSG_ACTION_GATT_ERROR = 103;
    static final int MSG_ACTION_GATT_SERVICES_DISCOVERED = 106;
    static final int MSG_ACTION_DATA_AVAILABLE_READ = 107;
    static final int MSG_ACTION_DATA_AVAILABLE_CHANGED = 108;
    static final int MSG_ACTION_GATT_CHARACTERISTIC_WRITE = 109;
    static final int MSG_ACTION_DATA_DESCRIPTION_WRITE = 110;
    static final int MSG_ON_READ_CHARACTERISTICS = 111;
        
    static final int MSG_CONNECTION_ERROR = 112;
    /**
     * 113 carries each command result from SendCommandResult, 114 wraps OnBleConnectionStatus, and
     * 115 accompanies each showNotification call other than -1.
     */
    static final int MSG_RESULT_OF_COMMAND = 113;
    static final int MSG_ACTION_STATE = 114;
    static final int MSG_NOTIFICATION_OF_CONNECT = 115;
	
	/**
	 * Stamped as "id" on every outgoing message by SendMessToClient; it stays 0 until
	 * SetDeviceHandlerInterface is called.
	 */
	long  CurClientID=0;

	NotificationManager mNM;

	// Binder given to clients
	public class BLEBinder extends Binder {
		/**
		 * Returns the running service itself, so the caller invokes its methods with no IPC.
		 */
		BLEService getService() {
			// Return this instance so clients can call public methods
			return BLEService.this;
		}
	}
	
	/**
	 * The single sink for everything sent to clients; while it is null, SendMessToClient drops
	 * messages.
	 */
	BleServiceCmdHandlerInterface mBleServInterface;
	/**
	 * A later call replaces both the sink and the id, so only one client receives output at a
	 * time.
	 */
	public void SetDeviceHandlerInterface(BleServiceCmdHandlerInterface bleSrvInterface,  long id)
	{
        mBleServInterface = bleSrvInterface;
        CurClientID = id;
	}
	

	/**
	 * Handler of incoming messages from clients.
	 */
	public void IncomingProc(Message msg) {
		Message sendmess;
		Bundle bundle=null;
		// Message.getData creates an empty Bundle when none was attached, so a missing key falls
		// back to the getters' defaults: null strings and false booleans.
		bundle = msg.getData();
		String addr="null";
		if(bundle!=null){
			// The address is read here only for the log line; commands without one log "null".
			addr = bundle.getString("DeviceAddress", "null");	  
		}
		gLogger.putt("BLEService:handleMessage [addr=%s] [cmd=%d]: %s\n",addr,  msg.what, STRING_SERVICE_CMD[msg.what] );
		// Codes with no case, such as CMD_CHATACTERISTICS_LIST, are logged and then ignored.
		switch (msg.what) {
		case CMD_REGISTER_CLIENT:
			// Registering always leaves exactly one Messenger in mClients, because every earlier
			// entry is dropped before this replyTo is added.
			if(mClients.size()>0){
				gLogger.putt("BLEService:CMD_REGISTER_CLIENT. size=%d\n", mClients.size());
				mClients.remove(msg.replyTo);
				mClients.clear();
			}
			mClients.add(msg.replyTo);
			gLogger.putt("BLEService:handleMessage CMD_REGISTER_CLIENT: %d\n",mClients.size());
			sendmess = Message.obtain(null, CMD_REGISTER_CLIENT);
			SendMessToClient(sendmess);
			break;
		case CMD_UNREGISTER_CLIENT:
			mClients.remove(msg.replyTo);
			gLogger.putt("BLEService:handleMessage CMD_UNREGISTER_CLIENT: %d\n",mClients.size());
			sendmess = Message.obtain(null, CMD_UNREGISTER_CLIENT);
			SendMessToClient(sendmess);
			break;
		case CMD_CONNECT:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");

				// A missing autoReconnect key reads as false. connectToQueue discards any existing
				// connection for the address before it builds a new one.
				boolean autoReconnect = bundle.getBoolean("autoReconnect");
				connectToQueue(mDeviceAddress, autoReconnect);
			}
			break;
		case CMD_DISCONNECT:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				boolean disableTxNotification = bundle.getBoolean("disableTxNotification");
				if (mConnList != null) {
					BLEConnection mConn= mConnList.findConnection(mDeviceAddress);
					if(mConn!=null){
						// Only a connection in state 2 or 3 gets a queued DISCONNECT; in any other
						// state the command only logs.
						int status = mConn.getConnectionStatus();
						// connection states 2 and 3 count as connected
						if((status==2)||(status==3))
						{
							// Queued behind earlier commands for the address;
							// disableTxNotification travels with the command and comes back as
							// data_bool in its result.
							mQueueHandler.addCommand(mDeviceAddress, BLEcmdType.DISCONNECT, disableTxNotification);
							triggerNextCommandWpar();
						}
						else
						{
                            gLogger.putt("BLEService:CMD_DISCONNECT not connected");
						}
					}
					else{
                        gLogger.putt("BLEService:CMD_DISCONNECT mConn=null\n");					
					}
				}
				else {
                    gLogger.putt("BLEService:CMD_DISCONNECT mConnList=null\n");
				}
				// Runs whatever the connection state was, so the address leaves the notification
				// list and the reconnect scan even when no DISCONNECT was queued.
				DeviceMap.remove(mDeviceAddress);
			} 
			else {
                gLogger.putt("BLEService:CMD_DISCONNECT bundle=null\n");
			}
			break;
		case CMD_SET_NOTIFY:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				String Characteristic = bundle.getString("Characteristic");
				boolean bEnable =  bundle.getBoolean("bEnable");
				// Queued rather than run directly; triggerNextCommandWpar starts it when the queue
				// handler allows, and its completion arrives later through OnBLEData.
				mQueueHandler.addCommand(mDeviceAddress, BLEcmdType.NOTIFY, Characteristic, bEnable);
				triggerNextCommandWpar();
			}
			break;
		
		case CMD_READ_CHARACTERISTIC:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				String Characteristic = bundle.getString("Characteristic");
				mQueueHandler.addCommand(mDeviceAddress, BLEcmdType.READ, Characteristic);
				triggerNextCommandWpar();
			}		
			break;
		case CMD_WRITE_DATA_STRING:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				String Characteristic = bundle.getString("Characteristic");
				String str_data = bundle.getString("data");
				mQueueHandler.addCommand(mDeviceAddress, BLEcmdType.WRITE_STRING, Characteristic, str_data);
				triggerNextCommandWpar();
			}
			break;
		case CMD_WRITE_DATA_BINARY:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				String Characteristic = bundle.getString("Characteristic");
				// getByteArray returns null for a missing key and ByteBuffer.wrap throws
				// NullPointerException on null, so this command requires a "data" array.
				byte[] buf = bundle.getByteArray("data");
		        ByteBuffer data=ByteBuffer.wrap(buf);
				mQueueHandler.addCommand(mDeviceAddress, BLEcmdType.WRITE_BYTES, Characteristic, data);
				triggerNextCommandWpar();
			}		
			break;
		case CMD_LOGGING:
			if (bundle != null) {
				boolean isLogging = bundle.getBoolean("enable");
				String filename = bundle.getString("filename");
			gLogger.putt("BLEService:Logging: %B (%s)\n",isLogging, filename);                
				// Enabling closes any open log first, so the same command can switch logging to a
				// new file.
				if(isLogging){
					gLogger.close();
					boolean result = gLogger.open(filename, true);
					gLogger.putt("LIBHandler:gLogger.isOpened() result=%B\n", result);
				}
				else{
					if(gLogger.isOpened()){
						gLogger.close();
					}
				}
			gLogger.putt("BLEService:Logging1: %B (%s)\n",isLogging, filename);                
			}
			break;
		case CMD_AUTO_RECONNECT:
			if (bundle != null) {
				String mDeviceAddress = bundle.getString("DeviceAddress");
				boolean autoReconnect = bundle.getBoolean("autoReconnect");
				// An address of "all" applies the flag to every connection; see setAutoConnect.
				setAutoConnect(mDeviceAddress, autoReconnect);
			}
			break;
			
		case CMD_STOP_SERVICE:
			gLogger.putt("BLEService:MSG_STOP_SERVICE.stopSelf\n");
			// Order matters. The client is told first, while the sink and connections still exist.
			// releaseResource then closes the connections and posts the stopped notification, and
			// showNotification(-1) cancels it before stopSelf.
			sendmess = Message.obtain(null, CMD_STOP_SERVICE);
			SendMessToClient(sendmess);
			releaseResource();
			showNotification(-1, "");
			stopSelf();	
			break;

			
		default:
			break;
		}
	}
	
	/**
	 * Every outgoing path ends here. getData returns the message's bundle, creating one if absent,
	 * so the id is added to whatever the caller set.
	 */
	private void SendMessToClient(Message sendmess) {
		Bundle data = sendmess.getData();
		data.putLong("id", CurClientID);		
        if(mBleServInterface!=null)
            mBleServInterface.BleCmdProcData(sendmess);
	}
	
	/**
	 * Messenger-based send; a RemoteException from a dead client is logged and the message is
	 * dropped.
	 */
	private void sendMessageToClients(Messenger mClient, final int what,
			final int arg1, final int arg2, final Object obj, Bundle data) {

		if (mClient != null) {
			try {
					Message msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.setData(data);
					mClient.send(msg);
				
			} catch (RemoteException e) {
                gLogger.putt("BLEService:sendmessagetoclients exception: %s\n",e.toString());
			}
		}
	}


	/**
	 * Reacts only to the adapter turning fully off or on; transitional states match neither
	 * branch.
	 */
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final Bundle extras = intent.getExtras();
			// EXTRA_STATE is read with a default of 0, which matches neither branch.
			int state = extras.getInt(BluetoothAdapter.EXTRA_STATE); 
			
			if(state == BluetoothAdapter.STATE_OFF){
                gLogger.putt("BLEService:" + "BluetoothAdapter.STATE_OFF\n");
                // The timer stops first so no scan starts while the radio is down; each connection
                // is then told that its link is lost.
                stopTimerReconnect();
                if(mConnList!=null){
                    for(int i=0;i<mConnList.size();i++){
                        BLEConnection mConn = mConnList.getConnection(i);
                        mConn.handleLinkLost();
                    }
                }
			}
			else if(state == BluetoothAdapter.STATE_ON){
                gLogger.putt("BLEService:" + "BluetoothAdapter.STATE_ON\n");
                if(mConnList!=null){
                    for(int i=0;i<mConnList.size();i++){
                        BLEConnection mConn = mConnList.getConnection(i);
                        if(mConn != null) {
                            // Only auto-reconnect connections have their connecting flag reset, so
                            // FindAndTryToConnect, which skips connecting ones, can pick them
                            // again.
                            if(mConn.isAutoReconnect())
                                mConn.resetConnecting();
                        }
                    }
                }
                // Restarts the reconnect timer if any tracked device is still down and wants
                // reconnecting.
                CheckTimerReconnect();
            }
            }
	};

	private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set to null by CloseConnections; almost every method checks it, so after release those
     * methods do nothing.
     */
    BLEConnectionList mConnList = null;
	BLEDeviceList mScanList;

    
    BLEDevicesScanner mDeviceScanner=null;
    /**
     * Maps each address the client asked to connect to its device name. Its keys, not mConnList,
     * decide which devices are shown in the notification and reconnected.
     */
    HashMap<String, String> DeviceMap;

	/**
	 * Holds the queued commands per address and works on the same mConnList as this service.
	 */
	BLEQueueHandler mQueueHandler;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
        gLogger.putt("BLEService:onCreate\n");					
	    // initialize must run before showNotification, which iterates DeviceMap.
	    initialize();
	    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Action 0 posts the started notification and sends MSG_NOTIFICATION_OF_CONNECT with an
	    // empty address.
	    showNotification(0, ""); 
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

        gLogger.putt("BLEService:onDestroy\n");
		// Does nothing if CMD_STOP_SERVICE already released resources, because that leaves
		// mConnList null.
		releaseResource();
	}
	
    @Override
        public boolean onUnbind(Intent intent) {
        
        Log.d(TAG, "onUnbind");
        gLogger.putt("BLEService:onUnbind\n");  
        return super.onUnbind(intent);
    
    }
    
    @Override
        public void onRebind(Intent intent) {
            super.onRebind(intent);
            Log.d(TAG, "onRebind");
            gLogger.putt("BLEService:onRebind\n");  
        }
    
	public void  releaseResource() {

		// mConnList doubles as the initialized flag, so a second call is a no-op.
		if(mConnList!=null){
			Log.d(TAG, "releaseResource()");
			gLogger.putt("BLEService:releaseResource()\n");
			if(mNM!=null)
				mNM.cancel(NOTIFY_ID);
			// Connections close before deinitialize stops the timer and unregisters the receiver;
			// the final showNotification(1) then finds no connections and reports zero devices.
			CloseConnections();
			deinitialize();
			showNotification(1, "");
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "onBind");
		gLogger.putt("BLEService:onBind\n");
		return binder;
	}

	public void setLogger(Logger log) {
		// Passing null installs a fresh Logger; the field is static, so the change applies to
		// every instance.
		gLogger = (log != null) ? log : new Logger();
		boolean isLogging = (log != null);
		gLogger.putt("BLEService.Logging: %B (%s)\n", isLogging, gLogger.getFilename());
	}
	
	/**
	 * Replaces the single status notification and tells the client. action selects the title: 0
	 * started, 1 stopped, 2 connected, 3 disconnected, 4 failed, 5 lost, 6 GATT error. -1 only
	 * cancels and logs, with no new notification and no client message.
	 */
	@SuppressLint("DefaultLocale")
	public void showNotification(int action, String address) {
		String str_status="";
		
		if (mNM!= null)
			mNM.cancel(NOTIFY_ID);

		if(action == -1){
			gLogger.putt(String.format("BLEService:showNotification stopSelf\n"));
		}
		else{

			CharSequence text="";

			Context context= getApplicationContext();

			switch(action){
			case 4:
				text = "sioBLE: connection failed";
				break;
			case 5:
				text = "sioBLE: connection lost";
				break;
			case 2:
				text = "sioBLE: connected device";
				break;
			case 3:
				text = "sioBLE: disconnected device";
				break;
			case 0:
				text = "sioBLE started!";
				break;
			case 1:
				text = "sioBLE stopped!";
				break;
			case 6:
				text = "sioBLE: gatt_error";
				break;
			case -1:	
				text = "sioBLE: stopSelf service";
				break;
			}   
						
			String str="";
			
	        ArrayList<DeviceSerializable> devices = new ArrayList<DeviceSerializable>();

			// Lists only DeviceMap addresses whose connection reports status 3. With two such
			// devices, str becomes "[addr1] name1\n[addr2] name2"; the newline is added once the
			// second entry exists.
			for ( String item : DeviceMap.keySet() ) {
				if(mConnList != null) {
					BLEConnection connection = mConnList.findConnection(item);
					if(connection != null){
						if(connection.getConnectionStatus() == 3){
							String deviceName = connection.getDeviceName();
							devices.add(new DeviceSerializable(item, deviceName));
							if(devices.size() > 1)
								str+="\n";
							str+=String.format("[%s] %s", item, deviceName);
						}
					}
				}
			}

			if(context != null) {
				try{
					String.format("%d %s", devices.size(), 
							context.getString(getResourseIdByName("com.garrobex.blelib", "string", "devices_connected") ));								        
				}
				catch(Exception ex) {
				}               
			}

			int countDevices=0;
			
			if(devices != null)
				countDevices = devices.size();
				
			// The status line comes from the library's string resources, found by name through
			// reflection. If the lookup returns 0, getString throws, the empty catch leaves
			// str_status as "", and no fallback text is used. The English strings below apply only
			// when no context exists. Three devices give "sioBLE: 3 " plus the connected_devices
			// string.
			if(context != null) {
				try{
					if(countDevices == 0) { 
						str_status = "sioBLE: " + context.getString(getResourseIdByName("com.garrobex.blelib", "string", "no_connected_devices") );
					}
					else if(countDevices == 1) {
						str_status = "sioBLE: " + context.getString(getResourseIdByName("com.garrobex.blelib", "string", "one_connected_device") );                
					}
					else if(countDevices>1) {
						str_status = String.format("sioBLE: %d %s", countDevices, 
								context.getString(getResourseIdByName("com.garrobex.blelib", "string", "connected_devices") ));
					}
				}
				catch(Exception ex) {
				}

			}
			else {
				if(countDevices == 0) { 
					str_status = "sioBLE: no connected device";
				}
				else if(countDevices == 1) {
					str_status = "sioBLE: 1 connected device";
				}
				else if(countDevices>1) {
					str_status = String.format("sioBLE: %d connected devices", countDevices); 
				}
			}

			gLogger.putt(String.format("BLEService.showNotification:%s (%s)\n%s\n", text, str_status, str));            
			if (mNM != null) {
				// The notification opens NotifController with the connected devices.
				Intent intent = new Intent(this, NotifController.class);
				// The notification intent and the client message carry the count and the
				// serialized device list under the same keys.
				intent.putExtra("cound_device", countDevices);
				intent.putExtra("devices", devices);
				// FLAG_UPDATE_CURRENT overwrites the extras of the earlier PendingIntent, so
				// tapping the notification always shows the latest list.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mNM.notify(NOTIFY_ID, new Notification.Builder(this)
						.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
						.setContentTitle(text)
						.setContentText(str_status)
						.setContentIntent(contentIntent)
						.build());
			}
			// "status" holds the action code. The client learns of connects and disconnects only
			// through this message, because SendMessageToLibHandlerFromConnection does not forward
			// those actions.
			Message sendmess = Message.obtain(null, MSG_NOTIFICATION_OF_CONNECT);
			Bundle bundle = new Bundle();
			bundle.putString("address", address);
			bundle.putInt("status", action);
			bundle.putInt("cound_device", countDevices);
            bundle.putSerializable("devices", devices);
			sendmess.setData(bundle);
			SendMessToClient(sendmess);
		}
	}
	
	/**
	 * Loads packageName.R, walks its nested classes and matches the part after '$' against
	 * className; for example, com.garrobex.blelib.R$string matches "string". It then reads the
	 * static int field named name. Returns 0 when the class, the nested class or the field is
	 * missing, and logs every such case except a missing R class.
	 */
	public int getResourseIdByName(String packageName, String className, String name) {
		Class r = null;
		int id = 0;
		int i2 = 0;

		try {
			for (i2 = 0;i2 < Class.forName(packageName + ".R").getClasses().length;i2++){
				if(Class.forName(packageName + ".R").getClasses()[i2].getName().split("\\$")[1].equals(className)){
					if(Class.forName(packageName + ".R").getClasses()[i2] == null)
						break;                    
					r = Class.forName(packageName + ".R").getClasses()[i2];
					id = r.getField(name).getInt(r);
					gLogger.putt(String.format("+++ getResourseIdByName :%d\n", id));                    
					return id;                
				}
		    }
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
            gLogger.putt("getResourseIdByName.IllegalArgumentException: %s\n", e.getMessage());
		} catch (SecurityException e) {
            gLogger.putt("getResourseIdByName.SecurityException: %s\n", e.getMessage());
		} catch (IllegalAccessException e) {
            gLogger.putt("getResourseIdByName.IllegalAccessException: %s\n", e.getMessage());
		} catch (NoSuchFieldException e) {
            gLogger.putt("getResourseIdByName.NoSuchFieldException: %s\n", e.getMessage());
		}
		return id;
	}

	/**
	 * Created with the service on the main thread, where Android creates services, so the
	 * reconnect TimerTask posts through it to run scans on the main Looper rather than on the
	 * Timer thread.
	 */
	final Handler handler_timer_reconnect = new Handler();
	/**
	 * Stops the reconnect timer and any scan, then unregisters mBTReceiver. Unregistering a
	 * receiver twice throws IllegalArgumentException, which the catch logs.
	 */
	public void deinitialize() {  
        gLogger.putt("BLEService:try to unregister BTReceiver\n");          
		stopTimerReconnect();
		try {
			if(mBTReceiver!=null)
				unregisterReceiver(mBTReceiver);
		}
		catch( Exception e ) { 
            gLogger.putt("BLEService:could not release receiver: %s\n", e.toString());			
		}
        gLogger.putt("BLEService:deinitialize end\n");          
	}

	public boolean initialize() {
		// The connection list is created first because the queue handler receives the same list;
		// earlier lists and the device map are replaced.
		mConnList = new BLEConnectionList(new SearchableList<>());
		mScanList = new BLEDeviceList(new SearchableList<>());
		mQueueHandler = new BLEQueueHandler(mConnList);
		DeviceMap = new HashMap<String, String>();

		// Register for system Bluetooth events
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before the adapter check, so it is registered even when initialize returns
		// false, and deinitialize always has a receiver to unregister.
		registerReceiver(mBTReceiver, filter);

		final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager!=null)
			mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
            gLogger.putt("BLEService:Unable to obtain a BluetoothAdapter.\n");
			return false;
		}
		// The scanner is built only once and reports back through this service's iBLEScanner
		// callbacks; later calls keep the adapter and scan list it was given first.
		if (mDeviceScanner == null) {
			mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this);				
		}
		return true;
	}
	
	void CloseConnections(){
		if (mConnList != null) {
			int n=mConnList.size();
            gLogger.putt("BLEService:Close. n=%d\n",n);         
			// Released from last to first, then the list is cleared and dropped; mQueueHandler
			// still holds a reference to the cleared list.
			for(int i=n-1;i>=0; i--){
				BLEConnection conn=mConnList.getConnection(i);
				conn.release();
			}	
			mConnList.clear();
			mConnList = null;
		}
	}

	/**
	 * Reads the battery level directly on the connection, bypassing the command queue; an unknown
	 * address is ignored.
	 */
	public void getBattery(String address) {
		gLogger.putt("=== BLEService:getBattery===.[%s]\n", address);
		if (mConnList != null) {
			BLEConnection connection = mConnList.findConnection(address);
			if(connection != null)
				connection.readBatteryLevel();				
		}
	}

	/**
	 * address must be non-null. The literal "all" sets the flag on each connection in mConnList;
	 * any other value sets it on the matching connection only.
	 */
	public void setAutoConnect(String address, boolean isAutoConnect) {
		gLogger.putt("BLEService:setAutoConnect. Addr=%s, Reconnect=%B\n", address, isAutoConnect);
		if (mConnList != null) {
			
			if(address.equals("all")) {
				for(int i=0; i<mConnList.size(); i++) {
					BLEConnection connection = mConnList.getConnection(i);
					if(connection!=null)
						connection.setAutoReconnect(isAutoConnect);
				}
			}
			else {
				BLEConnection connection = mConnList.findConnection(address);
				if(connection!=null)
					connection.setAutoReconnect(isAutoConnect);
			}
		}
	
	}

 	/**
 	 * Like writeCharacteristicValue and disconnect below, this calls the connection directly
 	 * rather than through mQueueHandler, so no MSG_RESULT_OF_COMMAND follows.
 	 */
 	public void readCharacteristic(String address, BluetoothGattCharacteristic mCharacteristic) {
		if (mConnList != null) {
			BLEConnection connection = mConnList.findConnection(address);
			if(connection != null) 
				connection.readCharacteristic(mCharacteristic);		
		}
	}
 	
 	public void writeCharacteristicValue(String address, BluetoothGattCharacteristic characteristic) {
		if (mConnList != null) {
			BLEConnection connection = mConnList.findConnection(address);
			if(connection != null) 
				connection.writeCharacteristic(characteristic);
		}
	}
	  
	/**
	 * Returns false after release, for an address with no connection, or when the connection
	 * reports failure.
	 */
	public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean res = false;
		if (mConnList != null) {
			BLEConnection connection = mConnList.findConnection(address);
			if(connection != null) 
				res = connection.setCharacteristicNotification(characteristic, enabled);
		}
		return res;
	}
		  
	public void disconnect(String mDeviceAddress) {
		if (mConnList != null) {
			BLEConnection connection = mConnList.findConnection(mDeviceAddress);
			if(connection != null)			
				connection.disconnect();
		}
	}


	
	/**
	 * Returns null for a null address, after release, or for an unknown address.
	 */
	BLEConnection getConnection(String address) {
		BLEConnection connection=null;
		if((address!=null)&&(mConnList != null)) {
			connection = mConnList.findConnection(address);
		}
        return connection;
	}
		

	/**
	 * Called by each BLEConnection with an action string. Each handled action first advances the
	 * command queue or the reconnect logic. Every action then goes to
	 * SendMessageToLibHandlerFromConnection, which forwards only the actions it maps to a message
	 * code.
	 */
	@Override
	public void OnBLEData(String address, final String action, String info, int status, byte[] data) {
		if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            gLogger.putt("BLEService:ACTION_GATT_CONNECTED\n");
			// Now that the link is up, a pending command for this connection can proceed; the
			// notification then lists the device if its status is 3.
			processNextCommandWpar();	
			CheckTimerReconnect();
			showNotification(2, address);
				
		} else 	if("com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) ||
				"com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action) || 
				"com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action) || 
				"com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)){
			// Queued commands for a dropped address are discarded before the timer check, so a
			// reconnect starts with an empty queue.
			mQueueHandler.clearQueue(address);
			CheckTimerReconnect();			
			// A lost link sends only notification 5; the final else covers plain disconnects.
			if ("com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)) {
                gLogger.putt("BLEService:ACTION_GATT_LOST\n");
				showNotification(5, address);
			} else if ("com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action)) {
                gLogger.putt("BLEService:ACTION_GATT_FAIL\n");
				showNotification(4, address);
			} else if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {
                gLogger.putt("BLEService:ACTION_GATT_ERROR\n");
				showNotification(6, address);
			}
			else {
                gLogger.putt("BLEService:ACTION_GATT_DISCONNECTED\n");
				showNotification(3, address);
			}
			processNextCommandWpar();			
		} else if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            gLogger.putt("BLEService:ACTION_GATT_CONNECTING\n");
			processNextCommandWpar();
		} else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            gLogger.putt("BLEService:ACTION_GATT_SERVICES_DISCOVERED\n");
			// Stays null if the connection is gone; the null list is still sent, so the client
			// always gets MSG_ON_READ_CHARACTERISTICS after discovery.
			ArrayList<ServiceCharacteristic> mCharacteristicsList=null;
			if (mConnList != null) {
				BLEConnection connection = mConnList.findConnection(address);
				if(connection != null){	
					mCharacteristicsList = connection.collectServiceCharacteristics(connection.getGatt());
					if (mCharacteristicsList != null) {
						int sz=mCharacteristicsList.size();							
                        gLogger.putt("BLEService:getServices : %d\n",sz);
					}
					else {
                        gLogger.putt("BLEService:getServices : NULL\n");                 
					}
				}
			}
			Message sendmess = Message.obtain(null, MSG_ON_READ_CHARACTERISTICS);
			Bundle bundle = new Bundle();
			bundle.putString("address", address);	
            bundle.putSerializable("CharacteristicsList", mCharacteristicsList);
			sendmess.setData(bundle);
			SendMessToClient(sendmess);
			processNextCommandWpar();			
		}	
		else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {
            gLogger.putt("BLEService:DATA_AVAILABLE_READ\n");
			// While the connection waits for a write to finish, a read or notification must not
			// start the next command; the write callback advances the queue instead.
			if(!isWaitingWtiteData(address))
				processNextCommandWpar();
		} 
		else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
			if(!isWaitingWtiteData(address))			
				processNextCommandWpar();
		}
		else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)) {
            // data.length requires a non-null data array for this action.
            gLogger.putt("BLEService:WRITE CHARACTERISTIC END. status: %s, L=%d\n", status, data.length);
			processNextCommandWpar();			
			
		} else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
            gLogger.putt("BLEService:WRITE DESCRIPTION END. action: %s\n", action);
			processNextCommandWpar();			
			
		}			
		// Runs for every action, including those handled above.
		SendMessageToLibHandlerFromConnection( address, action, info, status, data);
	}

	/**
	 * Maps GATT actions to client message codes. Actions with no mapping, such as connected,
	 * disconnected, fail, lost and connecting, are dropped here.
	 */
	private void SendMessageToLibHandlerFromConnection(String address, final String action, String info, int status, byte[] data) {
		Message sendmess=null;
        if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)){		
			sendmess = Message.obtain(null, MSG_ACTION_GATT_ERROR);
		}
		else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){    	  
			sendmess = Message.obtain(null,MSG_ACTION_GATT_SERVICES_DISCOVERED);
		}			
		else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {
			sendmess = Message.obtain(null,  MSG_ACTION_DATA_AVAILABLE_READ);
		} 
		else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
			sendmess = Message.obtain(null, MSG_ACTION_DATA_AVAILABLE_CHANGED);
        } 
		else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)) {
			sendmess = Message.obtain(null, MSG_ACTION_GATT_CHARACTERISTIC_WRITE);
		} 
		else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
			sendmess = Message.obtain(null, MSG_ACTION_DATA_DESCRIPTION_WRITE);
		}
		else if ("com.garrobex.ACTION_GATT_STATE".equals(action)) {
			sendmess = Message.obtain(null, MSG_ACTION_STATE);
		}
		if(sendmess!=null){
			Bundle bundle = new Bundle();
			bundle.putString("address", address);	
			bundle.putString("action", action);
			bundle.putString("info", info);
			bundle.putInt("status", status);
			bundle.putByteArray("data", data);
			sendmess.setData(bundle);
			SendMessToClient(sendmess);
		}
	}

	
	/**
	 * cmd_type is the BLEcmdType ordinal, so clients decode it by enum position, and reordering
	 * the enum changes the values they see. data_str and data_bytes are present only when the
	 * command carries them.
	 */
	void SendCommandResult(BLECommand cmd) {
		if(cmd!=null){
			Message sendmess = Message.obtain(null, MSG_RESULT_OF_COMMAND);
			if(sendmess!=null){
				Bundle bundle = new Bundle();
				bundle.putString("address", cmd.getAddress());	
				bundle.putInt("status", cmd.getState());	
				bundle.putString("error_message", cmd.getTag());	
				bundle.putString("characteristic", cmd.getInfo());	
				String str_data = cmd.getExtra();
				if(str_data!=null)
					bundle.putString("data_str", str_data);	
				ByteBuffer data = cmd.getData();
				if(data!=null)
					bundle.putByteArray("data_bytes", data.array());	
                bundle.putBoolean("data_bool", cmd.isDisableNotification());	
				int cmd_type = cmd.getCmdType().ordinal();
				bundle.putInt("cmd_type", cmd_type);	

				sendmess.setData(bundle);
				SendMessToClient(sendmess);
			}			
		}
		
	}

	/**
	 * Drops any existing connection object for the address, then gives the new one a clean queue,
	 * a cleared in-progress flag and CONNECT as its first command. mBluetoothAdapter must be set,
	 * and getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public void connectToQueue(String DeviceAddress, boolean isAutoReconnect) {
		if (mConnList != null) {
			BLEConnection mConn=mConnList.findConnection(DeviceAddress);
			BluetoothDevice device=null;
			if(mConn != null)  {
				mConnList.removeConnection(DeviceAddress);
			}
			final BluetoothDevice device2 = mBluetoothAdapter.getRemoteDevice(DeviceAddress);
			if (device2 == null) {
                gLogger.putt("BLEService:Device not found.  Unable to connect.\n");				
			}
			else{
				device = device2;
				// Recording the address here adds it to the notification list and the reconnect
				// scan before the link comes up.
				DeviceMap.put(DeviceAddress, device.getName());					
				mConn=new BLEConnection(device, this, this, isAutoReconnect);
                if(mConnList.addConnection(mConn)){
                    mQueueHandler.clearQueue(DeviceAddress);
                    mQueueHandler.setCommandInProgress(false);
                    mQueueHandler.addCommand(DeviceAddress, BLEcmdType.CONNECT, isAutoReconnect);
                    triggerNextCommandWpar();
                }else
                    gLogger.putt("BLEService:mConnList.add = false\n"); 
			}
		}
	}

	/**
	 * Runs the queue after a GATT callback. Each dequeued command is reported through
	 * SendCommandResult. The loop continues while the returned state is above 0 and stops at a
	 * null command or a state of 0 or less.
	 */
	void processNextCommandWpar() {      
        boolean b;
        do{
            BLECommand cmd = mQueueHandler.processNextCommand();
            if(cmd != null) {
                gLogger.putt("BLEService:process NextCommandWpar.cmd.status=%d\n", cmd.getState());
				SendCommandResult(cmd);				
                int cmdState = cmd.getState();
                b = cmdState > 0;
            }
            else {
                b = false;
                if(mQueueHandler.isCommandInProgress() == true) {
                    gLogger.putt("BLEService:processNextCommandWpar.cmd=null. InProgress\n");
                }
			}
		}while(b);
	}
	
	/**
	 * Same loop as processNextCommandWpar, but it starts with triggerNextCommand; it is called
	 * right after a client command is queued.
	 */
	void triggerNextCommandWpar() {
       gLogger.putt("BLEService:triggerNextCommandWpar - Start. \n");
        boolean b;
        do{
            BLECommand cmd = mQueueHandler.triggerNextCommand();
            if(cmd != null) {
                gLogger.putt("BLEService:triggerNextCommandWpar. cmd.status=%d\n", cmd.getState());
				SendCommandResult(cmd);				
                int cmdState = cmd.getState();
                b = cmdState > 0;
            }
            else {
                gLogger.putt("BLEService:triggerNextCommandWpar. cmd=null\n");
                b = false;
                if(mQueueHandler.isCommandInProgress() == true) {
                    gLogger.putt("BLEService:triggerNextCommandWpar.cmd=null InProgress\n");
                }
			}
		}while(b);
		gLogger.putt("BLEService:triggerNextCommandWpar - End. \n");
	}

	/**
	 * Reports whether notifications are active on the address's connection; returns false when
	 * there is no connection.
	 */
	private boolean TruConnectRemoteCommandMode(String address) {
		boolean isNotifyActive = false;
		BLEConnection mConn = getConnection(address);
		if(mConn != null) {
			isNotifyActive = mConn.isNotifyActive();
		}
		return isNotifyActive;
	}

    /**
     * True only when a connection exists and is waiting for a write; only the true case is logged.
     */
    private boolean isWaitingWtiteData(String address) {
        BLEConnection mConn = getConnection(address);
        boolean b = false;
        if(mConn != null) {
            b = mConn.isWaitingForWrite();
        }
        if(b) {
            gLogger.putt("BLEService:isWaitingWtiteData: %B\n", b);
        }
        return b;
    }

	/**
	 * Forwards connection state changes as MSG_ACTION_STATE. The connection's action string goes
	 * in the "info" key, and data is null.
	 */
	@Override
	public void OnBleConnectionStatus(String address, final String action, int status) {
  	  gLogger.putt("BLEService:OnBleConnectionStatus: %s\n", ConstBleLib.getStateString(status));		  
      SendMessageToLibHandlerFromConnection(address, "com.garrobex.ACTION_GATT_STATE", action, status, null);
         
	}


	@Override
	public void onSFinishedScann() {
		
	}

	/**
	 * Every scan hit triggers a reconnect attempt, whatever the found device's address.
	 */
	@Override
	public void onSFoundBLEDevice(BluetoothDevice device, int RSSI) {
		FindAndTryToConnect(device.getAddress());			
	}

	/**
	 * Takes the first DeviceMap address, in HashMap iteration order (which is unspecified), whose
	 * connection wants auto-reconnect, is not already connecting and is not in status 3. It
	 * reconnects only that one; later scan hits handle the rest. With an empty map the timer is
	 * stopped.
	 */
	private void FindAndTryToConnect(String address) {
		int size = DeviceMap.size();
		gLogger.putt("BLEService:FindAndTryToConnect.[size devices = %d] addr:%s\n", size,address);
		if(mConnList != null){
			if(size > 0){
				for ( String item : DeviceMap.keySet() ) {
					BLEConnection connection = mConnList.findConnection(item);
					if(connection != null) {
						if(connection.isAutoReconnect()) {
							if(!connection.isConnecting()) {
								int status = connection.getConnectionStatus();
								if(status != 3) { 								
								gLogger.putt("BLEService:reconnect. addr:%s\n", connection.getAddress());                                									
									connection.reconnect();
									return;
								}
							}
						}
					}
				}
			}
		}
		if(size < 1)
			stopTimerReconnect();
	}
	
	/**
	 * Schedules a TimerTask with no delay that then repeats every period ms. Each run posts to
	 * handler_timer_reconnect and starts a 7000 ms scan unless one is already running. With the
	 * period of 7500 from CheckTimerReconnect, each 7 s scan is followed by about 0.5 s idle.
	 */
	public void doTimerReconnect(int period) {
        gLogger.putt("BLEService:doTimerTask_reconnect begin\n");

		task_timer_reconnect = new TimerTask() {
			public void run() {
				handler_timer_reconnect.post(new Runnable() {
					public void run() {
		     		if (!mDeviceScanner.isScanning()) {
				    	mDeviceScanner.scanLeDevice(true, 7000L);  
						}
					}
				});
			}};
			try {	
                gLogger.putt("BLEService:Reconnect doTimerTask_reconnect: period=%d\n",period);
				ReconnectTimer = new Timer();
				ReconnectTimer.schedule(task_timer_reconnect, 0, period);
			}
			catch(Exception e){
                gLogger.putt("Reconnect doTimerTask_reconnect: Exception: %s\n",e.getMessage());
			}
	}
			
			
	/**
	 * Cancels the task and the timer, sets both to null so CheckTimerReconnect can start a new
	 * timer, and stops a running scan.
	 */
	public void stopTimerReconnect(){					
        gLogger.putt("BLEService:Reconnect stopTaskTimerMode\n");
		if(task_timer_reconnect != null) {
			task_timer_reconnect.cancel();
			task_timer_reconnect = null;
		}
		if(ReconnectTimer != null) {
			ReconnectTimer.cancel();
			ReconnectTimer = null;
		}
		if(mDeviceScanner != null) {
			if(mDeviceScanner.isScanning())
				mDeviceScanner.scanLeDevice(false);
		}								
	}
		
	/**
	 * Both are null while no reconnect loop runs; CheckTimerReconnect tests ReconnectTimer for
	 * that.
	 */
	TimerTask task_timer_reconnect;
	Timer ReconnectTimer = null;

	
	/**
	 * Starts the reconnect loop, and returns, at the first DeviceMap address whose connection is
	 * neither status 2 nor 3 and wants auto-reconnect. Otherwise each address with a connection is
	 * counted. For example, two tracked devices both in status 3 give a counter of 2, equal to the
	 * map size, so a running timer is stopped. An address with no connection is not counted, which
	 * keeps the timer running.
	 */
	private void CheckTimerReconnect(){
		int counter = 0;
        gLogger.putt("BLEService:CheckTimerReconnect.DeviceMap:%d\n", DeviceMap.size());					
		if(mConnList != null) {

			for(String address:DeviceMap.keySet()){

				BLEConnection mConn = mConnList.findConnection(address);
				if(mConn != null) {
					int status = mConn.getConnectionStatus();							
                    gLogger.putt("Device:%s  Status:%d  AutoReconnect:%B\n", address, status, mConn.isAutoReconnect());					
					if((status != 3)&&(status != 2)&&(mConn.isAutoReconnect() == true)) {
						if(ReconnectTimer == null) {
							gLogger.putt("BLEService:CheckTimerReconnect.doTimerReconnect\n");															
							doTimerReconnect(7500);
						}
						return;
					}
					else {
						counter++;
					}
				}
			}		
		}
		
		if ((DeviceMap.size() == 0) || ((counter == DeviceMap.size()) && (ReconnectTimer != null))) {
            gLogger.putt("BLEService:CheckTimerReconnect.stopTimerReconnect\n");
			stopTimerReconnect();
		}
	}

	@Override
	public void onSError(int error_code, String error_mess) {
		
	}
	
}
