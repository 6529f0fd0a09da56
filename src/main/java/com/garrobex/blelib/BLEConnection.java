/*
 * Manages one Bluetooth LE GATT connection to a single device. It turns the platform's
 * asynchronous callbacks into integer statuses and action strings for an iBLEConnection listener.
 * connect() opens or reuses a BluetoothGatt and arms a timeout. The inner callback class then
 * moves the status through connected and service discovery, and one shared timeout runnable
 * reports a failure, or completes a disconnect, when a step does not finish in time. Reads, writes
 * and notification setup act on the current gatt and are answered later through the same callback.
 * The gatt, status, address and lastAddress fields are shared by all these paths, and each path
 * that closes the gatt also sets it to null.
 */
package com.garrobex.blelib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
class BLEConnection {
	private final static String TAG = BLEService.class.getSimpleName();
	/**
	 * These are the standard 16-bit Battery Service and Battery Level ids written in full
	 * Bluetooth base UUID form; readBatteryLevel looks them up on the open gatt.
	 */
	private static final String UUID_GENERIC_BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
	private static final String UUID_BATTERY_LEVEL =	"00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * The generic read characteristic is the only one that changes notifyActive in
	 * updateNotifyState, and the generic write characteristic is the only one writeCharacteristic
	 * writes with WRITE_TYPE_NO_RESPONSE.
	 */
	private static final String GATT_CHARACTERISTIC_GENERIC_READ =	"20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
	private static final String GATT_CHARACTERISTIC_GENERIC_WRITE =	"1cce1ea8-bd34-4813-a00a-c76e028fadcb";
	private String lastAddress; // address kept after disconnect is requested

	private BluetoothGatt gatt = null;
	private BluetoothDevice device;

	// private members
	private String deviceName;
	private String address;
	private boolean autoReconnect;
	/**
	 * Set from the first byte of the generic read characteristic by updateNotifyState, and cleared
	 * at every connection state change.
	 */
	boolean notifyActive = false;
	private BLEBluetoothGattCallback gattCallback;
	/**
	 * True from a queued write until onCharacteristicWrite or the 300 ms write timer clears it;
	 * volatile so that a read from another thread sees the latest value.
	 */
	volatile boolean waitingForWrite = false;
	Context context;
	TimerTask writeWaitTask;
	Timer writeTimer = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the write timer's expiry is moved from the Timer thread back onto that thread.
	 */
	final Handler mainHandler = new Handler();
	// Action watched by the timeout runnable
	int pendingAction = 0; // 1 -connecting, 2 -disconnecting
	private long timeoutMillis = 7*1000; // 7 sec
	private long disconnectTimeoutMillis = 700; // waiting ms for disconnect
	/**
	 * Connect and disconnect waits post the same timeoutRunnable to this handler, so one
	 * removeCallbacks call cancels whichever wait is pending.
	 */
	private Handler timeoutHandler;
	private boolean connecting = false;
	/**
	 * Shared list that collectServiceCharacteristics refills and findCharacteristic searches; it
	 * stays empty until the first collection.
	 */
	ArrayList<ServiceCharacteristic> serviceCharacteristics = null;
	iBLEConnection listener = null;
	// 0 -disconnected, 1 -fail, 2 -connecting, 3 -connected, 4 -error/link lost, 5 -disconnecting
	int connectionStatus = 0;

	// runnable calls if timeout detected for current action
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			// disconnect() moves address into lastAddress and empties address, so a report made
			// after a disconnect request still carries the device address; e.g. address "" gives
			// addr = lastAddress.
			String addr = address.equals("")? lastAddress: address;

			if (pendingAction == 1) {
				BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL.\n");

				// Status 3 here means the device connected and the timer was re-armed for service
				// discovery, but onServicesDiscovered did not cancel it within timeoutMillis, so
				// the link is reported as error 4 instead of plain failure 1.
				if (connectionStatus == 3) {
					// was connected but did not finish, report error
					connectionStatus = 4;
				} else { // failed to connect
					connectionStatus = 1;
				}

				listener.OnBleConnectionStatus(addr,deviceName, connectionStatus);
				listener.OnBLEData(addr, "com.garrobex.bluetooth.le.ACTION_GATT_FAIL", deviceName, 0, null);
				lastAddress = "";

				if (connectionStatus == 4){
					BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL. Device no response after connect. Do disconnect\n");

					// disconnect() sets status 5 and pendingAction 2 and posts this runnable again
					// 700 ms later; it also closes the gatt and sets it to null, so the gatt block
					// below is skipped on this path.
					disconnect();
				}
			} else if (pendingAction == 2) { // if we was disconnecting
				BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_GATT_DISCONNECTED.\n");

				connectionStatus = 0;

				listener.OnBleConnectionStatus(addr,deviceName, connectionStatus);
				listener.OnBLEData(addr, "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED", deviceName, 0, null);
				lastAddress = "";
			}

			// Runs after disconnect() on the status 4 path, so the pendingAction 2 that
			// disconnect() set (with status 5) is kept for the disconnect timeout.
			if (connectionStatus != 5) {
				pendingAction = 0;
			}

			// On the plain failure path the gatt created by connectGatt is still open; it is
			// disconnected and closed here so that the next connect() builds a new one.
			if (gatt != null) {
				// disconnect not called earlier, need to close bluetooth
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}

			// Clears any write wait, so isWaitingForWrite does not stay true after a failed or
			// finished connection step.
			stopWriteWaitTimer();
		}
	};

	// constructor for device connection
	public BLEConnection(BluetoothDevice device, Context context, iBLEConnection listener, boolean autoReconnect) {
		this.context = context;
		this.device = device;
		this.listener = listener;
		// Falls back to the address when the device reports no name; onConnectionStateChange
		// refreshes the name once the device is connected.
		this.deviceName = deviceNameOrAddress(device);
		this.address = device.getAddress();

		//create empty list
		serviceCharacteristics = new ArrayList<ServiceCharacteristic>();
		// One callback instance serves every connectGatt call made by this connection.
		gattCallback = new BLEBluetoothGattCallback();
		this.autoReconnect = autoReconnect;

		//timer for waiting for connect/disconnect
		timeoutHandler = new Handler();
	}

	public boolean isNotifyActive() {
		return notifyActive;
	}

	// Check is waiting for write finished
	public boolean isWaitingForWrite() {
		return waitingForWrite;
	}

	@Override
	public String toString() {
		return getDeviceName();
	}

	String getDeviceName() {
		return deviceName;
	}

	boolean isAutoReconnect() {
		return autoReconnect;
	}

	void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	boolean isConnecting() {
		return connecting;
	}
	public void resetConnecting() {
		connecting = false;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public String getAddress() {
		return address;
	}
	public int getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * OnBleConnectionStatus receives the 0 to 5 codes of connectionStatus. OnBLEData receives an
	 * action string; its name argument holds, depending on the action, the device name, a
	 * characteristic or descriptor UUID, or an error text, and it also carries a status and a
	 * value.
	 */
	static public interface iBLEConnection {
		// status is the connection status
		void OnBleConnectionStatus(String addr, String name, int action);

		// addr, action string, name
		void OnBLEData(String addr, String action, String name, int arg2, byte[] arg3);
	}

	/*
	Some devices has empty getName(). Use the address as readable device name then
	 */
	static String deviceNameOrAddress(BluetoothDevice device) {
		// Returns "" only when the device is null or both its name and address are null.
		String addr;
		if (device != null) {
			if ((addr = device.getName()) != null) {
				return addr;
			} else if ((addr = device.getAddress()) != null) {
				return addr;
			}
		}

		return "";
	}

	/*
	Reconnect to the stored address
	 */
	boolean reconnect() {
		BLEService.gLogger.putt("BLEConnection.reconnect\n");

		// disconnect() and closeGatt() empty the address, so after them this returns false without
		// trying. handleLinkLost keeps the address, so a reconnect after a lost link goes ahead.
		if (address!=null && address.length()>0) {
			return connect(address, autoReconnect);
		}

		return false;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 * @param bAutoReconnect
	 * 				Auto-reconnect flag stored for this connection
	 * @return Return true if the connection is initiated successfully. The connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(String address, boolean bAutoReconnect) {
        boolean bRet = false;
		BLEService.gLogger.putt("BLEConnection.connect. addr=%s, Reconnect=%B\n",   address, bAutoReconnect);

		this.autoReconnect = bAutoReconnect;

		// remove pending timeout before starting a new one
		timeoutHandler.removeCallbacks(timeoutRunnable);

		if (address == null || address.length()==0) {
			BLEService.gLogger.putt("BLEConnection.BluetoothAdapter not initialized or unspecified address.\n");
        } else {

			// need to close connection in case if target address is not same as already connected to
			if ((gatt != null) && !gatt.getDevice().getAddress().equals(address)) {
				BLEService.gLogger.putt("BLEConnection.connect.close() mBluetoothGatt!=null.\n");
                //  close even if connection is active
                gatt.close();
				gatt = null;

				waitMillis(500);
			}

			// Previously connected device.  Try to reconnect.
			if ((this.address != null) && address.equals(this.address) && (gatt != null)) {
				BLEService.gLogger.putt("BLeService.Trying to use an existing mBluetoothGatt for connection.\n");
				// gatt.connect() asks the existing object to reconnect. If it returns false,
				// nothing is reported, no timer is armed and the method returns false.
				if (gatt != null && gatt.connect()) {
					BLEService.gLogger.putt("mBluetoothGatt.connect() = TRUE\n");
					connectionStatus = 2;
					listener.OnBleConnectionStatus(address, deviceName, connectionStatus);

					listener.OnBLEData(this.address,"com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", deviceName, 0, null);
					startConnectTimer();
					bRet= true;
				} else {
					BLEService.gLogger.putt("mBluetoothGatt.connect() = FALSE\n");
				}
			} else {
                BLEService.gLogger.putt("BLEConnection.Trying to create a new connection.\n");
                this.address = address;

                connectionStatus = 2;
                listener.OnBleConnectionStatus(address, deviceName, connectionStatus);


				listener.OnBLEData(this.address,"com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", deviceName, 0, null);
				// Status 2 is reported and the timer armed before connectGatt runs, so a
				// connectGatt that returns false still ends in the 7 s timeout reporting status 1.
				// The method returns true in that case too, and only connecting holds
				// connectGatt's result.
				startConnectTimer();
				// The gatt is opened on the device passed to the constructor; the address argument
				// only updates the stored address.
				connecting = connectGatt(device, bAutoReconnect);
				bRet = true;
			}
		}

        return bRet;
    }

	/**
	 * Run connectGatt for the device, using LE transport on LOLLIPOP and later
	 * @param device
	 * @param bAutoReconnect
	 * @return true if a gatt object was created
	 */
	private boolean connectGatt(final BluetoothDevice device, boolean bAutoReconnect) {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

		// Stop a running discovery before connecting
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			BLEService.gLogger.putt("*** BLEConnection.cancelDiscovery!!! ***\n");
			// short pause after cancelling discovery
			bluetoothAdapter.cancelDiscovery();
			SystemClock.sleep(100);
		}

		// On API 21 and later, the four-argument connectGatt that takes a transport is called
		// through reflection, with TRANSPORT_LE read from the device class's field. Any lookup
		// failure returns false before gatt is assigned, so the initial value 2 is replaced
		// whenever the call is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BLEService.gLogger.putt("LOLLIPOP\n");
			int TRANSPORT_LE = 2;

			Method method = null;
			try {
				method = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);

				Class<? extends BluetoothDevice> deviceclass;
				deviceclass = device.getClass();
				deviceclass.getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);

				TRANSPORT_LE = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
			} catch (NoSuchMethodException e) {
				BLEService.gLogger.putt("LOLLIPOP NoSuchMethodException: %s\n", e.getMessage());

				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return false;
			}

			try {
				gatt = (BluetoothGatt) method.invoke(device, this.context, false, gattCallback, TRANSPORT_LE);
			} catch (IllegalAccessException e) {
				BLEService.gLogger.putt("LOLLIPOP IllegalAccessException: %s\n", e.getMessage());

				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				BLEService.gLogger.putt("LOLLIPOP IllegalArgumentException: %s\n", e.getMessage());

				e.printStackTrace();
				return false;
			} catch (InvocationTargetException e) {
				BLEService.gLogger.putt("LOLLIPOP InvocationTargetException: %s\n", e.getMessage());

				e.printStackTrace();
				return false;
			}
		} else {
			BLEService.gLogger.putt("NORMAL CONNECT\n");

			gatt = device.connectGatt(this.context, false, gattCallback);
		}

		// When no gatt is returned, the connect timer armed by connect() later reports status 1.
		if (gatt == null) {
			BLEService.gLogger.putt("connectGatt returned NULL\n");
			return false;
		}

		// The result of the cache refresh is ignored; the connection proceeds either way.
		refreshDeviceCache(gatt);

		return true;
	}

	// Start wait timer for timeoutMillis millisec for connection
	private void startConnectTimer() {
		// pendingAction tells the shared runnable which outcome to report. postDelayed adds a post
		// without removing earlier ones, so connect() and onConnectionStateChange remove the
		// runnable before arming.
		pendingAction = 1;
		BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n",timeoutMillis);

		timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	// Start wait timer for disconnection
	private void startDisconnectTimer(long disconnectTimeoutMillis) {
		pendingAction = 2;
		BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n", disconnectTimeoutMillis);

		timeoutHandler.postDelayed(timeoutRunnable, disconnectTimeoutMillis);
	}


	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean disconnect() {
		boolean bRet = false;

		stopWriteWaitTimer();

		// With no gatt there is nothing to wait for, so status 0 is reported at once, any armed
		// wait is dropped, and the method returns false.
		if (gatt == null) {
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");

			timeoutHandler.removeCallbacks(timeoutRunnable);

			connectionStatus = 0;
			listener.OnBleConnectionStatus(address , deviceName, connectionStatus);
			listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED", deviceName, 0, null);
			lastAddress = "";
		} else {
			// Status 0 is reported by timeoutRunnable when this 700 ms wait ends, using
			// lastAddress because address is emptied just below.
			startDisconnectTimer(disconnectTimeoutMillis);


			lastAddress = address; // store last address to get know after get disconnected

			address = "";

			connectionStatus = 5;
			listener.OnBleConnectionStatus(lastAddress , deviceName, connectionStatus);

			// refresh cache, then always disconnect and close
			if (gatt != null) refreshDeviceCache(gatt);
			if (gatt != null) gatt.disconnect();
			if (gatt != null) gatt.close();
			gatt = null;
			connecting = false;

			bRet= true;
		}

		return bRet;
	}

	public void release() {
		// Cancels any pending wait. closeGatt reports status 0 only when a gatt was open;
		// otherwise nothing is reported.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		closeGatt() ;
	}

	private void closeGatt() {
		if (gatt != null) {
			connectionStatus = 0;
			listener.OnBleConnectionStatus(address, deviceName, connectionStatus);
			// As in disconnect(), the address moves to lastAddress, so reconnect() returns false
			// afterwards.
			lastAddress = address;
			address = "";
			gatt.close();
			gatt = null;
			connecting = false;
		}
	}

    /* Called when the link to the device is lost.
    */
    public void handleLinkLost() {
    	// Unlike disconnect(), the address is kept, so reconnect() can retry the same device.
    	// lastAddress is cleared only when a gatt existed.
    	timeoutHandler.removeCallbacks(timeoutRunnable);
		connectionStatus = 4;
		listener.OnBleConnectionStatus(address , deviceName, connectionStatus);
		listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_LOST", deviceName, 0, null);

		if (gatt != null) {
			lastAddress = "";
			gatt.close();
			gatt = null;
			connecting = false;
		}
    }

	
	
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Returns false when there is no gatt, when the characteristic lacks PROPERTY_READ, or
		// when the platform call throws. True only means the request was queued; the value arrives
		// in onCharacteristicRead.
		boolean isOk = false;

		if (gatt == null) {
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
		} else if (!isReadable(characteristic)) {
			BLEService.gLogger.putt("isCharacteristicReadable = false\n");
		} else {
			try {
				isOk = gatt.readCharacteristic(characteristic);
			} catch (Exception e) {
				BLEService.gLogger.putt("Exception readCharacteristic: %s\n", e.getMessage().toString());
			}
		}

		return isOk;
	}

	
	/**
	 * Request a write of a given {@code BluetoothGattCharacteristic}. The write result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to write.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean isOk = false;

		if (gatt == null) {
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
		} else if (!isWriteable(characteristic)) {
			BLEService.gLogger.putt("BLeService.isCharacteristicWriteable = false\n");
		} else {
			String writeType;
			// generic write characteristic is written without response
			if (GATT_CHARACTERISTIC_GENERIC_WRITE.equals(characteristic.getUuid().toString())) {
				writeType = "WRITE_TYPE_NO_RESPONSE";

				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			} else {
				writeType = "WRITE_TYPE_DEFAULT";
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}

			isOk = gatt.writeCharacteristic(characteristic);

			BLEService.gLogger.putt("BLeService.writeCharacteristic status[%s] = %B\n", writeType, isOk);
			// The write wait starts only for a queued write. It is cleared by
			// onCharacteristicWrite or after 300 ms, whichever comes first.
			if (isOk) {
				startWriteWaitTimer();
			}
		}
		return isOk;
	}

	void updateNotifyState(BluetoothGattCharacteristic characteristic) {
		// Other UUIDs leave notifyActive unchanged. For the generic read characteristic, a value
		// of {3, 0} sets it true, while {1}, an empty array or null sets it false.
		if (characteristic.getUuid().toString().equals(GATT_CHARACTERISTIC_GENERIC_READ)) {
			byte[] data;
			data = characteristic.getValue();
			if (data != null && data.length > 0 && data[0] == 3) {
				notifyActive = true;
			} else {
				notifyActive = false;
			}
		}
	}

	
	/**
	 * Subscribes to notification of a {@code BluetoothGattCharacteristic} change.
	 * The notification result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicChanged(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic)}
	 * callback.
	 * 
	 * @param characteristic The characteristic to read from.
	 * @param enabled Indicate if your are willing to receive notification, or not 
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{	boolean isOk = false;

		BLEService.gLogger.putt("[addr=%s] BLeService.BluetoothAdapter setCharacteristicNotification\n", this.address);
		// Returns false when there is no gatt; otherwise it returns the descriptor-write result
		// from configureNotification.
		if (gatt == null) {
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
		} else {
			isOk = configureNotification(characteristic, enabled);
		}
		return isOk;
	}
	
	/**
	 * Works in two steps: it enables the notification locally, then writes the configuration
	 * descriptor. The value returned is the descriptor write's result only; the local result is
	 * just logged, and an exception in the first step returns false.
	 */
	private boolean configureNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean bIsOk1 = false;
		boolean bIsOk2 = false;

	    if (gatt == null) {
	        BLEService.gLogger.putt("BLeService.f_notif.mBluetoothGatt[%s] = null\n", this.address);
	    } else {
		    boolean isCharacteristicNotifiable = isNotifiable(characteristic);
		    boolean isCharacteristicIndication = isIndicatable(characteristic);
		    String uuid = characteristic.getUuid().toString();

		    BLEService.gLogger.putt("BLeService[%s]. isCharacteristicNotifiable=%B isCharacteristicIndication=%B\n", BLEGattAttributes.lookup(uuid, uuid),
				    isCharacteristicNotifiable , isCharacteristicIndication);
            // A characteristic that can neither notify nor indicate returns false without touching
            // the gatt.
            if (!isCharacteristicNotifiable && !isCharacteristicIndication) {
				BLEService.gLogger.putt("isCharacteristicNotifiable = false\n");
		    } else {
		        try {
                    bIsOk1 = gatt.setCharacteristicNotification(characteristic, enabled);
                    BLEService.gLogger.putt("BLeService.setCharacteristicNotification [addr=%s] return = %B\n", this.address, bIsOk1);
                } catch (Exception e) {
                    BLEService.gLogger.putt("BLeService.setCharacteristicNotification Exception: %s\n", e.getMessage().toString());
                    return false;
                }

		        // 0x2902 client characteristic configuration descriptor
		        UUID uuid_notify =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		        BluetoothGattDescriptor charNotifyDescriptor = characteristic.getDescriptor(uuid_notify);

		        // Without the descriptor the method returns false even when the local enable
		        // succeeded.
		        if (charNotifyDescriptor != null) {
			        characteristic.addDescriptor(charNotifyDescriptor);
		            if (enabled) {
		            	// When both properties are present, notification is chosen. Disabling
		            	// writes DISABLE_NOTIFICATION_VALUE for either kind.
		            	if (isCharacteristicNotifiable) {
		                    charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		            	}
		                else if (isCharacteristicIndication) {
		                    charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		                }
		            }
		            else {
	                    charNotifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		            }

	                try {
                        bIsOk2 = gatt.writeDescriptor(charNotifyDescriptor);
                    } catch (Exception e) {
                        BLEService.gLogger.putt("Exception writeDescriptor: %s\n", e.getMessage().toString());
                    }
		        } else {
		        	BLEService.gLogger.putt("charNotifyDescriptor = false\n");
		        }
		    }
	    }

		return bIsOk2;
	       
	}	
	

		    
	/**
	 * 
	 * @param c
	 * @return Returns true if property is writable
	 */
	public static boolean isWriteable(BluetoothGattCharacteristic c) {
		// PROPERTY_WRITE 0x08 plus PROPERTY_WRITE_NO_RESPONSE 0x04 gives the mask 0x0C, which
		// equals their OR because the bits differ; e.g. properties 0x0A (read and write) & 0x0C =
		// 0x08, so the result is true.
		return (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}  
	
	/**
	* 
	* @param c
	* @return Returns true if property is Read-able
	*/
	public static boolean isReadable(BluetoothGattCharacteristic c) {
	    return ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}

	/**
	* 
	* @param c
	* @return Returns true if property is Notify-able
	*/
	public boolean isNotifiable(BluetoothGattCharacteristic c) {
	    return ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
	}

	/**
	* 
	* @param c
	* @return Returns true if property is indicatable
	*/
	public boolean isIndicatable(BluetoothGattCharacteristic c) {
	    return ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
	}	

	/*
	Refresh device cache via the hidden BluetoothGatt.refresh() method
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		// Looks up the hidden refresh method by name through reflection and returns its boolean.
		// Any exception, such as a missing method or a failed invoke, is logged and gives false.
		BLEService.gLogger.putt("BLEConnection.refreshDeviceCache\n");

		try {
			BluetoothGatt localBluetoothGatt = gatt;

			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				return (boolean)localMethod.invoke(localBluetoothGatt);
			}
		}
		catch (Exception localException) {
			BLEService.gLogger.putt("BLEConnection.refreshDeviceCache: An exception occured while refreshing device\n");
		}

		return false;
	}
	
	public void waitMillis(int msec) {
		// Blocks the caller for up to msec on this object's monitor. It returns early if another
		// thread notifies this object or if the thread is interrupted.
		synchronized (this) {
			long t_w=msec;
		    try {
			    this.wait(t_w);
		    } catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
		}
	}
		
	
	// Send command to read BT battery level
	public void readBatteryLevel() {
		BluetoothGattService battery = null;
        BluetoothGattCharacteristic charact;

		BLEService.gLogger.putt("=== BLEConnection.getBattery===.\n");

        // When there is no gatt, no battery service or no level characteristic, it only logs and
        // returns. A successful read arrives as ACTION_DATA_AVAILABLE_READ with the level UUID.
        if (gatt == null) {
	        BLEService.gLogger.putt("BLEConnection.getBattery. BluetoothAdapter not initialized\n");
		} else {
			battery = gatt.getService(UUID.fromString(UUID_GENERIC_BATTERY));
			if (battery == null){
			    BLEService.gLogger.putt("BLEConnection.getBattery. Battery service not found!");
			    return;
			}

			charact = battery.getCharacteristic(UUID.fromString(UUID_BATTERY_LEVEL));
			if (charact == null){
			    BLEService.gLogger.putt("BLEConnection.getBattery. Battery level not found!");

				return;
			}
			readCharacteristic(charact);
		}
	}

    public ArrayList<ServiceCharacteristic> collectServiceCharacteristics(BluetoothGatt gatt) {
        BLEService.gLogger.putt("BLECallbackgetServices\n");

	    // The list returned is the serviceCharacteristics field itself, cleared and refilled on
	    // each call, so a caller holding it sees later refills. It gets one entry per
	    // characteristic per service, so a UUID present in two services appears twice.
	    serviceCharacteristics.clear();

    	for (BluetoothGattService service : gatt.getServices()) {
    		String serviceUuid = service.getUuid().toString();
    		for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
    			String characteristicUuid = ch.getUuid().toString();

    			ServiceCharacteristic listItem = new ServiceCharacteristic(serviceUuid, characteristicUuid);
    			serviceCharacteristics.add(listItem);
    		}
    	}

        return serviceCharacteristics;
    }

    public BluetoothGattCharacteristic findCharacteristic(String characteristic_uuid) {
        String serviceUuid = null;
        BluetoothGattCharacteristic charact = null;

        // There is no break, so the last matching entry decides the service. The result is null
        // when the list was never collected, the gatt is null, or the UUID is null.
        for (ServiceCharacteristic sch: serviceCharacteristics) {
            if (sch.getCharacteristic().equals(characteristic_uuid)) {
                serviceUuid = sch.getService();
            }
        }

        if ((gatt != null) && (characteristic_uuid != null) && (serviceUuid != null)) {
            try {
                // getService returns null for an absent service, and the exception that follows
                // lands in the catch, leaving charact null.
                BluetoothGattService mGattService = gatt.getService(UUID.fromString(serviceUuid));
                charact = mGattService.getCharacteristic(UUID.fromString(characteristic_uuid));
            }
            catch (Exception ex)
            {
                BLEService.gLogger.putt("getCharacteristic exceeption: %s\n",ex.toString());
                BLEService.gLogger.putt("stack: %s\n", Log.getStackTraceString(ex));
            }
        }

        return charact;
    }
		
	public void startWriteWaitTimer()
	{
		BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite. bWaitingWtiteData = true\n");
		// Stopping first keeps at most one write timer alive. Each call creates a new Timer with
		// its own thread.
		stopWriteWaitTimer();

		waitingForWrite = true;

		writeWaitTask = new TimerTask() {

			  public void run() {
				  mainHandler.post(new Runnable() {
					  public void run() {
						  BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite.run()\n");

						  stopWriteWaitTimer();
					  }});
			  }};

		try {
			writeTimer = new Timer();
			// The task repeats every 300 ms, but its first run posts stopWriteWaitTimer, which
			// cancels the timer, so in effect it fires once.
			writeTimer.schedule(writeWaitTask, 300, 300);
		} catch (Exception ex) {
			BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite: Exception: %s\n",ex.getMessage());

			stopWriteWaitTimer();
		}
	}

	public void stopWriteWaitTimer() {
    	// Can be called repeatedly, because each step checks the flag or null first; it logs only
    	// when a wait was active.
    	boolean bWasWait = waitingForWrite;

    	if (waitingForWrite) {
    		waitingForWrite = false;
        	BLEService.gLogger.putt("*** BLEConnection:stopTimerWaitingForWrite.bWaitingWtiteData = false [%b]\n", bWasWait);
    	}

    	if (writeWaitTask != null) {
    		writeWaitTask.cancel();
    		writeWaitTask = null;
    	}

    	if (writeTimer != null) {
    		writeTimer.cancel();
    		writeTimer = null;
    	}
	}

	public class BLEBluetoothGattCallback extends BluetoothGattCallback {

		/**
		 * Sends error of status
		 * @param status
		 */
		public void SendError(int status) {
			// Maps a status code to text, marks the connection failed or broken, reports
			// ACTION_GATT_ERROR with that text in the name argument, and closes the gatt.
			BLEService.gLogger.putt("SendError\n");
			String strError =String.format("BLE status[%d]",status) ;

			// codes may arrive as unsigned or as signed byte values
			switch (status) {
				case 141:
				case -115:
					strError+=": GATT_ALREADY_OPEN";
					break;

				case 129:
				case -127:
					strError+=": GATT_INTERNAL_ERROR";
					break;

				case 133:
				case -123:
					strError+=": GATT_ERROR";
					break;

				case 128:
				case -128:
					strError+=": GATT_NO_RESOURCES";
					break;

				case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
					strError+=": GATT INSUFFICIENT ENCRYPTION(you need to pair with the remote BLE device)";
					break;
			};
			BLEService.gLogger.putt(strError+"\n");

			//remove sent command request
			timeoutHandler.removeCallbacks(timeoutRunnable);

			// A connection that was established becomes 4, and anything else becomes 1. The gatt
			// is closed without disconnect() and without a disconnect wait, and address is left
			// unchanged, so reconnect() can retry.
			if(connectionStatus == 3) {
				connectionStatus = 4;
			} else {
				connectionStatus = 1;
			}
			listener.OnBleConnectionStatus(address , deviceName, connectionStatus);
			listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_ERROR", strError, status, null);

			if (gatt != null) {
				BLEService.gLogger.putt("BLECallback: refreshDeviceCache & close Gatt\n");
				gatt.close();
				gatt = null;
				connecting = false;
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != null) {
				// This local address shadows the field; the outer fields are reached through
				// BLEConnection.this.
				String address = gatt.getDevice().getAddress();

				BLEService.gLogger.putt("BLECallback:onConnectionStateChange. Addr=%s status=%d newState=%d bAutoReconnect=%B\n",address,status,newState,autoReconnect);
				// Reset notify status
				notifyActive = false;
				stopWriteWaitTimer();
				connecting = false; // connection flag on event

				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// The connect timeout is cancelled here and armed again below to cover
						// service discovery; onServicesDiscovered cancels it on success.
						timeoutHandler.removeCallbacks(timeoutRunnable);

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							BLEService.gLogger.putt("mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)\n");
							BLEConnection.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
						}

						// An empty address means disconnect() or closeGatt() has already run, so a
						// late connect event is treated as an error.
						if (BLEConnection.this.address.length() > 0) {
							BLEService.gLogger.putt("BLeService.Connected to GATT server.\n");
							deviceName = deviceNameOrAddress(gatt.getDevice());

							connectionStatus = 3;
							listener.OnBLEData(BLEConnection.this.address,"com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED", deviceName, 0, null);
							listener.OnBleConnectionStatus(BLEConnection.this.address, deviceName, connectionStatus);

							startConnectTimer();
							boolean bGattServiceStarted = BLEConnection.this.gatt.discoverServices();
							BLEService.gLogger.putt("BLeService.Attempting to start service:%B\n", bGattServiceStarted);
						} else {
							BLEService.gLogger.putt("BLeService.Connected but mBluetoothDeviceAddress == Empty.\n");
							SendError(100);
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						BLEService.gLogger.putt("BLeService.Disconnected from GATT server.\n");
						timeoutHandler.removeCallbacks(timeoutRunnable);
						// Uses lastAddress when address was emptied by disconnect(), as
						// timeoutRunnable does.
						String addr = BLEConnection.this.address.equals("")? BLEConnection.this.lastAddress: BLEConnection.this.address;

						connectionStatus = 0;
						listener.OnBleConnectionStatus(addr,  deviceName, connectionStatus);
						listener.OnBLEData(addr, "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED", deviceName, 0, null);
						lastAddress = "";
                        BLEConnection.this.gatt.close();
                        BLEConnection.this.gatt = null;
					}
				} else {
					// A non-success status goes to SendError whatever newState is.
					BLEService.gLogger.putt("BLeService.Bad connection Status [%d].\n", status);
                    SendError(status);
				}
			} else {
				BLEService.gLogger.putt("BLECallback:BLeService.onConnectionStateChange. Null!!!!\n");
				SendError(-0x9D);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String characteristicUuid = characteristic.getUuid().toString();

			BLEService.gLogger.putt("BLECallback:BLeService.onCharacteristicWrite. Addr=%s status=%d characteristic=%s\n",
					gatt.getDevice().getAddress(), status, BLEGattAttributes.lookup(characteristicUuid, characteristicUuid));

			// write finished, stop waiting
			stopWriteWaitTimer();

			updateNotifyState(characteristic);
			BLEService.gLogger.putt("*** BLECallback:BLeService.bWaitingWtiteData = false\n");

			// A failed write goes through SendError, which changes the connection status and
			// closes the gatt, so one rejected write ends the connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE", characteristicUuid, status, characteristic.getValue());
			} else
				SendError(status);
        }

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLEService.gLogger.putt("BLECallback:onServicesDiscovered. Addr=%s status=%d\n", gatt.getDevice().getAddress(), status);
            // On success the timer armed after connect is cancelled; a failure status goes to
            // SendError and closes the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	timeoutHandler.removeCallbacks(timeoutRunnable); // services discovered, stop timeout

                listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", deviceName,  status, null );
            } else {
				SendError(status);
            }
        }

		@Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic != null) {
				String characteristicUuid = characteristic.getUuid().toString();
				byte[] wdata = characteristic.getValue();

				// nLen is −1 for a null value and is used only in the log line.
				int nLen = (wdata != null) ? wdata.length : -1;

				BLEService.gLogger.putt("BLECallback:onCharacteristicRead. Addr=%s status=%d Len=%d characteristic=%s\n",
						gatt.getDevice().getAddress(), status, nLen, BLEGattAttributes.lookup(characteristicUuid, characteristicUuid));

				updateNotifyState(characteristic);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ", characteristicUuid, status, characteristic.getValue());
				} else {
					SendError(status);
                }
			} else {
					BLEService.gLogger.putt("BLECallback:BLeService.onCharacteristicChanged. Null!!!!\n");
					SendError(-0x9D);
			}
        }

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (characteristic != null) {
				String characteristicUuid = characteristic.getUuid().toString();
				byte[] wdata = characteristic.getValue();
				int nLen = (wdata != null) ? wdata.length : -1;

				BLEService.gLogger.putt("BLECallback:BLeService.onCharacteristicChanged. Addr=%s Len=%d characteristic=%s\n",
						gatt.getDevice().getAddress(), nLen, BLEGattAttributes.lookup(characteristicUuid, characteristicUuid));

               updateNotifyState(characteristic);
               // Notifications are always reported with status 0, and there is no error path for a
               // non-null characteristic.
               listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED", characteristicUuid, 0, wdata);
            } else {
                BLEService.gLogger.putt("BLECallback:BLeService.onCharacteristicChanged. Null!!!!\n");
                SendError(-0x9D);
            }
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			String descriptorUuid = descriptor.getUuid().toString();

			BLEService.gLogger.putt("BLECallback:onDescriptorRead status=%d descriptor=%s\n", status, BLEGattAttributes.lookup(descriptorUuid, descriptorUuid));
			// A descriptor read reports only the UUID and status; the value argument is null.
			listener.OnBLEData(address, "com.garrobex.ACTION_DATA_DESCRIPTION_READ", descriptorUuid, status, null);

		}

		// status GATT_INSUFFICIENT_ENCRYPTION is reported as an error
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			String descriptorUuid = descriptor.getUuid().toString();

			BLEService.gLogger.putt("BLECallback:onDescriptorWrite status=%d descriptor=%s\n", status, BLEGattAttributes.lookup(descriptorUuid, descriptorUuid));
			// Other statuses, including failures, are passed to the listener with their code; only
			// insufficient encryption goes through SendError and closes the connection.
			if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
				listener.OnBLEData(address, "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE", descriptorUuid, status, null);
			} else
				SendError(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
		}

	};

	
}
