/*
 * Acts as the single entry point through which an app drives serial scanners over Bluetooth
 * classic, Bluetooth LE, USB and readers built into the handset. init must run first: it sets the
 * logger, folder and database paths, the shared device list, the BLE handler, the classic
 * DeviceHandler, the discovery scanner, USB and one broadcast receiver, and deinit undoes this in
 * reverse. Most public calls check that deviceHandler is initialised and that mBT_STATE is 1, look
 * the device up by address in devListSingl, and hand the work to deviceHandler. The receiver keeps
 * mBT_STATE current. Built-in reader setup finishes later on the main thread, and reconnects run
 * as delayed tasks on handler_reconnect.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garrobex.genuine.GenuineChecker;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.CustomUncaughtExceptionHandler;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSdm;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.DeviceAbilityChecker;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;
import com.garrobex.siousblib.iSDMHandlerDiscoverUSB;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class SdmHandler
 * 1. Set (get) settings for SP SIO devices
 * 2. Manage connect/disconnect of SP SIO devices
 * 3. Notify answers from SP SIO devices to the application via callbacks
 */
public class SdmHandler implements iSdmHandler, iSdmHandlerDiscoverBle, iSdmHandlerDiscoverBluetooth, iSioUtils, iSDMHandlerDiscoverUSB {
    /**
     * Notification id shared by every filter status notification, so each new one replaces the
     * previous one instead of stacking. It differs from NOTIFY_ID_, so the delayed cancel in
     * showAutoDismissNotification never removes a filter notification.
     */
    private static final int NOTIFY_ID_FILTER = 101;
    /**
     * Notification id used only by showAutoDismissNotification; its five-second delayed cancel
     * targets this id alone.
     */
    private static final int NOTIFY_ID_ = 102;
    // default handler, kept to be restored later
    public static Thread.UncaughtExceptionHandler androidDefaultUEH;
    /**
     * Static and shared by all instances. It is filled lazily by init,
     * isCurrentDeviceHasBuiltInScanner and activateLogging, or replaced through setLogger. Most
     * methods call it without a null check, so one of these must have run first.
     */
    public static Logger gLogger = null;
    /**
     * Request code passed to ActivityCompat.requestPermissions in CheckPermission; the hosting
     * Activity receives it with the user's answer.
     */
    static final int PERMISSION_REQUEST_CODE = 1;
    // bluetooth classic support
    BluetoothDeviceScannerSingleton BluetoothScanner;
    /**
     * Context for activities, dialogs, toasts, preferences and the receiver. CheckPermission casts
     * it to Activity on API 23 and above, so setLogging with logging enabled needs an Activity
     * there. setLogging also overwrites it.
     */
    Context mContext;
    /**
     * Singleton that forwards events to the app's iSdmCallbacks. It is set in init, and the
     * receiver, the built-in reader setup and the no-BLE completion path all report through it.
     */
    CallbacksSender callbacks;
    DeviceHandler deviceHandler;
    BuiltInReaderManager mBuildInReader;
    SearchableList<BuiltInScannerSettings> mBuiltInScannersList;
    DataFilterSingleton dataFilterSingleton;
    String dir;
    File file;
    /**
     * Shared store of known, active and connected devices plus the common parameters. Every
     * connect, command and settings path finds a SioDevice here by its address string.
     */
    DeviceListSingleton devListSingl;
    /**
     * Dialog labels built by showReconnectLastConnectedDialog. Each index matches the same index
     * in reconnectList and CheckedItems.
     */
    String[] deviceItems;
    /**
     * Check state for each dialog row. The multi-choice listener updates it in place, and the
     * Reconnect button reads it to decide which devices to schedule.
     */
    boolean[] CheckedItems;
    /**
     * Replaced on every startReconnectLastConnected call. The dialog and its Reconnect button read
     * it afterwards by index.
     */
    SearchableList<SioDevice> reconnectList = new SearchableList<>();
    /**
     * Created at the end of init with new Handler(), so it posts to the looper of the thread that
     * called init. Reconnect tasks run there, and deinit removes them from the same handler.
     */
    Handler handler_reconnect;
    /**
     * Holds every reconnect task ever posted, so deinit can remove any that have not yet fired
     * from handler_reconnect.
     */
    List<OneShotTask> ReconnectTaskList;
    /**
     * The task and timer are created together in startStatusUpdateTimer and cleared together in
     * stopStatusUpdateTimer; a null task means no status timer is active.
     */
    TimerTask taskStatusUpdate = null;
    Timer timerStatusUpdate = null;
    BleHandler bleHandler = null;
    SioUSB usbHandler = null;
    BlueSnapSetup mBSSetup;
    /**
     * Filled once in init from UtilsSDM.detectDeviceID and returned by both getPhoneID and
     * getDeviceID.
     */
    String m_strDeviceID = "";
    /**
     * Stored by checkRegistrationCode before verification, and read back by isGenuine for its
     * app-level check.
     */
    String m_strRegKey = "";
    /**
     * Rebuilt on every getListLastConnected call from devListSingl plus the devices connected in
     * the current session.
     */
    SearchableList<String> mLastConnectedAdresses;
    // 1 - bluetooth on, 0 - bluetooth off
    int mBT_STATE = 0;
    NotificationManager mNotificationManager = null;
    /**
     * Created in init. setMD5 loads its key, and checkRegistrationCode and isGenuine call verify
     * or checkLicense on it, so all three need init to have run.
     */
    GenuineChecker sioGenuine;
    boolean bFlag = false;

    // bluetooth adapter/bond state and usb permission/attach/detach events
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(12)
        public void onReceive(Context context, Intent intent) {
            // The receiver runs one of four branches: adapter state, USB permission result, USB
            // detach or attach, and bond-state changes. Any other action falls through silently.
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra gives Integer.MIN_VALUE, which matches no case and does
                // nothing.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        gLogger.putt("SdmHandler:Bluetooth STATE_OFF\n");
                        // Only STATE_OFF and STATE_ON change mBT_STATE and notify the app, with 0
                        // or 1 respectively.
                        mBT_STATE = 0;
                        callbacks.onBluetoothState(0);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        gLogger.putt("SdmHandler:Turning Bluetooth on...\n");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBT_STATE = 1;
                        callbacks.onBluetoothState(1);
                        gLogger.putt("SdmHandler:Bluetooth STATE_ON\n");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        gLogger.putt("SdmHandler:Turning Bluetooth off...\n");
                        break;
                    default:
                        break;
                }
            } else if (action.equals("com.garrobex.siousblib.USB_PERMISSION")) {
                // Locks the receiver object itself, so the three USB branches never interleave
                // with each other.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    // When permission is granted the device is opened and success is only logged.
                    // When permission is refused, the device is handed to SioUSB as lost.
                    if (intent.getBooleanExtra("permission", false)) {
                        if (device != null) {
                            gLogger.putt("try to open USB device: %s\n", device.getDeviceName());
                            if (SioUSB.getInstance(context).openDevice(device)) {
                                gLogger.putt("Device USB opened\n");
                            }
                        }
                    } else {
                        gLogger.putt("Permission denied for device: %X\n", device.getDeviceId());
                        SioUSB.getInstance(context).setLostDevice(device);
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                synchronized (this) {
                    gLogger.putt("USB detached\n");
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    if (device != null) {
                        // Debounces duplicate detach broadcasts for each device name, using a map
                        // owned by the SioUSB singleton. Example: the first detach at t=5000 is
                        // handled and 5000 is stored. A repeat at 5400 is ignored (400 ≤ 1000) and
                        // keeps 5000. A repeat at 6200 is handled (1200 > 1000) and stores 6200.
                        Map<String, Long> detachedDeviceWithTime = SioUSB.getInstance(context).detachedDeviceWithTime;
                        if (!detachedDeviceWithTime.containsKey(device.getDeviceName())) {
                            detachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            Toast.makeText(context, R.string.usb_detached_sdm, Toast.LENGTH_LONG).show();
                            // The device is closed before it is reported lost, so SioUSB drops its
                            // open handle before the lost notification.
                            SioUSB.getInstance(context).closeDevice(device);
                            SioUSB.getInstance(context).setLostDevice(device);
                        } else if (System.currentTimeMillis() - detachedDeviceWithTime.get(device.getDeviceName()) > 1000L) {
                            detachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            Toast.makeText(context, R.string.usb_detached_sdm, Toast.LENGTH_LONG).show();
                            SioUSB.getInstance(context).closeDevice(device);
                            SioUSB.getInstance(context).setLostDevice(device);
                        } else {
                            gLogger.putt("USB detached ignore broadcast (time is less then 1 sec)\n");
                        }
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                synchronized (this) {
                    gLogger.putt("USB attached\n");
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    if (device != null) {
                        // Uses a separate map from the detach branch, so an attach arriving right
                        // after a detach of the same device is never suppressed by that detach.
                        Map<String, Long> attachedDeviceWithTime = SioUSB.getInstance(context).attachedDeviceWithTime;
                        if (!attachedDeviceWithTime.containsKey(device.getDeviceName())) {
                            attachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            Toast.makeText(context, R.string.usb_attached_sdm, Toast.LENGTH_LONG).show();
                            // Only a new or spaced-out attach reaches foundDevice; a repeat within
                            // 1000 ms is only logged and keeps the earlier timestamp.
                            SioUSB.getInstance(context).foundDevice(device);
                        } else if (System.currentTimeMillis() - attachedDeviceWithTime.get(device.getDeviceName()) > 1000L) {
                            attachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            Toast.makeText(context, R.string.usb_attached_sdm, Toast.LENGTH_LONG).show();
                            SioUSB.getInstance(context).foundDevice(device);
                        } else {
                            gLogger.putt("USB attached ignore broadcast (time is less then 1 sec)\n");
                        }
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // A missing bond-state extra gives -1, which matches none of the branches below
                // but is still passed to onBondStateChanged.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address;
                // A missing device extra gives an empty address instead of null, so the callback
                // below is always given a string.
                if (btDevice != null) {
                    address = btDevice.getAddress();
                } else {
                    address = "";
                }
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDING\n");
                    // Only BOND_BONDING is forwarded to deviceHandler; BONDED and NONE are only
                    // logged before the common callback.
                    deviceHandler.SetBoundState(bondState, address);
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDED\n");
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_NONE\n");
                }
                // Runs for every bond broadcast, whatever the state, so the app sees each
                // transition with its address.
                callbacks.onBondStateChanged(address, bondState);
            }
        }
    };

    /**
     * gets the device handler
     */
    public DeviceHandler getDeviceHandler() {
        return this.deviceHandler;
    }

    public BlueSnapSetup getBSSutupClass() {
        return mBSSetup;
    }

    /**
     * gets list of BuiltIn Scanner available in our system
     */
    public SearchableList<BuiltInScannerSettings> getBuiltInScannerSettingsList() {
        return mBuiltInScannersList;
    }

    /**
     * Init
     */
    @Override
    public int init(Context cnt, iSdmCallbacks callbacks, String dbPath) {
        // The logger must exist before InitDeinitBroadcast, because that method logs before it
        // sends.
        if (gLogger == null) {
            gLogger = LoggerSinglton.getInstance();
        }
        gLogger.putt("SDM.init.start\n");
        mContext = cnt;
        // Sends command code 1 in the "action" extra. It runs immediately after mContext is
        // assigned, because it sends through mContext.
        InitDeinitBroadcast(1, "com.garrobex.init_deinit");
        this.callbacks = CallbacksSender.getInstance();
        // The app's callback object is stored in the shared CallbacksSender, so other classes that
        // use the singleton reach the same app.
        this.callbacks.init(callbacks, mContext);
        // A fresh list on each init, so deinit only cancels tasks scheduled since the latest init.
        ReconnectTaskList = new SearchableList<>();
        // The package name is kept in the static ConstantsSdm for other classes to read.
        ConstantsSdm.PACKAGE_NAME = mContext.getPackageName();
        Log.d("SerialDeviceManager", "package name: " + ConstantsSdm.PACKAGE_NAME);
        // Returning -1 here stops before the folders, the handlers and the receiver are created,
        // so the other methods cannot be used after this result.
        if (mContext == null || callbacks == null) return -1;

        // let user decide where to store db file and log file
        if (dbPath != null && dbPath.length() != 0) ConstantsSdm.FOLDER_PATH = dbPath;
        else ConstantsSdm.FOLDER_PATH = makeFolderPath(mContext);
        // catch unexpected fatal exceptions
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(cnt));
        UtilsSDM.createFolder(ConstantsSdm.FOLDER_PATH);
        ConstantsSdm.DEVICE_DB = ConstantsSdm.FOLDER_PATH + "/devices.sql";
        ConstantsSdm.PERSISTENT_FILTER_DB = ConstantsSdm.FOLDER_PATH + "/persistent_filter.sql";
        ConstantsSdm.TAG_FILTERS_DB = ConstantsSdm.FOLDER_PATH + "/tag_filters.sql";
        mBuiltInScannersList = new SearchableList<>();
        // Only handsets whose model matches the fixed list get a built-in reader. Its manager is
        // created later, in InitBuildInReader's onPostExecute, so mBuildInReader is still null
        // when init returns.
        if (isCurrentDeviceHasBuiltInScanner()) {
            InitBuildInReader();
        }
        gLogger.putt("SDM.DeviceListSingleton.getInstance 1\n");
        // The device list must exist before loadPreferences at the end of init, which writes into
        // its common parameters.
        devListSingl = DeviceListSingleton.getInstance(true);
        Log.d("SerialDeviceManager", "DeviceListSingleton_2");
        gLogger.putt("SDM.DeviceListSingleton.getInstance 2\n");
        dataFilterSingleton = DataFilterSingleton.getInstance(mContext);
        // * Bluetooth LE
        bleHandler = new BleHandler(mContext);
        mBSSetup = new BlueSnapSetup();
        // * Bluetooth classic
        deviceHandler = new DeviceHandler(mContext, bleHandler);
        // bind services
        deviceHandler.bindBluetoothService();
        // pass DeviceHandler to the BLE handler
        bleHandler.setBtHandler(deviceHandler);
        BluetoothScanner = BluetoothDeviceScannerSingleton.getInstance(true);
        // The discovery singleton needs the context before startDiscoverBluetooth can register
        // callbacks on it.
        BluetoothScanner.init(mContext);
        // - USB
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Without a USB service, usbHandler stays null. The USB discover methods and deinit
        // check for that.
        if (mUsbManager != null) {
            // This is the same SioUSB singleton that the receiver fetches with
            // getInstance(context), so USB events and the discovery calls share its state.
            usbHandler = SioUSB.getInstance(mContext);
            usbHandler.init(gLogger);
        }
        // Register broadcast receiver for bluetooth
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // add usb filter
        filter.addAction("com.garrobex.siousblib.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // bluetooth notification:
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mBTReceiver, filter);
        // The current adapter state is read once here, because the receiver only reports changes
        // from now on.
        mBT_STATE = UtilsSDM.getBluetoothState(mContext);
        m_strDeviceID = UtilsSDM.detectDeviceID(cnt);
        // hack for devices without ble in order to force callback for app that they can continue
        if (!isCurrentDeviceHasBuiltInScanner() && !UtilsSDM.isBLEsupported(cnt) && !deviceHandler.isInit()) {
            deviceHandler.setInitFinished();
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                    SdmHandler.this.callbacks.onInitIsFinished();
                }
            }, 350);
        }
        sioGenuine = new GenuineChecker(gLogger);
        mNotificationManager = (NotificationManager) mContext.getSystemService(mContext
                .NOTIFICATION_SERVICE);
        // Load then save: the values read, defaults included, are written straight back, so every
        // common preference key exists after the first init.
        loadPreferences();
        savePreferences();
        handler_reconnect = new android.os.Handler();
        gLogger.putt("SDM.init.end\n");
        return 0;
    }

    /**
     * Creates one settings object per present reader. The list index equals the reader number, and
     * updateBuiltInSettings reads the object back by that index, so the add must come first.
     * Constant-read mode is then forced off in the preferences, the object and the reader, so
     * every start begins with it disabled.
     */
    private void FillBuiltInList() {
        if (mBuildInReader != null) {
            gLogger.putt("SdmHandler.FillBuiltInList\n");
            int cntReader = mBuildInReader.CountBuildInReaderPresent();
            for (int idx = 0; idx < cntReader; idx++) {
                BuiltInScannerSettings bsc = new BuiltInScannerSettings(mContext);
                mBuiltInScannersList.add(bsc);
                updateBuiltInSettings(idx);
                // The preference is committed only when it was stored as on, which avoids a disk
                // write for readers already off.
                if (bsc.constant_read_mode) {
                    SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = _settings.edit();
                    editor.putBoolean("pref_buildin_constant_read_mode" + String.valueOf(idx), false);
                    editor.commit();
                }
                bsc.constant_read_mode = false;
                mBuildInReader.setConstantRead(idx, false);
                // callback
                callbacks.onBuilInSettings(mBuildInReader.getBuiltInReaderType(idx));
            }
            // Sent once after all readers are reported, through the singleton, which is the same
            // object held in callbacks.
            CallbacksSender.getInstance().onInitBuiltInFinished();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#setLogging(
     * android.content.Context, boolean, java.lang.String)
     */
    /**
     * gets a file directory to store log during start of application to record
     * errors
     */
    @Override
    public Logger setLogging(Context mContext, boolean bLogging, String pathToCreateFile) {
        // Replaces the context given to init. An empty or null path means the log goes to
        // "sdm_log.txt" inside FOLDER_PATH, which is computed here if init has not set it yet,
        // e.g. "/sdcard/App/sdm_log.txt".
        this.mContext = mContext;
        ConstantsSdm.bLogging = bLogging;
        ConstantsSdm.LOG_FULLPATH = pathToCreateFile;
        if (ConstantsSdm.bLogging) {
            if (pathToCreateFile == null || pathToCreateFile.length() == 0) {
                if (ConstantsSdm.FOLDER_PATH.length() == 0) ConstantsSdm.FOLDER_PATH = makeFolderPath(mContext);
                ConstantsSdm.LOG_FULLPATH = ConstantsSdm.FOLDER_PATH + "/sdm_log.txt";
            }
            // create the folder structure for the log file
            file = new File(ConstantsSdm.LOG_FULLPATH);
            // Making the path absolute lets getParent return a directory even for a relative path,
            // and that directory is created below and also reused by showDeviceManager and
            // CheckPermission through dir.
            file = new File(file.getAbsolutePath());
            dir = file.getParent();
            // On API 23 and above this may ask for storage permission and retry the folder, log
            // and database after 7 seconds, so the createFolder that follows can fail on the first
            // run.
            CheckPermission();
            if (dir != null) UtilsSDM.createFolder(dir);
            activateLogging();
        } else
            // close the log when logging is switched off
            if (gLogger != null)
                gLogger.close();
        // With logging off and no logger ever assigned, this returns null.
        return gLogger;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#setLogger
     * (com.garrobex.loggerlib.Logger)
     */
    /**
     * uses the passed logger so that only one log file is opened
     */
    @Override
    public void setLogger(Logger logger) {
        // A null argument keeps the current logger; the log call after it then needs a logger set
        // earlier.
        if (logger != null) gLogger = logger;
        gLogger.putt("SDM: setLogger\n");
    }

    /**
     * make path to store data inside the application directory.
     */
    String makeFolderPath(Context cnt) {
        // some devices do not see the mnt expression as root path,
        // so pick a path that is suitable for new & old devices.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath().replace("/mnt", "")
                + "/" + UtilsSDM.getApplicationName(cnt);
        Log.d("SDM", "makeFolderPath:" + path);
        return path;
    }

    /**
     * checks the device model for a known built-in reader
     *
     * @return
     */
    @Override
    public boolean isCurrentDeviceHasBuiltInScanner() {
        // Uses substring matches on Build.MODEL against six fixed model names. It also creates the
        // logger when missing, because init calls it before any logger may be set.
        boolean bExists = false;
        if (Build.MODEL.contains("Juno_T41") || Build.MODEL.contains("XC1003") || Build.MODEL.contains("EltaLia RS30")
                || Build.MODEL.contains("H450") || Build.MODEL.contains("PDT-90P") || Build.MODEL.contains("TC75")) {
            bExists = true;
        }
        if (gLogger == null) gLogger = LoggerSinglton.getInstance();
        gLogger.putt("--- DEVICE HAS BUILTIN SCANNER %b---\n", bExists);
        return bExists;
    }

    /**
     * loads the settings of a built-in reader and passes them to the
     * BuiltInReaderManager
     */
    public void updateBuiltInSettings(int reader_num) {
        // reader_num must be a valid index into mBuiltInScannersList. Each preference key is
        // suffixed with the reader number, e.g. reader 1 reads "pref_buildin_reader_power1",
        // except the shared wake-up key.
        String reader_num_str = String.valueOf(reader_num);
        BuiltInScannerSettings bsc = mBuiltInScannersList.get(reader_num);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        int builtin_type = settings.getInt("builtin_type" + reader_num_str, 0);
        gLogger.putt("updateBuiltInSettings[%d] Stored builtin_type=%d\n", reader_num, builtin_type);
        boolean constant_read_mode = false;
        int iScanKeyCode;
        int max_power = 15;
        String region = "FCC", temperature = "", firmware = "";
        boolean bWakeUp = false;
        String[] strArr = mContext.getResources().getStringArray(R.array.trigger_scan_key_arr_sdm);
        List<String> triggerConstantsArr = Arrays.asList(strArr);
        // The default trigger key is the first entry of the string array, and reader type 6 uses
        // the second. tgKeyName is turned into a key code below.
        String defaultTriggerKeyName = triggerConstantsArr.get(0);
        String tgKeyName;
        // A stored type of 0 means the reader was never configured. Its type is then taken from
        // the reader and every other value keeps its default: constant read off, power 15, region
        // "FCC". That type is kept only in the settings object, not written to preferences.
        if (builtin_type == 0) {
            // a scanner is not initialized so fill settings values
            builtin_type = mBuildInReader.getBuiltInReaderType(reader_num);
            if (builtin_type == 6) {
                // Scan Key:
                defaultTriggerKeyName = triggerConstantsArr.get(1);
            }
            tgKeyName = defaultTriggerKeyName;
        } else {
            constant_read_mode = settings.getBoolean("pref_buildin_constant_read_mode" + reader_num_str, false);
            // read max power from settings
            max_power = settings.getInt("pref_buildin_reader_power" + reader_num_str, 15);
            // Just in case check that it is in range
            if (max_power < 0 || max_power > 30)
                max_power = 15;
            if (builtin_type == 6)
                // Scan Key:
                defaultTriggerKeyName = triggerConstantsArr.get(1);
            tgKeyName = settings.getString("pref_trigger_scan_key_sdm" + reader_num_str, defaultTriggerKeyName);
            region = settings.getString("pref_buildin_region" + reader_num_str, "FCC");
            temperature = settings.getString("pref_buildin_temperature" + reader_num_str, "");
            firmware = settings.getString("pref_buildin_firmware" + reader_num_str, "");
            // This key has no reader suffix, so all readers share one wake-up setting.
            bWakeUp = settings.getBoolean("pref_buildin_trigger_wake_up_mode", false);
        }
        iScanKeyCode = BuiltInScannerSettings.StringKeyToIntKey(mContext, tgKeyName);
        bsc.builtin_type = builtin_type;
        bsc.constant_read_mode = constant_read_mode;
        bsc.reader_power = max_power;
        bsc.triggerScanKeyCode = iScanKeyCode;
        bsc.region = region;
        bsc.temperature = temperature;
        bsc.firmware = firmware;
        // The values are applied to the reader in order: constant read, power, region, then the
        // trigger key.
        mBuildInReader.setConstantRead(reader_num, constant_read_mode);
        mBuildInReader.setPower(reader_num, max_power);
        // region
        mBuildInReader.setRegion(reader_num, region);
        mBuildInReader.setTriggerScanKeyCode(reader_num, iScanKeyCode);
        // For types 5 and 6, wake-up is written to readers 0 and 1, whichever reader_num this call
        // is for.
        if (builtin_type == 6 || builtin_type == 5) {
            mBuildInReader.setWakeUp(0, bWakeUp);
            mBuildInReader.setWakeUp(1, bWakeUp);
        }
    }

    /**
     * gets the SDM version
     */
    @Override
    public String getSDMVersionInfo() {
        return "1.4.61";
    }

    /**
     * for determine if device is genuine or not
     */
    @Override
    public void setMD5(final int a, final int b, final int c, final int d, final int e) {
        // sioGenuine exists only after init, so setMD5 before init throws a NullPointerException.
        sioGenuine.setKey(a, b, c, d, e);
    }

    void SendAccessibilityServiceEvent(int keyCode, int keyAction) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process get the
        // key code and action.
        Intent messageIntent = new Intent("accessibility_service_event");
        messageIntent.putExtra("key_code", keyCode);
        messageIntent.putExtra("key_action", keyAction);
        LocalBroadcastManager msgIntentManager = LocalBroadcastManager.getInstance(mContext);
        msgIntentManager.sendBroadcast(messageIntent);
    }

    /**
     * opens the log file and writes SDM and device info to it
     */
    private void activateLogging() {
        // A closed logger is swapped for the singleton instance before the open attempt.
        if (gLogger == null || !gLogger.isOpened()) gLogger = LoggerSinglton.getInstance();
        // The else belongs to the inner if, so the toast appears only when open fails. When the
        // logger is already open, neither branch runs.
        if (!gLogger.isOpened()) if (gLogger.open(ConstantsSdm.LOG_FULLPATH, true))
            gLogger.putt("=== SDM Start log ===\n");
        else {
            Log.d("SerialDeviceManager", "activateLogging: failed");
            Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.log_not_created_sdm) +
                    "Please check android permission.", Toast.LENGTH_SHORT).show();
        }
        // adding SDM info
        UtilsSDM.initVersionInfo();
        String logHeader = "\nSDM-infos:\n  " + ConstantsSdm.VER_INFO;
        logHeader += "\nDebug-infos:";
        logHeader += "\n  OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        logHeader += "\n  OS API Level: " + Build.VERSION.SDK_INT;
        logHeader += "\n  Device: " + Build.DEVICE;
        logHeader += "\n  Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")\n";
        gLogger.putt(logHeader);
    }

    // --------------- INIT BuildInReaderManager -------

    @SuppressLint("StaticFieldLeak")
    private void InitBuildInReader() {
        // doInBackground does nothing. All the work is in onPostExecute, which runs on the main
        // thread after init has returned, so BuiltInReaderManager is created there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Satrt\n");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished\n");
                mBuildInReader = new BuiltInReaderManager(mContext);
                // The DeviceHandler interface is passed to callbacks only when at least one reader
                // is present.
                if (mBuildInReader != null && mBuildInReader.CountBuildInReaderPresent() > 0) {
                    gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished have builtIn\n");
                    FillBuiltInList();
                    callbacks.SetDeviceHandlerInterface(deviceHandler.mDHInterface);
                }
                // Handles no-BLE completion for handsets with a built-in scanner, which init
                // skipped. The isInit check stops onInitIsFinished from being posted twice.
                if (!UtilsSDM.isBLEsupported(mContext) && !deviceHandler.isInit()) {
                    deviceHandler.setInitFinished();
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                            callbacks.onInitIsFinished();
                        }
                    }, 350);
                }
            }
        }.execute();
    }

    /**
     * for sending an intent for initializing and deinitializing of sdm e.g for
     * led on/off with broadcast
     */
    protected void InitDeinitBroadcast(int cmd_code, String action) {
        gLogger.putt("SdmHandler.InitDeinitBroadcast SDM: %d\n", cmd_code);
        Log.d("SDM", "BCAST_INIT_DEINIT SDM->");
        Intent bcastIntent = new Intent(action);
        bcastIntent.putExtra("action", cmd_code);
        // A plain context broadcast, so any receiver registered for this action, in any app, can
        // get it.
        mContext.sendBroadcast(bcastIntent);
    }

    /**
     * disconnects all devices and releases resources
     */
    @Override
    public void deinit() {
        gLogger.putt("SdmHandler.deinit\n");
        // Pending reconnect tasks are removed first, so none fires connect while the rest is being
        // torn down.
        if (ReconnectTaskList.size() > 0) for (int ct = 0; ct < ReconnectTaskList.size(); ct++) {
            gLogger.putt("SdmHandler.removeCallbacks.ReconnectTaskList %d\n", ct);
            handler_reconnect.removeCallbacks(ReconnectTaskList.get(ct));
        }
        SearchableList<SioDevice> connectedList = devListSingl.getConnectedList();
        SioDevice sio;
        // For each connected device, LE devices also get a BLE disconnect. Every device gets the
        // disconnect sent through the Bluetooth service and is set to state 0.
        for (int i = 0; i < connectedList.size(); i++) {
            sio = connectedList.get(i);
            gLogger.putt("SdmHandler.deinit.Disconnect[%s]: %s \n", sio.getDeviceAddr(), sio.getDeviceName());
            if (sio.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE && bleHandler != null) {
                // disconnect Bluetooth LE
                bleHandler.ConnectDisconnect(sio.getDeviceAddr(), 0, false);
            }
            // send disconnect command for remote device
            deviceHandler.SendConnectDisconnectToBTservice(sio, 0);
            sio.setDeviceState(0);
        }
        BluetoothScanner.deinit();
        devListSingl.deinit(mContext);
        deviceHandler.deinit();
        if (mBuildInReader != null)  mBuildInReader.releaseResource();
        // unregisterReceiver throws when the receiver is not registered, so the failure is only
        // logged and the cleanup continues.
        try {
            if (mBTReceiver != null)
                mContext.unregisterReceiver(mBTReceiver);
        } catch (Exception e) {
            gLogger.putt("SdmHandler:could not release receiver: %s\n", e.toString());
        }
        bleHandler.deinit();
        if (usbHandler != null) usbHandler.deinit();
        // Clearing the manager afterwards makes the later notification methods skip posting, since
        // they check it for null.
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mNotificationManager = null;
        }
        dataFilterSingleton.deinit();
        // The default exception handler is put back last, so errors during the earlier cleanup
        // still reach the custom handler.
        UtilsSDM.resetDefaultExceptionHandler();
    }

    /**
     * Show device manager for work with devices available via bluetooth SPP and BLE.
     * On first start the database is created if it does not exist yet.
     */
    @Override
    public void showDeviceManager() {
        if (mContext != null) {
            // on first start of SDM we can need to create DB
            if (!new File(ConstantsSdm.DEVICE_DB).exists()) {
                UtilsSDM.createFolder(dir);
                activateLogging();
                gLogger.putt("SdmHandler.ShowDeviceManager. Try to create the database !!!\n");
                devListSingl.openDevicesDatabase();
            }
            Intent intent = new Intent(mContext, DeviceManagerActivity.class);
            mContext.startActivity(intent);
        }
    }

    /**
     * @param filter_mode      filter mode of the list
     * @param filter_mac_or_id address or id used for the filter
     */
    @Override
    public void showDiscoverListActivity(int filter_mode, String filter_mac_or_id) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, DeviceListActivity.class);
            // The filter mode and address are passed to DeviceListActivity as intent extras.
            intent.putExtra(DeviceListActivity.EXTRA_REASON, filter_mode);
            intent.putExtra(DeviceListActivity.EXTRA_REMOTE_ADDRESS, filter_mac_or_id);
            mContext.startActivity(intent);
        }
    }

    /**
     * checks the registration key against the device ID
     */
    @Override
    public int checkRegistrationCode(String strRegKey) {
        // A null key is stored as empty. It is saved before verification, so isGenuine later
        // checks this key. The device ID comes from SdmSingleton, and isGenuine treats a result
        // above 0 as registered.
        if (strRegKey == null) strRegKey = "";
        setRegKey(strRegKey);
        String strDevId = SdmSingleton.getInstance().getDeviceID();
        int iret = sioGenuine.verify(strDevId, strRegKey);
        gLogger.putt("SdmHandler.CheckRegistrationCode[ID:%s]: %d\n", strDevId, iret);
        return iret;
    }

    /**
     * opens the settings of the device with the given Bluetooth MAC address
     */
    @Override
    public void showScannerSettings(String btMAC) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, DeviceSettingsActivity.class);
            intent.putExtra("address", btMAC);
            mContext.startActivity(intent);
        }
    }

    /**
     * added the type of scanner
     */
    public int connectDisconnect(String btMAC, String btName, int operation, int device_type, String bleName, int rfid_type, boolean bOverride, boolean need_read_bleNema) {
        // The checks run in order: 23 if deviceHandler is not initialised, then 22 if Bluetooth is
        // off. For operation 1 an unknown address is first added as a new SioDevice built from the
        // given name, type, RFID type and BLE name.
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else  {

                if (operation == 1 && devListSingl.getDevice(btMAC) == null) {

                    SioDevice sio = new SioDevice(btName, btMAC, "", device_type, rfid_type, need_read_bleNema, -1);
                    sio.setBleName(bleName);
                    devListSingl.addDevice(sio);
                }
                SioDevice sio = devListSingl.getDevice(btMAC);
                deviceHandler.connectDisconnect(sio, operation, mContext);
            }
        }
        return rc;
    }

    /**
     * Connect disconnect device
     *
     * @param sioDev - MUST BE VALID DEVICE
     */
    public int connectDisconnect(int operation, SioDevice sioDev, Context _context) {
        // The checks run in order: 23 if not initialised, then 1 for a null device, 22 if
        // Bluetooth is off, and 1 for an address without ':'. For example "00:11:22:33:44:55"
        // passes, while a colon-less address is refused here even though detectDeviceType treats
        // such addresses as type 3.
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (sioDev == null) rc = 1;
            else {

                if (mBT_STATE != 1) rc = 22;
                else  {
                    String btMAC = sioDev.getDeviceAddr();
                    if ((btMAC == null) || (!btMAC.contains(":"))) {
                        rc = 1; // assign properly Bluetooth device
                    } else {
                        if (operation == 1 && devListSingl.getDevice(btMAC) == null) {
                            devListSingl.addDevice(sioDev);
                        }
                        deviceHandler.connectDisconnect(sioDev, operation, _context);
                    }
                }
            }
        }
        // Every path logs its result with the text from SdmError, including early refusals.
        gLogger.putt("SdmHandler.connectDisconnect. Result:[%d] %s \n", rc, SdmError.getErrorString(rc));
        return rc;
    }

    /**
     * Connect disconnect device
     *
     * @param sioDev
     */
    public int connectDisconnect(int operation, SioDevice sioDev) {
        return connectDisconnect(operation, sioDev, mContext);
    }

    /**
     * connect Connect to device
     *
     * @param bt_addr   Bluetooth device address
     * @param btDevName Bluetooth device name
     * @return error code
     */
    public int connect(String bt_addr, String btDevName) {
        gLogger.putt("SdmHandler.Connect:[%s - %s]\n", bt_addr, btDevName);
        return connectDisconnect(bt_addr, btDevName, 1);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#connect
     * (java.lang.String, java.lang.String, int)
     */
    @Override
    public int connect(String bt_addr, String btDevName, int device_type) {
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", bt_addr, btDevName, device_type);
        return connectDisconnect(bt_addr, btDevName, 1, device_type);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#connect(java
     * .lang.String, java.lang.String, int,
     * com.garrobex.scanners.ScannerParams)
     */
    @Override
    public int connect(String bt_addr, String btDevName, int device_type, ScannerParams sp) {
        // Takes the same path as the three-argument overload, with operation 1.
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", bt_addr, btDevName, device_type);
        return connectDisconnect(bt_addr, btDevName, 1, device_type);
    }

    public int ConnectBLE(String btaddress) {
        gLogger.putt("SdmHandler.ConnectBLE:[%s]\n", btaddress);
        // A known device supplies its stored name, otherwise "BLE device" is used. The fixed LE
        // type means detectDeviceType is skipped when the device is new.
        SioDevice _sio = devListSingl.getDevice(btaddress);
        String name = "BLE device";
        if (_sio != null) name = _sio.getDeviceName();
        return connectDisconnect(btaddress, name, 1, BluetoothDevice.DEVICE_TYPE_LE);
    }

    public int ConnectSPP(String btaddress) {
        gLogger.putt("SdmHandler.ConnectSPP:[%s]\n", btaddress);
        SioDevice _sio = devListSingl.getDevice(btaddress);
        String name = "SPP device";
        if (_sio != null) name = _sio.getDeviceName();
        return connectDisconnect(btaddress, name, 1, BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#disconnect(java
     * .lang.String)
     */
    @Override
    public int disconnect(String bt_addr) {
        // Operation 0 never adds a device, so an unknown address ends with 21 in
        // connectDisconnect.
        gLogger.putt("SdmHandler.Disconnect:[%s]\n", bt_addr);
        String btDevName = "";
        SioDevice _sio = devListSingl.getDevice(bt_addr);
        if (_sio != null) btDevName = _sio.getDeviceName();
        return connectDisconnect(bt_addr, btDevName, 0);
    }

    /**
     * closes the connection progress
     */
    @Override
    public void stopProcessConnection() {
        gLogger.putt("SdmHandler.CloseProgressConnect\n");
        deviceHandler.CloseProgressConnBT();
    }

    /**
     * Connect disconnect device
     */
    public int connectDisconnect(String btMAC, String btName, int operation) {
        // Type 0 tells the four-argument overload to detect the type when it has to add a new
        // device.
        return connectDisconnect(btMAC, btName, operation, 0);
    }

    /**
     * Adds a device to the known devices, active, and stores it.
     */
    public SioDevice addKnownDevice(String btMAC, String btName, int device_type, boolean bReadBleName) {
        // RFID type -1 is used, and the device is marked active. updateDeviceMainValue is what
        // writes it to the database; addDevice alone only lists it.
        SioDevice sio = new SioDevice(btName, btMAC, "", device_type, -1, bReadBleName, -1);
        sio.setActive(true);
        devListSingl.addDevice(sio);
        // must be call for save data in DB
        devListSingl.updateDeviceMainValue(sio);
        return sio;
    }

    /**
     * Connect disconnect device
     */
    public int connectDisconnect(String btMAC, String btName, int operation, int device_type) {
        // Returns 23 or 22 before anything else. For operation 1, an unknown address is added with
        // the caller's type when it is 1..4, otherwise with the detected type. A known device
        // whose type differs from a nonzero given type is updated and saved. The device is then
        // looked up again, and 21 is returned if it is still absent.
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                if (operation == 1) {
                    SioDevice sio = devListSingl.getDevice(btMAC);
                    if (sio == null) {
                        if (device_type > 0 && device_type <= 4) {
                            // valid type passed by caller
                        } else device_type = detectDeviceType(btMAC, btName);
                        boolean bReadBleName = false;
                        // Only LE devices are flagged to read their BLE name, which the connection
                        // uses to check the name.
                        if (device_type == BluetoothDevice.DEVICE_TYPE_LE) {
                            // this parameter used for take ble name for validate SNF
                            bReadBleName = true;
                        }
                        gLogger.putt("SdmHandler. Added new device '%s' with MAC: %s [device_type:%d] need_read_bleNema:%B\n", btName, btMAC, device_type, bReadBleName);
                        sio = addKnownDevice(btMAC, btName, device_type, bReadBleName);
                    } else if (device_type != 0 && sio.getBLEtype() != device_type) {
                        gLogger.putt("SdmHandler.updated device type in db:addr:%s  name:%s  type: %d->%d\n", btMAC, btName, sio.getDeviceType(), device_type);
                        sio.setDeviceType(device_type);
                        devListSingl.updateDeviceMainValue(sio);
                    }
                }
                SioDevice sio = devListSingl.getDevice(btMAC);
                if (sio != null) deviceHandler.connectDisconnect(sio, operation, mContext);
                else rc = 21;
            }
        }
        return rc;
    }

    /**
     * detects the device type by its address and name
     */
    int detectDeviceType(String btMAC, String btName) {
        // An address without ':' gives 3 at once. Otherwise the name is tested against the BLE
        // families first, then the SPP families, and any name matching neither defaults to
        // DEVICE_TYPE_LE.
        int iret;
        /*
         * DEVICE_TYPE_UNKNOWN 0 (0x00)
         * DEVICE_TYPE_CLASSIC 1 (0x01)
         * DEVICE_TYPE_LE 2 (0x02)
         * DEVICE_TYPE_DUAL 3 (0x03)
         * addresses without ':' are WISNAP devices (3)
         */
        if (!btMAC.contains(":")) {
            iret = 3;
            gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: WISNAP\n", btMAC, btName);
        } else {
            boolean bUseBLE =
                    ScannerHandler.isDeviceSNF(btName)
                            || ScannerHandler.isDeviceSUH(btName)
                            || ScannerHandler.isDeviceRS3(btName)
                            || ScannerHandler.isDeviceDB9(btName)
                            || ScannerHandler.isDeviceEUA(btName)
                            || ScannerHandler.isDeviceRS4(btName)
                            || ScannerHandler.isDeviceU1862(btName)
                            || ScannerHandler.isDeviceDISTO(btName)
                            || ScannerHandler.isDeviceDX1(btName)
                            || ScannerHandler.isDeviceNF2(btName);
            if (bUseBLE) {
                gLogger.putt("DetectDeviceType: BLE\n");
                iret = BluetoothDevice.DEVICE_TYPE_LE;
            } else if (ScannerHandler.isDeviceBlueSnap(btName)
                    || ScannerHandler.isDeviceUhf1128(btName)
                    || ScannerHandler.isDeviceScanfobUHF(btName)
                    || ScannerHandler.isDeviceScanfobHF(btName)
                    || ScannerHandler.isDeviceScanfob(btName)
                    || ScannerHandler.isDeviceScanfobQID(btName)
                    || ScannerHandler.isDeviceScanfob2Di(btName)
                    || ScannerHandler.isDeviceRestock(btName)
                    || ScannerHandler.isDeviceKDC200(btName)
                    || ScannerHandler.isDeviceVWand(btName)) {
                gLogger.putt("SdmHandler.DetectDeviceType: SPP\n");
                iret = BluetoothDevice.DEVICE_TYPE_CLASSIC;
            } else {
                iret = BluetoothDevice.DEVICE_TYPE_LE;
                gLogger.putt("SdmHandler.DetectDeviceType: Default BLE\n");
            }
            gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: %d\n", btMAC, btName, iret);
        }
        return iret;
    }

    /**
     * gets the Bluetooth MAC address of selected device in order to write its
     * settings
     *
     * @return error code
     */
    @Override
    public int setScannerSettings(String btMAC, ScannerParams sp) {
        // Every listed field of the new parameters is compared with the stored ones. Only when one
        // differs are they stored on the device, written to the database, and, for a device in
        // state 3, sent to the scanner. sp and the stored string fields must be non-null for
        // equals to work. An unknown address returns 21.
        int iret = 0;
        SioDevice device = devListSingl.getDevice(btMAC);
        if (device != null) {
            boolean bNewSettings = true;
            ScannerParams old_sp = device.getScannerParams();
            if (sp.tag_type.equals(old_sp.tag_type) && sp.epc_posting_format.equals(old_sp.epc_posting_format) && sp.tid_posting_format.equals(old_sp.tid_posting_format) && sp.utidu_posting_format.equals(old_sp.utidu_posting_format) && sp.userdata_posting_format.equals(old_sp.userdata_posting_format) && sp.userdata_size.equals(old_sp.userdata_size) && sp.rfid_delimiter.equals(old_sp.rfid_delimiter) && sp.rfid_rssi_post == old_sp.rfid_rssi_post && sp.rfid_constant_read == old_sp.rfid_constant_read && sp.rfid_scanning_time == old_sp.rfid_scanning_time && sp.rfid_interval_time == old_sp.rfid_interval_time && sp.rfid_reader_power == old_sp.rfid_reader_power && sp.bBeep == old_sp.bBeep && sp.show_batt == old_sp.show_batt && sp.rfid_scanfob_nfc_mode.equals(old_sp.rfid_scanfob_nfc_mode) && sp.iStartByte == old_sp.iStartByte && sp.iActionByte == old_sp.iActionByte &&
                    sp.batch_mode == old_sp.batch_mode && sp.autoclear_batch == old_sp.autoclear_batch && sp.setup_time == old_sp.setup_time && sp.bAutoReconnect == old_sp.bAutoReconnect && sp.stream_monitor_time == old_sp.stream_monitor_time
                    && sp.packet_by_timer == old_sp.packet_by_timer
                    && sp.RS4BLEMode == old_sp.RS4BLEMode && sp.auto_off_time == old_sp.auto_off_time
                    && sp.byteOrderPost.equals(old_sp.byteOrderPost) && sp.bRawMode == old_sp.bRawMode && sp.RS4PACSCredentialFormat.equals(old_sp.RS4PACSCredentialFormat)) bNewSettings = false;
            if (!bNewSettings) {
                gLogger.putt("SdmHandler.savePreferencesToDeviceDB. SETTINGS NOT CHANGED\n");
            } else {
                gLogger.putt("SdmHandler.savePreferencesToDeviceDB.  SETTINGS WAS CHANGED\n");
                device.setScannerParams(sp);
                devListSingl.UpdateScannerParameters(btMAC, sp);
                // send settings only to connected device
                if (device.getDeviceState() == 3) {
                    // send init scanner command
                    deviceHandler.setScannerSettings(btMAC);
                }
            }
        } else {
            iret = 21;
        }
        return iret;
    }

    /**
     * work for Bluetooth classis and BLE devices
     * return null if a device with BTMAC is not known
     */
    @Override
    public ScannerParams getScannerSettings(String btMAC) {
        gLogger.putt("SdmHandler.getScannerSettings[%s]\n", btMAC);
        SioDevice sio = devListSingl.getDevice(btMAC);
        ScannerParams sp = null;
        if (sio != null) {
            try {
                // A copy is returned, so callers can change it without touching the stored
                // parameters. Any exception from the copy leaves the result null.
                sp = new ScannerParams(sio.getScannerParams());
            } catch (Exception exc) {
            }
        }
        return sp;
    }

    /**
     * sets the common scanner parameters
     */
    @Override
    public int setScannerCommonSettings(ScannerCommonParams sc) {
        // Always returns 0. The object is passed straight to devListSingl.
        gLogger.putt("SdmHandler.setScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B strSoundOnScan=%s\n", sc.bVibrateOnScan, sc.bSowBatt, sc.bAutoReconnect, sc.strSoundOnScan);
        devListSingl.setCommonScanParams(sc);
        return 0;
    }

    /**
     * gets a copy of the common scanner parameters
     */
    @Override
    public ScannerCommonParams getScannerCommonSettings() {
        // Only these four fields are copied into a new object, and any other field keeps its
        // constructor default.
        ScannerCommonParams sc = new ScannerCommonParams();
        sc.bVibrateOnScan = devListSingl.getCommonScanParams().bVibrateOnScan;
        sc.bSowBatt = devListSingl.getCommonScanParams().bSowBatt;
        sc.bAutoReconnect = devListSingl.getCommonScanParams().bAutoReconnect;
        sc.strSoundOnScan = devListSingl.getCommonScanParams().strSoundOnScan;
        gLogger.putt("SdmHandler.getScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B strSoundOnScan=%s\n", sc.bVibrateOnScan, sc.bSowBatt, sc.bAutoReconnect, sc.strSoundOnScan);
        return sc;
    }

    /**
     * used for sending a special command to the provided device
     */
    @Override
    public int sendCommand(String btAddr, byte[] command) {
        // Returns 23, then 22, then 4 if the device is unknown or not in state 3, then 27 while
        // its setup has not finished. Otherwise the result of doSendCommand is returned.
        int iret = 0;
        if (!deviceHandler.isInit()) iret = 23;
        else {
            if (mBT_STATE != 1) iret = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // for disable setup in case of wait setting after connection second phase.
                    if (device.getSetupDone()) iret = deviceHandler.doSendCommand(btAddr, command);
                    else iret = 27;
                } else iret = 4;
            }
        }
        gLogger.putt("SdmHandler.sendCommand.RetCode: %s\n", SdmError.getErrorString(iret));
        return iret;
    }

    /**
     * used for sending a soft trigger scan command to the provided device
     */
    @Override
    public int sendScanCommand(String btAddr) {
        int iret = 0;
        if (!deviceHandler.isInit()) iret = 23;
        else {
            if (mBT_STATE != 1) iret = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // for disable setup in case of wait setting after connection second phase.
                    if (device.getSetupDone()) iret = deviceHandler.doSendScanCommand(btAddr);
                    else iret = 27;
                } else iret = 4;
            }
        }
        gLogger.putt("SdmHandler.sendScanCommand.RetCode: %s\n", SdmError.getErrorString(iret));
        return iret;
    }

    /**
     * starts or stops a trigger scan on the built-in reader of the given type
     *
     * @return int
     */
    @Override
    public int sendScanCommandBuiltIn(int builtin_type) {
        // Finds the first list index whose type matches, then toggles the scan: a running
        // inventory is stopped, otherwise a trigger scan starts. The result is index×100+1 either
        // way, e.g. index 1 gives 101. An unknown type gives 1, and an index beyond the present
        // readers gives 0.
        int rc = 0;
        int builtInScannerId = -1;
        int size = mBuiltInScannersList.size();
        for (int idx = 0; idx < size; idx++) {
            if (builtin_type == mBuiltInScannersList.get(idx).builtin_type) {
                builtInScannerId = idx;
                break;
            }
        }
        if (builtInScannerId != -1) {
            if (builtInScannerId < mBuildInReader.CountBuildInReaderPresent()) {
                gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn1 [+++++ %d +++++]\n", builtInScannerId);
                if (mBuildInReader.getProcInvetory(builtInScannerId)) {
                    gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn stopTriggerScan\n");
                    mBuildInReader.setProcInvetory(builtInScannerId, false);
                    mBuildInReader.stopTriggerScan(builtInScannerId);
                    rc += builtInScannerId * 100 + 1;
                } else {
                    gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn startTriggerScan1\n");
                    mBuildInReader.startTriggerScan(builtInScannerId);
                    rc += builtInScannerId * 100 + 1;
                }
            }
        } else rc = 1;
        return rc;
    }

    /**
     * send the command for constant read mode
     *
     * @param bEnable
     * @param btAddr
     * @return
     */
    @Override
    public int sendConstReadMode(String btAddr, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadMode. address=%s, int bEnable=%B\n", btAddr, bEnable);
        return deviceHandler.sendConstReadMode(btAddr, bEnable);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#
     * sendConstReadModeBuiltIn(int, boolean)
     */
    @Override
    public int sendConstReadModeBuiltIn(int buildIn_type, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadModeBuiltIn. BuiltInType=%d, int bEnable=%B\n", buildIn_type, bEnable);
        return deviceHandler.sendConstReadModeBuiltIn(buildIn_type, bEnable);
    }

    /**
     * gets a new list filled with the active devices
     */
    @Override
    public SearchableList<SioDevice> getActiveDeviceList() {
        // A new list is filled on each call. The other list getters below return devListSingl's
        // own list objects directly.
        SearchableList<SioDevice> activeD = new SearchableList<>();
        // add active devices to this list
        devListSingl.FillActiveList(activeD);
        return activeD;
    }

    /**
     * gets a set of last connected addresses
     *
     * @return
     */
    public final SearchableList<String> getLastConnectedAddresses() {
        return devListSingl.getAddressesLastConnectedList();
    }

    /**
     * gets the devices that we have connected during this app session
     *
     * @return
     */
    @Override
    public final SearchableList<SioDevice> getLastConnectedDeviceInCurSession() {
        return devListSingl.getLastConnectedInCurrentSession();
    }

    /**
     * for getting a list of connected devices
     *
     * @return
     */
    @Override
    public final SearchableList<SioDevice> getConnectedDeviceList() {
        return devListSingl.getConnectedList();
    }

    /**
     * return a state of value of "never post duplicates" data filter rule.
     *
     * @return
     */
    @Override
    public final boolean isDataFilterEngineSetToNeverPostDuplicates() {
        return dataFilterSingleton.isNeverPostDupDBActive();
    }

    /**
     * gets the list of known devices
     *
     * @return
     */
    @Override
    public final SearchableList<SioDevice> getKnownDeviceList() {
        return devListSingl.getDeviceList();
    }

    /**
     * Removes the device from the list
     *
     * @param btMAC
     * @param bDeleteFromDB delete device from database
     */
    @Override
    public int forgetDevice(String btMAC, boolean bDeleteFromDB) {
        // Deleting removes the device from the database; otherwise it is only marked inactive and
        // stays known. In both cases DeviceManagerActivity is told to refresh, and 0 is always
        // returned.
        if (bDeleteFromDB) {
            devListSingl.deleteDevice(btMAC);
        } else {
            devListSingl.setActiveDevice(btMAC, false);
        }
        DeviceManagerActivity.postDeviceListUpdate(btMAC);
        return 0;
    }

    /**
     * checks whether the app is registered or the device is genuine
     */
    @Override
    public boolean isGenuine(String btAddr, String btName, int device_type) {
        // A valid app registration (verify above 0) returns true without any device check.
        // Otherwise the license is checked against a name: by default the given btName; for a
        // known device, its stored name; for an LE device whose detected scanner type is not 21,
        // its BLE name.
        String dev_id = getDeviceID();
        String reg_key = getRegKey();
        boolean isGen = sioGenuine.verify(dev_id, reg_key) > 0;
        String genuinename = btName;
        if (!isGen) {
            String sectoken = "";
            SioDevice device = devListSingl.getDevice(btAddr);
            // A secure token is read only for this one scanner family. The log records only
            // whether a token exists, never the token itself.
            if (ScannerHandler.isDeviceKDC200(btName)) {
                if (device != null) sectoken = device.getSecureToken();
                gLogger.putt("KDC200 token: %s\n", sectoken == null || sectoken.isEmpty() ? "none" : "***");
            }
            // ------- call genuine checker -----------------

            if (device != null) {
                int deviceType = device.getDeviceType();
                genuinename = device.getDeviceName();
                if (deviceType == BluetoothDevice.DEVICE_TYPE_LE && ScannerHandler.detectScannerType(genuinename, true) != 21)
                    genuinename = device.getBleName();
                gLogger.putt("SdmHandler.isGenuine:genuinename: %s\n", genuinename);
            }
            isGen = sioGenuine.checkLicense(btAddr, genuinename, device_type, sectoken);
        }
        gLogger.putt("SdmHandler.isGenuine: name=%s [genuinename=%s], addr=%s DevType=%d RESULT=%B\n", btName, genuinename, btAddr, device_type, isGen);
        return isGen;
    }

    /**
     * gets the bluetooth adapter
     */
    @Override
    public BluetoothAdapter getBluetoothAdapter(Context cnt) {
        return UtilsSDM.getBluetoothAdapter(cnt);
    }

    /**
     * gets the bluetooth state
     */
    @Override
    public int getBluetoothState(Context mContext) {
        return UtilsSDM.getBluetoothState(mContext);
    }

    /**
     * returns the detected device ID
     */
    @Override
    public String getPhoneID() {
        return m_strDeviceID;
    }

    /**
     * Command allows users or applications designers to write information to
     * user data. If a tag already contains data in its User Data Section,
     * writing the data will over write previous information.
     *
     * @param btAddr - Bluetooth device address
     * @param data   - data to be written to the tag
     * @return
     */
    @Override
    public int writeUserData(String btAddr, String data) {
        int iRc = 0;
        if (!deviceHandler.isInit()) iRc = 23;
        else {
            if (mBT_STATE != 1) iRc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    if (DeviceAbilityChecker.isDeviceCanWriteUD(device.getDeviceName())) {
                        // Memory bank 1 and a null word pointer are passed. Returns 25 when the
                        // device name lacks the write ability, and 0 once the write is handed to
                        // deviceHandler.
                        deviceHandler.writeUserData(btAddr, 1 /* MEMORY BANK */, null, data);
                    } else iRc = 25;
                } else iRc = 4;
            }
        }
        return iRc;
    }

    /**
     * Command allows users or applications designers to write new EPC
     *
     * @param btAddr - Bluetooth device address
     * @param search - EPC string to search and write
     * @return
     */
    @Override
    public int writeEPC(String btAddr, String search) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // Uses the same order of checks as writeUserData, but with the EPC ability
                    // check; the search string goes to deviceHandler unchanged.
                    if (DeviceAbilityChecker.isDeviceCanWritEPC(device.getDeviceName())) {
                        deviceHandler.writeEPC(btAddr, search);
                    } else rc = 25;
                } else rc = 4;
            }
        }
        return rc;
    }

    /**
     * Command write NDEF message to tag.
     *
     * @param btAddr - Bluetooth device address
     * @param data   - data to be written to the tag
     * @return
     */
    @Override
    public int writeNDEF(String btAddr, byte[] data) {
        int iRc = 0;
        if (!deviceHandler.isInit()) iRc = 23;
        else {
            if (mBT_STATE != 1) iRc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    if (DeviceAbilityChecker.isDeviceCanWriteNDEF(device.getDeviceName())) {
                        deviceHandler.writeNDEF(btAddr, 1 /* MEMORY BANK */, null, data);
                    } else iRc = 25;
                } else iRc = 4;
            }
        }
        return iRc;
    }

    /**
     * Command write NDEF message to tag and CHECK DATA (AFTER WRITING).
     *
     * @param btAddr - Bluetooth device address
     * @param data   - data to be written to the tag
     * @return
     */
    @Override
    public int writeNDEFWithReadCheck(String btAddr, byte[] data) {
        int iRc = 0;
        if (!deviceHandler.isInit()) iRc = 23;
        else {
            if (mBT_STATE != 1) iRc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    if (DeviceAbilityChecker.isDeviceCanWriteNDEF(device.getDeviceName())) {
                        // Same as writeNDEF except that deviceHandler is asked to read the tag
                        // back after writing.
                        deviceHandler.writeNDEFWithReadCheck(btAddr, 1 /* MEMORY BANK */, null, data);
                    } else iRc = 25;
                } else iRc = 4;
            }
        }
        return iRc;
    }

    /**
     * Command Stops EPC write
     *
     * @param btAddr - The Bluetooth MAC Address of the Scanner
     * @return Error code
     */
    @Override
    public int stopWriteEPC(String btAddr) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // Has no ability or setup check, only the connection state check.
                    deviceHandler.stopWriteEPC(btAddr);
                } else rc = 4;
            }
        }
        return rc;
    }

    /**
     * Writes user data
     *
     * @param btAddr   - Bluetooth MAC Address of the Scanner
     * @param bank     - Memory bank
     * @param word_ptr - the word address from which to start writing
     * @param data     - data to be written
     * @return Error Code
     */
    @Override
    public int writeTag(String btAddr, int bank, String word_ptr, String data) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // On success this returns 0 at once, so only refusals reach the log line
                    // below.
                    if (device.getSetupDone()) {
                        // for disable setup in case of wait setting after connection second phase.
                        deviceHandler.writeUserData(btAddr, bank, word_ptr, data);
                        return 0;
                    } else rc = 27;
                } else rc = 4;
            }
        }
        gLogger.putt("writeTag.RetCode: %s\n", SdmError.getErrorString(rc));
        return rc;
    }

    /**
     * Reads user data with the given constraints
     *
     * @param btAddr   - Bluetooth MAC Address of the Scanner
     * @param bank     - Memory bank
     * @param word_ptr - the word address from which to start reading
     * @param length   - the number of words to read
     * @return Error Code
     */
    @Override
    public int readUserData(String btAddr, int bank, int word_ptr, String length) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // Same as writeTag: on success it returns 0 early, and only refusals are
                    // logged.
                    if (device.getSetupDone()) {
                        // for disable setup in case of wait setting after connection second phase.
                        deviceHandler.readUserData(btAddr, bank, word_ptr, length);
                        return 0;
                    } else rc = 27;
                } else rc = 4;
            }
        }
        gLogger.putt("readUserData.RetCode: %s\n", SdmError.getErrorString(rc));
        return rc;
    }

    /**
     * Request the Serial number
     *
     * @param btAddr - The Bluetooth MAC Address of the Scanner
     * @return Error code
     */
    @Override
    public int getSN(String btAddr) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
        }
        return rc;
    }

    /**
     * Sends the stored scanner settings to the connected scanner again.
     *
     * @param btAddr - The Bluetooth MAC Address of the Scanner
     * @return Error Code
     */
    @Override
    public int reconfigScanner(String btAddr) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    // Resends the stored settings without the setup-done check that writeTag and
                    // setConstantRead use.
                    deviceHandler.setScannerSettings(btAddr);
                } else rc = 4;
            }
        }
        return rc;
    }

    /**
     * Command Initiates a constant/stop read
     *
     * @param btAddr - The Bluetooth MAC Address of the Scanner
     * @param bEnable - Boolean to indicate whether to enable or disable the constant read mode
     * @return Error code
     */
    @Override
    public int setConstantRead(String btAddr, boolean bEnable) {
        int rc = 0;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    if (device.getSetupDone()) {
                        // MUST PASS BEEP
                        deviceHandler.setConstantRead(btAddr, bEnable, device.getScannerParams().bBeep);
                    } else rc = 27;// for disable setup in case of wait settings after connection second phase.
                } else rc = 4;
            }
        }
        gLogger.putt("setConstantRead.RetCode: %s\n", SdmError.getErrorString(rc));
        return rc;
    }

    /**
     * turn on 'WaitForConnection' mode
     */
    @Override
    public int startWaitConnection() {
        int rc = 0;
        gLogger.putt("SdmHandler.startWaitConnection\n");
        // set common params to Wait for connection mode
        SdmCommonParams scp = devListSingl.getCommonParams();
        // Changes the shared common parameters object in place, so later readers of devListSingl
        // see the wait mode. Always returns 0.
        scp.bWaitForConnection = true;
        deviceHandler.waitForConnection(scp.bWaitForConnection);
        return rc;
    }

    /**
     * send a system time and date to a connected scanner
     * (not sent to ScanfobUHF devices)
     *
     * @param btAddr
     * @return
     */
    @Override
    public int sendSetTime(String btAddr) {
        // rc starts at 1, and devices matching isDeviceScanfobUHF keep that 1 because nothing is
        // sent. Other devices in state 3 return the result of deviceHandler.sendSetTime.
        int rc = 1;
        gLogger.putt("SdmHandler.sendSetTime\n");
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    String devName = device.getDeviceName();
                    if (!ScannerHandler.isDeviceScanfobUHF(devName)) rc = deviceHandler.sendSetTime(btAddr);
                } else rc = 4;
            }
        }
        return rc;
    }

    /**
     * enable/disable the RTS line
     */
    @Override
    public int setRTS(String btAddr, boolean enabled) {
        gLogger.putt("SdmHandler.setRTS\n");
        // Mode 1 raises and mode 2 lowers the line, both with duration 0; setRTSpulse uses mode 3
        // with its duration.
        if (enabled) return setRTSline(btAddr, 1, 0);
        else return setRTSline(btAddr, 2, 0);
    }

    /**
     * pulse the RTS line
     */
    @Override
    public int setRTSpulse(String btAddr, int durationMs) {
        gLogger.putt("SdmHandler.setRTS\n");
        return setRTSline(btAddr, 3, durationMs);
    }

    /**
     * enable trigger by pulling RTS line
     */
    public int setRTSline(String btAddr, int mode, int duration_ms) {
        int rc = 1;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                SioDevice device = devListSingl.getDevice(btAddr);
                if (device != null && device.getDeviceState() == 3) {
                    String devName = device.getDeviceName();
                    // Only names matching isDeviceBlueSnapRTS reach deviceHandler. Other devices
                    // get a toast, and rc stays 1.
                    if (ScannerHandler.isDeviceBlueSnapRTS(devName)) {
                        rc = deviceHandler.setRTSline(btAddr, mode, duration_ms);
                    } else Toast.makeText(mContext, String.format("Device %s does not support RTSline commands", devName), Toast.LENGTH_LONG).show();
                } else rc = 4;
            }
        }
        return rc;
    }


    /**
     * Checks only that the device is known (21) and in state 3 (4), not init or Bluetooth state.
     * The flag is stored in devListSingl first, so setRawModeScanner reads the new value.
     */
    @Override
    public int setRawMode(String btAddr, boolean enable) {
        int rc = 0;
        gLogger.putt("SdmHandler.setRawMode[%s]: %B\n", btAddr, enable);
        SioDevice sio = devListSingl.getDevice(btAddr);
        if (sio != null) {
            int state = sio.getDeviceState();
            if (state != 3) {
                gLogger.putt("SdmHandler.Remote device is not connected. quit\n");
                rc = 4;
            } else {
                devListSingl.setRawMode(btAddr, enable);
                deviceHandler.setRawModeScanner(btAddr);
            }
        } else {
            gLogger.putt("SdmHandler. Device %s not found in list\n", btAddr);
            rc = 21;
        }
        return rc;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.garrobex.serialdevicemanager.devicemanager.iSdmHandler#getBuiltInScannersList
     * ()
     */
    @Override
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersList() {
        return mBuiltInScannersList;
    }

    /**
     * gets a specified builtin settings using builtin_type field
     */
    @Override
    public BuiltInScannerSettings getBuiltInSettings(int builtin_type) {
        // Returns the first entry whose type matches, or null when none does or the list is empty.
        BuiltInScannerSettings found_bs = null;
        final int size = mBuiltInScannersList.size();
        if (size > 0) for (int idx = 0; idx < size; idx++) {
            BuiltInScannerSettings bs = mBuiltInScannersList.get(idx);
            if (builtin_type == bs.builtin_type) {
                found_bs = bs;
                break;
            }
        }
        gLogger.putt("SdmHandler.getBuiltInSettings[type:%d]: %B\n", builtin_type, found_bs != null);
        return found_bs;
    }

    /**
     * starts or stops a (constant) trigger scan on the built-in reader
     */
    public int SendInventoryScanCommand(int builtin_scanner_id) {
        // Takes the reader index directly and toggles it. A running inventory is stopped.
        // Otherwise, with constant read on, the inventory is marked running and a constant scan
        // starts; else a single trigger scan starts. The result is index×100+1, or 0 when no
        // reader is present.
        gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
        int rc = 0;
        if (mBuildInReader != null && mBuildInReader.CountBuildInReaderPresent() > 0) {

            // START / STOP SCAN
            gLogger.putt("SdmHandler.SendInventoryScanCommand [+++++ %d +++++]\n", builtin_scanner_id);
            if (mBuildInReader.getProcInvetory(builtin_scanner_id)) {
                gLogger.putt("SdmHandler.SendInventoryScanCommand stopTriggerScan\n");
                Toast.makeText(mContext, "Stopped trigger scans", Toast.LENGTH_SHORT).show();
                mBuildInReader.setProcInvetory(builtin_scanner_id, false);
                mBuildInReader.stopTriggerScan(builtin_scanner_id);
                rc += builtin_scanner_id * 100 + 1;
            } else {
                gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
                if (mBuildInReader.getConstantRead(builtin_scanner_id)) {
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startConstantTriggerScan\n");
                    Toast.makeText(mContext, "Start constant trigger scans", Toast.LENGTH_SHORT).show();
                    mBuildInReader.setProcInvetory(builtin_scanner_id, true);
                    mBuildInReader.startConstantTriggerScan(builtin_scanner_id);
                    rc += builtin_scanner_id * 100 + 1;
                } else {
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startTriggerScan\n");
                    Toast.makeText(mContext, "Start trigger scan", Toast.LENGTH_SHORT).show();
                    mBuildInReader.startTriggerScan(builtin_scanner_id);
                    rc += builtin_scanner_id * 100 + 1;
                }
            }
        }
        return rc;
    }

    public int BleNameToBleType(String deviceName) {
        // Returns the index of the first prefix in BlE_DEVICE_NAME_READ that the name starts with,
        // or -1. The two hard-coded prefix groups below set 5 and 8 and win over any array match.
        int iret = -1;
        for (int ct = 0; ct < ConstantsSdm.BlE_DEVICE_NAME_READ.length; ct++) {
            if (deviceName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[ct])) {
                iret = ct;
                break;
            }
        }
        // hack for Hand Held
        if (deviceName.startsWith("OPN2006")) iret = 5;
        else if (deviceName.startsWith("1862ULE") | deviceName.startsWith("idChamp-1862") | deviceName.startsWith("idC-1862"))
            iret = 8;
        return iret;
    }

    /**
     * Pass an instance of the class that provides call-back functions for
     * BLE discovery.
     *
     * @param cb the call-back object
     */
    @Override
    public void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle cb) {
        // The callback is forwarded only when both the handler and the callback exist; otherwise
        // the case is only logged.
        if (bleHandler == null) gLogger.putt("SdmHandler.setCallbacksDiscover : bleHandler == NULL !!!\n");
        else if (cb == null) gLogger.putt("SdmHandler.setCallbacksDiscover : callbacksfn == NULL !!!\n");
        else bleHandler.setCallbacksDiscover(cb);
    }

    /**
     * for checking whether the discover operation for BLE devices is in process
     */
    @Override
    public boolean isScanningBLE() {
        // Returns false whenever the BLE handler or its scan object is missing.
        boolean bScaning = false;
        if (bleHandler != null && bleHandler.mBLEHandler_scan != null)
            bScaning = bleHandler.mBLEHandler_scan.isScanning();
        else gLogger.putt("SdmHandler.isScanningBLE : NullPointer!!!\n");
        return bScaning;
    }

    /**
     * start discover for BLE devices, a running scan is stopped first
     */
    @Override
    public boolean startDiscoverBLE() {
        boolean iret = false;
        if (bleHandler == null) {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
        } else {
            // A scan already running is stopped and started again, so the result always comes from
            // a new scan.
            if (bleHandler.mBLEHandler_scan.isScanning()) {
                gLogger.putt("SdmHandler.startDiscoverBLE : Need to stopBLEScan before start\n");
                bleHandler.mBLEHandler_scan.stopBLEScan();
            }
            iret = bleHandler.mBLEHandler_scan.startBLEScan();
        }
        return iret;
    }

    /**
     * Start discovering Bluetooth LE devices with defined time in milliseconds
     */
    @Override
    public boolean startDiscoverBLE(long timeout_ms) {
        boolean iret = false;
        if (bleHandler == null) {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
        } else {
            // Unlike the untimed overload, this returns false without restarting when Bluetooth is
            // off or a scan is already running.
            if (mBT_STATE != 1) return iret;
            if (!bleHandler.mBLEHandler_scan.isScanning())
                iret = bleHandler.mBLEHandler_scan.startBLEScan(timeout_ms);
        }
        return iret;
    }


    /**
     * Stop discovering Bluetooth LE devices
     */
    @Override
    public boolean stopDiscoverBLE() {
        boolean iret = false;
        if (bleHandler == null) {
            gLogger.putt("SdmHandler.stopDiscoverBLE : bleHandler == NULL !!!\n");
        } else {
            // Returns false when Bluetooth is off or no scan is running; otherwise it returns
            // stopBLEScan's result.
            if (mBT_STATE != 1) return iret;
            if (bleHandler.mBLEHandler_scan.isScanning())
                iret = bleHandler.mBLEHandler_scan.stopBLEScan();
        }
        return iret;
    }

    //----------------------------------------------------------------------------------------
    public BuiltInReaderManager getBuildInReaderManager() {
        return mBuildInReader;
    }

    //----------------------------------------------------------------------------------------
    @Override
    public String hexToGenProb1(String hex) {
        return RfidScanner.hexToGenProb1(hex);
    }

    @Override
    public String hexToRFIDJournal2013(String hex) {
        return RfidScanner.hexToRFIDJournal2013(hex);
    }

    //----------------------------------------------------------------------------------------
    // --- BLUETOOTH
    //----------------------------------------------------------------------------------------
    @Override
    public boolean isScanningBluetooth() {
        return BluetoothScanner.isScanning();
    }

    @Override
    public int startDiscoverBluetooth(Context cnt, iSdmCallbackDiscoverBluetooth cb) {
        // Type 0 is passed on to startDiscovering.
        return startDiscoverBluetooth(cnt, 0, cb);
    }

    @Override
    public int startDiscoverBluetooth(Context cnt, int device_type, iSdmCallbackDiscoverBluetooth cb) {
        gLogger.putt("SdmHandler:startDiscoverBluetooth device_type=%d\n", device_type);
        // set new callbacks implementation
        int rc = BluetoothScanner.setCallback(cnt, cb);
        if (rc == 0) {
            rc = BluetoothScanner.startDiscovering(device_type);
        } else rc = 1;
        return rc;
    }

    @Override
    public void stopDiscoverBluetooth() {
        BluetoothScanner.stopDiscovering();
    }

    public String getDeviceID() {
        return m_strDeviceID;
    }

    //------------------------
    public String getRegKey() {
        return m_strRegKey;
    }

    public void setRegKey(String key) {
        m_strRegKey = key;
    }

    //----------------------------------------------------------------------------------------
    // USB discover
    //----------------------------------------------------------------------------------------
    @Override
    public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB cb) {
        if (cb == null) gLogger.putt("setCallbacksDiscover : iSDMCallbackDiscoverUSB == NULL !!!\n");
        else if (usbHandler != null) usbHandler.setCallbacksDiscover(cb);
        else gLogger.putt("setCallbacksDiscover : usbHandler == NULL !!!\n");
    }

    //----------------------------------------------------------------------------------------
    @Override
    public void postListOfAttachedUSBDevices() {
        if (usbHandler != null) usbHandler.postListOfAttachedUSBDevices();
    }

    void CheckPermission() {
        // Below API 23 nothing happens. When the storage permission is missing, it is requested,
        // and after 7000 ms the folder, log and database are tried again, whatever the user has
        // answered by then.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                // retry creating the folder, log and database after the user had time to answer
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                //create folder if it not was created
                                UtilsSDM.createFolder(dir);
                                activateLogging();
                                gLogger.putt("SdmHandler.WRITE_EXTERNAL_STORAGE GRANTED !!!\n");
                                devListSingl.openDevicesDatabase();
                            }
                        },
                        7000);
            }
        }
    }

    // ---------------------------------
    @Override
    public boolean isScanFiltered(String data) {
        return dataFilterSingleton.isScanDataFiltered(data);
    }

    @Override
    public void removeScanFromDataFilterEngine(String data) {
        dataFilterSingleton.removeData(data);
    }

    @Override
    public void clearDataInDataFilterEngine() {
        dataFilterSingleton.clearDataFilter();
    }

    @Override
    public boolean isScannerSupportSoftTrigger(String devAddr) {
        return deviceHandler.isScannerSupportTrigger(devAddr);
    }

    @Override
    public void setSDMSettingsPassword(boolean enable_disable, String new_password) {
        SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = _settings.edit();
        editor.putBoolean("sdm_settings_password_enabled", enable_disable);
        // stored Base64-encoded, as DeviceManagerActivity.isPasswordCorrect decodes it
        editor.putString("sdm_settings_phrase", new_password == null ? null : Base64.encodeToString(new_password.getBytes(), Base64.DEFAULT));
        editor.commit();
    }

    @Override
    public boolean isScanFilteredByFilterTable(String data) {
        return dataFilterSingleton.isDataFilteredByFilterTable(data);
    }

    private void updateStatusNotificationFilter(String title, String message) {
        gLogger.putt("SdmHandler:updateStatusNotificationFilter\n");
        if (mNotificationManager != null) {

            // Uses DEFAULT_ALL and high priority, so each update may sound and vibrate. The fixed
            // id replaces any earlier filter notification.
            int icon = R.drawable.ic_notif_data_filtered_sdm;
            CharSequence tickerText = message;
            long when = System.currentTimeMillis();

            Context context = mContext.getApplicationContext();
            Notification notification_filter = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_data_fiter_sdm))
                    .setTicker(tickerText)
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();
            // send notification
            mNotificationManager.notify(NOTIFY_ID_FILTER, notification_filter);
        }

    }

    /**
     * display a notification that will disappear automatically
     *
     * @param title
     * @param message
     */
    public void showAutoDismissNotification(String title, String message, boolean bSoundOnOutOfRange, String strPath, boolean bVibrateOnOutOfRange) {
        gLogger.putt("SdmHandler:showAutoDismissNotification %s\n", message);
        if (mNotificationManager != null) {
            long when = System.currentTimeMillis();
            Context context = mContext.getApplicationContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_device_manager)
                    .setTicker(message)
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(Notification.PRIORITY_HIGH);
            //vibrate
            if (bVibrateOnOutOfRange) {
                // The pattern waits 1000 ms, then vibrates for 1000 ms; {0} gives no vibration.
                builder.setVibrate(new long[]{1000, 1000});
            } else {

                builder.setVibrate(new long[]{0});
            }
            // set sound
            Notification _notif = builder.build();
            if (bSoundOnOutOfRange) {
                Uri soundUri = null;
                try {
                    // The custom sound is set on the built notification only when the path parses.
                    // On a parse failure the notification keeps the sound it was built with.
                    soundUri = Uri.parse(strPath);
                } catch (ParseException exc) {
                    gLogger.putt("SdmHandler:showAutoDismissNotification ParseException %s\n", exc);
                }
                if (soundUri != null) _notif.sound = soundUri;
            }
            // send notification
            mNotificationManager.notify(NOTIFY_ID_, _notif);
        }
        // remove the notification after 5 seconds
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //close notification
                if (mNotificationManager != null) mNotificationManager.cancel(NOTIFY_ID_);
            }
        }, 5000);
    }

    public void startStatusUpdateTimer(String strTitle, String strContent, int msStart, int msInt) {
        // Any earlier timer is stopped first. The notification is shown at once, then again when
        // the timer first fires after msStart on the Timer thread. That run posts
        // stopStatusUpdateTimer to the main looper, so in practice it fires once: msStart 3000
        // gives a second update at about 3 s and then stops.
        gLogger.putt("sSdmHandler:tartStatusUpdateTimer (%d)\n", msStart);
        this.stopStatusUpdateTimer();
        taskStatusUpdate = new TimerTask() {
            @Override
            public void run() {
                gLogger.putt("startStatusUpdateTimer - timout\n");
                updateStatusNotificationFilter(strTitle, strContent);
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopStatusUpdateTimer();
                    }
                });
            }
        };

        timerStatusUpdate = new Timer();
        if (timerStatusUpdate != null && taskStatusUpdate != null) {
            timerStatusUpdate.scheduleAtFixedRate(taskStatusUpdate, msStart, msInt);
            // set first visual status
            updateStatusNotificationFilter(strTitle, strContent);
        }
    }

    public void showSoftKeybord() {
        // toggleSoftInput with SHOW_FORCED flips the keyboard state.
        InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    void stopStatusUpdateTimer() {
        // Does nothing when no task exists, so calling it twice is harmless. Both fields are
        // cleared so a new timer can start.
        if (taskStatusUpdate != null) {
            gLogger.putt("SdmHandler:stopStatusUpdateTimer\n");
            taskStatusUpdate.cancel();
            if (timerStatusUpdate != null) timerStatusUpdate.cancel();
            taskStatusUpdate = null;
            timerStatusUpdate = null;
        }
    }

    // re open data filter method
    public void reopenDataFilter() {
        // The data filter singleton reloads its filters.
        dataFilterSingleton.UpdateFilters();
    }

    public void loadPreferences() {
        // default settings
        SharedPreferences welcome = PreferenceManager.getDefaultSharedPreferences(mContext);
        SdmCommonParams sp = devListSingl.getCommonParams();
        // global visual settings
        sp.bSound_on_scan = welcome.getBoolean("pref_sound_on_scan", false);
        sp.bAutoReconnect = welcome.getBoolean("pref_autoreconnect", false);
        sp.bSound_on_scan_present = welcome.getBoolean(CommonSettingsFragmentSdm.soundOnScanPresentKey, false);
        sp.strSoundOnScanPresent = welcome.getString(CommonSettingsFragmentSdm.soundFileOnScanPresentKey, "");
        sp.bSowBatt = welcome.getBoolean("pref_enable_batt", true);
        sp.bVibrateOnScan = welcome.getBoolean("pref_vibrate_on_scan", true);
        sp.bOutOfRangeAlarm = welcome.getBoolean("pref_alarm_out_of_range", false);
        // global audio on scan settings
        sp.strSoundOnScan = welcome.getString("pref_sound_file_on_scan_sdm", "");
        sp.bSoundOnOutOfRange = welcome.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        sp.strSoundOnOutOfRange = welcome.getString("pref_alarm_out_of_range_sound", "");
        sp.bOutOfRangeAlarmVibrate = welcome.getBoolean("pref_alarm_out_of_range_vibrate", false);
        sp.bLaunchAppWithScanData = welcome.getBoolean("pref_launch_app_for_scan_data", true);
        gLogger.putt("SdmHandler.loadPreferences: bSound_on_scan=%B\n", devListSingl.getCommonParams().bSound_on_scan);
    }

    /**
     * Writes back the same twelve keys that loadPreferences reads. commit is synchronous, so the
     * values are on disk when this returns.
     */
    public void savePreferences() {
        gLogger.putt("SdmHandler.savePreferences\n");
        SharedPreferences welcome = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = welcome.edit();
        SdmCommonParams sp = devListSingl.getCommonParams();
        editor.putBoolean("pref_autoreconnect", sp.bAutoReconnect);
        editor.putBoolean("pref_enable_batt", sp.bSowBatt);
        editor.putBoolean("pref_vibrate_on_scan", sp.bVibrateOnScan);
        editor.putBoolean("pref_alarm_out_of_range", sp.bOutOfRangeAlarm);

        editor.putBoolean("pref_sound_on_scan", sp.bSound_on_scan);
        editor.putString("pref_sound_file_on_scan_sdm", sp.strSoundOnScan);
        // global settings for device is present
        editor.putBoolean(CommonSettingsFragmentSdm.soundOnScanPresentKey, sp.bSound_on_scan_present);
        editor.putString(CommonSettingsFragmentSdm.soundFileOnScanPresentKey, sp.strSoundOnScanPresent);
        editor.putString("pref_alarm_out_of_range_sound", sp.strSoundOnOutOfRange);
        editor.putBoolean("pref_alarm_out_of_range_sound_enable", sp.bSoundOnOutOfRange);
        editor.putBoolean("pref_alarm_out_of_range_vibrate", sp.bOutOfRangeAlarmVibrate);
        editor.putBoolean("pref_launch_app_for_scan_data", sp.bLaunchAppWithScanData);
        editor.commit();
    }

    /**
     * reconnects the last connected devices, optionally after asking the user.
     */
    @Override
    public int reconnectLastConnected(boolean bShowDialog) {
        // Returns 23, then 22, before building the reconnect list; otherwise it returns what
        // startReconnectLastConnected returns.
        gLogger.putt("SdmHandler:reconnectLastConnected. bShowDialog=%B\n", bShowDialog);
        int rc;
        if (!deviceHandler.isInit()) rc = 23;
        else {
            if (mBT_STATE != 1) rc = 22;
            else {
                rc = startReconnectLastConnected(bShowDialog);
            }
        }
        return rc;
    }

    int startReconnectLastConnected(boolean bShowDialog) {
        // Returns 26 when no device qualifies. A single device is connected at once, even when a
        // dialog was requested. Several devices are either shown in the dialog or scheduled 2300
        // ms apart: three devices start at 0, 2300 and 4600 ms. The individual connect results are
        // not returned.
        reconnectList = getListLastConnected();
        int rc = 0;
        int len_reconn = reconnectList.size();
        if (len_reconn == 0) rc = 26;
        else {
            if (len_reconn == 1) {
                connect(reconnectList.get(0).getDeviceAddr(), reconnectList.get(0).getDeviceName());
            } else {
                if (!bShowDialog) {
                    // connect the devices one after another with a delay
                    int delay_cnt = 0;
                    int size = reconnectList.size();
                    for (int ct = 0; ct < size; ct++, delay_cnt++) {
                        OneShotTask task = new OneShotTask(reconnectList.get(ct).getDeviceAddr(), reconnectList.get(ct).getDeviceName());
                        ReconnectTaskList.add(task);
                        handler_reconnect.postDelayed(task, delay_cnt * 2300);
                    }
                } else showReconnectLastConnectedDialog();
            }
        }
        return rc;
    }

    /**
     * Connects one stored address and name when posted to handler_reconnect. It uses connect on
     * the outer instance, so it goes through all of connect's checks at the time it runs.
     */
    class OneShotTask implements Runnable {
        String address, name;

        OneShotTask(String addr, String name) {
            this.address = addr;
            this.name = name;
        }

        @Override
        public void run() {
            connect(address, name);
        }
    }

    // --- reconnect all last connected devices ---
    @Override
    public SearchableList<SioDevice> getListLastConnected() {
        // Merges the stored last-connected addresses with any device connected this session whose
        // address is not already listed. It then keeps only devices known to devListSingl whose
        // state is 0 or 4.
        SearchableList<SioDevice> list_dialog = new SearchableList<SioDevice>();
        int ct;
        mLastConnectedAdresses = getLastConnectedAddresses();
        gLogger.putt("SdmHandler:getListLastReconnect:%d \n", mLastConnectedAdresses.size());
        for (ct = 0; ct < mLastConnectedAdresses.size(); ct++) {
            gLogger.putt("%s \n", mLastConnectedAdresses.get(ct));
        }
        // add the devices connected during the current session
        String btaddr;
        SearchableList<SioDevice> tmplist = getLastConnectedDeviceInCurSession();
        gLogger.putt("SdmHandler:getLastConnectedAddressesInCurSession:%d \n", tmplist.size());
        for (ct = 0; ct < tmplist.size(); ct++) {
            btaddr = tmplist.get(ct).getDeviceAddr();
            gLogger.putt("%s \n", btaddr);
            // An address is added only when the lookup finds no existing entry, which keeps each
            // address once.
            if (mLastConnectedAdresses.get(btaddr) == null) {
                gLogger.putt("%s is from cur session \n", btaddr);
                mLastConnectedAdresses.add(btaddr);
            }
        }
        if (mLastConnectedAdresses.size() != 0) {
            ct = 0;
            int _size = mLastConnectedAdresses.size();
            boolean bAdd = false;
            for (; ct < _size; ct++) {
                btaddr = mLastConnectedAdresses.get(ct);
                SioDevice device = devListSingl.getDevice(btaddr);
                if (device != null) {
                    int state = device.getDeviceState();
                    if (4 == state || 0 == state) {
                        bAdd = true;
                    }
                }
                // add only devices that are not connected
                if (bAdd) list_dialog.add(device);
                // Reset on each pass, so a device skipped in one iteration never inherits the
                // previous device's decision.
                bAdd = false;
            }
        }
        return list_dialog;
    }

    // dialog for choosing the devices to reconnect
    public void showReconnectLastConnectedDialog() {
        // If any device has a session time above 0, only those rows start checked; if none do,
        // every row starts checked. For example, with three devices where one has a session time,
        // only that one is preselected.
        int len_reconn = reconnectList.size();
        deviceItems = new String[len_reconn];
        CheckedItems = new boolean[deviceItems.length];
        SioDevice item;
        int ct = 0, nValue;
        nValue = 0;
        for (; ct < deviceItems.length; ct++) {
            item = reconnectList.get(ct);
            if (item.getConnectSessionTime() > 0) nValue = nValue + 1;
        }
        if (nValue == 0) {
            for (ct = 0; ct < deviceItems.length; ct++) {
                deviceItems[ct] = String.format("%s\n%s", reconnectList.get(ct).getDeviceName(), reconnectList.get(ct).getDeviceAddr());
                CheckedItems[ct] = true;
            }
        } else {
            for (ct = 0; ct < deviceItems.length; ct++) {
                item = reconnectList.get(ct);
                deviceItems[ct] = String.format("%s\n%s", item.getDeviceName(), item.getDeviceAddr());
                // preselect devices connected during the current session
                if (nValue > 0 && item.getConnectSessionTime() > 0) {
                    CheckedItems[ct] = true;
                } else if (nValue == 0) CheckedItems[ct] = true;
                else CheckedItems[ct] = false;
            }
        }
        // On Click Listener for Multi Select
        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                CheckedItems[which] = isChecked;
            }
        };
        // The builder uses mContext, so the context given to init must be able to host a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Reconnect last connected devices");
        // Set OK Button
        builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only checked rows are scheduled, and the delay counts checked rows only: checked
                // rows 0 and 2 start at 0 and 2300 ms. Each task is also added to
                // ReconnectTaskList so deinit can cancel it.
                int ct = 0, delay_cnt = 0;
                for (; ct < len_reconn; ct++) {
                    if (CheckedItems[ct]) {
                        OneShotTask task = new OneShotTask(reconnectList.get(ct).getDeviceAddr(), reconnectList.get(ct).getDeviceName());
                        ReconnectTaskList.add(task);
                        handler_reconnect.postDelayed(task, delay_cnt * 2300);
                        delay_cnt++;
                    }
                }
            }
        });
        // Set NO Button
        builder.setNegativeButton(android.R.string.no, null);
        builder.setMultiChoiceItems(deviceItems, CheckedItems, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
