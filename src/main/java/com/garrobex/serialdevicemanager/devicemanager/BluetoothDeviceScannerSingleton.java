/*
 * Runs one combined Bluetooth scan that can cover BLE, classic (SPP) discovery or both, and
 * reports named devices and the end of the scan to a single iSdmCallbackDiscoverBluetooth. init
 * must come first: it builds the device list, registers this object with the SdmHandler for BLE
 * results, and registers a broadcast receiver for classic results and adapter state. setCallback
 * supplies the listener and the context used for Bluetooth state checks. startDiscovering and
 * stopDiscovering both go through doDiscovery, which toggles iSatusScan. The scan ends once
 * neither the BLE scan nor classic discovery is still running.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

public class BluetoothDeviceScannerSingleton implements iSdmCallbacksDiscoverBle {

    /**
     * Shared instance; getInstance(true) replaces it with a fresh, uninitialised object, and the
     * replaced instance is not deinitialised here.
     */
    private static BluetoothDeviceScannerSingleton ourInstance = null;
    private BluetoothAdapter    mBluetoothAdapter = null;

    /**
     * Context given to init; the broadcast receiver is registered and unregistered on it.
     */
    Context ctx;
    /**
     * Context given to setCallback; startDiscovering and stopDiscovering read the Bluetooth state
     * through it, not through ctx.
     */
    Context context;

    volatile boolean bInit;
    SdmHandler sdmHandler;
    /**
     * Listener for found devices, scan end and BLE errors; found and finished events are posted to
     * the main looper, and errors are passed on the calling thread.
     */
    iSdmCallbackDiscoverBluetooth CallbackBtScanner;
    BluetoothDeviceList DeviceList;
    int iSatusScan = 0;      // 0-stop  1-scanning
    /**
     * Set when a device without a name or address is seen and cleared when a scan starts; in
     * doDiscovery's stop path it triggers a restart if mLocalEnabled is true.
     */
    boolean bFoundNonameDevice;
    /**
     * Set when classic discovery ends while BLE is still scanning, so that onScanFinishedBLE
     * starts classic discovery again instead of ending the scan; each doDiscovery call clears it.
     */
    boolean bFailedSPPDiscovery = false;
    /**
     * Counts doDiscovery calls; it is only written to the log.
     */
    int m_iDiscoveryNum = 0;

    /**
     * Both flags start true. doDiscovery can clear them, and startDiscovering sets them back before
     * each new scan.
     */
    boolean bScanBLE = true;
    boolean bScanSPP = true;

    public static BluetoothDeviceScannerSingleton getInstance(boolean force)
    {
        if (ourInstance == null || force) {
            ourInstance = new BluetoothDeviceScannerSingleton();
        }
        return ourInstance;
    }

    public static BluetoothDeviceScannerSingleton getInstance()
    {
        if (ourInstance == null) {
            ourInstance = new BluetoothDeviceScannerSingleton();
        }
        return ourInstance;
    }

    /**
     * Logs through SdmHandler.gLogger with no null check, so the logger must exist before the
     * first getInstance call.
     */
    public BluetoothDeviceScannerSingleton() {
        SdmHandler.gLogger.putt("BluetoothDeviceScannerSingleton - constructor\n");
    }

    public int init(Context context){
        int res = 0;
        ctx = context;
        DeviceList = new BluetoothDeviceList(new SearchableList());
        sdmHandler = SdmSingleton.getInstance();
        // From here on, the SdmHandler reports BLE results, scan end and errors to this object.
        sdmHandler.setCallbacksDiscoverBLE(this);

        IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
        filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is a field, so the instance registered here is the same one deinit
        // unregisters.
        ctx.registerReceiver(mBTReceiver,filter);
        SdmHandler.gLogger.putt( "Registered BC receiver %s on context: %s\n", mBTReceiver.toString(), ctx.toString() );

        // Log if BLE is not supported on this device.
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SdmHandler.gLogger.putt("BtSDMScanner.No BLE\n");
        }

        // The adapter is looked up only while none is stored and only when Bluetooth is present;
        // later init calls reuse it.
        if( mBluetoothAdapter == null )
        if( UtilsSDM.isBluetoothPresent() ) {
            mBluetoothAdapter = UtilsSDM.getBluetoothAdapter(ctx);
        }

        // Without an adapter, init returns 3 and bInit keeps its previous value.
        if( mBluetoothAdapter == null ){
            SdmHandler.gLogger.putt("BtSDMScanner.No Bluetooth adapter\n");
            res = 3;
        } else bInit = true;

        return res;
    }

    public int setCallback(Context _ctx, iSdmCallbackDiscoverBluetooth Callback){
        SdmHandler.gLogger.putt("BtSDMScanner.setCallback\n");
        Log.d("SerialDeviceManager", "BtSDMScanner.init1");

        context = _ctx;
        CallbackBtScanner = Callback;

        int result = 0;
        // 3 means init found no adapter; the listener is stored either way.
        if (mBluetoothAdapter == null) result = 3;
        return result;
    }

    public boolean isInit(){
        return bInit;
    }

    public void deinit() {
        if (bInit) {
            SdmHandler.gLogger.putt("BtSDMScanner.deinit\n");
            // On API 18 and above, BLE discovery is stopped here. Classic discovery is
            // cancelled on every version.
            if (Build.VERSION.SDK_INT >= 18) {
                if (sdmHandler != null) sdmHandler.stopDiscoverBLE();
            }
            if (mBluetoothAdapter != null) {
                boolean isDiscovering;
                isDiscovering = mBluetoothAdapter.isDiscovering();
                if (isDiscovering) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            }
            iSatusScan = 0;
            SdmHandler.gLogger.putt("Try to unregister BC receiver %s on context: %s\n", mBTReceiver.toString(), ctx.toString());
            Log.d("SerialDeviceManager", "BtSDMScanner.deinit1");
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered on ctx; the exception is logged and deinit carries on.
            try {
                ctx.unregisterReceiver(mBTReceiver);
            }
            catch( java.lang.IllegalArgumentException e ) {
                SdmHandler.gLogger.putt("BtSDMScanner.unregisterReceiver.IllegalArgumentException: %s\n", e.toString());
            }
            Log.d("SerialDeviceManager", "BtSDMScanner.deinit2");
        }

        // Cleared even when deinit did nothing, so startDiscovering returns 1 until init runs
        // again.
        bInit = false;
    }

    /**
     * Returns, checked in this order: 3 with no adapter, 22 when the Bluetooth state is below 1, 1
     * before init, 10 while scanning, otherwise 0. A 0 only means doDiscovery ran; if neither scan
     * started, isScanning stays false. type 1 leaves only classic discovery on, type 2 only BLE,
     * and any other value both.
     */
    public int startDiscovering(int type) {
        SdmHandler.gLogger.putt("BtSDMScanner.startDiscovering\n");
        int res = 0;
        if (mBluetoothAdapter == null) {
             res = 3;
            SdmHandler.gLogger.putt("BtSDMScanner.startDiscovering.-1\n");
        } else {

            int blResult = UtilsSDM.getBluetoothState(context);
            if (blResult < 1) {
                res = 22;
                SdmHandler.gLogger.putt("BtSDMScanner.startDiscovering.%d\n", blResult);
            } else {
                if (!bInit) {
                    res = 1;
                    SdmHandler.gLogger.putt("BtSDMScanner.startDiscovering.-2\n");
                } else {
                    if (iSatusScan == 0) {
                        // Both kinds are switched back on because an earlier type 1 or 2 scan may
                        // have left one off.
                        bScanBLE = true;
                        bScanSPP = true;
                        doDiscovery(false, true, type);
                    } else {
                        res = 10;
                    }
                }
            }
        }
        return res;
    }

    public boolean isScanning(){
        SdmHandler.gLogger.putt("BtSDMScanner.isScanning [%d]\n", iSatusScan);
        boolean res = iSatusScan != 0 ? true : false;
        return res;
    }

    public void stopDiscovering() {
        SdmHandler.gLogger.putt("BtSDMScanner.stopDiscovering\n");
        if (mBluetoothAdapter == null) {
            SdmHandler.gLogger.putt("BtSDMScanner.stopDiscovering.-1\n");
        } else {

            int blResult = UtilsSDM.getBluetoothState(context);
            if (blResult < 1)
                SdmHandler.gLogger.putt("BtSDMScanner.stopDiscovering.%d\n", blResult);
            else {
                if (!bInit) {
                    SdmHandler.gLogger.putt("BtSDMScanner.stopDiscovering.-2\n");
                } else {
                    // Type 0 leaves the scan flags unchanged, and with iSatusScan at 1 doDiscovery
                    // takes its stop path.
                    if (iSatusScan > 0) doDiscovery(false, true, 0);
                }
            }
        }
    }

    /**
     * Toggles the scan: from state 0 it starts the enabled scans, and from state 1 it stops both.
     * type 1 or 2 clears bScanBLE or bScanSPP before either path runs. The return value is always
     * 0.
     */
    public int doDiscovery(boolean mLocalEnabled, boolean mClearDevicesList, int type){
        if (type == 1) bScanBLE = false;
        if (type == 2) bScanSPP = false;
        SdmHandler.gLogger.putt("BtSDMScanner.doDiscovery. state:%d  m_iDiscoveryNum=%d Local=%B, ClearList=%B bScanSPP=%B  bScanBLE=%B\n",
                iSatusScan, m_iDiscoveryNum, mLocalEnabled,mClearDevicesList, bScanSPP, bScanBLE);

        bFailedSPPDiscovery = false;
        m_iDiscoveryNum++;

        if (mBluetoothAdapter != null) {

            switch( iSatusScan ) {
                case 0:
                        int count = 0;
                        bFoundNonameDevice = false;

                        if (mClearDevicesList) DeviceList.clear();

                        // BLE scanning needs API 18, and it counts only if the SdmHandler reports
                        // that it started.
                        if (Build.VERSION.SDK_INT >= 18) {
                            if (bScanBLE) {
                                SdmHandler.gLogger.putt("BtSDMScanner.started BLE discovering\n");
                                if (sdmHandler.startDiscoverBLE()) count++;
                            }
                        }

                        // Classic discovery starts only if the adapter is not already discovering,
                        // so a discovery begun elsewhere is neither counted nor restarted.
                        if (!mBluetoothAdapter.isDiscovering()) {
                            if (bScanSPP) {
                                SdmHandler.gLogger.putt("BtSDMScanner.started SPP discovering\n");
                                mBluetoothAdapter.startDiscovery();
                                count++;
                            }
                        }

                        // Example: type 2 on API 18 with a failed BLE start gives count 0, so the
                        // state stays 0.
                        if( count > 0) iSatusScan = 1;
                    break;
                case 1:
                        iSatusScan = 0;
                        if (Build.VERSION.SDK_INT >= 18) {
                            SdmHandler.gLogger.putt("BtSDMScanner.stopped BLE discovering\n");
                            sdmHandler.stopDiscoverBLE();
                        }
                        if(mBluetoothAdapter.isDiscovering()) {
                            SdmHandler.gLogger.putt("BtSDMScanner.stopped SPP discovering\n");
                            mBluetoothAdapter.cancelDiscovery(); // STOP SPP SCANNING
                        }

                        // The recursive call finds state 0 and starts a fresh scan with a cleared
                        // list; startDiscovering and stopDiscovering pass false, so their calls
                        // never restart.
                        if (bFoundNonameDevice && mLocalEnabled){
                          SdmHandler.gLogger.putt("BtSDMScanner.Restart Discovering. Reason: Found NoName device\n");
                          doDiscovery(true, true, type);
                        }
                    break;
            }
        }

        return 0;
    }

    @Override
    public void onFoundDeviceBLE(BluetoothDevice device, int rssi) {
        FoundBluetoothDevice(device,rssi);
    }

    @Override
    public void onScanFinishedBLE() {
        boolean bDiscovery = false;
        // While classic discovery still runs, nothing happens here; its ACTION_DISCOVERY_FINISHED
        // broadcast ends the scan later.
        if(mBluetoothAdapter != null ) if(mBluetoothAdapter.isDiscovering()) bDiscovery = true;
        if( mBluetoothAdapter != null && !bDiscovery) {
            // Classic discovery ended during the BLE scan, so it runs again, and the scan ends
            // when that run's finish broadcast arrives with BLE stopped.
            if (bFailedSPPDiscovery ) {
                mBluetoothAdapter.startDiscovery();
            } else {
                iSatusScan=0;
                discovery_finished();
            }
        }
    }

    @Override
    public void onErrorDiscoverBLE(String error) {
        SdmHandler.gLogger.putt("BtSDMScanner(onErrorBluetoothDiscover).onErrorDiscover: %s\n", error);

        if (CallbackBtScanner != null) {
                    CallbackBtScanner.onErrorBluetoothDiscover(error);
        }
    }

    private void FoundBluetoothDevice(final BluetoothDevice device, int rssi) {

        if (device != null) {
            String Name = device.getName();
            String Address = device.getAddress();
            int devclass = -1;
            BluetoothClass BTClass = device.getBluetoothClass();
            if( BTClass != null ) devclass = BTClass.getDeviceClass();

            // Below API 18, type stays 0, which matches none of the LE, DUAL or CLASSIC constants,
            // so neither filter below drops the device.
            int type=0;
            if (Build.VERSION.SDK_INT >= 18) {
                type = device.getType();
            }
            SdmHandler.gLogger.putt("BtSDMScanner.FoundBluetoothDevice: addr:%s rssi:%d type:%d class:%d  Name:%s\n",
                    ((Address != null) && (Address.length() > 0)) ? Address : "null",
                    rssi,
                    type,
                    devclass,
                    ((Name != null) && (Name.length() > 0)) ? Name : "null");

            // Dual-mode devices count as BLE here, so they are dropped when only classic discovery
            // is on.
            if ((bScanBLE == false) && ((type == BluetoothDevice.DEVICE_TYPE_LE) || (type == BluetoothDevice.DEVICE_TYPE_DUAL))) {
                SdmHandler.gLogger.putt("BtSDMScanner.FoundBluetoothDevice. Filtered BLE device.[ bScanSPP=%B  bScanBLE=%B]\n",bScanSPP, bScanBLE);
            } else
            if( (bScanSPP == false) && (type == BluetoothDevice.DEVICE_TYPE_CLASSIC)) {
                SdmHandler.gLogger.putt("BtSDMScanner.FoundBluetoothDevice. Filtered SPP device.[ bScanSPP=%B  bScanBLE=%B]\n",bScanSPP, bScanBLE);
            } else {
                // add leaves the size unchanged for an address already listed, so comparing the
                // sizes lets only new devices reach the listener.
                int iOldDevices = DeviceList.size();

                // Only devices with both an address and a name are listed
                if ((Address != null) && (Address.length() > 0) && (Name != null) && (Name.length() > 0)) {

                    DeviceList.add(device);
                    int iNewDevices = DeviceList.size();
                    if (iNewDevices > iOldDevices) {

                        SdmHandler.gLogger.putt("BtSDMScanner(onFoundBluetoothDevice):Added in scanList[%d]: %s [%s] rssi=%d\n", DeviceList.size(), Name, Address, rssi);
                        if (CallbackBtScanner != null) {
                            // The listener runs on the main looper, whatever thread reported the
                            // device.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    CallbackBtScanner.onFoundBluetoothDevice(device, rssi);
                                }
                            });
                        }

                    }
                } else {
                    bFoundNonameDevice = true;
                    SdmHandler.gLogger.putt("***** BtSDMScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n",
                        ((Address != null) && (Address.length() > 0)) ? Address : "null",
                        ((Name != null) && (Name.length() > 0)) ? Name : "null");
                }
            }
        } else SdmHandler.gLogger.putt("***** BtSDMScanner:FoundBluetoothDevice: NULL device\n");
    }

    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               // A missing RSSI extra gives Short.MIN_VALUE, and the short widens to int for
               // FoundBluetoothDevice.
               short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
                if (device != null)
                {
                    FoundBluetoothDevice(device, rssi);
                } else SdmHandler.gLogger.putt("***** BtSDMScanner:mBTReceiver.onReceive.ACTION_FOUND: NULL device\n");
            } else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ) {
                SdmHandler.gLogger.putt("BtSDMScanner.BT ACTION_DISCOVERY_FINISHED\n");
                // If BLE is done too, the scan is over; otherwise onScanFinishedBLE sees
                // bFailedSPPDiscovery and runs classic discovery again.
                if( sdmHandler.isScanningBLE() == false) {
                    iSatusScan = 0;

                    SdmHandler.gLogger.putt("BtSDMScanner.SPP discovery_finished\n");

                    discovery_finished();
                } else bFailedSPPDiscovery = true;
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    // When the adapter turns off, the scan is marked stopped and the listener is
                    // told it has finished.
                    case BluetoothAdapter.STATE_OFF:
                        SdmHandler.gLogger.putt("BtSDMScanner.BT STATE_OFF\n");
                        iSatusScan = 0;
                        discovery_finished();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        SdmHandler.gLogger.putt("BtSDMScanner.BT STATE_ON\n");
                        // Turning the adapter on only resets the state and sends no finish
                        // callback.
                        iSatusScan = 0;
                        break;
                }
            }

        }
    };

    /**
     * Posts onScanBluetoothFinished to the main looper; with no listener set, nothing is reported.
     */
    private void discovery_finished()
    {
        SdmHandler.gLogger.putt("BtSDMScanner(onScanBluetoothFinished).discovery_finished\n");

        if( CallbackBtScanner != null ) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

            CallbackBtScanner.onScanBluetoothFinished();
                }
            });
        }
    }
}
