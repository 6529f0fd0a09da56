/*
 * Holds the record for one scanner device, whether it is SPP, BLE, WiSnap, USB or HID: its
 * identity (name, address, serial number, BLE name), connection state, timing, battery, scan count
 * and a ScannerParams set. Code in this package changes the record through package-private
 * setters, and the static block hands accessor objects to the other packages so they can do the
 * same. setDeviceState is the one setter with side effects: it stamps connect times, clears the
 * setup flag and resets the BLE-name failure counter. compareTo orders devices by last connect
 * time, and clone builds a separate record that still shares timers, tasks and the LeDevice.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.ble.SioDeviceAccessorBle;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import com.garrobex.serialdevicemanager.SioDeviceAccessor;

import java.util.Timer;
import java.util.TimerTask;

public class SioDevice implements Cloneable, Comparable<SioDevice> {

    /* основные состояния */
    public static final int STATE_NONE = 0;
    /**
     * Connection states are indexes into STATE_NAME, so a new state needs a matching name appended
     * there, or getStateString reports it as INVALID_STATE.
     */
    public static final int STATE_CONNECTION_FAIL = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTION_LOST = 4;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_TRYING = 6;               // нет соединения, но попробуем переподключиться еще раз

    private static final String[] STATE_NAME = {
            "Disconnected",
            "Fail",
            "Connecting",
            "Connected",
            "Lost",
            "Disconnecting",
            "Trying...",
    };

    /* расширенная идентификация устройства */
    public static final int DEVICE_TYPE_UNDEFINED = 0;      // тип устройства еще не определен
    /**
     * Types 0 to 4 index DEVICE_TYPE_NAME directly; HID uses 11, which is past the end of the
     * array, so getDeviceTypeString maps it to the last entry by hand.
     */
    public static final int DEVICE_TYPE_SPP = 0x01;         //  Bluetooth устройство sppProfile
    public static final int DEVICE_TYPE_BLE = 2;            //  Bluetooth устройство leProfile
    public static final int DEVICE_TYPE_WISNAP = 3;         //  WiSnap устройство
    public static final int DEVICE_TYPE_USB = 4;            //  USB устройство
    public static final int DEVICE_TYPE_HID = 11;           //  HID  устройство

    private static final String[] DEVICE_TYPE_NAME = {
            "UNDEFINED",
            "SPP",
            "BLE",
            "WISNAP",
            "USB",
            "HID",
    };

    private boolean mActive;
    private String mDeviceName;
    private String mDeviceSN;
    private String m_strTagID;
    private String mBleName;                                // расширенное BLE-имя устройства
    private String mDeviceAddr;
    private String mSecureToken;
    private int mDeviceState;
    private int mDeviceType;
    private int mBtDeviceType;
    private int mOldDeviceType;
    private LeDevice m_bleDevice;
    private int mBLE_type;                                  // тип BLE соединения
    private int m_rssi;
    /**
     * Set to now on STATE_CONNECTED and zeroed on STATE_CONNECTION_LOST or STATE_CONNECTION_FAIL;
     * compareTo sorts by this value.
     */
    private long mLastConnectTime;
    /**
     * Stamped together with mLastConnectTime on connect, but kept on STATE_CONNECTION_LOST and
     * cleared only on STATE_CONNECTION_FAIL.
     */
    private long mLastConnectTimeOnCurSession;
    /**
     * Never zeroed by setDeviceState or by setConnectTime(0), so it keeps the last real connect
     * time after mLastConnectTime is cleared; setConnectTimeForCompare can still set it to any
     * value.
     */
    private long mLastConnectTimeForCompare;
    private Timer timerFirstCommand;
    private TimerTask taskFirstCommand;
    private Timer timerReconnect;                           // таймер попыток соединения
    private TimerTask taskReconnect;
    public long mLastDiscoverTime;
    private ScannerParams scan_params;
    private boolean bNeedToReadBleName;
    /**
     * Counts failed BLE-name reads as a running total; setDeviceState resets it to 0 once it
     * reaches 5, on STATE_NONE, STATE_CONNECTED or STATE_CONNECTION_FAIL.
     */
    private int iReadBleNameFailed;
    private int iBatteryLevel;
    private boolean bNeedLowBatteryNotif;                   // флаг необходимости уведомления юзера о низком заряде батареи
    private long mScans;                                    // сколько всего сканирований мы получили с устройства
    private Timer timerStreamMonitor;
    private TimerTask taskStreamMonitor;
    /**
     * Starts at -1, which matches none of the STREAM_MONITOR_ flags, so a fresh device reports no
     * flag value.
     */
    private int iStreamMonitorState = -1;
    private boolean bScannerOptionOpened;
    /**
     * setBattLevel re-arms the low-battery notification only when a reported level is above this
     * value.
     */
    public static final int BATTERY_NOTIF_THRESHOLD = 15;

    /* регистрация реализаций аксессоров */
    static {
        // Runs once, when SioDevice is first initialized, and gives each accessor base class an
        // implementation from this package, so code outside the package can reach the
        // package-private setters through it.
        SioDeviceAccessor.setDevice(new SioDeviceAccessorMainImpl());
        SioDeviceAccessorBle.setDevice(new SioDeviceAccessorBleImpl());
        SioDeviceAccessorSpp.setDevice(new SioDeviceAccessorSppImpl());
    }

    /**
     * Cleared on each switch to STATE_CONNECTED and set only by setSetupDone, so it tells whether
     * setup has run during the current connection.
     */
    boolean bSetupDone;

    // flags for StreamMonitor
    public static final int STREAM_MONITOR_TIMEOUT = 0;
    public static final int STREAM_MONITOR_RECONNECTED = 1;
    public static final int STREAM_MONITOR_TIMER_ON = 2;
    public static final int STREAM_MONITOR_TIMER_OFF = 3;
    public static final int STREAM_MONITOR_RECONNECT_PROCESS = 4;

    /**
     * Starts at 0; setStateChangeBtModeProc logs its old and new value on every change.
     */
    int StateChangeBtModeProc;

    /**
     * Maps a device type to its name: 11 returns "HID" through the special case, 2 returns "BLE",
     * and values outside 0 to 5 other than 11, such as 7 or -1, return an empty string.
     */
    public static String getDeviceTypeString(int type) {
        if (type == DEVICE_TYPE_HID)
            return DEVICE_TYPE_NAME[5];
        if (type < 0 || type >= DEVICE_TYPE_NAME.length)
            return "";
        return DEVICE_TYPE_NAME[type];
    }

    /**
     * Example: 6 gives "Trying...", while 7 or -1 give "INVALID_STATE".
     */
    public static String getStateString(int state) {
        if (state < 0 || state >= STATE_NAME.length)
            return "INVALID_STATE";
        return STATE_NAME[state];
    }

    /**
     * Blank device with empty name, address and serial number, an undefined type and BLE type -1;
     * setDefaultValues then fills the remaining fields and sets the state to STATE_NONE.
     */
    public SioDevice() {
        super();
        mDeviceName = "";
        mDeviceAddr = "";
        mDeviceSN = "";
        mDeviceType = SioDevice.DEVICE_TYPE_UNDEFINED;
        mBLE_type = -1;                                                 // по умолчанию, ТИП НЕОПРЕДЕЛЕН
        bNeedToReadBleName = false;
        iReadBleNameFailed = 0;
        m_rssi = -1;
        scan_params = new ScannerParams();
        bSetupDone = false;
        mBtDeviceType = 0;
        mOldDeviceType = mDeviceType;
        bNeedLowBatteryNotif = true;
        setDefaultValues();
    }

    /**
     * Device known by name, address and types but not yet by serial number; setDefaultValues
     * leaves the BLE name empty.
     */
    public SioDevice(String name, String address, int type, int bleType) {
        super();
        mDeviceName = name;
        mDeviceAddr = address;
        mDeviceSN = "";                                                 // по умолчанию, нет СН
        mDeviceType = type;
        mBLE_type = bleType;
        bNeedToReadBleName = false;
        iReadBleNameFailed = 0;
        m_rssi = -1;
        scan_params = new ScannerParams();
        bSetupDone = false;
        mBtDeviceType = 0;
        bNeedLowBatteryNotif = true;
        mOldDeviceType = mDeviceType;
        setDefaultValues();
    }

    /**
     * Full form for when the serial number, the need to read the BLE name and a signal strength
     * are known; iReadBleNameFailed is not set here and keeps Java's default of 0.
     */
    public SioDevice(String name, String address, String sn, int type, int bleType, boolean bBleName, int rssi) {
        super();
        mDeviceName = name;
        mDeviceAddr = address;
        mDeviceSN = sn;
        mDeviceType = type;
        mBLE_type = bleType;
        bNeedToReadBleName = bBleName;
        m_rssi = rssi;
        scan_params = new ScannerParams();
        bSetupDone = false;
        mBtDeviceType = 0;
        mOldDeviceType = mDeviceType;
        bNeedLowBatteryNotif = true;
        // Called last in every constructor, so its values win over any field set earlier;
        // mBtDeviceType is set to 0 both times.
        setDefaultValues();
    }

    @Override
    public String toString() {
        // The address alone is the string form, so anything that prints the object through
        // toString shows the address, not the name.
        return mDeviceAddr;
    }

    void setDeviceName(String name) {
        mDeviceName = name;
    }

    public final String getDeviceName() {
        return mDeviceName;
    }

    void setDeviceAddr(String addr) {
        mDeviceAddr = addr;
    }

    public String getDeviceAddr() {
        return mDeviceAddr;
    }

    void setDeviceSN(String sn) {
        mDeviceSN = sn;
    }

    public String getDeviceSN() {
        return mDeviceSN;
    }

    /**
     * Stores the new state and then does per-state bookkeeping; STATE_DISCONNECTING, STATE_TRYING
     * and unknown values are only stored.
     */
    void setDeviceState(int state) {
        mDeviceState = state;

        switch (mDeviceState) {
            case STATE_NONE:
                if (iReadBleNameFailed >= 5) {
                    iReadBleNameFailed = 0;
                }
                break;

            case STATE_CONNECTED:
                // All three connect times get the same stamp, and bSetupDone is cleared so that
                // setup must be marked done again through setSetupDone for this connection.
                mLastConnectTime = System.currentTimeMillis();
                mLastConnectTimeOnCurSession = mLastConnectTime;
                mLastConnectTimeForCompare = mLastConnectTime;
                bSetupDone = false;
                if (iReadBleNameFailed >= 5) {
                    iReadBleNameFailed = 0;
                }
                break;

            case STATE_CONNECTING:
                // Each new connection attempt re-arms the low-battery warning, so the user can be
                // warned again in the new session.
                bNeedLowBatteryNotif = true;
                break;

            case STATE_CONNECTION_LOST:
                // A lost link clears only the current connect time; the session time and the
                // compare time keep their values.
                mLastConnectTime = 0;
                break;

            case STATE_CONNECTION_FAIL:
                // A failed connection clears both the connect time and the session time, but the
                // compare time is kept.
                mLastConnectTime = 0;
                mLastConnectTimeOnCurSession = 0;
                if (iReadBleNameFailed >= 5) {
                    iReadBleNameFailed = 0;
                }
                break;

            default:
                break;
        }
    }

    public final int getDeviceState() {
        return mDeviceState;
    }

    public final long getConnectTime() {
        return mLastConnectTime;
    }

    public final long getConnectTimeForCompare() {
        return mLastConnectTimeForCompare;
    }

    void setConnectTimeForCompare(long time) {
        mLastConnectTimeForCompare = time;
    }

    public final long getConnectSessionTime() {
        return mLastConnectTimeOnCurSession;
    }

    /**
     * Example: setConnectTime(5000) sets both fields to 5000, and a later setConnectTime(0) clears
     * the connect time while the compare time stays 5000.
     */
    void setConnectTime(long time) {
        mLastConnectTime = time;
        if (time > 0)
            mLastConnectTimeForCompare = time;
    }

    public final long getDiscoverTime() {
        return mLastDiscoverTime;
    }

    void setDiscoverTime(long last_time) {
        mLastDiscoverTime = last_time;
    }

    void setDeviceType(int type) {
        SdmHandler.gLogger.putt("SioDevice.setDeviceType [%s]: %d -> %d\n", mDeviceAddr, mDeviceType, type);
        mDeviceType = type;
    }

    public final int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Stores the level and re-arms the warning once the level is back above
     * BATTERY_NOTIF_THRESHOLD: with the flag off, 20 turns it on, while 15 leaves it off.
     */
    void setBattLevel(int batt) {
        iBatteryLevel = batt;
        if (!bNeedLowBatteryNotif && iBatteryLevel > SioDevice.BATTERY_NOTIF_THRESHOLD) {
            bNeedLowBatteryNotif = true;                                               //  будем бросать предупреждения о низком заряде
            SdmHandler.gLogger.putt("SioDevice.setBattLevel[%s]=%d  bNeedLowBatteryNotif\n", mDeviceAddr, batt, bNeedLowBatteryNotif);
        }
    }

    public final int getLastBattLevel() {
        return iBatteryLevel;
    }

    /**
     * The flag keeps the value set here until a level above the threshold or a switch to
     * STATE_CONNECTING sets it back to true.
     */
    void seNeedLowBatteryNotif(boolean flag) {
        bNeedLowBatteryNotif = flag;
    }

    boolean getNeedLowBatteryNotif() {
        return bNeedLowBatteryNotif;
    }

    void setBLEtype(int ble_type) {
        mBLE_type = ble_type;
    }

    public final int getBLEtype() {
        return mBLE_type;
    }

    void setScans(long scans) {
        mScans = scans;
    }

    public final long getScans() {
        return mScans;
    }

    void setBleName(String name) {
        // A null name is stored as an empty string, so getBleName does not return null after this
        // call.
        mBleName = (name == null) ? "" : name;
    }

    public final String getBleName() {
        return mBleName;
    }

    void setRSSI(int rssi) {
        m_rssi = rssi;
    }

    public final int getRSSI() {
        return m_rssi;
    }

    void setScannerParams(ScannerParams p) {
        // Keeps its own ScannerParams built from p, not p itself; getScannerParams returns this
        // live instance, and setRawMode and updateDefaultValues modify it in place.
        scan_params = new ScannerParams(p);
    }

    public final ScannerParams getScannerParams() {
        return scan_params;
    }

    void setNeedBleName(boolean flag) {
        bNeedToReadBleName = flag;
    }

    public final boolean getNeedBleName() {
        return bNeedToReadBleName;
    }

    /**
     * Adds to the counter instead of replacing it: five calls with 1 give 5, and the next switch
     * to STATE_NONE, STATE_CONNECTED or STATE_CONNECTION_FAIL resets it to 0.
     */
    void setReadBleNameFailed(int fail) {
        iReadBleNameFailed += fail;
    }

    public final int getReadBleNameFailed() {
        return iReadBleNameFailed;
    }

    void setBleDevice(LeDevice ble) {
        m_bleDevice = ble;
    }

    LeDevice getBleDevice() {
        return m_bleDevice;
    }

    void setActive(boolean active) {
        mActive = active;
    }

    final boolean getActive() {
        return mActive;
    }

    void setTagID(String tagID) {
        m_strTagID = tagID;
    }

    String getTagID() {
        return m_strTagID;
    }

    void setSecureToken(String token) {
        mSecureToken = token;
    }

    String getSecureToken() {
        return mSecureToken;
    }

    void setRawMode(boolean flag) {
        // Writes into the current ScannerParams instance, so a later setScannerParams replaces
        // this value with the one in the new params.
        scan_params.bRawMode = flag;
    }

    public final boolean getRawMode() {
        return scan_params.bRawMode;
    }

    public void setScannerOptionOpened(boolean flag) {
        bScannerOptionOpened = flag;
    }

    boolean getScannerOptionOpened() {
        return bScannerOptionOpened;
    }

    /**
     * Timers and tasks are only stored and returned here; this class never schedules or cancels
     * them, and clone shares the same references.
     */
    void setTimerFirst(Timer timer) {
        timerFirstCommand = timer;
    }

    Timer getTimerFirst() {
        return timerFirstCommand;
    }

    void setTaskTimer(TimerTask task) {
        taskFirstCommand = task;
    }

    TimerTask getTaskTimer() {
        return taskFirstCommand;
    }

    void setTimerReconnect(Timer timer) {
        timerReconnect = timer;
    }

    Timer getTimerReconnect() {
        return timerReconnect;
    }

    void setTaskReconnect(TimerTask task) {
        taskReconnect = task;
    }

    TimerTask getTaskReconnect() {
        return taskReconnect;
    }

    void setTimerStreamMonitor(Timer timer) {
        timerStreamMonitor = timer;
    }

    Timer getTimerStreamMonitor() {
        return timerStreamMonitor;
    }

    void setTaskStreamMonitor(TimerTask task) {
        taskStreamMonitor = task;
    }

    TimerTask getTaskStreamMonitor() {
        return taskStreamMonitor;
    }

    void setStreamMonitorState(int state) {
        // Logs the address with the old and new monitor state before storing the new one.
        SdmHandler.gLogger.putt("SioDevice.setStreamMonitorState.StreamMonitorState[%s]: %d -> %d\n", mDeviceAddr, iStreamMonitorState, state);
        iStreamMonitorState = state;
    }

    int getStreamMonitorState() {
        return iStreamMonitorState;
    }


    /**
     * Only ever sets the flag; setDeviceState clears it on STATE_CONNECTED.
     */
    void setSetupDone() {
        bSetupDone = true;
        SdmHandler.gLogger.putt("SioDevice.setSetupDone[%s] %B\n", mDeviceAddr, bSetupDone);
    }

    public final boolean getSetupDone() {
        return bSetupDone;
    }

    void setBtDeviceType(int type) {
        mBtDeviceType = type;
    }

    public final int getBtDeviceType() {
        return mBtDeviceType;
    }

    void setOldDeviceType(int type) {
        mOldDeviceType = type;
    }

    int geOldDeviceType() {
        return mOldDeviceType;
    }

    void setStateChangeBtModeProc(int status) {
        SdmHandler.gLogger.putt("SioDevice.setStateChangeBtModeProc [%s]: %d -> %d\n", mDeviceAddr, StateChangeBtModeProc, status);
        StateChangeBtModeProc = status;
    }

    int getStateChangeBtModeProc() {
        return StateChangeBtModeProc;
    }

    /**
     * Sorts in ascending order of mLastConnectTime, so after a sort the most recently connected
     * device is last, and devices with a lost or failed link have 0 and come first; for example,
     * 100 against 200 gives a negative result. It compares the current connect time, not
     * mLastConnectTimeForCompare.
     */
    @Override
    public int compareTo(SioDevice p1) {
        // таким образом справа устройство с самой свежей датой соединения
        return (Long.valueOf(mLastConnectTime)).compareTo(p1.getConnectTime());
    }

    @Override
    public SioDevice clone() {
        // Builds the copy through the no-argument constructor instead of super.clone and then
        // copies fields one by one; fields not copied, such as iReadBleNameFailed,
        // bNeedLowBatteryNotif, iStreamMonitorState and StateChangeBtModeProc, keep the values
        // that constructor gives them.
        SioDevice res = new SioDevice();
        res.mDeviceName = this.mDeviceName;
        res.mDeviceAddr = this.mDeviceAddr;
        res.mDeviceSN = this.mDeviceSN;
        res.mDeviceState = this.mDeviceState;
        res.mDeviceType = this.mDeviceType;
        res.mBLE_type = this.mBLE_type;
        res.mBleName = this.mBleName;
        res.bNeedToReadBleName = this.bNeedToReadBleName;
        res.m_rssi = this.m_rssi;
        res.mActive = this.mActive;
        res.mLastConnectTime = this.mLastConnectTime;
        res.mLastConnectTimeOnCurSession = this.mLastConnectTimeOnCurSession;
        res.mLastConnectTimeForCompare = this.mLastConnectTimeForCompare;

        res.mLastDiscoverTime = this.mLastDiscoverTime;
        res.mSecureToken = this.mSecureToken;
        res.iBatteryLevel = this.iBatteryLevel;
        res.mScans = this.mScans;
        // The scanner params get a new instance, so changes made through the copy do not reach the
        // original's ScannerParams object; the LeDevice, timers and tasks below are shared
        // instead.
        res.scan_params = new ScannerParams(this.scan_params);
        res.m_strTagID = this.m_strTagID;
        res.bScannerOptionOpened = this.bScannerOptionOpened;
        res.m_bleDevice = this.m_bleDevice;
        res.taskFirstCommand = this.taskFirstCommand;
        res.timerFirstCommand = this.timerFirstCommand;
        res.taskReconnect = this.taskReconnect;
        res.timerReconnect = this.timerReconnect;
        res.taskStreamMonitor = this.taskStreamMonitor;
        res.timerStreamMonitor = this.timerStreamMonitor;
        res.bSetupDone = this.bSetupDone;
        res.mBtDeviceType = this.mBtDeviceType;
        res.mOldDeviceType = this.mOldDeviceType;

        return res;
    }

    /**
     * Shared last step of every constructor: it resets the BLE name, tag ID, token, state, connect
     * and discover times, battery level (to -1) and scan count.
     */
    private void setDefaultValues() {
        mBleName = "";
        m_strTagID = "";
        bScannerOptionOpened = false;
        mDeviceState = STATE_NONE;
        m_bleDevice = null;
        mLastConnectTime = 0;
        mLastDiscoverTime = 0;
        mSecureToken = "";
        iBatteryLevel = -1;
        mScans = 0;
        mBtDeviceType = 0;
    }

    // параметры сканера по умолчанию в зависимости от типа, определенного по имени
    public void updateDefaultValues() {
        // The BLE flag passed to detectScannerType comes only from mDeviceType, so the name and
        // type should be set before this is called. Only the four scanner type codes handled below
        // change scan_params, and each changes just the fields listed; any other code leaves the
        // params as they are.
        boolean bLe = false;

        if (mDeviceType == DEVICE_TYPE_BLE)
            bLe = true;

        int scannerType = ScannerHandler.detectScannerType(mDeviceName, bLe);
        SdmHandler.gLogger.putt("SioDevice.updateDefaultValues. Name:%s  ScannerType:%s\n", mDeviceName, scannerType);

        switch (scannerType) {
            case 32:
                scan_params.rfid_scanfob_nfc_mode = Constants.DX1_TAG_TYPE[3];
                scan_params.userdata_size = "1";
                scan_params.userdata_posting_format = Constants.DATA_POSTING_FORMAT_LIST[1];
                break;

            case 31:
                scan_params.rfid_scanfob_nfc_mode = Constants.NF2_ISO_MODE[0];
                break;

            case 29:
                scan_params.tag_type = Constants.UNIT_TYPES[0];
                break;

            case 23:
                scan_params.tid_posting_format = Constants.DATA_POSTING_FORMAT_LIST[1];
                break;
        }
    }
}
