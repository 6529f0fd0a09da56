/*
 * Connects the BLE library to the device manager: the constructor registers this object for
 * connection and scanner events and initializes the library, and each library event becomes a
 * state or process update on the DeviceHandler given to setBtHandler. Almost every callback calls
 * that handler without a null check, so setBtHandler has to run before events arrive. A list
 * looked up by address holds one LeDevice per connected device; it is created on connection status
 * 3, dropped on 0 or 4, and linked into the matching SioDevice through the BLE accessor.
 * Characteristic, read and name events go to that LeDevice, which calls back through the iLeDevice
 * methods that forward writes, battery levels and command starts to the DeviceHandler.
 */
package com.garrobex.serialdevicemanager.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.garrobex.blelib.BLEDeviceList;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.DeviceSerializable;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.ArrayList;

public class BleHandler implements LIBCallbacks, LIBCallbacksScanner, LeDevice.iLeDevice {
    /**
     * May be null; the scanner callbacks then drop their events.
     */
    iSdmCallbacksDiscoverBle callbacks_discover;
    CallbacksSender callbacks;
    Context mContext;
    public LIBHandlerAPI mBLEHandler;
    public LIBHandlerAPItruconnect mBLEHandlerTru;
    public LIBHandlerAPIscanner mBLEHandler_scan;
    /**
     * At most one LeDevice per address: status 3 removes any earlier entry before adding a new
     * one.
     */
    protected SearchableList<LeDevice> listLeDevices;
    DeviceHandler BtServiceHandler;
    DeviceListSingleton devListSingl;
    
    /**
     * Once set, nothing in this class sets it back, so notification logging stays off for the rest
     * of this object's life.
     */
    boolean bBLEServiceDisConnected=false;

    /**
     * All three handler fields take BLEHandlerSingleton.getInstance(), each through a different
     * library interface. A nonzero init result only shows a toast with its error text;
     * construction still finishes.
     */
    public BleHandler(Context context) {
        mContext = context;
        callbacks = CallbacksSender.getInstance();
        listLeDevices = new SearchableList<>();
        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandlerTru = BLEHandlerSingleton.getInstance();
        mBLEHandler_scan = BLEHandlerSingleton.getInstance();
        mBLEHandler.SetCallbacks(this);
        mBLEHandler_scan.SetCallbacksScanner(this);
        devListSingl = DeviceListSingleton.getInstance();
        if (mBLEHandler != null) {
            mBLEHandler.setLogger(SdmHandler.gLogger);
            int ret = mBLEHandler.init(mContext);
            if (ret != 0)
                Toast.makeText(mContext,
                        "BleLib init:" + SdmError.getErrorString(ret), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes the constructor's registrations, after which this object receives no more library
     * events.
     */
    public void deinit()
    {
        mBLEHandler.deinit();
        mBLEHandler.UnregisterCallbacks(this);
        mBLEHandler_scan.UnregisterCallbacksScanner(this);
    }

    public void setCallbacksDiscover(iSdmCallbacksDiscoverBle c) {
        callbacks_discover = c;
    }

    public void setBtHandler(DeviceHandler BtSpp)
    {
        BtServiceHandler = BtSpp;
    }

    public int getTruBleName(String strAddrToGetBleName) {
        return mBLEHandlerTru.getTruBleName(strAddrToGetBleName);
    }

    /**
     * A flag above zero connects, anything else disconnects. A zero result returns at once; any
     * other result, such as a failed connect returning -1, sets the DeviceHandler's BLE state for
     * that address to 1.
     */
    public void ConnectDisconnect(String Addr, int flag, boolean bAutoReConnect) {
        int ret;
        if (flag > 0) {
            ret = mBLEHandler.connect(Addr, bAutoReConnect);
            if (ret == 0) return;
        } else {
            ret = mBLEHandler.disconnect(Addr, false);
            if (ret == 0) return;
        }
        BtServiceHandler.setBLEState(Addr, 1);
    }

    public void setAutoReConnect(boolean bAutoReConnect) {
        mBLEHandler.setAutoConnect("all", bAutoReConnect);
    }

    /**
     * The DeviceHandler is told first, so its own setup is finished before client callbacks hear
     * that init is done.
     */
    @Override
    public void RegistredInService() {
        BtServiceHandler.setInitFinished();
        callbacks.onInitIsFinished();

    }

    /**
     * Errors reach clients only for a known device whose state is 3; errors for unknown addresses
     * or devices in other states are dropped.
     */
    @Override
    public void onError(String Addr, int error, String text) {
        SioDevice cDev = devListSingl.getDevice(Addr);
        if (cDev != null && cDev.getDeviceState()==3) {
            callbacks.onError(Addr, error, text);
        }
    }

    @Override
    public void onConnectionStatus(String Addr, String devName, int status) {
        switch (status) {
            case 0:
            // The SioDevice link is cleared before the LeDevice leaves the list, so no SioDevice
            // keeps pointing at a removed LeDevice.
            case 4: {
                SioDevice cDev = devListSingl.getDevice(Addr);
                if (cDev != null) SioDeviceAccessorBle.getDevice().setBleDevice(cDev, null);
                listLeDevices.remove(Addr);
                BtServiceHandler.setBLEState(Addr, status);
                break;
            }
            case 1:
            case 2:
            case 5:
                BtServiceHandler.setBLEState(Addr, status);
                break;
            // Status 3 sets process step 1 but no BLE state, and replaces any existing LeDevice so
            // a new connection never reuses the old object's state.
            case 3: {
                BtServiceHandler.setBLEProcess(Addr, 1);
                LeDevice cleDev = listLeDevices.get(Addr);
                if (cleDev != null) {
                    SdmHandler.gLogger.putt("LeDevice already in list!!! Removed. [%s]\n", Addr);
                    listLeDevices.remove(Addr);
                }
                cleDev = new LeDevice(Addr, this);
                listLeDevices.add(cleDev);
                SioDevice cDev5 = devListSingl.getDevice(Addr);
                if (cDev5 != null)
                    SioDeviceAccessorBle.getDevice().setBleDevice(cDev5, cleDev);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Events for addresses without an LeDevice are ignored; otherwise process step 2 is set before
     * the LeDevice handles the list.
     */
    @Override
    public void onCharacteristics(String Addr, ArrayList<ServiceCharacteristic> ServiceCharacteristicsList) {
        LeDevice cleDev = listLeDevices.get(Addr);
        if (cleDev != null) {
            BtServiceHandler.setBLEProcess(Addr, 2);
            cleDev.onCharacteristics(ServiceCharacteristicsList);
        }
    }

    @Override
    public void onDataRead(String Addr, String UUIDCharacteristics, byte[] data) {
        LeDevice cleDev = listLeDevices.get(Addr);
        if (cleDev != null)
            cleDev.onDataRead(UUIDCharacteristics, data);
    }

    @Override
    public void onDataWrite(String Addr, String UUIDCharacteristics) {

    }

    @Override
    public void onBLEServiceConnected() {

    }

    @Override
    public void onBLEServiceDisConnected() {
        bBLEServiceDisConnected = true;
        SdmHandler.gLogger.putt("--- onBLEServiceDisConnected ---\n");
    }

    /**
     * Logging only; the count is the size of extra2, or 0 when it is null.
     */
    @Override
    public void onNotification(String status_description, int extra1, ArrayList<DeviceSerializable> extra2) {
        if(bBLEServiceDisConnected == false) {
            int extra1_val = 0;
            if (extra2 != null) extra1_val = extra2.size();
            String logtxt = String.format("BleHandler.onBleNotification: Address:%s State:%d Connected device: %d\n", status_description, extra1, extra1_val);
            SdmHandler.gLogger.putt(logtxt);
        }
    }

    @Override
    public void onBleName1862(String Addr, int status, String name) {
        SdmHandler.gLogger.putt("--- onBleName1862 ---\n");
        onTruBleName(Addr, status, name);
    }

    /**
     * Status 4 stores the received name and, if the device name changed enough to give a different
     * detected scanner type, updates the device in the BT service, then clears the need-name flag.
     * Status 0 for a known device adds one to the failure count and returns early, so
     * ParseTruBleName is not called for it.
     */
    @Override
    public void onTruBleName(String strAddrToGetBleName, int status, String name)
    {
        SioDevice cDev0 = devListSingl.getDevice(strAddrToGetBleName);
        String strname = "";
        String strNewBmName = "";
        if(name != null)  strname = "BleName: " + name;
        SioDeviceAccessorBle opt = SioDeviceAccessorBle.getDevice();
        SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: status[%d]  [failed_cnt:%d]:%s  %s\n", strAddrToGetBleName, status, opt.getReadBleNameFailed(cDev0), LIBHandler.getStatusBLENAME(status), strname);
        if(cDev0 != null) {
            if(status == 4)
            {
                String OldName = cDev0.getDeviceName();
                strNewBmName = devListSingl.updateBleName(strAddrToGetBleName, name);
                String NewName = cDev0.getDeviceName();
                if(!OldName.equals(NewName))
                {
                    int oldType  = ScannerHandler.detectScannerType(OldName, true);
                    int newType  = ScannerHandler.detectScannerType(NewName, true);
                    if(oldType != newType) {
                        SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: oldName:%s  newNmae:%s [Type: %d -> %d]\n",
                                strAddrToGetBleName, OldName, NewName, oldType, newType);
                        SdmSingleton.getInstance().getDeviceHandler().updateDeviceInBtService(strAddrToGetBleName, strNewBmName, cDev0.getBleName());
                    }
                }
                if(opt!=null) opt.setNeedBleName(cDev0, false);
            }
            else if(status == 0)
            {
                if(opt!=null)
                {
                    opt.setReadBleNameFailed(cDev0, opt.getReadBleNameFailed(cDev0) + 1);
                    return;
                }
            }
        }
        
        // Status 6 for a tracked device picks the next step from the failure count. With count 1
        // or 2 and an empty name it reports status 8, asks for the name again after 100 ms and
        // returns. With count 0, or 1 to 4 once a name exists, it starts the first commands with a
        // 500 ms delay; at 5 or more it does neither.
        LeDevice cleDev = listLeDevices.get(strAddrToGetBleName);
        if (cleDev != null) {
            if(status == 6)
            {
                int cnt_read = 0;
                String BleName = cDev0 != null ? cDev0.getBleName() : null;
                if (opt != null) cnt_read = opt.getReadBleNameFailed( cDev0);
                SdmHandler.gLogger.putt("BleHandler.onTruBleName.BLENAME_FINISHED. Failed attempts=%d\n",cnt_read);

                // Name still empty after a failed read: request it again shortly
                if(cnt_read>0 && cnt_read<=2 && (BleName==null || BleName.length()==0)) {
                    SdmHandler.gLogger.putt("--- RETRY TO READ THE BlE NAME ---\n");
                    BtServiceHandler.ParseTruBleName(8, strAddrToGetBleName, strNewBmName, name);
                    final String strAddr = strAddrToGetBleName;
                    // A Handler created with no arguments binds to the current thread's Looper, so
                    // this callback's thread needs one, and the delayed read runs on that thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SdmHandler.gLogger.putt("BleHandler.getTruBleName.postDelayed 100mc\n");
                            getTruBleName(strAddr);
                        }
                    }, 100);
                    return;
                }
                if(cnt_read<5)
                {
                    startFirstCommand(strAddrToGetBleName, 500, true);
                }
            }
        }
        
        // Every status that gets this far, including 4 and 6 after the steps above, is passed on
        // to the DeviceHandler.
        BtServiceHandler.ParseTruBleName(status, strAddrToGetBleName, strNewBmName, name);
    }

    /**
     * The scanner callbacks forward only when discover callbacks are set; the library's device
     * list is not passed on.
     */
    @Override
    public void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList listDevices) {
        if(callbacks_discover!=null) callbacks_discover.onFoundDeviceBLE(device, rssi);
    }

    @Override
    public void onScanFinished() {
        if(callbacks_discover!=null) callbacks_discover.onScanFinishedBLE();
    }

    @Override
    public void onErrorScanner(String str) {
        if(callbacks_discover!=null) callbacks_discover.onErrorDiscoverBLE(str);
    }

    /**
     * Called by LeDevice; the write goes out through the DeviceHandler, not directly through the
     * library.
     */
    @Override
    public void sendBleData(String Addr, String szUUIDCharacteristicForWrite, byte data[], int flag) {
        BtServiceHandler.sendBleData(Addr, szUUIDCharacteristicForWrite, data, flag);
    }

    @Override
    public void sendBatteryLevel(String Addr, int batt) {
        SdmHandler.gLogger.putt("sendBatteryLevel [%s]: %d\n", Addr, batt);
        BtServiceHandler.onBatteryLevel(Addr, batt);
    }

    /**
     * Order: BLE state 3 first, then a battery read through the LeDevice, then the DeviceHandler's
     * command sequence with the given delay.
     */
    @Override
    public void startFirstCommand(String Addr, int delay, boolean bAllCommands) {
        BtServiceHandler.setBLEState(Addr,3);
        ReadBatteryLevel(Addr);
        BtServiceHandler.startFirstCommand(Addr, delay, bAllCommands);
    }

    /**
     * Does nothing when the address has no LeDevice, for example after a status 0 or 4 removed it.
     */
    public void ReadBatteryLevel(String address){
        LeDevice ledev = listLeDevices.get(address);
        if(ledev!=null) ledev.ReadBatteryLevel();
    }

    /**
     * Writes mode 1 through the address's LeDevice; an unknown address is ignored.
     */
    public void SetCmdMode(String Addr) {
        LeDevice cleDev = listLeDevices.get(Addr);
        if(cleDev!=null) cleDev.writeMode(1);
    }
}
