/*
 * Bridges a serial device manager service to the app's UI. The constructor registers a receiver
 * for the manager's broadcast actions and starts the shared SdmHandler with this object as its
 * callback target. Callbacks and broadcasts are then logged, copied into fields of the
 * MainActivity captured at construction, or forwarded as Messages to the Handler given through
 * setHandler, always with the device address in a Bundle. Until setHandler is called with a
 * non-null Handler, those messages are dropped, while logging, toasts and the progress dialog
 * still work. deinit unregisters the receiver, and a second call does nothing.
 */
package com.garrobex.nfcleadcapture;

import static com.garrobex.nfcleadcapture.MainActivity.gLogger;
import static com.garrobex.nfcleadcapture.MainActivity.m_MainActivity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.scanners.utils.NMEA;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iOurCallback;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.io.UnsupportedEncodingException;

public class SDM implements iSdmCallbacks, iOurCallback {
    /**
     * Indexed by connection status code, so a status must be -1 or 0 to 5 to have a name.
     */
    private static final String[] STATE_NAME = {"Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting"};

    /**
     * Taken from the static activity reference once, in the constructor, so later changes to that
     * static are not seen here.
     */
    MainActivity m_MainMGA = null;

    Context mContext;
    Handler m_Handler;
    IntentFilter mSdmIntentFilter;
    /**
     * Set back to null by deinit, which keeps a second deinit from unregistering the same receiver
     * twice.
     */
    SdmBcastReceiver mSdmBcastReceiver = null;

    String strLogPath,strFolderPath;

    /**
     * A single Toast reused by onScannerToast, so a new scanner message replaces the text of the
     * one on screen instead of queuing another toast.
     */
    private Toast toast;
    public SdmHandler sdmHandler;

    /**
     * Shared connection progress dialog driven by showProgress; cancelling it asks the SDM to stop
     * the connection in progress.
     */
    ProgressDialog ProgressConnBT;
    TextView tvTitleBT;

    /**
     * Must be called before the owning context goes away, because the constructor registered the
     * receiver on that context.
     */
    public void deinit() {
        if (mSdmBcastReceiver != null) {
            mContext.unregisterReceiver(mSdmBcastReceiver);
            mSdmBcastReceiver = null;
        }
    }

    String getStateString(int iState) {
        // -1 is treated as Disconnected, the same as 0; for example 3 gives "Connected" and 4
        // gives "Lost".
        return iState == -1 ? STATE_NAME[0] : STATE_NAME[iState];
    }

    /**
     * Every forwarding method checks this for null and sends nothing while it is unset.
     */
    public void setHandler(Handler handler) {
        this.m_Handler = handler;
    }

    /**
     * The steps run in order: build the action filter, register the receiver, create the reusable
     * toast, start the SDM, then build the progress dialog and its title view.
     */
    SDM(Context context, String FolderPath, String LogPath) {

        m_MainMGA = m_MainActivity;

        mContext = context;
        strLogPath=LogPath;
        strFolderPath=FolderPath;

        mSdmIntentFilter = new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SEND_LOG");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");

        mSdmBcastReceiver = new SdmBcastReceiver();
        // From API 33 a dynamically registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mSdmBcastReceiver, mSdmIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mSdmBcastReceiver, mSdmIntentFilter);
        }

        // Created with no text; onScannerToast sets the text before each show.
        toast = Toast.makeText(mContext.getApplicationContext(), null, Toast.LENGTH_LONG);

        sdmHandler = SdmSingleton.getInstance();
        // Logging is set up before init is called.
        sdmHandler.setLogging(mContext, true, strLogPath);
        // A non-zero result is an error code; it is shown as a toast with its SdmError text, and
        // construction continues anyway.
        int iRet = sdmHandler.init(mContext, this, strFolderPath);
        if (iRet != 0) {
            String msg = String.format("Initialisation SDM failed!\nError[%d]:%s", iRet, SdmError.getErrorString(iRet));
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }

        ProgressConnBT = new ProgressDialog(mContext);
        // Touches outside the dialog do not close it; the back key can still cancel it, which runs
        // the listener below.
        ProgressConnBT.setCanceledOnTouchOutside(false);
        ProgressConnBT.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sdmHandler.stopProcessConnection();
            }
        });

        // Reused as the custom dialog title each time showProgress opens the dialog with type 0.
        tvTitleBT = new TextView(mContext);
        tvTitleBT.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleBT.setTextSize(18);
        tvTitleBT.setTextColor(Color.BLACK);
        tvTitleBT.setPadding(12, 12, 12, 12);

    }

    //Callback from SDM
    @Override
    public void onConnectionStatus(String address, int status) {
        // status -1 logs as "Disconnected".
        String strStatus = getStateString(status);
        gLogger.putt(String.format("SDM.onConnectionStatus: addr:%s Status:[%d] %s\n", address, status, strStatus));

        // Both device lists are refreshed on every status change, whatever the new status is.
        m_MainMGA.mActiveDevices = sdmHandler.getActiveDeviceList();
        m_MainMGA.mConnectedDevices = sdmHandler.getConnectedDeviceList();

        // By STATE_NAME, 3 is Connected and 4 is Lost; only these two refresh the last-connected
        // addresses.
        if (status == 3 || status == 4) {
            m_MainMGA.mLastConnectedAdresses = sdmHandler.getLastConnectedAddresses();
        }

        if (this.m_Handler != null) {
            // what 113 carries the status in arg1 and the address in the Bundle.
            Message msg = this.m_Handler.obtainMessage(113, status, 0);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    @Override
    public void onReceiveData(String address, int type, int iBuiltInType, Object data) {
        // Indexed by data type, so type must be 0 to 4; type 0 logs with an empty type name.
        String[] sType = new String[]{"", "STR", "RAW", "BYTES", "GPS",};
        String strType = String.format("%s", sType[type]);
        String strData = "";

        byte[] bData = null;

        // Type 1 is text, types 2 and 3 are byte arrays that are hex-logged and then decoded as
        // UTF-8, type 4 is a GPS position. Any other type leaves strData empty and bData null.
        switch (type) {
            default:
                break;
            case 1:
                strData += (String) data;
                // getBytes with no argument encodes with the platform default charset.
                bData = strData.getBytes();
                break;
            case 2:
            case 3:
                bData = (byte[]) data;

                byte[] bytes = (byte[]) bData;
                String str = "";
                if (bytes != null) {
                    for (int i = 0; i < bytes.length; i++) {
                        // Each byte becomes one bracketed two-digit hex group, e.g. bytes 0x41 and
                        // 0x0A log as "<41><0A>".
                        String strBuf = String.format("<%02X>", (byte) (bytes[i] & 0xFF));
                        str += strBuf;
                    }
                }
                gLogger.putt(String.format("SDM.onReceiveBytes[%s]. addr:%s data:\n%s\n", strType, address, str));

                // Every Java platform must support UTF-8, so this catch is not expected to run.
                try {
                    strData = new String(bData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 4: {
                NMEA.GPSPosition gpsPosition = (NMEA.GPSPosition) data;
                if (gpsPosition != null) {
                    // Carriage returns and line feeds are removed so the position is forwarded as
                    // a single line.
                    String strGps = gpsPosition.toString().replace("\r", "").replace("\n", "");
                    strData += strGps;

                    bData = strData.getBytes();
                }
            }
            break;

        }

        // External devices use what 112; a positive built-in type switches to what 160 and
        // replaces the address with "Built-In", e.g. iBuiltInType 2 is sent as what 160 from
        // "Built-In".
        int iCmd = 112;
        String sBuiltin = "";
        if (iBuiltInType > 0) {
            sBuiltin = String.format(" BuiltInType: %d ", iBuiltInType);
            iCmd = 160;
            address = "Built-In";
        }

        gLogger.putt(String.format("SDM.onReceiveData[%s%s]. addr:%s data:\n%s\n", strType, sBuiltin, address, strData));

        if (this.m_Handler != null) {
            // The text goes in obj, while the Bundle holds the address, the raw bytes under "data"
            // and the built-in type under "type".
            Message msg = this.m_Handler.obtainMessage(iCmd, 0, 0, strData);
            msg.obj = strData;
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putByteArray("data", bData);
            bundle.putInt("type", iBuiltInType);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Left empty, so variables pushed through this callback are ignored.
     */
    @Override
    public void MgapPushVariable(String key, String value, String param) {

    }

    /**
     * Reached from the BATTERY_LEVEL broadcast; what 125 carries the address and the level in the
     * Bundle.
     */
    public void onBattLevel(String strAddr, int level) {
        gLogger.putt(String.format("SDM.onBattLevel: addr:%s level:%d\n", strAddr, level));

        if (this.m_Handler != null) {
            Message msg = this.m_Handler.obtainMessage(125);
            Bundle bundle = new Bundle();
            bundle.putString("address", strAddr);
            bundle.putInt("level", level);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Only addresses found in MainActivity's connected device map produce a toast; others are only
     * logged.
     */
    public void onScannerToast(String strAddr, String message, int iDuration) {
        gLogger.putt(String.format("SDM.onScannerShortTimeToast: addr:%s message:%s\n", strAddr, message));

        SioDevice device = m_MainMGA.mConnectedDevices.get(strAddr);
        if (device != null) {
            String deviceName = device.getDeviceName();
            toast.setText(String.format("Device: %s\nMessage: %s", deviceName, message));
            toast.show();

            // A non-zero duration cuts the long toast short by cancelling it after 1000 ms; zero
            // leaves the full LENGTH_LONG display.
            if (iDuration != 0) {
                // new Handler() binds to the calling thread's Looper; here it is called from the
                // receiver's onReceive, which runs on the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Reached from the DEVICE_SN broadcast; what 109 carries the serial number both in obj and
     * under "sn".
     */
    public void ResponseSN(String strAddr, String strSN) {

        if (this.m_Handler != null) {
            Message msg = this.m_Handler.obtainMessage(109);
            Bundle bundle = new Bundle();
            msg.obj = strSN;
            bundle.putString("address", strAddr);
            bundle.putString("sn", strSN);
            msg.setData(bundle);
            msg.sendToTarget();
        }

    }

    /**
     * Reached from the DEVICE_FW broadcast; what 111 carries the firmware string both in obj and
     * under "fw".
     */
    public void ResponseFW(String strAddr, String strFW) {

        if (this.m_Handler != null) {
            Message msg = this.m_Handler.obtainMessage(111);
            Bundle bundle = new Bundle();
            msg.obj = strFW;
            bundle.putString("address", strAddr);
            bundle.putString("fw", strFW);
            msg.setData(bundle);
            msg.sendToTarget();
        }

    }


    /**
     * Reached when an ERROR broadcast has id 28; it sends what 123 instead of the error toast.
     */
    public void onBadDataFormat(String Address) {
        gLogger.putt(String.format("SDM.onBadDataFormat [%s]\n", Address));

        if (this.m_Handler != null) {
            Message msg = this.m_Handler.obtainMessage(123);
            Bundle bundle = new Bundle();
            bundle.putString("address", Address);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }


    /**
     * Dispatches on the action string; sAddress is read for every action and is null for
     * broadcasts that carry no address extra.
     */
    class SdmBcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sAddress = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");

            if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED")) {
                gLogger.putt(String.format("SDM.INIT_IS_FINISHED.\n"));
                // MainActivity is told that SDM start-up has completed.
                m_MainMGA.SDMInitFinished();
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED")) {
                gLogger.putt(String.format("BUILTIN_READER_INITIALISED\n"));

                //Get BuiltInScanner Settings
                SearchableList<BuiltInScannerSettings> biList = sdmHandler.getBuiltInScannersList();
                // Only the first built-in scanner in the list is queried, and its type is only
                // logged.
                if (biList.size() > 0) {
                    BuiltInScannerSettings biSettings = sdmHandler.getBuiltInSettings(biList.get(0).builtin_type);
                    if (biSettings != null) {
                        int BuiltInReaderType = biSettings.builtin_type;
                        gLogger.putt(String.format("SDM.onBuiltInReaderInitialized: %d\n", BuiltInReaderType));
                    }
                }
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE")) {
                String sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                gLogger.putt(String.format("SCANNER_SETUP_DONE[%s]: %s\n", sAddress, sName));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_ERROR")) {
                // A missing id extra reads as 0.
                int iID = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                String sError = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");

                String strData = "";
                // A null or empty message is logged and shown as an empty string.
                if (sError != null && sError.length() > 0) {
                    strData = sError;
                }
                gLogger.putt(String.format("SDM.onError: addr:%s error:[%d] %s\n", sAddress, iID, strData));
                // Id 28 goes to the Handler through onBadDataFormat; every other error id is shown
                // to the user as a long toast.
                if (iID == 28)
                    onBadDataFormat(sAddress);
                else
                    Toast.makeText(mContext, String.format("Device: %s\nError[%d]: %s", sAddress, iID, strData), Toast.LENGTH_LONG).show();
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS")) {
                int iID = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                int iType = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                String sTitle = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                // EXTRA_TYPE picks the dialog action in showProgress: open, update or close.
                showProgress(sAddress, iType, sTitle, sMessage);

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO")) {
                // The value is passed to onScannerToast as the duration, where non-zero means a
                // shortened toast.
                int iDuration = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                onScannerToast(sAddress, sMessage, iDuration);
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED")) {
                String sData = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_DATA");
                gLogger.putt(String.format("SDM.DATA_FILTERED[%s]:%s\n", sAddress, sData));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL")) {
                int iLevel = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                gLogger.putt(String.format("SDM.BATTERY_LEVEL: addr:%s level:%d\n", sAddress, iLevel));
                onBattLevel(sAddress, iLevel);
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED")) {
                gLogger.putt(String.format("SDM.DEVICE_LIST_UPDATED\n"));
                // Only the active list is refreshed here; onConnectionStatus also refreshes the
                // connected list.
                m_MainMGA.mActiveDevices = sdmHandler.getActiveDeviceList();
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED")) {
                gLogger.putt(String.format("SDM.SCANNER_SETTINGS_UPDATED: addr:%s\n", sAddress));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SEND_LOG")) {
                gLogger.putt(String.format("SDM.SDM_MESSAGE_SEND_LOG\n"));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED")) {
                gLogger.putt(String.format("SDM.COMMON_SETTINGS_UPDATED\n"));
                // The common scanner settings are copied into MainActivity each time they change.
                m_MainMGA.mCommonScanParams = sdmHandler.getScannerCommonSettings();
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE")) {
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM.BLUETOOTH_STATE: %d\n", state));
                // The state is only logged; MainActivity decides whether its reconnect button is
                // shown.
                m_MainMGA.CheckShowButonnReconnect();
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW")) {
                String sFW = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                gLogger.putt(String.format("SDM.DEVICE_FW[%s]: %s\n", sAddress, sFW));

                ResponseFW(sAddress, sFW);

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN")) {
                String sSN = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                gLogger.putt(String.format("SDM.DEVICE_SN[%s]: %s\n", sAddress, sSN));

                 ResponseSN(sAddress, sSN);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE")) {
                String sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                int iReason = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", 0);
                gLogger.putt(String.format("SDM.SELECTED_DEVICE[Reason:%d]:\n[%s] %s\n", iReason, sAddress, sName));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE")) {
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM.STREAM_MONITOR_STATE[%s]: %d\n", sAddress, state));
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS")) {
                int type = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                // Settings are looked up by the broadcast's type and only logged when found.
                BuiltInScannerSettings biSettings = sdmHandler.getBuiltInSettings(type);
                if (biSettings != null) {
                    gLogger.putt(String.format("SDM.BUILTIN_SETTINGS[type:%d]: %s constant_read_mode=%B\n", biSettings.builtin_type, biSettings.toString(), biSettings.constant_read_mode));
                }
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED")) {
                int iState = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                String strBondState = "UNDEFINED";
                // Matches the Bluetooth bond state constants; any other value, including the
                // default 0 when the extra is missing, logs as "UNDEFINED".
                switch (iState) {
                    default:
                        break;
                    case BluetoothDevice.BOND_NONE:
                        strBondState = "BOND_NONE";
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        strBondState = "BOND_BONDING";
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        strBondState = "BOND_BONDED";
                        break;
                }
                gLogger.putt(String.format("BOUND_STATE_CHANGED[%s]: State: %s\n", sAddress, strBondState));
            }
        }
    }

    /**
     * Type 0 dismisses any open dialog and reopens it with the new title and message, type 1
     * changes the message only while the dialog is showing, type 2 closes it, and other types only
     * log.
     */
    public void showProgress(String strAddr, int type, String Title, String Message) {
        gLogger.putt(String.format("SDM.showProgress [%s] type:%d Title=%s Message=%s\n", strAddr, type, Title, Message));
        switch (type) {
            case 0:
                // Dismissing first lets the new title and message appear on a freshly shown
                // dialog.
                if (ProgressConnBT.isShowing())
                    ProgressConnBT.dismiss();
                tvTitleBT.setText(Title);
                ProgressConnBT.setCustomTitle(tvTitleBT);
                ProgressConnBT.setMessage(Message);
                ProgressConnBT.show();
                break;
            case 1:
                if (ProgressConnBT.isShowing())
                    ProgressConnBT.setMessage(Message);
                break;
            case 2:
                if (ProgressConnBT.isShowing())
                    ProgressConnBT.dismiss();
                break;
        }
    }
}
